/*
 * Base screen for controlling one device: it reads the target and an optional group from the
 * arguments, shows the device name and last saved values, and lets subclasses turn user input into
 * the float values array. saveCommand stores those values on the device and logs an event. The
 * save button instead starts a Bluetooth LE step: it scans for the device's advertisement while
 * polling it for feedback, and on a match runs SceneAddTask to store the values in the group.
 * initViews creates commander, commandExtras, the handler and the scanner that saveCommand and the
 * save step rely on.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.task.SceneAddTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.util.AppUtils;
import com.orhanobut.logger.Logger;

import java.util.Date;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONObject;

public abstract class ControllerFragment extends BaseFragment implements SceneAddTask.Listener {

    protected ProgressDialogManager loadingDialog;
    protected C2MeCommander commander;
    /**
     * The device under control, read from the arguments in onCreate; the scan callback looks for
     * its id in advertised names.
     */
    protected ControlTarget controllable;
    /**
     * Null when no group was passed; initViews then hides the save button.
     */
    protected Group group;
    /**
     * The device's last saved values, or an empty object if it had none; subclasses write
     * "pwmValues" into it and saveCommand stores it back on the device.
     */
    protected JSONObject commandJson;
    protected Bundle commandExtras;
    /**
     * Shared with the subclasses' slider handlers: when a gateway channel is in use, only the
     * first progress change after dirty is set sends a command, and then it goes back to false.
     */
    protected boolean dirty;
    /**
     * Null until a subclass sets it; saveValues will not start the scan while it is null.
     */
    protected float[] values;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private Handler handler;
    /**
     * Number of poll runs in the current scan, reset to 0 by each startScan.
     */
    private int pollCount;
    private Runnable pollTask;
    @BindView(R.id.title_txt)
    TextView titleText;
    @BindView(R.id.txt_save)
    TextView saveText;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String name = result.getScanRecord().getDeviceName();
            // A controller whose advertised name contains this device's id answers the feedback poll
            if (controllable != null) {
                // Only names that start with "C2" but not "C2MTX" are candidates, and the id must
                // occur at index 1 or later; a match at index 0 or no match is skipped.
                if (name != null && name.startsWith("C2") && !name.startsWith("C2MTX"))
                    if (name.indexOf(controllable.getId()) > 0)
                        connectToDevice();
            }
        }
    };

    private void connectToDevice() {
        // Pending poll and timeout runnables are cancelled before the scan stops, so onScanTimeout
        // cannot fire after the task has started; the cast means controllable must be a Control
        // here.
        handler.removeCallbacksAndMessages(null);
        leScanner.stopScan(scanCallback);
        SceneAddTask sceneTask = new SceneAddTask(getContext(), group, (Control) controllable, values, commander, this);
        sceneTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        controllable = args.getParcelable("controllable");
        group = args.getParcelable("group");
    }

    @Override
    public void onSuccess() {
        loadingDialog.dismiss();
        setFragmentResult(Activity.RESULT_OK, new Bundle());
    }

    @Override
    public void onDestroyView() {
        // Removing callbacks first keeps pending polls from touching the scanner or views once the
        // view is gone; the scan is stopped only while Bluetooth is still on.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (leScanner != null && bluetoothAdapter.isEnabled())
            leScanner.stopScan(scanCallback);
        super.onDestroyView();
    }

    @Override
    protected void loadData() {
        titleText.setText(controllable.getName());
        commandJson = controllable.getLastValues();
        // An empty object lets subclasses call has and put without checking for null.
        if (commandJson == null)
            commandJson = new JSONObject();
        restoreState();
        loadSongs();
    }

    /**
     * Subclass hook: restores the saved values from commandJson once it is loaded.
     */
    protected void restoreState() {
    }

    /**
     * Subclass hook: loads the subclass's own data after the saved values.
     */
    protected void loadSongs() {
    }

    /**
     * Subclass hook: sets up the subclass's own views after the base views.
     */
    protected void initialize() {
    }

    @Override
    protected void initViews() {
        commander = new C2MeCommander(getContext());
        commandExtras = new Bundle();
        if (group != null) {
            saveText.setVisibility(View.VISIBLE);
        } else {
            saveText.setVisibility(View.GONE);
        }
        loadingDialog = ProgressDialogManager.getInstance();
        handler = new Handler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The scanner can be null while Bluetooth is off; startScan fetches it again and handles
        // that case.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        initialize();
    }

    private void onScanTimeout() {
        handler.removeCallbacks(pollTask);
        leScanner.stopScan(scanCallback);
        loadingDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.err_device_not_deteced);
    }

    private void startScan() {
        // Fetched again on each save, so Bluetooth switched on after initViews is picked up; with
        // no scanner the dialog closes and an error toast shows.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner == null) {
            loadingDialog.dismiss();
            AppUtils.showToastResource(getContext(), R.string.err_device_not_deteced);
            return;
        }
        leScanner.startScan(scanCallback);
        pollCount = 0;
        // Request feedback up to four times, then give up after one more delay
        pollTask = new Runnable() {
            @Override
            public void run() {
                // Timing example: runs at 0, 1500, 3000 and 4500 ms each send a feedback request
                // and reschedule; the run at 6000 ms sends nothing and schedules the timeout for
                // 7500 ms.
                pollCount++;
                if (pollCount < 5) {
                    commander.checkFeedback(controllable.getId(), controllable.getVersionNumber());
                    handler.postDelayed(pollTask, 1500);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onScanTimeout();
                        }
                    }, 1500);
                }
            }
        };
        // The first run happens at once on the UI thread; later runs come from the handler.
        getActivity().runOnUiThread(pollTask);
    }

    @Override
    protected void initArguments() {

    }

    @OnClick
    void saveValues() {
        // The scan-and-store step only runs when setup is needed or there is no gateway channel;
        // otherwise a not-supported message is shown.
        if (LightingQueries.needsSetup(getContext()) || !LightingQueries.hasGatewayChannel()) {
            if (values != null) {
                loadingDialog.show(getContext());
                startScan();
            } else {
                AppUtils.showToastResource(getContext(), R.string.info_no_change);
            }
        } else {
            AppUtils.showToastResource(getContext(), R.string.info_group_remote_not_supported);
        }
    }

    @Override
    public void onFailure(Exception e) {
        loadingDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.err_update_group_device);
    }

    protected void saveCommand(String commandName) {
        if (commandJson != null)
            controllable.setLastValues(commandJson);
        controllable.setLastActionTime(new Date());
        controllable.saveEventually();
        // If logging the event fails, the error is only logged, so the fragment result below is
        // still set.
        try {
            LightingQueries.saveEvent(controllable, commandName, new Date(), values);
        } catch (Exception e) {
            Logger.e(e, "Failed to add audit");
        }
        // The "updated" flag means RESULT_OK with commandExtras is set only on the first save in
        // this fragment; later saves only store the values.
        if (!commandExtras.getBoolean("updated")) {
            commandExtras.putBoolean("updated", true);
            setFragmentResult(Activity.RESULT_OK, commandExtras);
        }
    }
}
