/*
 * Shows one group's name, kind (group or scene) and device count, and opens child screens for
 * renaming, listing devices and deleting. Each child screen is started with its own request code.
 * onFragmentResult refreshes the shown values and records what changed in resultBundle, which is
 * passed back with RESULT_OK. Deletion asks for confirmation and then opens DeleteGroupFragment;
 * when that returns OK, this screen reports the deletion and closes itself. Renaming and the
 * delete button are unavailable when the location is shared at access level 2.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.parse.ParseUser;
import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.RenameObjectFragment;
import com.weltavan.lighting.util.AppUtils;

public class GroupFragment extends BaseFragment implements LoadListener {

    @BindView(R.id.title_txt) TextView titleText;
    @BindView(R.id.name_txt) TextView nameText;
    @BindView(R.id.btn_delete) RippleButton deleteButton;
    @BindView(R.id.information_txt) TextView informationText;
    @BindView(R.id.device_count_txt) TextView deviceCountText;

    /**
     * Collects the "updated" and "deleted" flags across child results. The same bundle is reused,
     * so flags set earlier stay set.
     */
    private Bundle resultBundle;
	private Group controllable;
    private boolean isShared;

	public static GroupFragment newInstance(Group controllable) {
        GroupFragment fragment = new GroupFragment();
        Bundle args = new Bundle();
        args.putParcelable("controllable", controllable);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // Code 13 (rename) reloads the name from controllable. Code 18 (devices) recounts only
        // when a device was added or removed, but the result is forwarded either way. Code 20
        // (delete) passes "deleted" back, pops this screen and returns early.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == 13) {
                titleText.setText(controllable.getName());
                nameText.setText(controllable.getName());
                resultBundle.putBoolean("updated", true);
            } else if(requestCode == 18) {
                if(data.getBoolean("deviceadded") || data.getBoolean("deviceremoved")) {
                    deviceCountText.setText(LightingQueries.countGroupEntries(controllable) + "");
                    resultBundle.putBoolean("updated", true);
                }
            }else if(requestCode == 20) {
                resultBundle.putBoolean("deleted", true);
                setFragmentResult(Activity.RESULT_OK, resultBundle);
                pop();
				return;
            } else
                return;

            setFragmentResult(Activity.RESULT_OK, resultBundle);
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controllable = getArguments().getParcelable("controllable");
    }
    
    @Override
    public void onLoadStarted() {
        startForResult(DeleteGroupFragment.newInstance(controllable), 20);
    }

    @OnClick
    void deleteGroup() {
        AppUtils.showOkDialog(getContext(), R.string.cfm_delete_group, R.string.msg_delete_group, this);
    }
  
    @OnClick void showDevices() {
        startForResult(GroupDevicesFragment.newInstance(controllable), 18);
    }
    
    @Override
    protected void loadData() {
        titleText.setText(controllable.getName());
        nameText.setText(controllable.getName());
        // The count comes from a query rather than a local list, so it reflects changes made on
        // the devices screen.
        deviceCountText.setText(LightingQueries.countGroupEntries(controllable) + "");

        // The user's own location holds the share (getCurrentLocation gives its source).
        Location2 location2 = (Location2) ParseUser.getCurrentUser().get("currentLocation");

        if(location2.has("share") && (location2.getShare().getAccessLevel() == 2))
            isShared = true;

        // Hides the delete button for shared locations; renameDevice checks the same flag.
        if(isShared)
            deleteButton.setVisibility(View.GONE);
        else
            deleteButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initArguments() {
    }

    @Override
    protected void initViews() {
        // Fills the information text with the word for scene or group, depending on
        // controllable.isScene().
        informationText.setText(getResources().getString(R.string.group_information, controllable.isScene() ? getResources().getString(R.string.scene) : getResources().getString(R.string.group)));
        resultBundle = new Bundle();
    }

	@OnClick
	void renameDevice() {
	    if(!isShared)
		    startForResult(RenameObjectFragment.newInstance(controllable, true), 13);
	}

	@Override
    protected int getLayoutId() {
        return R.layout.fragment_group;
    }

    @Override
    public void onLoadFinished() {
    }
}
