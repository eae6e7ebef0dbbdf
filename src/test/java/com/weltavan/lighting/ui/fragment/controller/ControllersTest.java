/*
 * Checks that each controller screen sends its chosen values to a simulated lamp and files an
 * audit for each change. open() signs up, files a home and a Control for one lamp type, makes the
 * C2Lamp and its Air, starts the app and opens the controller from the device row; it fills the
 * fields that audited() and the waits read. Each test then taps or drags the screen, waits on the
 * lamp's levels or heard commands, and counts audits on the server. Expected levels are written as
 * (int) (f * 255) / 255f, so 0.5 becomes 127/255.
 */
package com.weltavan.lighting.ui.fragment.controller;

import static com.weltavan.lighting.GroupTestSupport.group;
import static com.weltavan.lighting.GroupTestSupport.join;
import static com.weltavan.lighting.GroupTestSupport.openGroups;
import static com.weltavan.lighting.GroupTestSupport.tapInRow;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.audits;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.drag;
import static com.weltavan.lighting.LampTestSupport.swatch;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static com.weltavan.lighting.LampTestSupport.item;
import static com.weltavan.lighting.ServerTestSupport.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.standin.lamp.C2Lamp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J23: each controller screen sends what its control takes, as chosen on the screen, and audits it. */
@Config(qualifiers = "w360dp-h900dp")
public class ControllersTest extends AppTestCase {

    private ParseUser me;
    private Air air;
    private C2Lamp lamp;
    private MainActivity main;

    /** A lamp of this type with its Control, and the controller its list row opens (image tap, or row tap). */
    private <T extends Fragment> T open(Class<T> screen, String type, String channel, int tapped) throws Exception {
        me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        // The random value lies below Integer.MAX_VALUE, so it formats as eight upper-case hex
        // digits, for example 0x2B3C4D5E as "2B3C4D5E", giving each test its own device.
        String deviceId = String.format("%08X", (int) (Math.random() * Integer.MAX_VALUE));
        control(me, home, type, "Lamp", deviceId, channel);
        lamp = Air.lamp(deviceId, -50);
        air = new Air(lamp);
        main = startApp().get();
        View list = openDevices(main, "Home").getView();
        View row = item(list, "Lamp");
        // A tapped id of 0 taps the row itself; any other id taps that view inside the row.
        click(tapped == 0 ? row : row.findViewById(tapped));
        // cast throws ClassCastException if another screen came up.
        return screen.cast(top(main));
    }

    private void audited(String action, int count) throws InterruptedException {
        // Polls until exactly count audits with this action exist for the lamp; the wait label
        // reads like "2 Control audit".
        air.waitFor(count + " " + action + " audit", () -> audits(me, lamp.getDeviceId(), action).length() == count);
    }

    @Test
    public void onOffSendsOnAndAPulseOfTheTappedTime() throws Exception {
        // The socket's channel "2" is the lamp's second channel, hence levels[1].
        OnOffFragment screen = open(OnOffFragment.class, "SKT", "2", R.id.img_item);
        click(screen.getView().findViewById(R.id.btn_on));
        air.waitFor("the socket on", () -> lamp.getLevels()[1] == 1f);
        RecyclerView pulses = screen.getView().findViewById(R.id.pulse_selections);
        click(swatch(pulses, 3));   // "1m"
        air.waitFor("the pulse", () -> lamp.getPulseTime() == 1);
        // The swatch shown as "1m" goes out as time 1 with unit 2.
        assertEquals(2, lamp.getPulseUnit());
        audited("On", 1);
        audited("Pulse", 1);
    }

    @Test
    public void dimmerSendsTheArcLevel() throws Exception {
        DimmableFragment screen = open(DimmableFragment.class, "DMB", "1", R.id.img_item);
        click(screen.getView().findViewById(R.id.minus));
        click(screen.getView().findViewById(R.id.minus));
        // Two taps of minus leave 98 on the screen.
        assertEquals("98", ((android.widget.TextView) screen.getView().findViewById(R.id.txt_progress)).getText().toString());
        // Level 0.98 truncates to 249/255, since 0.98 * 255 = 249.9.
        air.waitFor("the level", () -> lamp.getLevels()[0] == (int) (0.98f * 255) / 255f);
        // Each tap is audited, so two taps give two Control audits.
        audited("Control", 2);
    }

