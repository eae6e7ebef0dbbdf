/*
 * Drives the device list end to end: a signed-up user with a current location and two Controls of
 * different products opens the app, checks for one section per product, and presses one row's
 * quick on and off buttons. The lamp's levels show that each tap reached it, and server rows then
 * show both actions audited and the Control's lastActionTime stored. Each wait polls through Air
 * until its condition holds, so the on must be seen before the off is pressed.
 */
package com.weltavan.lighting.ui.fragment.device;

import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static com.weltavan.lighting.LampTestSupport.row;
import static com.weltavan.lighting.LampTestSupport.audits;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.standin.lamp.C2Lamp;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h900dp")
public class DevicesTest extends AppTestCase {

    /** J18: one section per product; a row's on/off reaches the lamp and is audited on the server. */
    @Test
    public void listShowsASectionPerProductAndQuickOnOffReachesTheLamp() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        // The returned id is the Control's server objectId, read back at the end for
        // lastActionTime.
        String desk = control(me, home, "TNL", "Desk lamp", "1A2B3C4D", "12");
        control(me, home, "DMB", "Hall dimmer", "5E6F7A8B", "1");
        // Only the desk lamp is put on the air; the hall dimmer is there to give the list a second
        // section.
        C2Lamp lamp = Air.lamp("1A2B3C4D", -50);
        Air air = new Air(lamp);

        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();
        row(list, "Tunable white light", R.id.txt_count);
        row(list, "Dimmer", R.id.txt_count);

        row(list, "Desk lamp", R.id.btn_on).findViewById(R.id.btn_on).performClick();
        air.waitFor("the lamp on", () -> lamp.getLevels()[0] == 1f);
        // The whole level array is compared exactly, with a delta of 0, once the first level is
        // seen at 1.
        assertArrayEquals(new float[] {1, 1, 0, 0}, lamp.getLevels(), 0);
        row(list, "Desk lamp", R.id.btn_off).findViewById(R.id.btn_off).performClick();
        air.waitFor("the lamp off", () -> lamp.getLevels()[0] == 0f);

        // Two audits are expected for this device: one for the on and one for the off.
        air.waitFor("both audited", () -> audits(me, "1A2B3C4D", null).length() == 2);
        air.waitFor("lastActionTime saved", () -> com.weltavan.lighting.HomeTestSupport.get("Control", desk).has("lastActionTime"));
    }
}
