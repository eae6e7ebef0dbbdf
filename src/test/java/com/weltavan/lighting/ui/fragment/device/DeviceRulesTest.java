package com.weltavan.lighting.ui.fragment.device;

import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.item;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static com.weltavan.lighting.LampTestSupport.shows;
import static com.weltavan.lighting.LampTestSupport.swatch;
import static com.weltavan.lighting.ServerTestSupport.alertMessage;
import static com.weltavan.lighting.ServerTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.lighting.ui.fragment.controller.OnOffFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBWFragment;
import com.weltavan.lighting.ui.fragment.controller.TunableWhiteFragment;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.standin.lamp.C2Lamp;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the device jobs rest on. */
@Config(qualifiers = "w360dp-h2000dp")
public class DeviceRulesTest extends AppTestCase {

    /** A printed 15-character code passes only with its own check character; claim codes pass by their length. */
    @Test
    public void qrCodeCheck() {
        // The printed code for product type "TNL" comes from NewDeviceTest's helper and is 15
        // characters long.
        String printed = NewDeviceTest.printedCode("TNL");
        assertTrue(AppUtils.isValidCode(printed));
        // The first 14 characters form the body; the 15th is the check character that is replaced
        // below.
        String body = printed.substring(0, 14);
        for (char other : "abcXYZ019*#".toCharArray()) {
            if (other != printed.charAt(14)) {
                // Every listed character except the real check character must fail. The assertion
                // message is the code that was tried.
                assertFalse(body + other, AppUtils.isValidCode(body + other));
            }
        }
        assertFalse(AppUtils.isValidCode(body + "!"));
        // Thirteen characters fail even though every one of them comes from a valid code.
        assertFalse(AppUtils.isValidCode(printed.substring(0, 13)));
        String claim = AppUtils.computeCheckCode(printed);
        // The claim code carries the product type at positions 4 to 6.
        assertEquals("TNL", claim.substring(4, 7));
        assertTrue(AppUtils.isValidCode(claim));
        // Check bits that begin with a zero digit keep it; a compared character that differs in every bit is one too.
        assertTrue(AppUtils.isValidCode("CbbbbbbbbabbbWg"));
        // The leading zero digit survives, so the check part starts "0FEF".
        assertEquals("0FEF", AppUtils.computeCheckCode("CbbbbbbbbabbbWg").substring(0, 4));
        assertTrue(AppUtils.isValidCode(AppUtils.computeCheckCode("bbbbbbbbbbabbWl")));
        // A claim-format code passes on its length, whatever the letters.
        assertTrue(AppUtils.isValidCode("CLS:AbCdEf:SG"));
        assertFalse(AppUtils.isValidCode(""));
    }

