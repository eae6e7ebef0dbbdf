/*
 * Shows one Control's live state: version, signal strength, id, time, PWM values, GPIOs and group
 * count. checkState picks the path. With setup done and a gateway channel, it triggers a remote
 * action whose reply arrives as a broadcast, which showStateData reads as JSON. Otherwise it scans
 * over Bluetooth LE, asks the commander for the state, and showDeviceState decodes the matching
 * advertisement's service data. deviceFound is shared by the scan callback, the 5 s timeout and
 * onDestroy to tell whether the scan already ended, and failures offer a retry that runs refresh.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.util.AppUtils;

import java.util.Map;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONObject;

import com.orhanobut.logger.Logger;

public class DeviceStateFragment extends BaseFragment {

    private Control controllable;

    @BindView(R.id.title_txt)
    TextView titleText;

    @BindView(R.id.signal_image)
    ImageView signalImage;

    @BindView(R.id.number_txt)
    TextView numberText;

    @BindView(R.id.rssi_txt)
    TextView rssiText;

    @BindView(R.id.id_txt)
    TextView idText;

    @BindView(R.id.last_updated_at_txt)
    TextView lastUpdatedAtText;

    @BindView(R.id.pwm_values)
    TextView pwmValuesText;

    @BindView(R.id.gpios)
    TextView gpiosText;

    @BindView(R.id.groups)
    TextView groupsText;

    private Handler handler;

    private ProgressDialogManager loadingDialog;
    private C2MeCommander commander;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothScanner;
    /**
     * Set once a matching advertisement has been handled. While it is true, the timeout and
     * onDestroy skip stopping the scan.
     */
    private boolean deviceFound;

    public static DeviceStateFragment newInstance(Control controllable) {

        DeviceStateFragment fragment = new DeviceStateFragment();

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

    /**
     * Expects a JSON object with rssi, time, pwm, gpio and groups, and optionally version; without
     * version, the control's stored version is shown. Any parse error or missing key is swallowed:
     * fields set before it stay updated and the rest stay unchanged.
     */
    public void showStateData(String stateData) {
        try {
            JSONObject state = new JSONObject(stateData);

            String deviceId = controllable.getDeviceId();

            if (state.has("version")) {
                numberText.setText(state.getString("version"));
            } else {
                numberText.setText(controllable.getVersion());
            }

            rssiText.setText(state.getInt("rssi") + "");
            idText.setText(deviceId);
            lastUpdatedAtText.setText(state.getString("time").toString());
            pwmValuesText.setText(state.getString("pwm").toString());
            gpiosText.setText(state.getString("gpio").toString());
            groupsText.setText(state.getInt("groups") + "");

            // Signal bars use the absolute RSSI. For example, -60 becomes 60, which is over 53 and
            // at most 65, so signal_strength_3 is shown; anything above 89 gets signal_strength_0.
            int rssi = Math.abs(state.getInt("rssi"));

            if (rssi <= 40) {
                signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_5));
            } else if (rssi <= 53) {
                signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_4));
            } else if (rssi <= 65) {
                signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_3));
            } else if (rssi <= 77) {
                signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_2));
            } else if (rssi <= 89) {
                signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_1));
            } else {
                signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_0));
            }
        } catch (Exception e) {
            //Ignore any exceptions that may occur
        }
    }

    public void showDeviceState(String name, int rssi, String stateHex) {
        // The advertised name carries the firmware version at characters 4 and 5 and the device id
        // from index 6 on. The version text keeps a leading zero while versionNumber is its
        // integer value, so "07" displays as 07 and compares as 7.
        String version = name.substring(4, 6);
        String deviceId = name.substring(6);

        Map<String, Object> state;

        int versionNumber = Integer.parseInt(name.substring(4, 6));

        // From version 30 the state is encoded. The first four hex digits are dropped, the rest is
        // split into byte values and decoded by the commander, and the result is parsed as status
        // bytes. Older versions parse the hex directly.
        if (versionNumber >= 30) {
            stateHex = stateHex.substring(4);

            int[] stateBytes = new int[stateHex.length() / 2];

            // Pairs hex digits into ints, so "0AFF" becomes {10, 255}. The string must have an
            // even number of digits.
            for (int i = 0; i < stateHex.length(); i += 2) {
                stateBytes[i / 2] = Integer.parseInt(stateHex.substring(i, i + 2), 16);
            }

            String decodedState = commander.decodeDeviceData(stateBytes);

            state = AppUtils.parseStatusBytes(AppUtils.hexStringToBytes(decodedState));

        } else {
            state = AppUtils.parseStatusHex(stateHex);
        }

        numberText.setText(version);

        rssiText.setText(rssi + "");
        idText.setText(deviceId);
        // The parsed map must hold time, pwm, gpio and groups; a missing key makes toString throw,
        // and nothing here catches it.
        lastUpdatedAtText.setText(state.get("time").toString());
        pwmValuesText.setText(state.get("pwm").toString());
        gpiosText.setText(state.get("gpio").toString());
        groupsText.setText(state.get("groups").toString());

        // Applies the same bucket thresholds as showStateData to the scan's RSSI.
        rssi = Math.abs(rssi);

        if (rssi <= 40) {
            signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_5));
        } else if (rssi <= 53) {
            signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_4));
        } else if (rssi <= 65) {
            signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_3));
        } else if (rssi <= 77) {
            signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_2));
        } else if (rssi <= 89) {
            signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_1));
        } else {
            signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_strength_0));
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            String name = result.getScanRecord().getDeviceName();
            int rssi = result.getRssi();

            Logger.d("Detected " + name + " " + rssi);

            // A hit needs the known prefix, the device id after position 0 in the name, and
            // non-empty service data. Without service data, the scan continues until the timeout.
            if (name != null && name.startsWith("C2")) {
                if (name.indexOf(controllable.getDeviceId()) > 0) {
                    Map<ParcelUuid, byte[]> serviceDataMap = result.getScanRecord().getServiceData();

                    if (serviceDataMap.size() > 0) {
                        // Only the first entry of the service-data map is read; which entry comes
                        // first depends on the map's iteration order.
                        ParcelUuid serviceUUID = serviceDataMap.keySet().iterator().next();
                        byte[] serviceData = serviceDataMap.get(serviceUUID);
                        String stateHex = AppUtils.bytesToHex(serviceData);

                        // deviceFound is set first so the timeout runnable and onDestroy treat the
                        // scan as finished. Then the scan stops, the progress dialog closes and
                        // the pending timeout is cancelled before the state is drawn.
                        deviceFound = true;

                        bluetoothScanner.stopScan(scanCallback);
                        loadingDialog.dismiss();

                        handler.removeCallbacks(scanTimeoutRunnable);
                        showDeviceState(name, rssi, stateHex);
                    }
                }
            }
        }
    };

    private void showErrorWithRetry(int messageId) {
        // The retry dialog's listener reruns refresh from onLoadStarted; onLoadFinished does
        // nothing.
        LoadListener listener = new LoadListener() {
            @Override
            public void onLoadStarted() {
                refresh();
            }

            @Override
            public void onLoadFinished() {
            }
        };

        AppUtils.showMessageDialog(getContext(),
                R.string.cfm_retry_check_state, messageId, R.string.try_again, listener);
    }

    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires 5 s after checkState started a Bluetooth check. It acts only if no matching
            // advertisement arrived: it stops the scan and offers a retry.
            if (!deviceFound) {
                loadingDialog.dismiss();

                bluetoothScanner.stopScan(scanCallback);

                showErrorWithRetry(R.string.err_check_state);
            }
        }
    };

    @OnClick
    void refresh() {
        // Clearing deviceFound first lets the new check's timeout and onDestroy treat the scan as
        // running.
        deviceFound = false;

        checkState(controllable.getDeviceId(), controllable.getType(), controllable.getChannel(), controllable.getVersionNumber());;
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

           // Success carries the JSON state string in the "data" extra; failure opens the retry
           // dialog with the remote-check message.
           if (action.equals("com.weltavan.c2me.ACTION_CHECK_STATE_SUCCEED")) {
                Bundle data = intent.getExtras();

                String stateData = data.getString("data");

                showStateData(stateData);
            } else if (action.equals("com.weltavan.c2me.ACTION_CHECK_STATE_FAILED")) {
               showErrorWithRetry(R.string.err_remote_check_state);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_state;
    }

    @Override
    protected void initArguments() {}

    @Override
    protected void loadData() {}

    @Override
    protected void initViews() {
        titleText.setText(controllable.getName());

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();

        loadingDialog = ProgressDialogManager.getInstance();
        deviceFound = false;

        commander = new C2MeCommander(getContext());

        handler = new Handler();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weltavan.c2me.ACTION_CHECK_STATE_SUCCEED");
        intentFilter.addAction("com.weltavan.c2me.ACTION_CHECK_STATE_FAILED");

        // Registered in initViews and unregistered in onDestroy; both must stay paired or the receiver
        // leaks or the unregister throws.
        getActivity().registerReceiver(stateReceiver, intentFilter);

        checkState(controllable.getDeviceId(), controllable.getType(), controllable.getChannel(), controllable.getVersionNumber());
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(scanTimeoutRunnable);
        }

        // The scan is stopped and the dialog dismissed only when this fragment's scan may still be
        // running: no device found yet, a scanner exists and Bluetooth is on.
        if (!deviceFound && bluetoothScanner != null && AppUtils.isBluetoothEnabled()) {
            bluetoothScanner.stopScan(scanCallback);
            loadingDialog.dismiss();
        }

        super.onDestroy();

        if (stateReceiver != null) {
            // Undoes the registration from initViews on the same activity.
            getActivity().unregisterReceiver(stateReceiver);
        }
    }

    private void checkState(String deviceId, String objectType, String channel, int firmwareVersion) {
        // The remote path is used only when no setup is pending and a gateway channel exists. Its
        // answer comes back through stateReceiver, so no timeout is scheduled for it.
        if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
            MainActivity.triggerRemoteAction(getContext(), 5,
                    deviceId, objectType, channel, null, 0, 0.1f, 0, firmwareVersion, 0, 0, null);

        } else { // If no gateway then use Bluetooth
            if (AppUtils.isBluetoothEnabled()) {
                // Progress is shown and the scan started before the commander's check request goes
                // out. The 5000 ms timeout, posted last, is cancelled by the scan callback on a
                // match.
                loadingDialog.show(getContext());
                bluetoothScanner.startScan(scanCallback);

                commander.checkState(deviceId, firmwareVersion);

                handler.postDelayed(scanTimeoutRunnable, 5000);
            } else {
                // With Bluetooth off nothing is scheduled, so neither the scan callback nor the
                // timeout runs for this attempt.
                AppUtils.showError(getContext(), R.string.err_bluetooth_disabled, null);
            }
        }
    }
}
