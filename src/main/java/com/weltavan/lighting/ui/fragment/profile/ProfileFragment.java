/*
 * Shows the current Parse user's profile: name, avatar, a settings menu, and log-out, sign-up and
 * edit controls. initViews sets currentUser, the progress dialog and the shareRestricted flag,
 * which loadData and the handlers then read. Changing the avatar runs pick image, an optional
 * storage permission, a crop to 360 by 360, then UploadAvatarTask. Renaming goes through
 * RenameObjectFragment and rereads the name on return. Menu taps arrive as indexes in
 * onIndexChanged, which opens the matching screen.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.IndexListener;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.image.ImageViewLoader;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.task.LogOutTask;
import com.weltavan.lighting.task.UploadAvatarTask;
import com.weltavan.lighting.libs.avatarview.views.AvatarView;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.common.RenameObjectFragment;
import com.weltavan.lighting.ui.fragment.login.SignUpFragment;
import com.weltavan.lighting.ui.fragment.profile.adapter.ProfileItemAdapter;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.util.ArrayUtils;
import com.orhanobut.logger.Logger;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Arrays;

public class ProfileFragment extends BaseFragment implements
		IndexListener, LogOutTask.LogOutCallback,UploadAvatarTask.UploadAvatarCallback {

	@BindView(R.id.img_pencil)
	ImageView editImage;
	@BindView(R.id.img_back)
	ImageView backImage;
	@BindView(R.id.img_bg_avatar)
	ImageView img_bg_avatar;
	@BindView(R.id.img_avatar)
	AvatarView avatarView;
	@BindView(R.id.txt_name)
	TextView nameView;
	@BindView(R.id.btn_log_out)
	RippleButton logoutButton;
	@BindView(R.id.btn_signup)
	RippleButton signupButton;
	@BindView(R.id.title_txt)
	TextView titleView;
	@BindView(R.id.recycler_list)
	RecyclerView recyclerView;
	private ProfileItemAdapter menuAdapter;
	/**
	 * Set in initViews; loadData, updateProfile and onFragmentResult read it.
	 */
	private ParseUser currentUser;
	public ProgressDialogManager progressDialog;
	private Uri imageUri;
	/**
	 * True when the user's current location has a share with access level 2, and then menu item 0
	 * is blocked.
	 */
	private boolean shareRestricted;
	private Uri croppedUri;
	/**
	 * Crops imageUri, which the pick result must already have set, with no initial padding, a 9:9
	 * square ratio and an exact 360 by 360 pixel output.
	 */
	private void startCrop() {
		CropImage.ActivityBuilder mActivity = CropImage.activity(imageUri);
		mActivity.setInitialCropWindowPaddingRatio(0.0F);
		mActivity.setAspectRatio(9, 9);
		mActivity.setRequestedSize(360,360, CropImageView.RequestSizeOptions.RESIZE_EXACT);
		mActivity.start(getContext(),this);
	}
	private Bitmap avatarBitmap;

	public static ProfileFragment newInstance() {
		return new ProfileFragment();
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
		super.onFragmentResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 13) {
				// 13 is the request code used in updateProfile; after the rename screen returns OK
				// the name is read again from currentUser.
				nameView.setText(currentUser.getString("name"));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Picker result: the picked URI is saved, and when the crop library says reading it needs
		// storage permission, that permission is requested under code 201 before cropping.
		if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				imageUri = CropImage.getPickImageResultUri(getContext(), resultIntent);
				if (CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri)) {
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
				} else {
					// no permissions required or already granted, can start crop image activity
					startCrop();
				}
			}
		}
		else if (requestCode == 203) {
			// The cropped bitmap is shown at once and then uploaded with the progress dialog up,
			// and onAvatarUploaded dismisses it.
			CropImageView.CropResult result = CropImage.getActivityResult(resultIntent);
			if (resultCode == Activity.RESULT_OK) {
				try {
					croppedUri = result.getUri();
					avatarBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), croppedUri);
					avatarView.setImageBitmap(avatarBitmap);
					progressDialog.show(getContext());
					new UploadAvatarTask(getContext(), avatarBitmap, ParseUser.getCurrentUser(), this).execute();
				} catch (Exception e) {
					Logger.e(e, "Failed to crop image");
				}
			} else if (resultCode == 204) {
				// For result code 204 the error carried by the crop result is logged.
				Exception error = result.getError();
				Logger.e(error, "Failed to crop image");
			}
		}
	}

	@Override
	public void onAvatarUploaded() {
		progressDialog.dismiss();
	}

	@OnClick
	void clickLogOut() {
		// The dialog stays up until onLoggedOut or onError dismisses it.
		progressDialog.show(getContext());
		new LogOutTask(this).execute();
	}

	@Override
	public void onIndexChanged(int index) {
		// Any index outside 0 to 4 does nothing.
		switch (index) {
		case 0:
			// Templates open only when no restricted share applies; otherwise a not-authorized
			// toast is shown.
			if (!shareRestricted)
				start(TemplatesFragment.newInstance());
			else
				AppUtils.showToastResource(getContext(), R.string.err_switch_config_not_authorized);
			break;
		case 1:
			start(ChangePasswordFragment.newInstance());
			break;
		case 2:
				// The gateways screen needs a network connection and is given the location from
				// LightingQueries.
				if (AppUtils.isNetworkConnected(getContext())) {
						Location2 currentLocation = LightingQueries.getCurrentLocation();
						GatewaysFragment fragment = GatewaysFragment.newInstance(currentLocation);
						startForResult(fragment, 29);
				} else {
					AppUtils.showToastResource(getContext(), R.string.err_no_network);
				}
				break;
		case 3:
			start(LanguagesFragment.newInstance());
			break;
			case 4:
				start(AboutFragment.newInstance());
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2011 answers the camera request from updateAvatar, and a grant starts the picker;
		// code 201 answers the storage request from onActivityResult, and a grant starts the crop
		// only if imageUri is set. An empty grant array counts as a denial.
		if (requestCode == 2011){
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// camera permission granted, start picking an image
				CropImage.startPickImageActivity(getContext(), this);
			} else {
				Toast.makeText(getContext(), R.string.err_no_permission, Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == 201){
			// If request is cancelled, the result arrays are empty.
			if (imageUri != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// required permissions granted, start crop image activity
				startCrop();
			} else {
				Toast.makeText(getContext(), R.string.err_no_permission, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onLoggedOut() {
		progressDialog.dismiss();
		// Starts LoginActivity and finishes the host activity, so the profile is not left behind
		// it.
		Activity activity = getActivity();
		startActivity(new Intent(activity, LoginActivity.class));
		activity.finish();
	}

	@Override
	public void onError(Exception e) {
		progressDialog.dismiss();
		AppUtils.showFragmentError(this, R.string.err_change_image, e, null);
	}


	@Override
	protected void loadData() {
		String name = null;
		// Falls back to the username when name is absent, null or empty.
		if (currentUser.has("name")) {
			name = currentUser.getString("name");
		}
		if (name == null || name.isEmpty()) {
			nameView.setText(currentUser.getString("username"));
		}
		else {
			nameView.setText(name);
		}
		// The avatar is loaded by a task into avatarView.
		new ImageLoadTask(getContext(), avatarView, ParseUser.getCurrentUser())
				.execute();
	}

	@OnClick
	void signup() {
		start(SignUpFragment.newInstance());
	}

	@Override
	protected void initViews() {
		titleView.setText(R.string.profile);
		// mutate gives this view its own drawable state, so the white tint does not spread to
		// other users of the same drawable.
		backImage.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

		AppPreferences appPreferences = new AppPreferences(getContext());
		LinearLayout lytRoot = (LinearLayout) getView().findViewById(R.id.root_profile);

        ImageViewLoader.loadResource(getContext(),img_bg_avatar,R.drawable.bg_avatar_profile);

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setHasFixedSize(true);

		currentUser = ParseUser.getCurrentUser();
		// Sign-up stays visible only for anonymous users.
		if(!ParseAnonymousUtils.isLinked(currentUser))
		{
			signupButton.setVisibility(View.GONE);
		}
		progressDialog = ProgressDialogManager.getInstance();
		String[] items = getResources().getStringArray(R.array.menu_array);
		ArrayUtils.normalize(items);
		menuAdapter = new ProfileItemAdapter(getContext(), this, Arrays.asList(items));
		recyclerView.setAdapter(menuAdapter);
		// The user's own location holds the share (getCurrentLocation gives its source).
		Location2 currentLocation = (Location2) ParseUser.getCurrentUser().get("currentLocation");
		 // shareRestricted is only set to true here and never reset.
		 if (currentLocation.has("share") && currentLocation.getShare().getAccessLevel() == 2) {
			shareRestricted = true;
		}
	}

	@Override
	protected void initArguments() {

	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_profile;
	}

	@OnClick
	void updateProfile(){
		RenameObjectFragment fragment = RenameObjectFragment.newInstance(currentUser, true);
		startForResult(fragment, 13);
	}
	@OnClick
	void updateAvatar() {
		// Asks for CAMERA under code 2011 when the crop library requires it, and the picker then
		// starts from onRequestPermissionsResult.
		if (CropImage.isExplicitCameraPermissionRequired(getContext())){
			requestPermissions(new String[]{Manifest.permission.CAMERA},2011);
		}
		else {
			// no permissions for camera required or already granted, can start picking an image
			CropImage.startPickImageActivity(getContext(), this);
		}
	}

}
