/*
 * Drives adding a gateway from the profile's gateways screen. A StandInGateway is put on air and
 * advertised over Bluetooth, the add screen finds it, and a tap sends it a configuration, after
 * which the app saves a Gateway row on the local server. The tests check both sides: the field
 * list the gateway received, and the rows read back with find and get. Each test sets the default
 * time zone, and the after-method restores it, disconnects the gateway and releases the MQTT
 * service that the before-method switched to. answerPrompt answers permission prompts, and
 * openGateways leads from Home to the gateways list.
 */
package com.weltavan.lighting.ui.fragment.profile;

import static com.weltavan.lighting.GatewayTestSupport.advertise;
import static com.weltavan.lighting.GatewayTestSupport.clickRow;
import static com.weltavan.lighting.GatewayTestSupport.putOnAir;
import static com.weltavan.lighting.GatewayTestSupport.tapTab;
import static com.weltavan.lighting.GatewayTestSupport.waitFor;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.find;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static com.weltavan.lighting.HomeTestSupport.rest;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.HomeTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.GatewayTestSupport;
import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.standin.gateway.StandInGateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimeZone;

public class AddGatewayTest extends AppTestCase {

    /**
     * Captured when the test object is built, before any test changes the default, so that restore
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by each test so that the after-method can disconnect it; it stays null if a test fails
     * before creating one.
     */
    private StandInGateway gateway;

    @Before
    public void mqtt() throws Exception {
        // Switched on before every test and released again after it.
        GatewayTestSupport.useRealMqttService();
    }

    @After
    public void restore() throws Exception {
        TimeZone.setDefault(zone);
        if (gateway != null) {
            gateway.disconnect();
        }
        GatewayTestSupport.releaseMqttService();
    }

    /** J32: found over Bluetooth, given the Wi-Fi picked on the Wi-Fi screen, saved and listed. */
    @Test
    public void provisionsAGatewayWithThePickedWifi() throws Exception {
        // The device runs at +9 hours and the gateway's zone at +8, which gives the +01:00 offset
        // checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        ParseUser user = signUp("Ida");
        String location = createLocation(user, "Quay Office", "3 Quay");
        setCurrentLocation(user, location);
        gateway = new StandInGateway("F0:00:00:00:70:02", "GW-7002", "H-9", "3.1.0", "Asia/Singapore");
        putOnAir(gateway);
        // Two networks are scanned, and row 1 of the Wi-Fi list is Office.
        shadowOf(wifi()).setScanResults(Arrays.asList(network("Lobby-5G"), network("Office")));
        // Granted up front, so the add screen can read the simulated location without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity main = startApp().get();
        GatewaysFragment gateways = openGateways(main, "Quay Office");
        gateways.getView().findViewById(R.id.img_add).performClick();
        // top returns the fragment now on top, which is the add screen.
        View add = top(main).getView();
        // Advertised only after the add screen is open.
        advertise(gateway, -50);
        // A GPS reading at 1.2834, 103.8607 reaches the configuration as its latitude and
        // longitude fields.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(1.2834, 103.8607));

        add.findViewById(R.id.btn_wifi_ssid).performClick();
        clickRow(top(main).getView().findViewById(R.id.wifis), 1);
        assertEquals("Office", ((TextView) add.findViewById(R.id.txt_wifi_ssid)).getText().toString());
        ((EditText) add.findViewById(R.id.name_txt)).setText("Reception");
        ((EditText) add.findViewById(R.id.txt_wifi_password)).setText("s3cret!");
        RecyclerView found = add.findViewById(R.id.gateway_view);
        // Exactly the one advertised gateway is listed.
        assertEquals(1, found.getAdapter().getItemCount());
        // Tapping the found gateway sends the configuration and saves the gateway.
        clickRow(found, 0);

        RecyclerView listed = gateways.getView().findViewById(R.id.gateway_view);
        // The add screen closes back to the gateways list, which then shows one row.
        waitUntil("the new gateway listed", () -> top(main) == gateways && listed.getChildCount() == 1);
        assertEquals("Reception", ((TextView) listed.getChildAt(0).findViewById(R.id.name_txt)).getText().toString());
        assertTrue(gateways.getView().findViewById(R.id.remote_switch).isEnabled());
        // Twelve fields in order: Wi-Fi name and password, broker host and port, a flag, a name
        // built from the location id, the gateway name, the application id, latitude, longitude,
        // the time offset and a final flag.
        assertEquals(Arrays.asList("Office", "s3cret!", "127.0.0.1", "1883", "false", "exampleco_" + location,
                "Reception", "lighting-test", "1.2834", "103.8607", "+01:00", "true"), gateway.getConfigurationFields());
        JSONArray saved = find("Gateway", new JSONObject().put("location", pointer("Location", location)), null);
        assertEquals(1, saved.length());
        JSONObject row = saved.getJSONObject(0);
        assertEquals("GW-7002", row.getString("gatewayId"));
        assertEquals("H-9", row.getString("hotelId"));
        assertEquals("3.1.0", row.getString("version"));
        assertEquals("Reception", row.getString("name"));
        assertEquals("+01:00", row.getString("timeOffset"));
        // The channel saved on the Location row is a fixed prefix followed by the location id.
        String channel = get("Location", location).getString("gatewayChannel");
        assertEquals("c2melighting_" + location, channel);
        assertTrue(LightingQueries.hasGatewayChannel());

        // Configured, the gateway joins the broker it was given, on the location's channel: the
        // list shows the version it reports.
        gateway.connectAsConfigured(channel);
        TextView version = listed.getChildAt(0).findViewById(R.id.version_txt);
        // The version appears once the gateway's report arrives.
        waitUntil("the reported version", () -> "Version: 3.1.0".contentEquals(version.getText()));
    }