    @Test
    public void tunableWhiteSendsTintAndIntensity() throws Exception {
        TunableWhiteFragment screen = open(TunableWhiteFragment.class, "TNL", "12", R.id.img_item);
        SeekBar tint = screen.getView().findViewById(R.id.luminance_bar);
        drag(tint, 0.3f);
        drag(screen.getView().findViewById(R.id.intensity_bar), 0.5f);
        // The tint is inverted: if the drag leaves progress 30, luminance is 0.7, sent as 178/255.
        float luminance = 1f - tint.getProgress() / 100f;
        air.waitFor("tint and intensity", () -> lamp.getLevels()[1] == (int) (0.5f * 255) / 255f);
        assertEquals((int) (luminance * 255) / 255f, lamp.getLevels()[0], 0);
        audited("Control", 2);
    }

    @Test
    public void rgbSendsTheTappedColour() throws Exception {
        RGBFragment screen = open(RGBFragment.class, "RGB", "123", R.id.img_item);
        click(swatch(screen.getView().findViewById(R.id.predefined_colors), 1));
        // Swatch 1 takes its colour from index 1 of the colors array, and each component is sent
        // divided by 255.
        int orange = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.colors)[1];
        air.waitFor("the colour", () -> lamp.getLevels()[1] == Color.green(orange) / 255f);
        assertArrayEquals(new float[] {Color.red(orange) / 255f, Color.green(orange) / 255f, Color.blue(orange) / 255f, 0},
                lamp.getLevels(), 0);
        audited("Control", 1);
    }

    @Test
    public void rgbwSendsTheColourAndTheWhiteIntensity() throws Exception {
        RGBWFragment screen = open(RGBWFragment.class, "CLW", "1234", R.id.img_item);
        click(swatch(screen.getView().findViewById(R.id.predefined_colors), 2));
        drag(screen.getView().findViewById(R.id.intensity_bar), 0.5f);
        air.waitFor("colour and white", () -> lamp.getLevels()[3] == (int) (0.5f * 255) / 255f);
        // Swatch 2 sends pure red, 1, 0, 0, and the half-way drag sets white to 127/255.
        assertArrayEquals(new float[] {1, 0, 0, (int) (0.5f * 255) / 255f}, lamp.getLevels(), 0);
        audited("Control", 2);
    }

    /** A scene member tuned from the scene's members is saved: the lamp keeps the new level, the scene one entry for it. */
    @Test
    public void aSceneMemberTunedFromTheMembersIsSavedUnderItsEntry() throws Exception {
        me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMB", "Lamp", "2B3C4D5E", "1");
        // The scene is filed with this lamp at 1, 0, 0, 0, and join puts the lamp in the same
        // scene on the air side.
        String evening = group(me, home, "Evening", true, "DMB", "5A6B7C", new float[] {1, 0, 0, 0}, "2B3C4D5E");
        lamp = Air.lamp("2B3C4D5E", -50);
        air = new Air(lamp);
        join(air, "5A6B7C", new float[] {1, 0, 0, 0}, lamp);
        main = startApp().get();
        tapInRow(openGroups(main, "Home").getView(), "Evening", R.id.btn_advance);
        click(top(main).getView().findViewById(R.id.btn_devices));
        tapInRow(top(main).getView(), "Lamp", R.id.img_menu);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_edit).performClick();
        DimmableFragment screen = (DimmableFragment) top(main);
        // One minus takes the member from 100 to 99 before it is saved.
        click(screen.getView().findViewById(R.id.minus));
        click(screen.getView().findViewById(R.id.txt_save));

        air.waitFor("the scene saved", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The saved 0.99 reaches the lamp's scene as 252/255, since 0.99 * 255 = 252.45.
        assertEquals((int) (0.99f * 255) / 255f, lamp.getScenes().get("5A6B7C")[0], 0);
        JSONObject controls = get("Group", evening).getJSONObject("controls");
        // One entry means the edit replaced the lamp's entry rather than adding a second.
        assertEquals(1, controls.length());
        assertEquals(0.99, controls.getJSONObject("C22B3C4D5EME").getJSONArray("values").getDouble(0), 0.001);
    }

    @Test
    public void curtainMovesToTheTopAndStops() throws Exception {
        // A tapped id of 0 opens the curtain screen by a tap on the row itself.
        CurtainFragment screen = open(CurtainFragment.class, "MOT", "1", 0);
        click(screen.getView().findViewById(R.id.btn_on));
        // The curtain counts as open once it has heard "curtain" and its first level is past 0.39.
        air.waitFor("the curtain open", () -> lamp.getHeard().contains("curtain") && lamp.getLevels()[0] > 0.39f);
        click(screen.getView().findViewById(R.id.btn_stop));
        air.waitFor("the curtain stopped", () -> lamp.getHeard().contains("stop"));
        audited("Control", 1);
        audited("Stop", 1);
    }
}
