/*
 * Drives the gateways screen end to end against a real MQTT broker. The test signs up a user,
 * creates a location and two gateway records, and connects a StandInGateway for each on the
 * location's channel so they can answer the app. It then walks the UI to GatewaysFragment and
 * checks the versions shown, the status requests received, the remote-access switch, and deletion
 * down to the server. mqtt() switches to the real MQTT service before each test. stopGateway()
 * disconnects whichever gateways were connected and then releases that service, even when a test
 * fails.
 */
package com.weltavan.lighting.ui.fragment.profile;

import static com.weltavan.lighting.GatewayTestSupport.BROKER;
import static com.weltavan.lighting.GatewayTestSupport.clickRow;
import static com.weltavan.lighting.GatewayTestSupport.createGateway;
import static com.weltavan.lighting.GatewayTestSupport.createGatewayLocation;
import static com.weltavan.lighting.GatewayTestSupport.tapTab;
import static com.weltavan.lighting.GatewayTestSupport.waitFor;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.HomeTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.GatewayTestSupport;
import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.standin.gateway.StandInGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GatewaysTest extends AppTestCase {

    /**
     * Kept as fields rather than locals so stopGateway can still disconnect them after a failing
     * assertion; each stays null until the test creates it.
     */
    private StandInGateway gateway;

    private StandInGateway bar;

    @Before
    public void mqtt() throws Exception {
        GatewayTestSupport.useRealMqttService();
    }

    @After
    public void stopGateway() throws Exception {
        if (gateway != null) {
            gateway.disconnect();
        }
        if (bar != null) {
            bar.disconnect();
        }
        GatewayTestSupport.releaseMqttService();
    }

    /** J31: the list shows the version each gateway reports over MQTT; remote access; delete. */
    @Test
    public void listShowsTheReportedVersionSwitchesRemoteAccessAndDeletes() throws Exception {
        ParseUser user = signUp("Gus");
        // location[0] is the id given to setCurrentLocation and createGateway; location[1] is what
        // each gateway passes to connect.
        String[] location = createGatewayLocation(user, "Harbour Hotel");
        setCurrentLocation(user, location[0]);
        // The id of the server record, read back at the end to check its isDeleted flag.
        String row = createGateway(location[0], "GW-7001", "Lobby");
        // Serial GW-7001 matches the record just created, and 2.4.1 is the version this gateway
        // reports, expected on screen as "Version: 2.4.1".
        gateway = new StandInGateway("F0:00:00:00:70:01", "GW-7001", "H-1", "2.4.1", null);
        gateway.connect(BROKER, location[1]);
        String barRow = createGateway(location[0], "GW-7002", "Bar");
        bar = new StandInGateway("F0:00:00:00:70:02", "GW-7002", "H-1", "2.5.0", null);
        bar.connect(BROKER, location[1]);

        MainActivity main = startApp().get();
        TextView locationName = main.findViewById(R.id.txt_location_name);
        waitUntil("the synced location", () -> "Harbour Hotel".contentEquals(locationName.getText()));
        main.findViewById(R.id.layout_current_location).performClick();
        tapTab(main, 2);
        clickRow(main.findViewById(R.id.recycler_list), 2);
        assertTrue(top(main) instanceof GatewaysFragment);

        RecyclerView list = main.findViewById(R.id.gateway_view);
        waitUntil("the gateway rows", () -> list.getChildCount() == 2);
        // Versions arrive asynchronously over MQTT, so the test polls; version() gives null until
        // a row with that name is shown.
        waitUntil("the reported versions", () -> "Version: 2.4.1".equals(version(list, "Lobby"))
                && "Version: 2.5.0".equals(version(list, "Bar")));
        // One status request for each gateway, on the location's channel that both hear.
        assertEquals(2, gateway.getRequests().size());
        for (JSONObject request : gateway.getRequests()) {
            assertEquals(6, request.getInt("commandType"));
        }

        Switch remote = main.findViewById(R.id.remote_switch);
        assertTrue(remote.isEnabled());
        // With gateways present, the location still needs setup until remote access is switched
        // on.
        assertTrue(LightingQueries.needsSetup(main));
        remote.performClick();
        assertFalse(LightingQueries.needsSetup(main));

        // left is the row count expected after each deletion, 1 then 0; row 0 is deleted each time
        // because the remaining row moves up.
        for (int left = 1; left >= 0; left--) {
            list.getChildAt(0).findViewById(R.id.delete_img).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Copied because the lambda can only capture an effectively final local, and left
            // changes on every pass.
            int rows = left;
            waitUntil("the row gone", () -> list.getChildCount() == rows);
        }
        waitFor("the deletions on the server", () -> get("Gateway", row).getBoolean("isDeleted")
                && get("Gateway", barRow).getBoolean("isDeleted"));
        // Once no gateway is left, the switch is unchecked and disabled, and the location needs
        // setup again.
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(remote.isChecked());
        assertFalse(remote.isEnabled());
        assertTrue(LightingQueries.needsSetup(main));
    }

    /** The version text of the row named {@code name}. */
    private static String version(RecyclerView list, String name) {
        // Scans only the attached child views and matches on the name text; it returns null when
        // none match, which keeps the waitUntil condition false.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name_txt)).getText())) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.version_txt)).getText().toString();
            }
        }
        return null;
    }
}
