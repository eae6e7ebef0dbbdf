/*
 * Lets the user pick a nearby Bluetooth LE device that advertises the configuration service, then
 * pushes Wi-Fi, MQTT broker, name, position and time-offset settings to it and registers it as a
 * Gateway for the location passed in. Setup happens in initViews, which starts a filtered scan,
 * builds the GATT callbacks and asks for a single location fix. A tap in the list starts a chain:
 * connect, MTU request, service discovery, a read of the device's info characteristic, then a
 * write of the assembled configuration. Each step is started from the previous step's callback.
 * After a successful write AddGatewayTask saves the Gateway, and the fragment returns it to its
 * caller and pops itself.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.BluetoothDeviceInfo;
import com.weltavan.lighting.model.Gateway;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.AddGatewayTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.profile.adapter.GatewayAdapter;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.util.BleConstants;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

public class AddGatewayFragment extends BaseFragment
{
    @BindView(R.id.gateway_view)
    RecyclerView mGatewayView;
    @BindView(R.id.txt_wifi_ssid)
    TextView mWifiSSIDText;
    @BindView(R.id.txt_wifi_password)
    TextView mWifiPasswordText;
    @BindView(R.id.no_gateway_txt)
    TextView mNoGatewayText;
    @BindView(R.id.name_txt)
    TextView mNameText;
    @BindView(R.id.title_txt)
    TextView mTitleText;
    /**
     * Backs the GatewayAdapter list directly; the scan callback appends to it, re-sorts it and
     * then notifies the adapter.
     */
    private List<BluetoothDeviceInfo> devices;
    private BluetoothGattCallback gattCallback;
    private ScanCallback scanCallback;
    private BluetoothGatt bluetoothGatt;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set true in onMtuChanged and false on a failed or dropped connection; getGattService returns
     * null while it is false.
     */
    private boolean connected;
    private BluetoothLeScanner bluetoothLeScanner;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * First fix from the one-shot location request; it stays null if none arrives, and the
     * configuration then carries 0.0 for latitude and longitude.
     */
    private Location lastLocation;
    /**
     * Read from the arguments in onCreate; it becomes the new Gateway's location, and its objectId
     * forms the MQTT user field of the configuration.
     */
    private Location2 gatewayLocation;
    private String gatewayName;
    /**
     * Filled only from the Wi-Fi chooser result; the read handler uses this field, not the SSID
     * view.
     */
    private String wifiSsid;
    private String wifiPassword;
    private ProgressDialogManager progressDialog;
    /**
     * Built in onCharacteristicRead, then passed to AddGatewayTask and returned as the fragment
     * result after the write succeeds.
     */
    private Gateway gateway;
    private GatewayAdapter gatewayAdapter;


    /**
     * Closes any earlier connection first, so only one BluetoothGatt is open at a time.
     * autoConnect is false, so this is a direct attempt, and from API 23 the LE transport is
     * forced. The flow goes on in gattCallback.onConnectionStateChange.
     */
    private void connectGatt(final BluetoothDevice device)
    {
        disconnectGatt();

        if (Build.VERSION.SDK_INT >= 23)
        {
            bluetoothGatt = device.connectGatt(getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else
        {
            bluetoothGatt = device.connectGatt(getContext(), false, gattCallback);
        }
    }

    /**
     * Disconnects and then closes the client, releasing its resources; a null client is skipped.
     */
    private void disconnectGatt()
    {
        if (bluetoothGatt != null)
        {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
    }

    /**
     * Asks for a single fix: the callback removes itself on its first result and keeps only the
     * first location in that result.
     */
    private void requestLocation()
    {
        try
        {
            LocationCallback locationCallback = new LocationCallback()
            {
                @Override
                public void onLocationResult(LocationResult locationResult)
                {
                    fusedLocationClient.removeLocationUpdates(this);
                    if (locationResult.getLocations().size() > 0)
                    {
                        lastLocation = locationResult.getLocations().get(0);
                    }
                }
            };

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (Exception ex)
        {
            try
            {
                Toast.makeText(getContext(), R.string.warn_no_gps, Toast.LENGTH_LONG).show();
            } catch (SecurityException secEx)
            {
                Logger.e("Exception: %s", secEx.getMessage());
            }
        }
    }

    /**
     * Returns null until onMtuChanged has marked the link connected, even when bluetoothGatt is
     * already set.
     */
    private BluetoothGattService getGattService(UUID serviceUuid)
    {
        return connected ? bluetoothGatt.getService(serviceUuid) : null;
    }

    public static AddGatewayFragment newInstance(Location2 location)
    {
        AddGatewayFragment fragment = new AddGatewayFragment();
        Bundle args = new Bundle();
        // Stored under the "location" key that onCreate reads back.
        args.putParcelable("location", location);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Starts an asynchronous read of the gateway info characteristic. The logged boolean only says
     * whether the read was queued; the value arrives in onCharacteristicRead. When not connected,
     * it shows a toast instead and the chain stops there.
     */
    private void readGatewayCharacteristic()
    {
        BluetoothGattService gatewayService = getGattService(BleConstants.CONFIG_SERVICE_UUID);
        if (gatewayService != null)
        {
            BluetoothGattCharacteristic configurationCharacteristic = gatewayService.getCharacteristic(BleConstants.GATEWAY_INFO_CHARACTERISTIC_UUID);
            Logger.d("Read returned " + bluetoothGatt.readCharacteristic(configurationCharacteristic));
        } else
        {
            AppUtils.showToastResource(getContext(), R.string.warn_gateway_not_connected);
        }
    }

    private void startScan()
    {
        if (bluetoothLeScanner != null)
        {
            bluetoothLeScanner.startScan(scanCallback);
        }
    }

    private void stopScan()
    {
        if (bluetoothLeScanner != null)
        {
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    /**
     * Encodes the pipe-delimited configuration with the platform default charset and writes it to
     * the configuration characteristic; the outcome arrives in onCharacteristicWrite. It expects
     * service discovery to have found the configuration service.
     */
    private void writeConfiguration(String s)
    {

        Logger.d("Configuration " + s.length() + " characters");

        BluetoothGattCharacteristic certificateCharacteristic = bluetoothGatt.getService(BleConstants.CONFIG_SERVICE_UUID).getCharacteristic(BleConstants.CONFIG_CHARACTERISTIC_UUID);

        certificateCharacteristic.setValue(s.getBytes());
        bluetoothGatt.writeCharacteristic(certificateCharacteristic);
    }

    @Override
    public void onFragmentResult(int i, int j, Bundle bundle)
    {
        super.onFragmentResult(i, j, bundle);

        // Request code 28 matches the one chooseWifi passes to startForResult. The SSID is kept in
        // the field as well as shown, because the configuration is built from the field.
        if (j == Activity.RESULT_OK && i == 28)
        {
            String ssid = bundle.getString("wifissid");
            mWifiSSIDText.setText(ssid);
            wifiSsid = ssid;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // The arguments must carry the "location" parcelable set by newInstance.
        gatewayLocation = (Location2) bundle.getParcelable("location");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases the GATT client when the fragment is destroyed.
        disconnectGatt();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scanning runs only while the fragment is resumed.
        stopScan();
    }

    @OnClick(R.id.btn_wifi_ssid)
    void chooseWifi()
    {
        startForResult(WifisFragment.newInstance(), 28);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This restart calls startScan(scanCallback), which applies neither the service filter nor
        // the settings built in initViews, so any named device can be listed.
        startScan();
    }

    @Override
    protected void loadData()
    {

    }

    @Override
    protected void initViews()
    {
        mTitleText.setText(R.string.gateway_config);

        // The same list instance is shared with the adapter, so a change to it needs only a notify
        // call.
        devices = new ArrayList<>();
        gatewayAdapter = new GatewayAdapter(
                getContext(),
                devices,
                new GatewayAdapter.GatewayClickListener()
                {
                    @Override
                    public void onGatewayClick(int position, BluetoothDeviceInfo device)
                    {
                        // The dialog stays up through the whole connect, read and write chain. It
                        // is dismissed only on a failed write or when AddGatewayTask reports back.
                        progressDialog.show(getContext());
                        connectGatt(device.getDevice());
                    }
                }

        );

        mGatewayView.setAdapter(gatewayAdapter);

        scanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult scanResult)
            {
                super.onScanResult(callbackType, scanResult);

                int rssi = scanResult.getRssi();

                BluetoothDevice device = scanResult.getDevice();

                String address = device.getAddress();
                String name = device.getName();

                // Devices with no advertised name are not listed.
                if (device == null || name == null || name.isEmpty()) return;

                // Check for device is already added
                boolean isAdd = false;
                // Matching on address removes repeated advertisements, so each device appears once
                // however many scan results it sends.
                for (BluetoothDeviceInfo info : devices)
                {
                    if (info.getAddress().equals(address))
                    {
                        isAdd = true;
                        break;
                    }
                }

                if (!isAdd)
                {
                    BluetoothDeviceInfo info = new BluetoothDeviceInfo(device);
                    devices.add(info);
                    // Re-sorts by the ordering BluetoothDeviceInfo defines, so list positions can
                    // shift when a device is added.
                    Collections.sort(devices);

                    // The empty-list message is hidden when the first device is found and is not
                    // shown again.
                    mNoGatewayText.setVisibility(View.GONE);
                    gatewayAdapter.notifyDataSetChanged();
                }
            }
        };

        gattCallback = new BluetoothGattCallback()
        {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                Logger.d("Read message status " + status);

                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    // The info value is pipe-separated: gateway ID, hotel ID and version come
                    // first, and a fourth field, when present, is a time zone ID. For example,
                    // a|b|c carries no zone, so the device's own zone is used below.
                    String value = new String(characteristic.getValue());
                    String[] values = value.split("\\|");
                    String gatewayId = values[0];
                    String hotelId = values[1];
                    String version = values[2];
                    String timeZoneId = null;
                    if (values.length > 3)
                    {
                        timeZoneId = values[3];
                    }

                    String mqttServer = getString(R.string.mqtt_server_uri);
                    StringTokenizer st = new StringTokenizer(mqttServer, ":/");
                    String encryption = st.nextToken();
                    boolean ssl = encryption.equalsIgnoreCase("ssl");
                    String broker = st.nextToken();
                    int port = Integer.parseInt(st.nextToken());

                    gatewayName = mNameText.getText().toString().trim();
                    // An empty name, SSID or password is sent as "-", so no field of the delimited
                    // string is blank.
                    if (gatewayName.isEmpty())
                    {
                        gatewayName = "-";
                    }

                    wifiPassword = mWifiPasswordText.getText().toString();

                    if (wifiSsid == null || wifiSsid.isEmpty())
                    {
                        wifiSsid = "-";
                    }

                    if (wifiPassword == null || wifiPassword.isEmpty())
                    {
                        wifiPassword = "-";
                    }

                    // Without a location fix, the coordinates default to 0.0.
                    double latitude = 0.0;
                    double longitude = 0.0;
                    if (lastLocation != null)
                    {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }

                    String offsetSign = "-";
                    // With no zone from the device, both zones are the same and the offset comes
                    // out as +00:00.
                    TimeZone gatewayTimeZone = TimeZone.getDefault();
                    if (timeZoneId != null)
                    {
                        gatewayTimeZone = TimeZone.getTimeZone(timeZoneId);
                    }
                    TimeZone userTimeZone = TimeZone.getDefault();
                    // Each zone's offset includes daylight saving when that zone is in DST now.
                    int gatewayOffset = gatewayTimeZone.getRawOffset();
                    if (gatewayTimeZone.inDaylightTime(new Date()))
                    {
                        gatewayOffset = gatewayTimeZone.getRawOffset() + gatewayTimeZone.getDSTSavings();
                    }
                    int userOffset = userTimeZone.getRawOffset();
                    if (userTimeZone.inDaylightTime(new Date()))
                    {
                        userOffset = userTimeZone.getRawOffset() + userTimeZone.getDSTSavings();
                    }
                    // The offset is user minus gateway in milliseconds, turned into whole minutes.
                    // Example: a user at UTC+2 (7200000) and a gateway at UTC-5 (-18000000) give
                    // 25200000 ms, which is 420 minutes, formatted as "+07:00". The reverse gives
                    // -420 minutes and "-07:00".
                    int offset = userOffset - gatewayOffset;
                    int offsetMinutes = (offset / 1000) / 60;

                    // Zero counts as positive, so equal zones give "+00:00".
                    if (offsetMinutes >= 0)
                    {
                        offsetSign = "+";
                    }

                    // Hours and minutes come from the absolute value of the minutes, with the sign
                    // in front: -90 becomes "-01:30".
                    String timeOffset = offsetSign + String.format("%02d", Math.abs(offsetMinutes) / 60) + ":" + String.format("%02d", Math.abs(offsetMinutes) % 60);

                    // The saved Gateway starts with auto-upgrade, debug and deleted all off.
                    gateway = new Gateway();
                    gateway.setAutoUpgrade(false);
                    gateway.setDebug(false);
                    gateway.setDeleted(false);
                    gateway.setGatewayId(gatewayId);
                    gateway.setHotelId(hotelId);
                    gateway.setLatitude(latitude);
                    gateway.setLongitude(longitude);
                    gateway.setTimeOffset(timeOffset);
                    gateway.setVersion(version);
                    gateway.setLocation(gatewayLocation);
                    gateway.setName(gatewayName);

                    String mqttUser = gatewayLocation.getObjectId();

                    // The field order is SSID, password, broker host, port, ssl flag, prefixed
                    // MQTT user, name, the parse_app_id string, latitude, longitude, time offset
                    // and a final true.
                    String s = wifiSsid + "|" + wifiPassword + "|" + broker + "|" + port + "|" + ssl + "|exampleco_" + mqttUser + "|" + gatewayName + "|" + getString(R.string.parse_app_id) + "|" + latitude + "|" + longitude + "|" + timeOffset + "|true";

                    writeConfiguration(s);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                Logger.d("Write message status " + status);

                // A failed write dismisses the progress dialog and shows an error, and nothing is
                // saved.
                if (status != BluetoothGatt.GATT_SUCCESS)
                {
                    progressDialog.dismiss();
                    AppUtils.showToastResource(getContext(), R.string.err_failed_to_config_gateway);
                    return;
                }

                // The Gateway is saved through AddGatewayTask only after the device has accepted
                // the configuration.
                AddGatewayTask task = new AddGatewayTask(getContext(), gatewayLocation, gateway, new AddGatewayTask.AddGatewayCallback()
                {
                    @Override
                    public void onGatewayAdded(Gateway gateway)
                    {
                        Bundle bundle = new Bundle();
                        // Returns the Gateway built in onCharacteristicRead to the caller under
                        // the "gateway" key. It is read from the outer field, not from the
                        // callback argument. The fragment then pops itself.
                        bundle.putParcelable("gateway", AddGatewayFragment.this.gateway);
                        progressDialog.dismiss();
                        setFragmentResult(Activity.RESULT_OK, bundle);
                        pop();
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        progressDialog.dismiss();
                        AppUtils.showToastResource(getContext(), R.string.err_failed_to_config_gateway);
                    }
                });

                task.execute();
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                // A successful connect moves on to an MTU request of 255 bytes. Any other status
                // or state clears connected and closes the client, which ends the chain.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
                {
                    Logger.d("Connect to BLE Server");
                    gatt.requestMtu(255);
                } else
                {
                    connected = false;
                    disconnectGatt();
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
            {
                Logger.d("MTU changed to " + mtu + " with status " + status);

                // connected is set whatever status the MTU request reports. Discovery then waits
                // one second on the callback thread before it starts.
                connected = true;

                try
                {
                    Thread.sleep(1000);
                } catch (Exception ex)
                {

                }

                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                Logger.d("Service discovered " + status);
                super.onServicesDiscovered(gatt, status);

                // Reads the info characteristic whatever the discovery status is; if the service
                // is missing, readGatewayCharacteristic shows the not-connected toast.
                readGatewayCharacteristic();
            }
        };


        // Pre-fills the editable name; the text is read back and trimmed when the configuration is
        // built.
        gatewayName = AppUtils.generateLgwName();
        mNameText.setText(gatewayName);

        // Configuration Service
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        scanFilters = new ArrayList<>();

        // Only devices that advertise the configuration service UUID pass this filter.
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleConstants.CONFIG_SERVICE_UUID)).build());

        // From API 23 the settings also report every match, match aggressively and need just one
        // advertisement before a device is reported.
        if (Build.VERSION.SDK_INT >= 23)
        {
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                                     .setReportDelay(0L)
                                                     .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                                     .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                                                     .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                                                     .build();
        } else
        {
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();
        }

        if (bluetoothLeScanner != null)
        {
            // The first scan, started with the filter and settings above.
            bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
        }

        progressDialog = ProgressDialogManager.getInstance();

        // Location service
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        // Asks for high-accuracy updates every 10 s, at most every 5 s, but requestLocation keeps
        // only the first fix.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without fine location permission, it asks for it under request code 10 and waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            requestLocation();
        } else
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a grant for request code 10 starts the location request; a denial leaves
        // lastLocation null.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            requestLocation();
        }
    }

    @Override
    protected void initArguments()
    {

    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_gateway;
    }
}
