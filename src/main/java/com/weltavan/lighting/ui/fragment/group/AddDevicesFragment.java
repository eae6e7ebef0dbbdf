/*
 * Runs a step-by-step wizard that adds devices to a group or a scene. Step 0 lists candidate
 * devices from LightingQueries and lets the user tick them. Step 1 checks each ticked device in
 * turn, using a BLE scan plus repeated checkFeedback commands until the device is found or the
 * check times out. Scenes then have a step 2 in which the user sets a state for each device in a
 * controller fragment, returned under request code 15. The last step sends addDeviceToScene for
 * each device in order and then saves through SaveDeviceStatesTask. All timing runs through one
 * Handler and pendingRunnable, while step, currentIndex and currentDevice are the state shared by
 * the callbacks.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.DeviceItem;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.model.SetupGuide;
import com.weltavan.lighting.task.SaveDeviceStatesTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.controller.ControllerFragment;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBWFragment;
import com.weltavan.lighting.ui.fragment.controller.TunableWhiteFragment;
import com.weltavan.lighting.ui.fragment.group.adapter.SelectableDeviceAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.weltavan.beacon.C2MeCommander;

public class AddDevicesFragment extends BaseFragment implements SelectableDeviceAdapter.OnSelectableItemListener, LoadListener,
        SaveDeviceStatesTask.SaveDeviceStatesCallback {
    @BindView(R.id.title_txt)
    TextView titleText;
    @BindView(R.id.txt_step)
    TextView stepText;
    @BindView(R.id.devices)
    RecyclerView devices;
    @BindView(R.id.btn_back)
    Button backButton;
    @BindView(R.id.btn_next)
    Button nextButton;

    private ProgressDialogManager progressDialog;

    /**
     * Read from the "group" argument in onCreate; its type, version and id drive the candidate
     * query and the add commands.
     */
    private Group group;
    /**
     * The full candidate list built by loadData, kept so that going back to step 0 can restore the
     * devices removed at step 1.
     */
    private List<SetupGuide> allDevices;
    /**
     * The same list instance the adapter shows; it holds only the selected devices from step 1
     * onward.
     */
    private List<SetupGuide> visibleDevices;
    private SelectableDeviceAdapter deviceAdapter;
    private boolean isScene;
    private C2MeCommander commander;
    /**
     * Current wizard step, also used as the index into each SetupGuide's steps list (0 select, 1
     * detect, 2 configure or add, 3 scene add).
     */
    private int step;
    private Handler handler;
    /**
     * The one runnable currently posted; each stage replaces it, so
     * removeCallbacks(pendingRunnable) cancels whatever is waiting.
     */
    private Runnable pendingRunnable;
    private Control currentDevice;
    /**
     * Position in visibleDevices of the device being scanned, added or configured; the callbacks
     * rely on it to know which row to update.
     */
    private int currentIndex;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    /**
     * Set false when a scan pass starts at position 0 and true after its last device, so a retry
     * click only works between passes.
     */
    private boolean scanFinished;

    /**
     * Called for each advertisement while scanning; only one matching currentDevice counts, and
     * advertisements while no device is current are ignored.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            String name = result.getScanRecord().getDeviceName();
            if (currentDevice != null) {
                // the advertised name must contain the current device id; C2MTX devices are skipped
                if (name != null && name.startsWith("C2") && !name.startsWith("C2MTX") && name.indexOf(currentDevice.getDeviceId()) > 0) {
                    onScanSucceeded();
                }
            }
        }
    };

    @Override
    public void onLoadStarted() {
        // Moves to the add step: 1 to 2 for a group, 2 to 3 for a scene. The add chain then starts
        // with the first device.
        step++;
        deviceAdapter.setStepIndex(step);
        stepText.setText(isScene? R.string.new_scene_step_3 : R.string.new_group_step_4);
        setNextEnabled(false);
        addDeviceAt(0);
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onError(Exception ex) {
        // Closes the progress dialog that submitDevices showed.
        progressDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.err_add_devices_to_group);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_devices;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must hold a Group under "group", as newInstance stores it; otherwise group
        // is null and the next line fails.
        group = bundle.getParcelable("group");
        isScene = group.isScene();
    }

    @Override
    protected void loadData() {
        visibleDevices.clear();

        String type = group.getType();
        int version = group.getVersionNumber();
        List<Control> controls;
        if (group.isScene()) {
            // Scenes query the "Unknown" type whatever the group type is, while groups query their
            // own type.
            controls = LightingQueries.getControls("Unknown");
        } else {
            controls = LightingQueries.getControls(type);
            // Each type also pulls in its paired type, for example a TNL group also lists TND
            // devices and a TND group also lists TNL devices.
            if (type.equals("TNL")) {
                controls.addAll(LightingQueries.getControls("TND"));
            } else if (type.equals("TND")) {
                controls.addAll(LightingQueries.getControls("TNL"));
            } else if (type.equals("DMB")) {
                controls.addAll(LightingQueries.getControls("DMD"));
            } else if (type.equals("DMD")) {
                controls.addAll(LightingQueries.getControls("DMB"));
            } else if (type.equals("RGB")) {
                controls.addAll(LightingQueries.getControls("RGD"));
            } else if (type.equals("RGD")) {
                controls.addAll(LightingQueries.getControls("RGB"));
            } else if (type.equals("CLW")) {
                controls.addAll(LightingQueries.getControls("CLD"));
            } else if (type.equals("CLD")) {
                controls.addAll(LightingQueries.getControls("CLW"));
            }
        }

        // Do not add device that is already in the group
        controls.removeAll(LightingQueries.getControlsInGroup(group));

        SetupGuide guide;
        for (Control device : controls) {
            // The version rule depends on the group's type. Example: a group at version 40 offers
            // a device at version 37 but skips one at 36.
            if (Product.isTunable(type)) {
                // Tunable devices are only offered when on the same side of version 37 as the group
                if ((version >= 37 && device.getVersionNumber() >= 37) || (version < 37 && device.getVersionNumber() < 37)) {
                    guide = new SetupGuide(device, group.isScene(), getContext());
                } else {
                    continue;
                }
            } else {
                guide = new SetupGuide(device, group.isScene(), getContext());
            }
            // Each guide goes into both lists, so the full set survives when step 1 trims
            // visibleDevices.
            allDevices.add(guide);
            visibleDevices.add(guide);
        }

        // Uses SetupGuide's natural order; resetDevices sorts the same way so the rows keep their
        // order after going back.
        Collections.sort(visibleDevices);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        titleText.setText(group.getName());
        step = 0;

        backButton.setVisibility(View.INVISIBLE);

        allDevices = new ArrayList<>();
        visibleDevices = new ArrayList<>();
        deviceAdapter = new SelectableDeviceAdapter(getContext(), isScene, this);
        // The adapter shares visibleDevices, so removals and sorts here show once a notify call
        // follows.
        deviceAdapter.setItems(visibleDevices);
        devices.setAdapter(deviceAdapter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Android returns null here while Bluetooth is off, so startScanAt fetches the scanner
        // again before use.
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();

        nextButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_off));
        nextButton.setEnabled(false);

        commander = new C2MeCommander(getContext());
        handler = new Handler();

        progressDialog = ProgressDialogManager.getInstance();
    }

    @Override
    protected void initArguments() {}

    @Override
    public void onDestroyView() {
        // Drops every posted feedback, timeout or add runnable so none runs after the view is
        // gone.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (bleScanner != null && bluetoothAdapter.isEnabled()) bleScanner.stopScan(scanCallback);
        super.onDestroyView();
    }

    public static AddDevicesFragment newInstance(Group group) {
        AddDevicesFragment fragment = new AddDevicesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("group", group);
        fragment.setArguments(bundle);
        return fragment;
    }

    @OnClick(R.id.btn_back)
    void back() {
        // Each branch steps back by one, clears the flags of the step being left (index step + 1
        // after the decrement) and restores that step's text.
        if (step > 0) {
            if (step == 1) {
                step--;
                deviceAdapter.setStepIndex(step);
                stepText.setText(isScene? R.string.new_scene_step_1 : R.string.new_group_step_1);
                // Stops the feedback loop or a pending timeout, together with the scan for the
                // current device.
                if (pendingRunnable != null) {
                    handler.removeCallbacks(pendingRunnable);
                    if (bleScanner != null) bleScanner.stopScan(scanCallback);
                }

                for (int i = visibleDevices.size()-1; i >= 0; i--) {
                    // Clearing the detection flags makes the next forward pass scan every device
                    // again. Step-0 ticks stay, so the previous choice shows as still selected.
                    visibleDevices.get(i).getSteps().get(step + 1).clearFlags();
                }
                resetDevices();

                backButton.setVisibility(View.INVISIBLE);
                setNextEnabled(true);
            } else if (step == 2) {
                step--;
                deviceAdapter.setStepIndex(step);
                stepText.setText(isScene? R.string.new_scene_step_2 : R.string.new_group_step_2);
                // For a group, step 2 is the add step and has a posted runnable to cancel. For a
                // scene it is configuration, which posts nothing.
                if (!isScene) {
                    if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
                }
                for (int i = visibleDevices.size()-1; i >= 0; i--) {
                    SetupGuide setupGuide = visibleDevices.get(i);
                    setupGuide.getSteps().get(step + 1).clearFlags();
                    // The chosen state is dropped, so the user must set it again after returning.
                    setupGuide.setWeights(null);
                }
                setNextEnabled(true);
            } else if (step == 3) {
                step--;
                deviceAdapter.setStepIndex(step);
                stepText.setText(isScene? R.string.new_scene_step_3 : R.string.new_group_step_4);
                if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
                for (int i = visibleDevices.size()-1; i >= 0; i--) {
                    visibleDevices.get(i).getSteps().get(step + 1).clearFlags();
                }
                setNextEnabled(true);
            }
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @OnClick(R.id.btn_next)
    void next() {
        // Next does nothing past the last step the user moves through: step 2 for scenes, step 1
        // for groups.
        if (isScene) {
            if (step > 2) {
                return;
            }
        } else {
            if (step > 1) {
                return;
            }
        }

        if (step == 0) {
            step++;
            deviceAdapter.setStepIndex(step);
            stepText.setText(isScene ? R.string.new_scene_step_2 : R.string.new_group_step_2);

            // Walks backwards so a removal never shifts an index still to be visited. Example:
            // with rows 0..2 and row 2 unticked, row 2 is removed first and rows 1 and 0 keep
            // their indexes.
            for (int i = visibleDevices.size() - 1; i >= 0; i--) {
                SetupGuide setupGuide = visibleDevices.get(i);
                List<DeviceItem> steps = setupGuide.getSteps();
                // steps.get(step - 1) is the step-0 selection; unticked devices leave the list for
                // the rest of the wizard.
                if (!steps.get(step - 1).isFlagged()) {
                    visibleDevices.remove(i);
                }
            }
            deviceAdapter.notifyDataSetChanged();
            backButton.setVisibility(View.VISIBLE);
            backButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_on));
            backButton.setEnabled(true);
            nextButton.setVisibility(View.VISIBLE);
            // Next stays disabled until the detection pass ends.
            setNextEnabled(false);

            startScanAt(0);
        } else if (step == 1) {
            if (isScene) {
                step++;
                deviceAdapter.setStepIndex(step);
                stepText.setText(R.string.new_scene_step_3);

                for (int i = visibleDevices.size() - 1; i >= 0; i--) {
                    SetupGuide setupGuide = visibleDevices.get(i);
                    // Every remaining device gets an active configuration step, which the user
                    // fills by tapping rows.
                    setupGuide.getSteps().get(step).setActive(true);
                }
                deviceAdapter.notifyDataSetChanged();

                // Next is only enabled again from onFragmentResult, once every device has a state.
                setNextEnabled(false);
            } else {
                // Groups confirm after detection. The fragment is passed to the dialog as its
                // listener.
                AppUtils.showOkDialog(getContext(), R.string.cfm_add_devices, R.string.msg_add_devices, this);
            }
        } else if (step == 2) {
            AppUtils.showOkDialog(getContext(), R.string.cfm_add_devices, R.string.msg_add_devices, this);
        }
    }

    @Override
    public void onSaved() {
        progressDialog.dismiss();
        // Hands an OK result back to the fragment that opened this one, then leaves.
        setFragmentResult(Activity.RESULT_OK, new Bundle());
        pop();
    }

    @Override
    public void onItemClick(int position, SetupGuide setupGuide) {
        if (step == 0) {
            // Toggles the device's selection; Next stays enabled only while at least one device is
            // ticked.
            setupGuide.getSteps().get(step).setFlagged(!setupGuide.getSteps().get(step).isFlagged());
            if (deviceAdapter.noStepsChecked()) setNextEnabled(false); else setNextEnabled(true);

            deviceAdapter.notifyItemChanged(position);
        } else if (step == 1) {
            // A retry is only possible after a finished pass and only from a device that was not
            // found. startScanAt(0) then passes quickly over devices already flagged, because
            // onScanSucceeded skips them and moves on.
            if (scanFinished) {
                if (setupGuide.getSteps().get(step).isHidden()) {
                    setNextEnabled(false);

                    startScanAt(0);
                }
            }
        } else if (isScene && step == 2) {
            ControllerFragment fragment;

            ControlTarget control = setupGuide.getDevice();
            String type = control.getType();
            // The controller is chosen by device type; any other type cannot be configured, and
            // the tap does nothing.
            if (Product.isTunable(type)) {
                fragment = TunableWhiteFragment.newInstance(control, null);
            } else if (Product.isDimmer(type) || Product.isLightTrack(type)) {
                fragment = DimmableFragment.newInstance(control, null);
            } else if (Product.isRgb(type)) {
                fragment = RGBFragment.newInstance(control, null, false);
            } else if (Product.isCeilingLight(type)) {
                fragment = RGBWFragment.newRgbwInstance(control, null, false);
            } else {
                return;
            }

            // Request code 15 is matched in onFragmentResult to take the chosen values back.
            currentIndex = position;
            startForResult(fragment, 15);
        }
    }

    private void resetDevices() {
        // Restores every candidate in sorted order, undoing the filtering done when leaving step
        // 0.
        visibleDevices.clear();
        visibleDevices.addAll(allDevices);
        Collections.sort(visibleDevices);
    }

    private void setNextEnabled(boolean enabled) {
        if (enabled) {
            nextButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_on));
            nextButton.setEnabled(true);
        } else {
            nextButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_off));
            nextButton.setEnabled(false);
        }
    }

    private void enableNext() {
        setNextEnabled(true);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 15) {
                // A result only changes the row when "updated" is true; its colour becomes the row
                // title and its values become the weights.
                boolean changed = data.getBoolean("updated");
                float[] weights = data.getFloatArray("values");
                String color = data.getString("color");

                if (changed) {
                    visibleDevices.get(currentIndex).setTitle(color);
                    visibleDevices.get(currentIndex).setWeights(weights);
                    // Index 2 is the scene configuration step.
                    visibleDevices.get(currentIndex).getSteps().get(2).setFlagged(true);
                    deviceAdapter.notifyItemChanged(currentIndex);
                    // Next is enabled only once the adapter reports every step checked, so one
                    // unconfigured device keeps it off.
                    if (deviceAdapter.allStepsChecked()) {
                        enableNext();
                    }
                }
            }
        }
    }

    /**
     * Counts devices whose detection step is hidden, meaning they timed out. With any such device
     * the user gets a warning and stays on the step; otherwise next() advances at once.
     */
    private void checkDevicesDetected() {
        int count = 0;
        for (int i = visibleDevices.size()-1; i >= 0; i--) {
            SetupGuide setupGuide = visibleDevices.get(i);
            List<DeviceItem> steps = setupGuide.getSteps();
            if (steps.get(step).isHidden()) {
                count++;
            }
        }

        if (count > 0) {
            AppUtils.showToastResource(getContext(), R.string.warn_device_not_detected);
        } else {
            next();
        }
    }

    /**
     * Reached from the scan callback or from startScanAt for a device already flagged. The step
     * check ignores late scan results after going back.
     */
    private void onScanSucceeded() {
        if (step == 1) {
            if (!visibleDevices.get(currentIndex).getSteps().get(step).isFlagged()) {
                // Stops the feedback loop and the scan before marking the device found, so no
                // timeout can clear the flag afterwards.
                handler.removeCallbacks(pendingRunnable);
                bleScanner.stopScan(scanCallback);

                visibleDevices.get(currentIndex).getSteps().get(step).setHidden(false);
                visibleDevices.get(currentIndex).getSteps().get(step).setFlagged(true);
                deviceAdapter.notifyItemChanged(currentIndex);
            }

            // Moves on to the next device or, after the last, ends the pass.
            if (currentIndex < visibleDevices.size()-1) {
                startScanAt(currentIndex + 1);
            } else {
                scanFinished = true;
                setNextEnabled(true);

                checkDevicesDetected();
            }
        }
    }

    /**
     * Reached when five feedback requests plus one more 1.5 s wait pass with no match. The device
     * is marked not found and the pass continues.
     */
    private void onScanTimeout() {
        if (step == 1) {
            handler.removeCallbacks(pendingRunnable);
            if (bleScanner != null) bleScanner.stopScan(scanCallback);

            visibleDevices.get(currentIndex).getSteps().get(step).setHidden(true);
            visibleDevices.get(currentIndex).getSteps().get(step).setFlagged(false);
            deviceAdapter.notifyItemChanged(currentIndex);

            if (currentIndex < visibleDevices.size()-1) {
                startScanAt(currentIndex + 1);
            } else {
                scanFinished = true;
                setNextEnabled(true);

                checkDevicesDetected();
            }
        }
    }

    /**
     * Position 0 starts a new pass. Timing example: checkFeedback is sent at 0, 1.5, 3, 4.5 and 6
     * s; at 7.5 s the count is 5, so the timeout is posted and fires at 9 s.
     */
    private void startScanAt(int position) {
        if (position == 0) {
            scanFinished = false;
        }

        currentIndex = position;

        // Devices already found are not scanned again; onScanSucceeded moves straight to the next
        // one.
        if (!visibleDevices.get(position).getSteps().get(step).isFlagged()) {
            if (bleScanner == null) bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bleScanner != null) bleScanner.startScan(scanCallback);

            visibleDevices.get(position).getSteps().get(step).setActive(true);
            currentDevice = visibleDevices.get(position).getDevice();
            // The adapter holds the attempt count, and the row is refreshed after each attempt so
            // the progress shows.
            deviceAdapter.setCount(0);
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // request feedback up to 5 times before giving up on the device
                    if (deviceAdapter.getCount() < 5) {
                        commander.checkFeedback(currentDevice.getDeviceId(), currentDevice.getVersionNumber());
                        deviceAdapter.incrementCount();
                        deviceAdapter.notifyItemChanged(currentIndex);
                        // The runnable reposts itself; removeCallbacks on pendingRunnable stops
                        // the loop and also an already posted timeout.
                        handler.postDelayed(pendingRunnable, 1_500);
                    } else {
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // timeout: found nothing
                                onScanTimeout();
                            }
                        };
                        handler.postDelayed(pendingRunnable, 1_500);
                    }
                }
            };
            // runOnUiThread runs the first attempt at once when called on the UI thread, or posts
            // it otherwise.
            getActivity().runOnUiThread(pendingRunnable);
        } else {
            onScanSucceeded();
        }
    }

    /**
     * Runs 1.5 s after the add command for currentIndex. The step check drops it if the user went
     * back in the meantime.
     */
    private void onDeviceAdded() {
        if ((isScene && step == 3) || (!isScene && step == 2)) {
            handler.removeCallbacks(pendingRunnable);

            visibleDevices.get(currentIndex).getSteps().get(step).setFlagged(true);
            deviceAdapter.notifyItemChanged(currentIndex);

            if (currentIndex < visibleDevices.size()-1) {
                addDeviceAt(currentIndex + 1);
            } else {
                // After the last device, the saving starts.
                submitDevices();
            }
        }
    }

    /**
     * Builds two lists in the same order, so weights.get(i) belongs to devices.get(i) when
     * SaveDeviceStatesTask gets them.
     */
    private void submitDevices() {
        progressDialog.show(getContext());

        List<Control> devices = new ArrayList<>();
        List<float[]> weights = new ArrayList<>();
        SetupGuide setupGuide;
        for (int i = 0; i < visibleDevices.size(); i++) {
            setupGuide = visibleDevices.get(i);
            devices.add(setupGuide.getDevice());
            weights.add(setupGuide.getWeights());
        }

        SaveDeviceStatesTask task = new SaveDeviceStatesTask(getContext(), group, devices, weights, this);
        task.execute();
    }

    /**
     * Marks the add step active and sends addDeviceToScene with the group id and the device's
     * weights. The outcome is not checked; after 1.5 s onDeviceAdded simply continues.
     */
    private void addDeviceAt(int position) {
        visibleDevices.get(position).getSteps().get(step).setActive(true);

        SetupGuide setupGuide = visibleDevices.get(position);
        currentDevice = setupGuide.getDevice();
        currentIndex = position;

        deviceAdapter.notifyItemChanged(position);

        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                commander.addDeviceToScene(group.getGroupId(), currentDevice.getDeviceId(), setupGuide.getWeights(),
                        currentDevice.getVersionNumber());
                // Replacing pendingRunnable lets back() and onDestroyView cancel the wait before
                // onDeviceAdded runs.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDeviceAdded();
                    }
                };
                handler.postDelayed(pendingRunnable, 1_500);
            }
        };
        getActivity().runOnUiThread(pendingRunnable);
    }
}
