/*
 * Shows the home screen: the user's name, today's weekday and date, a pull-to-refresh list of
 * locations, and a panel for the current location with its photo, address and three counts.
 * reloadData rebuilds the shared locationList that the adapter displays from LightingQueries, then
 * refreshLocationViews repaints the panel for currentLocation. A pull starts a database sync whose
 * completion reloads the data, while a synchronization-done broadcast reloads directly. Changing
 * the photo runs pick, an optional storage permission, crop, then upload. Sub-screens are started
 * for results, and their request codes decide how the list is refreshed.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.SetupDatabaseTask;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.task.UploadAvatarTask;
import com.weltavan.lighting.libs.avatarview.views.AvatarView;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.home.adapter.LocationAdapter;
import com.weltavan.lighting.util.AppUtils;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HomeFragment extends BaseFragment
        implements LocationAdapter.OnLocationClickListener, SwipeRefreshLayout.OnRefreshListener, SetupDatabaseTask.SetupCallback, UploadAvatarTask.UploadAvatarCallback,
            View.OnClickListener
{
    @BindView(R.id.img_bg_home)
    ImageView homeImage;
    @BindView(R.id.img_new_location)
    ImageView newLocationImage;
    @BindView(R.id.txt_name)
    TextView nameText;
    @BindView(R.id.txt_day)
    TextView dayText;
    @BindView(R.id.txt_date)
    TextView dateText;
    @BindView(R.id.img_avatar)
    AvatarView avatarView;
    @BindView(R.id.locations)
    RecyclerView locations;
    @BindView(R.id.layout_swipe)
    SwipeRefreshLayout swipeLayout;
    @BindView(R.id.img_location)
    ImageView locationImage;
    @BindView(R.id.txt_location_name)
    TextView locationNameText;
    @BindView(R.id.txt_location_address)
    TextView locationAddressText;
    @BindView(R.id.txt_device_count)
    TextView deviceCountText;
    @BindView(R.id.txt_multi_device_count)
    TextView multiDeviceCountText;
    @BindView(R.id.txt_scene_count)
    TextView sceneCountText;
    @BindView(R.id.layout_bottom)
    BottomSheetLayout bottomSheetLayout;
    private LocationAdapter locationAdapter;
    /**
     * The same list instance is handed to the adapter in initViews, so reloadData refills it in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    private List<Location2> locationList;
    private AppPreferences session;
    /**
     * Reloads the list whenever a synchronization-done broadcast arrives. It is registered in
     * initViews and unregistered in onDestroy.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.weltavan.c2me.ACTION_SYNCHRONIZATION_DONE")) {
                reloadData();
            }
        }
    };

    /**
     * Progress dialog shown from a successful crop until the upload reports back through
     * onAvatarUploaded or onError.
     */
    private ProgressDialogManager photoHelper;
    /**
     * The picked image, kept in a field so the crop can still start after the storage permission
     * result arrives in onRequestPermissionsResult.
     */
    private Uri cropSourceUri;
    private Bitmap croppedBitmap;
    private Uri croppedUri;
    /**
     * Set true when the new-location sheet opens and by Cancel; onClick clears it for the create
     * and shared choices, and the sheet's dismiss listener reads it to decide whether to show the
     * tab bar again.
     */
    private boolean cancelled;
    private Location2 currentLocation;

    /**
     * Set when a sync task starts and cleared in onSetupFinished, so repeated pulls or
     * shared-location results start at most one task at a time.
     */
    private boolean syncing = false;

    /**
     * The 5:8 aspect matches the requested 300 by 480 output (300 / 5 = 60 = 480 / 8), so
     * RESIZE_EXACT does not distort the crop; zero padding starts the crop window at the image
     * edges. The crop result is handled in the 203 branch of onActivityResult.
     */
    private void startImageCrop() {
        CropImage.ActivityBuilder cropBuilder = CropImage.activity(cropSourceUri);
        cropBuilder.setInitialCropWindowPaddingRatio(0);
        cropBuilder.setAspectRatio(5, 8);
        cropBuilder.setRequestedSize(300, 480, CropImageView.RequestSizeOptions.RESIZE_EXACT);
        cropBuilder.start(getContext(), this);
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Does nothing while locationImage is null, that is before the views are bound or after
     * unbinding. A location with a share key shows its parent location's address instead of its
     * own. The three counts are queried fresh on each call and turned into text by string
     * concatenation.
     */
    private void refreshLocationViews() {
        if(null != locationImage) {
            if(null != currentLocation.getImage()) {
                // With an image set, the photo is loaded by ImageLoadTask; otherwise the bundled
                // background drawable is shown.
                new ImageLoadTask(getContext(), locationImage, currentLocation).execute();
            } else {
                locationImage.setImageDrawable(getResources().getDrawable(R.drawable.background));
            }
            locationNameText.setText(currentLocation.getName());
            if (currentLocation.has("share")) {
                locationAddressText.setText(currentLocation.getParentLocation().getAddress());
            } else {
                locationAddressText.setText(currentLocation.getAddress());
            }
            deviceCountText.setText(LightingQueries.countControls() + "");
            multiDeviceCountText.setText(LightingQueries.countScenes(false) + "");
            sceneCountText.setText(LightingQueries.countScenes(true) + "");
        }
    }

    /**
     * Ignored until initViews has created the adapter, so broadcasts or callbacks that arrive
     * earlier change nothing. Re-reads the current location and every location, sorts them by
     * Location2's natural ordering and reports a full data change before repainting the panel.
     */
    private void reloadData() {
        if(null != locationAdapter) {
            currentLocation = LightingQueries.getCurrentLocation();
            locationList.clear();
            locationList.addAll(LightingQueries.getLocations());
            Collections.sort(locationList);
            locationAdapter.notifyDataSetChanged();
            refreshLocationViews();
        }
    }

    /**
     * Stops the spinner and clears the syncing flag before reloading, so a new pull is accepted
     * once this task is done.
     */
    @Override
    public void onSetupFinished() {
        swipeLayout.setRefreshing(false);
        syncing = false;
        reloadData();
    }

    /**
     * Also reached from onFragmentResult after a shared location is added. Without a network the
     * spinner is stopped and an error toast shown, and syncing stays false.
     */
    @Override
    public void onRefresh() {
        if(!syncing) {
            if (AppUtils.isNetworkConnected(getContext())) {
                syncing = true;
                new SetupDatabaseTask(getContext(), this).execute();
            } else {
                swipeLayout.setRefreshing(false);
                AppUtils.showToastResource(getContext(), R.string.err_no_network);
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundle) {
        super.onFragmentResult(requestCode, resultCode, bundle);
        // Results other than RESULT_OK are ignored, so a sub-screen closed without confirming
        // changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            // Code 11 comes from the new-location screen and only re-reads local data.
            if(requestCode == 11) {
                reloadData();
            }
            else if(requestCode == 33) {
                // Code 33 comes from the shared-location screen and runs a full sync instead of a
                // local reload.
                onRefresh();
            } else if(requestCode == 12) {
                boolean updated = bundle.getBoolean("updated");
                boolean deleted = bundle.getBoolean("deleted");
                if(deleted) {
                    int index = locationAdapter.getSelectedPosition();
                    // Removes the entry at the selected position, e.g. a selected position of 2
                    // removes the third location, then re-reads the current location from the
                    // database.
                    locationList.remove(index);
                    currentLocation = LightingQueries.getCurrentLocation();
                    locationAdapter.notifyDataSetChanged();
                } else if(updated) {
                    locationAdapter.notifyItemChanged(locationAdapter.getSelectedPosition());
                }
                refreshLocationViews();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 200 is treated as the picker's answer. When reading the picked URI needs storage
        // permission, the crop waits for the 201 permission result instead of starting here.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            cropSourceUri = CropImage.getPickImageResultUri(getContext(), data);
            if (CropImage.isReadExternalStoragePermissionsRequired(getContext(), cropSourceUri)) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            } else {
                startImageCrop();
            }
        } else if(requestCode == 203) {
            // Request 203 carries the crop result; the cropped bitmap is shown immediately and
            // then uploaded for currentLocation while the progress dialog is up.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    croppedUri = result.getUri();
                    croppedBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), croppedUri);
                    locationImage.setImageBitmap(croppedBitmap);
                    photoHelper.show(getContext());
                    new UploadAvatarTask(getContext(), croppedBitmap, currentLocation, this).execute();
                } catch (Exception e) {
                    com.orhanobut.logger.Logger.e(e, "Failed to crop image");
                    AppUtils.showToastResource(getContext(), R.string.err_change_image);
                }
            } else if (resultCode == 204) {
                try {
                    throw result.getError();
                } catch (Exception e) {
                    com.orhanobut.logger.Logger.e(e, "Failed to crop image");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering, for example when the receiver was never registered, is
        // swallowed so the rest of destruction continues.
        if (null != syncReceiver) {
            try {
                getActivity().unregisterReceiver(syncReceiver);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onAvatarUploaded() {
        // Upload success: closes the progress dialog and redraws only the selected row so its
        // image updates.
        photoHelper.dismiss();
        locationAdapter.notifyItemChanged(locationAdapter.getSelectedPosition());
    }

    /**
     * Asks for camera permission under code 2011 when the crop library requires it; the picker
     * then opens from onRequestPermissionsResult.
     */
    @OnClick(R.id.btn_change_photo)
    void changeCurrentLocationPhoto() {
        if (CropImage.isExplicitCameraPermissionRequired(getContext())) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 2011);
        } else {
            CropImage.startPickImageActivity(getContext(), this);
        }
    }

    @OnClick(R.id.layout_current_location)
    void currentLocationClicked() {
        openDrawer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(getContext(), this);
            } else {
                Toast.makeText(getContext(), R.string.err_no_permission, Toast.LENGTH_LONG).show();
            }
        }

        // Both codes are checked independently. Code 201 also needs cropSourceUri to still be set,
        // since the crop works on the image picked before the permission prompt.
        if(requestCode == 201) {
            if(cropSourceUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImageCrop();
            } else {
                Toast.makeText(getContext(), R.string.err_no_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves the choice on the Parse user with saveEventually, which queues the save instead of
     * waiting for it. The row at the selected position as read here and the clicked row are both
     * redrawn so the selection marker moves.
     */
    @Override
    public void onLocationClick(int position, Location2 location) {
        currentLocation = location;
        ParseUser user = ParseUser.getCurrentUser();
        user.put("currentLocation", currentLocation);
        user.saveEventually();
        locationAdapter.notifyItemChanged(locationAdapter.getSelectedPosition());
        locationAdapter.notifyItemChanged(position);
        refreshLocationViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer opens automatically only on the first home visit and only when show-home is
        // enabled; clearing the flag afterwards keeps later resumes from reopening it.
        if (session.getShowHome() && session.getFirstHome()) {
            openDrawer();
        }

        if (session.getFirstHome()) {
            session.setFirstHome(false);
        }
    }

    @OnClick(R.id.img_new_location)
    void newLocation() {
        // When setup is not needed and a gateway channel exists, a toast is shown and no sheet
        // opens.
        if(!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
            AppUtils.showToastResource(getContext(), R.string.info_group_remote_not_supported);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_new_location, bottomSheetLayout, false);
        final Button createButton = (Button) view.findViewById(R.id.new_location_create);
        final Button sharedButton = (Button) view.findViewById(R.id.new_location_shared);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        createButton.setOnClickListener(this);
        sharedButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Hides the tab bar while the sheet is open; cancelled starts true so any dismissal other
        // than the two create choices brings it back.
        MainActivity.activeInstance.hideTabBar();
        cancelled = true;
        bottomSheetLayout.showWithSheetView(view);
    }

    @Override
    public void onError(Exception e) {
        // Upload failure callback: closes the progress dialog and reports the image change as
        // failed.
        photoHelper.dismiss();
        AppUtils.showToastResource(getContext(), R.string.err_change_image);
    }

    @Override
    protected void loadData() {
        ParseUser user = ParseUser.getCurrentUser();
        String name = null;
        // The display name falls back to the username when name is missing or empty.
        if (user.has("name")) {
            name = user.getString("name");
        }
        if(name != null && !name.isEmpty()) {
            nameText.setText(name);
        } else {
            nameText.setText(user.getString("username"));
        }
        reloadData();
    }

    @Override
    protected void initViews() {
        session = new AppPreferences(getContext());
        photoHelper = ProgressDialogManager.getInstance();

        // mutate() gives this view its own drawable state, so the primary-color tint does not
        // spread to other users of the same drawable.
        newLocationImage.getDrawable().mutate().setColorFilter(
                getResources().getColor(R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN
        );

        // Date and day
        Date date = new Date();
        // EEEE formats the full weekday name in the default locale; the date line uses the app's
        // shared format.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        dayText.setText(sdf.format(date));
        sdf = AppUtils.getDateFormat();
        dateText.setText(sdf.format(date));

        // Locations
        locationList = new ArrayList<>();
        locationAdapter = new LocationAdapter(getContext(), this);
        locationAdapter.setLocations(locationList);
        locations.setAdapter(locationAdapter);
        swipeLayout.setOnRefreshListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.weltavan.c2me.ACTION_SYNCHRONIZATION_DONE");
        // Paired with the unregister in onDestroy.
        getActivity().registerReceiver(syncReceiver, filter);

        // Bottom sheet layout
        bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                // Reads the flag that onClick clears for the create paths, so only a cancelled or
                // otherwise dismissed sheet brings the navigation back.
                if (cancelled) {
                    MainActivity.activeInstance.showTabBar();
                }
            }
        });
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    void openDrawer() {
        // Runs only while MainActivity.activeInstance is set, then connects MQTT through the
        // hosting activity and passes state 0 to the active instance.
        if (MainActivity.activeInstance != null) {
            ((MainActivity) getActivity()).connectToMqtt();
            MainActivity.activeInstance.onStateChanged(0);
        }
    }

    @Override
    public void onClick(View view) {
        BaseFragment fragment = null;
        final int id = view.getId();
        // Cleared first so that dismissing the sheet for create or shared keeps the tab bar hidden
        // while the new screen opens.
        cancelled = false;

        switch (id) {
            case R.id.new_location_create:
                bottomSheetLayout.dismissSheet();
                fragment = NewLocationFragment.newInstance();
                startForResult(fragment, 11);
                break;

            case R.id.new_location_shared:
                bottomSheetLayout.dismissSheet();
                fragment = NewSharedLocationFragment.newInstance();
                startForResult(fragment, 33);
                break;

            case R.id.btn_cancel:
                // Set again before dismissing, because the dismiss listener reads the flag to show
                // the tab bar.
                cancelled = true;
                bottomSheetLayout.dismissSheet();
                break;
        }
    }

    @OnClick(R.id.btn_advance)
    void showAdvance() {
        BaseFragment fragment = LocationFragment.newInstance();
        startForResult(fragment, 12);
    }
}
