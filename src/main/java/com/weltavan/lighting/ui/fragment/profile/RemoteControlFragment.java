/*
 * Scans for Bluetooth LE devices whose name starts with "C2MTX". For each newly seen one it shows
 * a pin on the radar, stops the scan and connects to it through BLEControl. A connection success
 * or an already-connected report leads into openNextScreen, which picks the follow-up screen from
 * templateType; that screen's result restarts scanning through onFragmentResult, and scanning also
 * follows the fragment's resume and pause. The connecting flag links connectToDevice to
 * onConnError, so errors are reported only while an attempt is pending. The devices list is shared
 * with SignalAdapter, so it is changed in place and each change is followed by
 * notifyDataSetChanged.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.Option;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.common.RemoteControlPinView;
import com.weltavan.lighting.ui.fragment.profile.adapter.SignalAdapter;
import com.kongqw.radarscanviewlibrary.RadarScanView;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.weltavan.ble.control.BLEControl;
import net.weltavan.ble.control.listener.BLEConnListener;

public class RemoteControlFragment extends BaseFragment implements BLEConnListener, SignalAdapter.SignalSelectListener {

    /**
     * Filled in by RemoteControlFragment_ViewBinding and set back to null on unbind, which is why
     * startScanning and stopScanning test remoteControlRadar first.
     */
    @BindView(R.id.remotecontrol_radar) RadarScanView remoteControlRadar;
    @BindView(R.id.radar_layout) FrameLayout radarLayout;
    @BindView(R.id.title_txt) TextView titleView;
    @BindView(R.id.remote_controls) RecyclerView remoteControls;

    private SignalAdapter deviceAdapter;
    /**
     * The same list instance handed to the adapter in initViews; replacing it instead of clearing
     * it would leave the adapter showing the old list.
     */
    private List<Option> devices;
    /**
     * Holds only the most recently added pin; startScanning hides it when a new scan begins.
     */
    private RemoteControlPinView deviceMarker;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;

    private int templateType;
    private boolean toggle;

    private BLEControl bleControl;
    /**
     * True from connectToDevice until openNextScreen, onConnError or the next startScanning clears
     * it.
     */
    private boolean connecting;
    private ProgressDialogManager loadingDialog;

    /**
     * The bundle keys "templatetype" and "toggle" must match the ones read back in onCreate.
     */
    public static RemoteControlFragment newInstance(int templateType, boolean withToggle) {
        RemoteControlFragment fragment = new RemoteControlFragment();

        Bundle args = new Bundle();
        args.putInt("templatetype", templateType);
        args.putBoolean("toggle", withToggle);
        fragment.setArguments(args);

        return fragment;
    }

    private void startScanning() {
        if (remoteControlRadar == null)
            return;
        // getBluetoothLeScanner returns null while Bluetooth is off, so the scanner is fetched
        // again here, and scanning is skipped if it is still unavailable.
        if (bleScanner == null)
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bleScanner == null)
            return;
        connecting = false;
        remoteControlRadar.startScan();
        bleScanner.startScan(scanCallback);

        // Each new scan starts from an empty list, so a device found before is added and connected
        // to again.
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
        if (deviceMarker != null)
            deviceMarker.setVisibility(View.GONE);
    }

    private void stopScanning() {
        if (remoteControlRadar == null)
            return;
        remoteControlRadar.stopScan();
        if (bleScanner != null)
            bleScanner.stopScan(scanCallback);
    }

    /**
     * Places a pin on the horizontal line through the layout's centre, pushed right by an amount
     * taken from the RSSI. With a width of 300 and an RSSI of -65, pinWidth is 40 and rssiDist is
     * 65 / 100.0 * 300 / 2 = 97, so the left margin is 150 + 97 - 40 = 207 and the top margin is
     * 150 - 40 = 110.
     */
    private void addDeviceMarker(Option device) {
        int width = radarLayout.getWidth();
        // The cast when setting margins below relies on these being LinearLayout.LayoutParams.
        ViewGroup.LayoutParams deviceMarkerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int pinWidth = width * 20 / 150;

        int rssi = device.getPriority();
        // Calculate the margins
        int centerX = width / 2;
        // centerY is taken from the width, so the vertical position assumes the layout is square.
        int centerY = width / 2;
        // The modulo wraps the magnitude into 0..99, so -100 lands at the centre and -105 at the
        // same spot as -5.
        int rssiDist = (int) (Math.abs(rssi) % 100 / 100.0 * width / 2);
        int markerLeft = centerX + rssiDist;
        int markerTop = centerY;

        ((LinearLayout.LayoutParams) deviceMarkerParams).setMargins(markerLeft - pinWidth,
                markerTop - pinWidth, 0, 0);
        deviceMarker = new RemoteControlPinView(getContext());
        deviceMarker.setLayoutParams(deviceMarkerParams);
        deviceMarker.setOrientation(LinearLayout.VERTICAL);
        deviceMarker.setGravity(Gravity.CENTER_HORIZONTAL);
        deviceMarker.setVisibility(View.VISIBLE);

        // Index 1 puts the pin after the first child; addView throws if the layout has no child
        // yet.
        radarLayout.addView(deviceMarker, 1);
    }

    /**
     * Sets connecting before starting the attempt so that an error callback for it is not ignored;
     * the dialog shown here is dismissed in openNextScreen or onConnError.
     */
    private void connectToDevice(Option device) {
        connecting = true;
        loadingDialog.show(getContext());
        bleControl.connectDevice(getContext(), device.getId());
    }

    @Override
    protected void loadData() { }

    /**
     * Template types 0 and 2 open ControllablesFragment with request code 7, and every other type
     * opens OnOffSettingFragment with request code 27. Only the second branch passes the toggle
     * flag on. The name comes from the list entry whose id matches the connected address.
     */
    private String nameForAddress(String address) {
        for (Option device : devices)
            if (address != null && address.equals(device.getId()))
                return device.getName();
        // Falls back to the first entry when no id matches or address is null, and throws if the
        // list is empty.
        return devices.get(0).getName();
    }

    protected void openNextScreen(String address) {
        // Stops the scan first so no further result can start another connection while the next
        // screen is open.
        stopScanning();
        connecting = false;
        loadingDialog.dismiss();
        BaseFragment fragment;
        int requestCode;
        if (templateType == 0 || templateType == 2) {
            fragment = ControllablesFragment.newInstance(templateType, nameForAddress(address), address, false, null);
            requestCode = 7;
        } else {
            fragment = OnOffSettingFragment.newInstance(templateType, toggle, nameForAddress(address), address);
            requestCode = 27;
        }
        // When that screen returns, onFragmentResult restarts scanning.
        startForResult(fragment, requestCode);
    }

    // BLE Connection
    @Override
    public void onConnSuccess(final String address) {
        // onConnSuccess and onAlreadyConnected both end in openNextScreen.
        openNextScreen(address);
    }

    @Override
    public void onConnError(String address, int status) {
        // Errors that arrive with no attempt pending, for example after openNextScreen cleared the
        // flag, are dropped without a toast.
        if (!connecting)
            return;
        connecting = false;
        loadingDialog.dismiss();
        Logger.d("connection error " + address + " " + status);
        
        // The toast is posted to the UI thread because this callback is not assumed to run on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.err_connect_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAlreadyConnected(final String address) {
        openNextScreen(address);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            int rssi = result.getRssi();
            String address = result.getDevice().getAddress();
            String deviceName = result.getDevice().getName();
            // Only results with a name starting with "C2MTX" and a non-empty address become list
            // entries, keyed by address with the RSSI stored as priority.
            if (deviceName != null && deviceName.startsWith("C2MTX")
                    && address != null && !address.isEmpty()) {
                Option device = new Option();
                device.setName(deviceName);
                device.setId(address);
                device.setPriority(rssi);

                // The duplicate check goes through Option.equals; a device already listed adds no
                // second pin and starts no second connection.
                if (!devices.contains(device)) {
                    addDeviceMarker(device);
                    // The radar animation and the scan are stopped before the connection attempt
                    // starts.
                    remoteControlRadar.stopScan();
                    bleScanner.stopScan(scanCallback);

                    devices.add(device);
                    // The order follows Option's own compareTo.
                    Collections.sort(devices);
                    deviceAdapter.notifyDataSetChanged();
                    connectToDevice(device);
                }
            }
        }
    };

    @Override
    protected void initViews() {
        titleView.setText(R.string.remote_control);

        devices = new ArrayList<>();
        deviceAdapter = new SignalAdapter(getContext());
        deviceAdapter.setNetworks(devices);
        deviceAdapter.setListener(this);
        remoteControls.setAdapter(deviceAdapter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // May be null here if Bluetooth is off; startScanning tries again.
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();

        bleControl = BLEControl.get();
        // The listener is cleared again in onDestroy.
        bleControl.setBleConnectListener(this);
        loadingDialog = ProgressDialogManager.getInstance();
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_remote_control;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops here and restarts in onResume, so these two overrides have to stay paired.
        stopScanning();
    }

    @Override
    public void onResume() {
        super.onResume();
        startScanning();
    }

    @Override
    public void onDestroy() {
        // Detaches the listener so BLEControl no longer calls into a destroyed fragment.
        if (bleControl != null)
            bleControl.setBleConnectListener(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment was built through newInstance.
        Bundle args = getArguments();
        templateType = args.getInt("templatetype");
        toggle = args.getBoolean("toggle");

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundle) {
        super.onFragmentResult(requestCode, resultCode, bundle);
        startScanning();
    }

    @Override
    public void onSignalSelected(Option device) {
        connectToDevice(device);
    }
}