    /** The configuration string's fields: placeholders for what was not given, the gateway's zone. */
    @Test
    public void configurationFillsWhatWasNotGivenAndTheGatewaysOffset() throws Exception {
        // UTC on the device and Asia/Kolkata, +5:30, on the gateway give -05:30 below, that is,
        // device offset minus gateway offset.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ParseUser user = signUp("Jo");
        String location = createLocation(user, "Depot", "4 Quay");
        setCurrentLocation(user, location);
        gateway = new StandInGateway("F0:00:00:00:70:03", "GW-7003", "H-2", "3.1.0", "Asia/Kolkata");
        putOnAir(gateway);

        MainActivity main = startApp().get();
        openGateways(main, "Depot").getView().findViewById(R.id.img_add).performClick();
        View add = top(main).getView();
        advertise(gateway, -60);
        ((EditText) add.findViewById(R.id.name_txt)).setText(" ");
        // With no Wi-Fi picked, no location permission and a blank name, the matching fields
        // become - placeholders and 0.0 coordinates.
        clickRow(add.findViewById(R.id.gateway_view), 0);

        // The server save comes after the configuration, so the server is polled for it.
        waitFor("the gateway saved", () -> find("Gateway",
                new JSONObject().put("location", pointer("Location", location)), null).length() == 1);
        assertEquals(Arrays.asList("-", "-", "127.0.0.1", "1883", "false", "exampleco_" + location,
                "-", "lighting-test", "0.0", "0.0", "-05:30", "true"), gateway.getConfigurationFields());
    }

    /** Location not yet allowed: granted at the screen's prompt, the fix reaches the configuration. */
    @Test
    public void usesALocationGrantedAtThePrompt() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ParseUser user = signUp("Lee");
        String location = createLocation(user, "Annex", "5 Quay");
        setCurrentLocation(user, location);
        gateway = new StandInGateway("F0:00:00:00:70:04", "GW-7004", "H-3", "3.1.0", "UTC");
        putOnAir(gateway);

