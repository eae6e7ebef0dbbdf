/*
 * Lists the groups that contain one Control and lets the user remove the control from a group over
 * Bluetooth. A row's remove request opens a confirmation dialog with this fragment as its
 * listener. onLoadStarted then shows progress and starts a Bluetooth LE scan, while a handler
 * chain repeatedly asks the commander for feedback. When an advertisement matching the control's
 * device id appears, a SceneRemoveTask runs and reports back through onSuccess or onFailure; if
 * none appears in time, the scan stops with an error toast.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import butterknife.BindView;

import com.parse.ParseUser;
import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.SceneRemoveTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.device.adapter.DeviceGroupAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.weltavan.beacon.C2MeCommander;

public class DeviceGroupsFragment extends BaseFragment
    implements DeviceGroupAdapter.OnDeviceRemoveListener, LoadListener, SceneRemoveTask.Listener {

    private Control controllable;

    @BindView(R.id.title_txt)
    TextView titleText;

    @BindView(R.id.groups)
    RecyclerView groups;

    /**
     * Rows shown by the adapter. The same list object is handed to the adapter once, so loadData
     * refills it in place instead of replacing it.
     */
    private List<Group> devices;

    private DeviceGroupAdapter groupsAdapter;
    private Bundle resultBundle;
    private ProgressDialogManager loadingDialog;
    private C2MeCommander commander;
    /**
     * The row picked in onDeviceRemove is remembered until the removal task reports back.
     * selectedPosition is the index removed in onSuccess.
     */
    private Group selectedDevice;

    private int selectedPosition;
    private boolean shared;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothScanner;
    private Handler handler;
    private Runnable scanTimeoutRunnable;
    private int scanAttempts;

    private final ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            String name = result.getScanRecord().getDeviceName();

            // An advertised name counts as the target only if it has this prefix and contains the
            // device id after position 0. Other devices in range are ignored.
            if (name != null && name.startsWith("C2")) {
                if (name.indexOf(controllable.getDeviceId()) > 0) {
                    connectToDevice();
                }
            }
        }
    };

    private void connectToDevice() {
        // Cancelling the timeout chain and stopping the scan before the task starts keeps the
        // not-found path from firing and keeps later advertisements from starting a second
        // removal.
        handler.removeCallbacks(scanTimeoutRunnable);
        bluetoothScanner.stopScan(scanCallback);

        SceneRemoveTask task =
                new SceneRemoveTask(getContext(), selectedDevice, controllable, commander, this);
        task.execute();
    }

    private void onDeviceNotFound() {
        handler.removeCallbacks(scanTimeoutRunnable);
        bluetoothScanner.stopScan(scanCallback);
        loadingDialog.dismiss();

        AppUtils.showToastResource(getContext(), R.string.err_device_not_deteced);
    }

    public static DeviceGroupsFragment newInstance(Control controllable) {
        DeviceGroupsFragment fragment = new DeviceGroupsFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("controllable", controllable);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controllable = (Control)getArguments().getParcelable("controllable");
    }

    private void scanForDevice() {
        // The scanner is fetched again at each attempt. Android returns null while Bluetooth is
        // off, and that case ends the attempt with the not-detected toast.
        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
        if(bluetoothScanner == null) {
            loadingDialog.dismiss();
            AppUtils.showToastResource(getContext(), R.string.err_device_not_deteced);
            return;
        }
        bluetoothScanner.startScan(scanCallback);

        scanAttempts = 0;

        // The first tick runs at once, then one every 1500 ms. Ticks 1 to 4 send a feedback
        // request. Tick 5, at about 6 s, swaps in a final runnable that calls onDeviceNotFound
        // 1500 ms later, near 7.5 s after the scan began.
        scanTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                scanAttempts++;

                if (scanAttempts < 5) {
                    commander.checkFeedback(controllable.getId(), controllable.getVersionNumber());

                    handler.postDelayed(scanTimeoutRunnable, 1500);
                }
                else {
                    // This final runnable replaces scanTimeoutRunnable, so removeCallbacks in
                    // connectToDevice still cancels it when the device is found in this window.
                    scanTimeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            onDeviceNotFound();
                        }
                    };
                    handler.postDelayed(scanTimeoutRunnable, 1500);
                }
            }
        };

        // Runs the first tick immediately; later ticks are posted through handler.
        getActivity().runOnUiThread(scanTimeoutRunnable);
    }

    public void onLoadStarted() {
        loadingDialog.show(getContext());

        scanForDevice();
    }

    public void onLoadFinished()  {}

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_groups;
    }

    @Override
    protected void initArguments() {}

    @Override
    protected void loadData() {
        // Relies on initViews having created devices and groupsAdapter. Collections.sort uses
        // Group's own ordering.
        devices.clear();
        devices.addAll(LightingQueries.getGroupsContaining(controllable));

        Collections.sort(devices);

        groupsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        titleText.setText(controllable.getName());

        devices = new ArrayList<>();

        // The user's own location holds the share (getCurrentLocation gives its source).
        Location2 location = (Location2) ParseUser.getCurrentUser().get("currentLocation");

        // shared is true only when the current location has a share whose access level equals 2.
        // The adapter receives this flag.
        if (location.has("share") && location.getShare().getAccessLevel() == 2) {
            shared = true;
        }

        groupsAdapter = new DeviceGroupAdapter(getContext(), shared, this);
        groupsAdapter.setDevices(devices);

        groups.setAdapter(groupsAdapter);

        resultBundle = new Bundle();
        loadingDialog = ProgressDialogManager.getInstance();

        commander = new C2MeCommander(getContext());

        handler = new Handler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    @Override
    public void onDeviceRemove(int position, Group device) {
        selectedPosition = position;
        selectedDevice = device;

       // This fragment is passed as the dialog's listener. Its onLoadStarted is what begins the
       // scan and removal for the remembered row.
       AppUtils.showOkDialog(getContext(),
            R.string.cfm_remove_group_device, R.string.msg_remove_group_device, this);
    }

    @Override
    public void onSuccess() {
        loadingDialog.dismiss();

        AppUtils.showToastResource(getContext(), R.string.info_remove_group_device_success);

        // Removes the row at the index saved in onDeviceRemove, so the list must not have been
        // reordered since then. The adapter is told about that one row only.
        devices.remove(selectedPosition);
        groupsAdapter.notifyItemRemoved(selectedPosition);

        // The reused bundle carries the removal flag together with RESULT_OK as this fragment's
        // result.
        resultBundle.putBoolean("deviceremoved", true);
        setFragmentResult(Activity.RESULT_OK, resultBundle);
    }

    public void onFailure(Exception e) {
        loadingDialog.dismiss();


        AppUtils.showToastResource(getContext(), R.string.err_remove_group_device);
    }

    @Override
    public void onDestroyView() {
        // Clears every pending runnable on handler, including the timeout chain, so no tick runs
        // after the view is gone. The scan is stopped only while the adapter is enabled.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
        if(bluetoothScanner != null && bluetoothAdapter.isEnabled())
            bluetoothScanner.stopScan(scanCallback);
        super.onDestroyView();
    }
}
