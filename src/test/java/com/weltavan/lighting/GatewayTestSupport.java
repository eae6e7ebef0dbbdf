package com.weltavan.lighting;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseUser;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.standin.ble.BlePeripheral;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Setup for the gateway, remote-control and MQTT job tests: the broker (stubs/mqtt), Paho's
 * MqttService bound for real, Bluetooth stand-ins put on Robolectric's radio, the way to the
 * profile tab.
 */
public final class GatewayTestSupport {

    /** The broker stubs/mqtt/mqtt-local.sh starts; R.string.mqtt_server_uri names the same. */
    public static final String BROKER = "tcp://127.0.0.1:1883";

    private GatewayTestSupport() {
    }

    /**
     * MqttAndroidClient binds Paho's MqttService, which Robolectric creates from the manifest (the
     * pom's robolectric.bindRealServices). MainActivity keeps its client in a static field, which
     * outlives a test in Robolectric's shared sandbox: it is cleared here so each test's app makes
     * its own.
     */
    public static void useRealMqttService() throws Exception {
        clearMqttClient();
    }

    public static void releaseMqttService() throws Exception {
        clearMqttClient();
    }

    private static void clearMqttClient() throws Exception {
        Field client = MainActivity.class.getDeclaredField("mqttClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    /** A location of {@code user} whose gateways talk on its channel; returns [objectId, channel]. */
    public static String[] createGatewayLocation(ParseUser user, String name) throws Exception {
        String id = HomeTestSupport.createLocation(user, name, "8 Harbour Rd");
        String channel = "c2melighting_" + id;
        HomeTestSupport.rest("PUT", "/classes/Location/" + id, new JSONObject().put("gatewayChannel", channel));
        return new String[] {id, channel};
    }

    /** A Gateway row of the location, as AddGatewayTask saves one. */
    public static String createGateway(String locationId, String gatewayId, String name) throws Exception {
        return HomeTestSupport.rest("POST", "/classes/Gateway", new JSONObject()
                .put("gatewayId", gatewayId).put("hotelId", "H-1").put("version", "1.0.0")
                .put("name", name).put("isDeleted", false).put("autoUpgrade", false).put("debug", false)
                .put("location", HomeTestSupport.pointer("Location", locationId))).getString("objectId");
    }

    /** Like HomeTestSupport.waitUntil, for a condition that asks the server (a failed call counts as not yet). */
    public static void waitFor(String what, Callable<Boolean> condition) throws InterruptedException {
        HomeTestSupport.waitUntil(what, () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * A person's pause after reading an answer (300 ms, pumping the main looper): the app drops its
     * MQTT connection after each answer, and Paho's client is unusable until that disconnect is
     * through (MqttAndroidClient.isConnected then throws "Invalid ClientHandle").
     */
    public static void pause() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            HomeTestSupport.idle();
            Thread.sleep(10);
        }
        HomeTestSupport.idle();
    }

    /** Taps tab {@code index} (0 devices, 1 groups, 2 profile) of the bottom bar. */
    public static void tapTab(MainActivity main, int index) {
        // The bar was just shown: let a frame lay it out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View tabs = main.findViewById(R.id.tab_bottom);
        float x = tabs.getWidth() * (index + 0.5f) / 3;
        long now = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        HomeTestSupport.idle();
    }

    /**
     * From a tab of the started app: the profile tab, its gateways entry, the remote-access switch
     * on once the location's gateways are listed (and the first has reported {@code version}, unless
     * null: its gateway is offline), back, and the devices tab.
     */
    public static void switchRemoteAccessOn(MainActivity main, String version) throws Exception {
        tapTab(main, 2);
        clickRow(main.findViewById(R.id.recycler_list), 2);
        View gateways = HomeTestSupport.top(main).getView();
        Switch remote = gateways.findViewById(R.id.remote_switch);
        HomeTestSupport.waitUntil("the location's gateways", remote::isEnabled);
        if (version != null) {
            TextView shown = ((RecyclerView) gateways.findViewById(R.id.gateway_view)).getChildAt(0).findViewById(R.id.version_txt);
            HomeTestSupport.waitUntil("the gateway's version", () -> ("Version: " + version).contentEquals(shown.getText()));
            pause();
        }
        remote.performClick();
        main.onBackPressed();
        tapTab(main, 0);
    }

    /** Clicks row {@code position} of a list (lays it out first). */
    public static View clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        HomeTestSupport.idle();
        return row;
    }

    /**
     * Switches the phone's Bluetooth on and puts {@code device} in range: a GATT connection to its
     * address reaches its services a moment later (posted, as a radio would answer), and its
     * writes reach the device before the app's write callback.
     */
    public static void putOnAir(BlePeripheral device) {
        putOnAir(device, BluetoothGatt.GATT_SUCCESS);
    }

    /** As {@link #putOnAir(BlePeripheral)}, but a write the device answers with {@code writeStatus}: not kept unless a success. */
    public static void putOnAir(BlePeripheral device, int writeStatus) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice remote = adapter.getRemoteDevice(device.getAddress());
        shadowOf(remote).setName(device.getName());
        shadowOf(remote).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService service : device.getServices()) {
                shadow.addDiscoverableService(service);
            }
            shadow.setGattCallback(new Radio(shadow.getGattCallback(), device, writeStatus));
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(remote)
                    .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        });
    }

    /** {@code device} advertises once: each running scan whose filters match hears it (posted, then run). */
    public static void advertise(BlePeripheral device, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(device.getAddress()),
                ScanRecord.parseFromBytes(device.getAdvertisement()), rssi, SystemClock.elapsedRealtimeNanos());
        Handler main = new Handler(Looper.getMainLooper());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null && (filters == null || filters.isEmpty()
                    || filters.stream().anyMatch(f -> f.matches(result)))) {
                main.post(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
        HomeTestSupport.idle();
    }

    /** Hands the app's GATT callbacks on, and each write to the device first. */
    private static final class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BlePeripheral device;
        private final int writeStatus;

        Radio(BluetoothGattCallback app, BlePeripheral device, int writeStatus) {
            this.app = app;
            this.device = device;
            this.writeStatus = writeStatus;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(gatt, c, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                device.onWrite(c, c.getValue());
            }
            app.onCharacteristicWrite(gatt, c, writeStatus == BluetoothGatt.GATT_SUCCESS ? status : writeStatus);
        }
    }
}