    /** Tapping a device's image opens the controller of its product; a curtain motor is calibrated instead. */
    @Test
    public void productTypeChoosesTheController() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        // Each row pairs a product type with the fragment its image opens. "MOT" stays on
        // DevicesFragment because the curtain is calibrated instead.
        Object[][] cases = {
                {"RGD", RGBFragment.class}, {"DMB", DimmableFragment.class}, {"LVT", DimmableFragment.class},
                {"TND", TunableWhiteFragment.class}, {"CLD", RGBWFragment.class}, {"SKT", OnOffFragment.class},
                {"MOT", DevicesFragment.class}};
        for (int i = 0; i < cases.length; i++) {
            control(me, home, (String) cases[i][0], "Lamp " + cases[i][0], String.format("7000000%d", i), "1");
        }
        C2Lamp curtain = Air.lamp("70000006", -50);
        Air air = new Air(curtain);
        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();
        for (Object[] c : cases) {
            click(item(list, "Lamp " + c[0]).findViewById(R.id.img_item));
            // The product type is the failure message, so a failing row names itself.
            assertEquals((String) c[0], c[1], top(main).getClass());
            // Back is pressed only when a controller opened; after "MOT" the list is still on top.
            if (c[1] != DevicesFragment.class) {
                main.onBackPressed();
                air.pump();
            }
        }
        air.waitFor("the new curtain calibrated", curtain::isCalibrated);
    }

    /** A lock in mode -1 (the default) opens on "off" and closes on "on"; the device screen's switch sets mode 1. */
    @Test
    public void lockModeInvertsOnAndOff() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        // The server object id is kept so that the control's mode can be read back later.
        String door = control(me, home, "LCK", "Door", "71000000", "1");
        C2Lamp lock = Air.lamp("71000000", -50);
        // Starting at 0.5 means both 0 and 1 register as changes in the waits below.
        lock.setLevels(0.5f, 0, 0, 0);
        Air air = new Air(lock);
        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();

        // In the default mode "on" drives the first channel to 0, both from the list and from the
        // controller screen.
        click(item(list, "Door").findViewById(R.id.btn_on));
        air.waitFor("the list's on", () -> lock.getLevels()[0] == 0f);
        click(item(list, "Door").findViewById(R.id.img_item));
        click(top(main).getView().findViewById(R.id.btn_off));
        air.waitFor("the screen's off", () -> lock.getLevels()[0] == 1f);
        click(top(main).getView().findViewById(R.id.btn_on));
        air.waitFor("the screen's on", () -> lock.getLevels()[0] == 0f);
        main.onBackPressed();
        air.pump();

        click(item(list, "Door").findViewById(R.id.btn_advance));
        // The switch on the device screen sets mode 1. The wait reads the server row, not the
        // lamp.
        click(top(main).getView().findViewById(R.id.switch_mode));
        air.waitFor("mode 1 on the server", () -> get("Control", door).getInt("mode") == 1);
        main.onBackPressed();
        air.pump();
        click(item(list, "Door").findViewById(R.id.btn_on));
        // After the mode change the same list button now drives the channel to 1.
        air.waitFor("on in mode 1", () -> lock.getLevels()[0] == 1f);
    }

    /** A pulse label's number and letter become the pulse time and its unit; locks offer seconds only. */
    @Test
    public void pulseLabelsGiveTimeAndUnit() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "SWT", "Fan", "72000000", "1");
        control(me, home, "LCK", "Gate", "72000001", "1");
        C2Lamp fan = Air.lamp("72000000", -50);
        Air air = new Air(fan);
        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();
        click(item(list, "Fan").findViewById(R.id.img_item));
        RecyclerView pulses = top(main).getView().findViewById(R.id.pulse_selections);
        // Each row is {swatch index, expected time, expected unit}. "30s" gives 30 with unit 1,
        // "2h" gives 2 with unit 3, and "5s" gives 5 with unit 1.
        int[][] expected = {{2, 30, 1}, {9, 2, 3}, {0, 5, 1}};   // "30s", "2h", "5s"
        for (int[] e : expected) {
            click(swatch(pulses, e[0]));
            // Both the time and the unit must match, so a label read as the wrong unit keeps the
            // wait going.
            air.waitFor("pulse " + e[1], () -> fan.getPulseTime() == e[1] && fan.getPulseUnit() == e[2]);
        }
        main.onBackPressed();
        air.pump();
        click(item(list, "Gate").findViewById(R.id.img_item));
        RecyclerView seconds = top(main).getView().findViewById(R.id.pulse_selections);
        swatch(seconds, 0);
        // The lock's list offers only second labels, from "0.5s" to "45s".
        assertTrue(shows(seconds, "0.5s"));
        assertTrue(shows(seconds, "45s"));
    }

    /** Firmware before 30 reports its state in plain hex; a device out of range gets the retry dialog after 5 s. */
    @Test
    public void stateOfOlderFirmwareAndOfNoAnswer() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMB", "Old", "73000000", "1");
        control(me, home, "DMB", "Away", "73000001", "1");
        // Built directly rather than through Air.lamp, so the firmware value 12 and RSSI -70 can
        // be chosen. The screen shows 12 as txt_number.
        C2Lamp old = new C2Lamp(RuntimeEnvironment.getApplication(), "73000000", "L1", 12, "C2:00:73:00:00:00", -70);
        // 0.5 × 255 = 127.5 rounds to 128, which this firmware reports in plain hex as 0x80; 1.0
        // gives 0xFF.
        old.setLevels(1f, 0.5f, 0f, 0f);
        Air air = new Air(old);
        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();

        click(item(list, "Old").findViewById(R.id.btn_advance));
        click(top(main).getView().findViewById(R.id.btn_check_state));
        View state = top(main).getView();
        air.waitFor("the old lamp's state", () -> "-70".contentEquals(((TextView) state.findViewById(R.id.txt_rssi)).getText()));
        assertEquals("12", ((TextView) state.findViewById(R.id.txt_number)).getText().toString());
        assertEquals("0xFF, 0x80, 0x00, 0x00", ((TextView) state.findViewById(R.id.txt_pwm_values)).getText().toString());
        // Two back presses leave the state screen and then the device screen to get back to the
        // list.
        main.onBackPressed();
        main.onBackPressed();
        air.pump();

        click(item(list, "Away").findViewById(R.id.btn_advance));
        click(top(main).getView().findViewById(R.id.btn_check_state));
        // After five simulated seconds without an answer, the retry dialog shows the check-state
        // error.
        air.pass(Duration.ofSeconds(5));
        assertEquals(main.getString(R.string.err_check_state), alertMessage());
    }
}
