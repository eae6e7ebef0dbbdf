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

    private StandInGateway gateway;

    @Before
    public void mqtt() throws Exception {
        GatewayTestSupport.useRealMqttService();
    }

    @After
    public void stopGateway() throws Exception {
        if (gateway != null) {
            gateway.disconnect();
        }
        GatewayTestSupport.releaseMqttService();
    }

    /** J31: the list shows the version the gateway reports over MQTT; remote access; delete. */
    @Test
    public void listShowsTheReportedVersionSwitchesRemoteAccessAndDeletes() throws Exception {
        ParseUser user = signUp("Gus");
        String[] location = createGatewayLocation(user, "Harbour Hotel");
        setCurrentLocation(user, location[0]);
        String row = createGateway(location[0], "GW-7001", "Lobby");
        gateway = new StandInGateway("F0:00:00:00:70:01", "GW-7001", "H-1", "2.4.1", null);
        gateway.connect(BROKER, location[1]);

        MainActivity main = startApp().get();
        TextView locationName = main.findViewById(R.id.txt_location_name);
        waitUntil("the synced location", () -> "Harbour Hotel".contentEquals(locationName.getText()));
        main.findViewById(R.id.layout_current_location).performClick();
        tapTab(main, 2);
        clickRow(main.findViewById(R.id.recycler_list), 2);
        assertTrue(top(main) instanceof GatewaysFragment);

        RecyclerView list = main.findViewById(R.id.gateway_view);
        waitUntil("the gateway row", () -> list.getChildCount() == 1);
        assertEquals("Lobby", ((TextView) list.getChildAt(0).findViewById(R.id.name_txt)).getText().toString());
        TextView version = list.getChildAt(0).findViewById(R.id.version_txt);
        waitUntil("the reported version", () -> "Version: 2.4.1".contentEquals(version.getText()));
        JSONObject request = gateway.getRequests().get(0);
        assertEquals(6, request.getInt("commandType"));
        assertEquals("GW-7001", request.getString("gatewayId"));

        Switch remote = main.findViewById(R.id.remote_switch);
        assertTrue(remote.isEnabled());
        assertTrue(LightingQueries.needsSetup(main));
        remote.performClick();
        assertFalse(LightingQueries.needsSetup(main));

        list.getChildAt(0).findViewById(R.id.delete_img).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion on the server", () -> get("Gateway", row).getBoolean("isDeleted"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(remote.isChecked());
        assertFalse(remote.isEnabled());
        assertTrue(LightingQueries.needsSetup(main));
    }
}