        MainActivity main = startApp().get();
        // Main asks for permissions when it starts; denying them keeps location off until the add
        // screen asks again.
        answerPrompt(main, PackageManager.PERMISSION_DENIED);
        openGateways(main, "Annex").getView().findViewById(R.id.img_add).performClick();
        View add = top(main).getView();
        // The grant must be in place before the prompt is answered, so the app's own permission
        // check then passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The add screen's prompt asks first for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPrompt(main, PackageManager.PERMISSION_GRANTED)[0]);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(1.2834, 103.8607));
        advertise(gateway, -50);
        clickRow(add.findViewById(R.id.gateway_view), 0);

        waitFor("the gateway saved", () -> find("Gateway",
                new JSONObject().put("location", pointer("Location", location)), null).length() == 1);
        // Fields 8 and 9 are latitude and longitude.
        assertEquals(Arrays.asList("1.2834", "103.8607"), gateway.getConfigurationFields().subList(8, 10));
    }

    /** A configuration the gateway refuses, or a gateway the server does not save, ends the wait with an error. */
    @Test
    public void aRefusedConfigurationOrSaveEndsTheWaitWithAnError() throws Exception {
        ParseUser user = signUp("Max");
        String location = createLocation(user, "Store", "6 Quay");
        setCurrentLocation(user, location);
        gateway = new StandInGateway("F0:00:00:00:70:05", "GW-7005", "H-4", "3.1.0", "UTC");
        // The gateway is made to refuse the write with GATT_WRITE_NOT_PERMITTED.
        putOnAir(gateway, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);

        MainActivity main = startApp().get();
        openGateways(main, "Store").getView().findViewById(R.id.img_add).performClick();
        AddGatewayFragment add = (AddGatewayFragment) top(main);
        advertise(gateway, -50);
        clickRow(add.getView().findViewById(R.id.gateway_view), 0);
        // The wait dialog closes when the attempt ends.
        waitUntil("the wait ended", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.err_failed_to_config_gateway), ShadowToast.getTextOfLatestToast());
        // Nothing reached the gateway, and the add screen stays on top for another try.
        assertTrue(gateway.getConfigurationFields() == null && top(main) == add);

        // The gateway takes it; the server refuses, as the session has ended.
        putOnAir(gateway);
        // Deleting the user's _Session row makes the server refuse the Gateway save even though
        // the gateway accepts the configuration.
        String session = find("_Session", new JSONObject().put("sessionToken", user.getSessionToken()), null)
                .getJSONObject(0).getString("objectId");
        rest("DELETE", "/sessions/" + session, null);
        // Clears the first toast, so only a new toast can satisfy the wait below.
        ShadowToast.reset();
        clickRow(add.getView().findViewById(R.id.gateway_view), 0);
        String failed = main.getString(R.string.err_failed_to_config_gateway);
        waitUntil("the error", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing() && top(main) == add);
        // No Gateway row was saved for the location.
        assertEquals(0, find("Gateway", new JSONObject().put("location", pointer("Location", location)), null).length());
    }

    /** Answers the permission prompt that {@code main} has open, as the system's dialog does; returns what it asked for. */
    private static String[] answerPrompt(MainActivity main, int result) {
        IntentForResult prompt;
        do {
            // Skips any other activities started for result until it reaches the permission
            // request intent.
            prompt = shadowOf(main).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction()));
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, result);
        // The result carries names and results in the extras that the platform's permission dialog
        // returns, so the activity's permission callback runs.
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    /** From Home: the drawer, the profile tab, its "gateways" entry. */
    private static GatewaysFragment openGateways(MainActivity main, String locationName) throws Exception {
        TextView name = main.findViewById(R.id.txt_location_name);
        // The location name appears only after the sync, so the test waits for it before tapping
        // the card.
        waitUntil("the synced location", () -> locationName.contentEquals(name.getText()));
        main.findViewById(R.id.layout_current_location).performClick();
        // Tab index 2 is the profile tab, and row 2 of its menu is the gateways entry.
        tapTab(main, 2);
        clickRow(main.findViewById(R.id.recycler_list), 2);
        return (GatewaysFragment) top(main);
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private static ScanResult network(String ssid) {
        // Only the SSID is filled in.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time, so the reading is recent.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }
}
