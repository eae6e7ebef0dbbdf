/*
 * Lists the devices of one group and lets the user edit a device's light settings, add devices, or
 * remove a device from the group. Removal depends on the device being reachable. After
 * confirmation, startScan runs a Bluetooth LE scan while sending periodic feedback requests, and
 * either the scan callback or the give-up timer decides whether SceneRemoveTask runs. Results from
 * the add and edit screens and from a removal are gathered in resultBundle and passed back with
 * RESULT_OK. A location shared at access level 2 hides the add button and is passed to the
 * adapter.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.parse.ParseUser;
import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.task.SceneRemoveTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.controller.ControllerFragment;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBWFragment;
import com.weltavan.lighting.ui.fragment.controller.TunableWhiteFragment;
import com.weltavan.lighting.ui.fragment.group.adapter.GroupDeviceAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.weltavan.beacon.C2MeCommander;

public class GroupDevicesFragment extends BaseFragment implements GroupDeviceAdapter.OnDeviceActionListener, LoadListener, SceneRemoveTask.Listener {

    @BindView(R.id.title_txt) TextView titleText;
    @BindView(R.id.devices) RecyclerView devices;
	@BindView(R.id.img_add) ImageView addImage;

    private GroupDeviceAdapter devicesAdapter;
    private ProgressDialogManager loadingDialog;
    private C2MeCommander commander;
    private List<Control> deviceList;
    private Group controllable;
    private Bundle resultBundle;
    /**
     * Row position of the device being removed or edited. onSuccess removes this position, so the
     * list must not change while a removal is running.
     */
    private int removeIndex;
    /**
     * Device that the scan callback matches and that SceneRemoveTask removes.
     */
    private Control selectedDevice;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothScanner;
    private Runnable timeoutRunnable;
    /**
     * Number of timer runs for the current scan; startScan resets it.
     */
    private int scanAttempts;
    private Handler handler;
    /**
     * Stays false unless the current location has a share at access level 2.
     */
    private boolean isShared;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Match advertisements named "C2..." (but not "C2MTX...") that contain the selected device id
            ScanRecord record = result.getScanRecord();
            String name = record.getDeviceName();
            if(!(selectedDevice == null || name == null) && name.startsWith("C2") &&
                    !name.startsWith("C2MTX") &&
                    name.indexOf(selectedDevice.getDeviceId()) > 0)
                onDeviceDetected();
        }
    };

    /**
     * Clears every pending runnable, including the final give-up runnable, which is posted
     * anonymously and is not held in timeoutRunnable.
     */
    private void onDeviceDetected() {
        handler.removeCallbacksAndMessages(null);
        bluetoothScanner.stopScan(scanCallback);
        (new SceneRemoveTask(getContext(), controllable, selectedDevice, commander, this)).execute();
    }

    /**
     * Give-up path: stops the scan, closes the progress dialog and reports that the device was not
     * found. The device stays in the group.
     */
    private void onDeviceNotDetected() {
        handler.removeCallbacks(timeoutRunnable);
        bluetoothScanner.stopScan(scanCallback);
        loadingDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.err_device_not_deteced);
    }

	public static GroupDevicesFragment newInstance(Group controllable) {
		GroupDevicesFragment f = new GroupDevicesFragment();

		Bundle args = new Bundle();
		args.putParcelable("controllable", controllable);
		f.setArguments(args);

		return f;
	}
    /**
     * The scanner is fetched again each time. If none is available, the removal ends with the same
     * not-detected message.
     */
    private void startScan() {
        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
        if(bluetoothScanner == null) {
            loadingDialog.dismiss();
            AppUtils.showToastResource(getContext(), R.string.err_device_not_deteced);
            return;
        }
        bluetoothScanner.startScan(scanCallback);
        scanAttempts = 0;

        // Request feedback every 1.5 s; give up after the fifth attempt
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {

                // The count is raised before the check, so runs 1 to 4 send requests at 0, 1.5,
                // 3.0 and 4.5 s. Run 5, at 6.0 s, sends none and schedules onDeviceNotDetected for
                // 7.5 s.
                scanAttempts++;

                if(scanAttempts < 5) {
                    commander.checkFeedback(selectedDevice.getDeviceId(), selectedDevice.getVersionNumber());
                    handler.postDelayed(timeoutRunnable, 1500);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceNotDetected();
                        }
                    }, 1500);
                }
            }
        };

        // The first run happens immediately instead of after a delay.
        getActivity().runOnUiThread(timeoutRunnable);
	}

	@Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
	    super.onFragmentResult(requestCode, resultCode, data);

        // Code 19 reloads the list and marks a device added; code 15 forwards the bundle
        // unchanged; any other code or result is ignored.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == 19) {
                loadData();
                resultBundle.putBoolean("deviceadded", true);
            } else if(requestCode != 15)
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
        loadingDialog.show(getContext());
        startScan();
    }

    @Override
    public void onDeleteClick(int position, Control controllable) {
	    // Removal is refused with a message when setup is not needed and a gateway channel exists.
	    // Otherwise the position and device are saved for the scan.
	    if(!(LightingQueries.needsSetup(getContext())) && LightingQueries.hasGatewayChannel())
            AppUtils.showToastResource(getContext(), R.string.info_group_remote_not_supported);
        else {
            removeIndex = position;
            selectedDevice = controllable;

            AppUtils.showOkDialog(getContext(), R.string.cfm_remove_group_device, R.string.msg_remove_group_device, this);
        }
    }

    @Override
    public void onEditClick(int position, Control controllable) {
		removeIndex = position;
		selectedDevice = controllable;
		ControllerFragment dlg;
		String productType = controllable.getType();
		
		if (Product.isTunable(productType))
            dlg = TunableWhiteFragment.newInstance(controllable, this.controllable);
		else if (Product.isDimmer(productType))
            dlg = DimmableFragment.newInstance(controllable, this.controllable);
		else if (Product.isRgb(productType))
            dlg = RGBFragment.newInstance(controllable, this.controllable, false);
		else if (Product.isCeilingLight(productType))
			dlg = RGBWFragment.newRgbwInstance(controllable, this.controllable, false);
		else
		    return;

		startForResult(dlg, 15);
    }

    @Override
    protected void loadData() {
        deviceList.clear();
        // Reloads from the query each time and sorts by Control's natural ordering.
        deviceList.addAll(LightingQueries.getControlsInGroup(controllable));
        Collections.sort(deviceList);
        devicesAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initArguments() {
    }

    @Override
    protected void initViews() {
        titleText.setText(controllable.getName());

        // The user's own location holds the share (getCurrentLocation gives its source).
        Location2 location2 = (Location2) ParseUser.getCurrentUser().get("currentLocation");

        // has is checked first, so getShare is read only when a share is present.
        if(location2.has("share") && (location2.getShare().getAccessLevel() == 2))
            isShared = true;

        deviceList = new ArrayList<>();
        devicesAdapter = new GroupDeviceAdapter(getContext(), controllable.isScene(), isShared, this);
        devicesAdapter.setDevices(deviceList);
        devices.setAdapter(devicesAdapter);
        resultBundle = new Bundle();
        loadingDialog = ProgressDialogManager.getInstance();
        commander = new C2MeCommander(getContext());
        handler = new Handler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();

        if(isShared)
            addImage.setVisibility(View.GONE);
        else
            addImage.setVisibility(View.VISIBLE);
    }

    @OnClick
	void onAddClicked() {
        // Same gate as removal; otherwise opens the add-devices screen with request code 19.
        if(!(LightingQueries.needsSetup(getContext())) && LightingQueries.hasGatewayChannel())
            AppUtils.showToastResource(getContext(), R.string.info_group_remote_not_supported);
        else
            startForResult(AddDevicesFragment.newInstance(controllable), 19);
	}
	
	@Override
    protected int getLayoutId() {
        return R.layout.fragment_group_devices;
    }

    @Override
    public void onSuccess() {
        loadingDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.info_remove_group_device_success);
        deviceList.remove(removeIndex);
        devicesAdapter.notifyItemRemoved(removeIndex);
        resultBundle.putBoolean("deviceremoved", true);
        setFragmentResult(Activity.RESULT_OK, resultBundle);
    }

    @Override
    public void onFailure(Exception e) {
        loadingDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.err_remove_group_device);
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onDestroyView() {
        // Cancels pending timers so that no feedback request or not-detected message runs after
        // the views are gone.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
        if(bluetoothScanner != null && bluetoothAdapter.isEnabled())
            bluetoothScanner.stopScan(scanCallback);
        super.onDestroyView();
    }
}
