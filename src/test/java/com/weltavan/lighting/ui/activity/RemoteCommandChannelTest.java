package com.weltavan.lighting.ui.activity;

import static com.weltavan.lighting.GatewayTestSupport.BROKER;
import static com.weltavan.lighting.GatewayTestSupport.createGateway;
import static com.weltavan.lighting.GatewayTestSupport.createGatewayLocation;
import static com.weltavan.lighting.GatewayTestSupport.pause;
import static com.weltavan.lighting.GatewayTestSupport.switchRemoteAccessOn;
import static com.weltavan.lighting.GatewayTestSupport.tapTab;
import static com.weltavan.lighting.GroupTestSupport.group;
import static com.weltavan.lighting.GroupTestSupport.tapInRow;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static com.weltavan.lighting.HomeTestSupport.rest;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.HomeTestSupport.waitUntil;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.GatewayTestSupport;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.fragment.device.DeviceStateFragment;
import com.weltavan.standin.gateway.StandInGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "w360dp-h900dp")
public class RemoteCommandChannelTest extends AppTestCase {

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
        // The MQTT service is released whether or not a gateway was made.
        GatewayTestSupport.releaseMqttService();
    }

    /** J38: with remote access on, a device's "on" and its state check go to the gateway, whose answers show. */
    @Test
    public void deviceCommandAndStateCheckGoThroughTheGateway() throws Exception {
        ParseUser user = signUp("Kai");
        String[] location = createGatewayLocation(user, "Lane Hotel");
        setCurrentLocation(user, location[0]);
        createGateway(location[0], "GW-7101", "Lobby");
        control(user, location[0], "DMB", "Desk", "0A1B2C3D", "1");
        // The second argument repeats the gateway name filed on the server, and "2.4.1" is the
        // same string later given to switchRemoteAccessOn.
        gateway = new StandInGateway("F0:00:00:00:71:01", "GW-7101", "H-1", "2.4.1", null);
        // The lamp id matches the Control filed above; "36" and -48 come back as the number and
        // signal on the state screen.
        gateway.addLamp("0A1B2C3D", "36", -48);
        // Connecting before the app starts means the gateway is listening when the first command
        // goes out.
        gateway.connect(BROKER, location[1]);

        MainActivity main = startApp().get();
        openDevices(main, "Lane Hotel");
        switchRemoteAccessOn(main, "2.4.1");
        tapInRow(top(main).getView(), "Desk", R.id.btn_on);
        waitUntil("the gateway's answer", () -> "Remote command done.".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> requests = gateway.getRequests();
        // Other requests may come first, so only the last one, the "on", is checked.
        JSONObject on = requests.get(requests.size() - 1);
        assertEquals(0, on.getInt("commandType"));
        assertEquals("0A1B2C3D", on.getString("id"));
        assertEquals("DMB", on.getString("type"));
        // The control's channel "1" is the lamp's first channel, so "on" leaves levels 1, 0, 0, 0.
        assertArrayEquals(new float[] {1, 0, 0, 0}, gateway.getLampValues("0A1B2C3D"), 0);
        pause();

        tapInRow(top(main).getView(), "Desk", R.id.btn_advance);
        top(main).getView().findViewById(R.id.btn_check_state).performClick();
        View state = top(main).getView();
        assertEquals(DeviceStateFragment.class, top(main).getClass());
        TextView pwm = state.findViewById(R.id.txt_pwm_values);
        waitUntil("the reported state", () -> "100,0,0,0".contentEquals(pwm.getText()));
        assertEquals("-48", ((TextView) state.findViewById(R.id.txt_rssi)).getText().toString());
        assertEquals("36", ((TextView) state.findViewById(R.id.txt_number)).getText().toString());
    }

    /** No answer within 7 s: the command is reported failed; the channel still works for the next one. */
    @Test
    public void aCommandNobodyAnswersFailsAfterSevenSeconds() throws Exception {
        ParseUser user = signUp("Lou");
        String[] location = createGatewayLocation(user, "Pier Hotel");
        setCurrentLocation(user, location[0]);
        createGateway(location[0], "GW-7102", "Lobby");
        control(user, location[0], "DMB", "Desk", "0A1B2C3E", "1");
        // Built but not connected, so nothing answers the first command.
        gateway = new StandInGateway("F0:00:00:00:71:02", "GW-7102", "H-1", "2.4.1", null);
        gateway.addLamp("0A1B2C3E", "36", -48);

        MainActivity main = startApp().get();
        openDevices(main, "Pier Hotel");
        switchRemoteAccessOn(main, null);
        tapInRow(top(main).getView(), "Desk", R.id.btn_on);
        // Failure must not show at 6.9 s but must show by 7.0 s, which pins the timeout to within
        // 100 ms of seven seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertNotEquals("The remote command failed.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("The remote command failed.", ShadowToast.getTextOfLatestToast());

        // Connecting late shows that the channel still delivers after a timed-out command.
        gateway.connect(BROKER, location[1]);
        tapInRow(top(main).getView(), "Desk", R.id.btn_on);
        waitUntil("the gateway's answer", () -> "Remote command done.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A location shared with the user is commanded over its original location's channel. */
    @Test
    public void aSharedLocationUsesTheOriginalLocationsChannel() throws Exception {
        // The owner is made straight through the REST API, not through the app, so only the guest
        // signs in.
        ParseUser owner = ParseUser.createWithoutData(ParseUser.class, rest("POST", "/users",
                new JSONObject().put("username", "owner" + System.nanoTime()).put("password", "secret")).getString("objectId"));
        String[] original = createGatewayLocation(owner, "Bay Hotel");
        createGateway(original[0], "GW-7103", "Lobby");
        control(owner, original[0], "DMB", "Desk", "0A1B2C3F", "1");
        ParseUser guest = signUp("Max");
        // The share links the owner's location to the guest with access level 1.
        String share = rest("POST", "/classes/Share", new JSONObject().put("accessLevel", 1).put("isDeleted", false)
                .put("location", pointer("Location", original[0])).put("user", pointer("_User", guest.getObjectId())))
                .getString("objectId");
        // The guest's copy points back at the original through "location" and at the share, and is
        // given no channel of its own here.
        String copy = rest("POST", "/classes/Location", new JSONObject().put("owner", pointer("_User", guest.getObjectId()))
                .put("isDeleted", false).put("name", "Bay Hotel").put("localId", "C2SHARE1ME")
                .put("location", pointer("Location", original[0])).put("share", pointer("Share", share)))
                .getString("objectId");
        setCurrentLocation(guest, copy);
        gateway = new StandInGateway("F0:00:00:00:71:03", "GW-7103", "H-1", "2.4.1", null);
        gateway.connect(BROKER, original[1]);

        MainActivity main = startApp().get();
        openDevices(main, "Bay Hotel");
        switchRemoteAccessOn(main, "2.4.1");
        tapInRow(top(main).getView(), "Desk", R.id.btn_on);
        waitUntil("the gateway's answer", () -> "Remote command done.".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> requests = gateway.getRequests();
        // The command carries the owner's device id, so the copy resolved the original location's
        // devices.
        assertEquals("0A1B2C3F", requests.get(requests.size() - 1).getString("id"));
    }

    /** A state answer without a signal (the lamp is out of the gateway's range) is a failed check. */
    @Test
    public void aStateCheckOfALampOutOfTheGatewaysRangeFails() throws Exception {
        ParseUser user = signUp("Noa");
        String[] location = createGatewayLocation(user, "Dock Hotel");
        setCurrentLocation(user, location[0]);
        createGateway(location[0], "GW-7104", "Lobby");
        control(user, location[0], "DMB", "Desk", "0A1B2C40", "1");
        gateway = new StandInGateway("F0:00:00:00:71:04", "GW-7104", "H-1", "2.4.1", null);
        gateway.connect(BROKER, location[1]);

        MainActivity main = startApp().get();
        openDevices(main, "Dock Hotel");
        switchRemoteAccessOn(main, "2.4.1");
        tapInRow(top(main).getView(), "Desk", R.id.btn_advance);
        top(main).getView().findViewById(R.id.btn_check_state).performClick();
        // The test polls until the latest dialog is an AlertDialog that is showing.
        waitUntil("the failed check", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Could not get the device state through the gateway.", message.getText().toString());
        // A state check goes out as command type 5.
        assertEquals(5, gateway.getRequests().get(gateway.getRequests().size() - 1).getInt("commandType"));
    }

    /** From the groups tab: a scene's on and off go as scene on/off (3, 4), a group's on as group control (2). */
    @Test
    public void scenesAndGroupsGoAsTheirOwnCommands() throws Exception {
        ParseUser user = signUp("Pat");
        String[] location = createGatewayLocation(user, "Mill Hotel");
        setCurrentLocation(user, location[0]);
        createGateway(location[0], "GW-7105", "Lobby");
        // With true, "Evening" is sent as a scene (types 3 and 4 below); with false, "Downstairs"
        // is sent as a group (type 2).
        group(user, location[0], "Evening", true, "DMB", "D1E2F4", new float[] {0.2f});
        group(user, location[0], "Downstairs", false, "DMB", "A4B5C7", new float[] {0.8f});
        gateway = new StandInGateway("F0:00:00:00:71:05", "GW-7105", "H-1", "2.4.1", null);
        gateway.connect(BROKER, location[1]);

        MainActivity main = startApp().get();
        openDevices(main, "Mill Hotel");
        switchRemoteAccessOn(main, "2.4.1");
        tapTab(main, 1);
        View list = top(main).getView();
        answered(main, () -> tapInRow(list, "Evening", R.id.btn_on));
        // Scene on reports all four values at 1, not the 0.2 filed with the scene.
        assertArrayEquals(new float[] {1, 1, 1, 1}, gateway.getGroupValues("D1E2F4"), 0);
        answered(main, () -> tapInRow(list, "Evening", R.id.btn_off));
        assertArrayEquals(new float[] {0, 0, 0, 0}, gateway.getGroupValues("D1E2F4"), 0);
        answered(main, () -> tapInRow(list, "Downstairs", R.id.btn_on));
        List<JSONObject> requests = gateway.getRequests();
        int n = requests.size();
        // The last three requests must be scene on, scene off and group on, in tap order.
        assertEquals(Arrays.asList(3, 4, 2), Arrays.asList(requests.get(n - 3).getInt("commandType"),
                requests.get(n - 2).getInt("commandType"), requests.get(n - 1).getInt("commandType")));
        assertEquals("A4B5C7", requests.get(n - 1).getString("id"));
    }

    /** Does {@code tap} and waits for the gateway's answer to show. */
    private static void answered(MainActivity main, Runnable tap) throws Exception {
        // All three taps end in the same toast text, so the count taken before the tap is what
        // tells a new answer from an old one.
        int shown = ShadowToast.shownToastCount();
        tap.run();
        waitUntil("the gateway's answer", () -> ShadowToast.shownToastCount() > shown
                && "Remote command done.".equals(ShadowToast.getTextOfLatestToast()));
        pause();
    }
}
