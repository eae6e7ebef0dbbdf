package com.weltavan.lighting;

import static com.weltavan.lighting.HomeTestSupport.create;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.fragment.device.DevicesFragment;
import com.weltavan.standin.lamp.C2Lamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device jobs' setup: a signed-in user at a location with Controls (REST), the app from its
 * launcher to the device list, and stand-in lamps on Robolectric's Bluetooth: each frame the app
 * advertises reaches the lamps, and a lamp's answer reaches the app's running scans.
 */
public final class LampTestSupport {

    private LampTestSupport() {
    }

    /** A Control of the location as the claim flow saves one; returns its objectId. */
    public static String control(ParseUser owner, String locationId, String type, String name,
                                 String deviceId, String channel) throws Exception {
        return create("Control", new JSONObject().put("owner", pointer("_User", owner.getObjectId()))
                .put("location", pointer("Location", locationId)).put("isDeleted", false)
                .put("type", type).put("name", name).put("deviceId", deviceId).put("channel", channel)
                .put("version", "31").put("localId", "C2" + deviceId + "ME"));
    }

    /** In the started app, waits for Home to show the synced location, then opens the device list from its card. */
    public static DevicesFragment openDevices(MainActivity main, String locationName) throws Exception {
        TextView name = main.findViewById(R.id.txt_location_name);
        HomeTestSupport.waitUntil("the synced location on Home", () -> locationName.contentEquals(name.getText()));
        main.findViewById(R.id.layout_current_location).performClick();
        HomeTestSupport.idle();
        return (DevicesFragment) HomeTestSupport.top(main);
    }

    /** The list row (or any view) under {@code root} holding a TextView with this text, up to the row with {@code rowChild}. */
    public static View row(View root, String text, int rowChild) {
        View label = find(root, text);
        if (label == null) {
            fail("no view shows \"" + text + "\"");
        }
        View v = label;
        while (v.findViewById(rowChild) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The list item (a RecyclerView's child) showing this text. */
    public static View item(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            fail("no view shows \"" + text + "\"");
        }
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Whether a shown TextView under {@code root} has this text. */
    public static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The server rows of {@code className} matching {@code where}. */
    public static JSONArray rows(String className, JSONObject where) throws Exception {
        return HomeTestSupport.find(className, where, null);
    }

    /** The user's Audit rows for this device id (and action, unless null). */
    public static JSONArray audits(ParseUser user, String deviceId, String action) throws Exception {
        JSONObject where = new JSONObject().put("user", pointer("_User", user.getObjectId()))
                .put("controllableId", deviceId);
        return rows("Audit", action == null ? where : where.put("action", action));
    }

    /** The swatch of item {@code position} of a colour grid. */
    public static View swatch(android.support.v7.widget.RecyclerView grid, int position) {
        HomeTestSupport.idle();
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(com.weltavan.lighting.R.id.cpv_color_panel_view);
    }

    /** A finger put down on a bar at this fraction of its width, then lifted. */
    public static void drag(View bar, float fraction) {
        HomeTestSupport.idle();
        if (bar.getWidth() == 0) {
            fail("the bar is not laid out");
        }
        float x = bar.getWidth() * fraction;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        HomeTestSupport.idle();
    }

    /** The lamps in the phone's radio range, and what the phone advertised last. */
    public static final class Air {
        private final List<C2Lamp> lamps;
        private final BluetoothAdapter adapter;
        private AdvertiseData lastHeard;

        public Air(C2Lamp... lamps) {
            this.lamps = new ArrayList<>(Arrays.asList(lamps));
            adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
        }

        /** A lamp at this id, model "L1", firmware 31, on the air. */
        public static C2Lamp lamp(String deviceId, int rssi) {
            return new C2Lamp(RuntimeEnvironment.getApplication(), deviceId, "L1", 31,
                    "C2:00:" + deviceId.substring(0, 2) + ":" + deviceId.substring(2, 4) + ":"
                            + deviceId.substring(4, 6) + ":" + deviceId.substring(6, 8), rssi);
        }

        /**
         * Runs the main looper, hands a newly advertised frame to the lamps, and a lamp's answer to
         * the scans running then.
         */
        public void pump() {
            shadowOf(Looper.getMainLooper()).idle();
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            AdvertiseData data = shadowOf(advertiser).getLastAdvertisingData();
            if (data != null && data != lastHeard) {
                lastHeard = data;
                for (C2Lamp lamp : lamps) {
                    lamp.hear(data);
                }
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            List<ScanCallback> scans = new ArrayList<>(shadowOf(scanner).getScanCallbacks());
            if (scans.isEmpty()) {
                return;
            }
            for (C2Lamp lamp : lamps) {
                byte[] answer = lamp.takeAnswer();
                if (answer != null) {
                    BluetoothDevice device = adapter.getRemoteDevice(lamp.getAddress());
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(answer),
                            lamp.getRssi(), SystemClock.elapsedRealtimeNanos());
                    for (ScanCallback scan : scans) {
                        scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Pumps until {@code condition} holds (a failing call counts as not yet); fails after 20 s. */
        public void waitFor(String what, Callable<Boolean> condition) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20_000;
            while (true) {
                pump();
                try {
                    if (condition.call()) {
                        return;
                    }
                } catch (Exception e) {
                    // not yet
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        }

        /** Lets {@code time} pass on the phone's clock (posted polls and timeouts run), pumping. */
        public void pass(Duration time) {
            for (long ms = 0; ms < time.toMillis(); ms += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                pump();
            }
        }
    }
}
