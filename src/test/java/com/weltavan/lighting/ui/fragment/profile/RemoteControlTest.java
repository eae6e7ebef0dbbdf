/*
 * UI tests that program a StandInRemote over BLE from the profile screens. Each test seeds a
 * location with groups, puts the remote on air, walks the devices tab to a template and advertises
 * the remote so the app connects. It then assigns groups and confirms the dialog. Finally it waits
 * for the success toast and inspects, in order, the frames the remote received. The dimmer test
 * assigns one group, and the scene test assigns one scene group per button.
 */
package com.weltavan.lighting.ui.fragment.profile;

import static com.weltavan.lighting.GatewayTestSupport.advertise;
import static com.weltavan.lighting.GatewayTestSupport.clickRow;
import static com.weltavan.lighting.GatewayTestSupport.putOnAir;
import static com.weltavan.lighting.GatewayTestSupport.tapTab;
import static com.weltavan.lighting.GroupTestSupport.group;
import static com.weltavan.lighting.GroupTestSupport.tapRow;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.HomeTestSupport.waitUntil;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.gtomato.android.ui.widget.CarouselView;
import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.util.BleConstants;
import com.weltavan.standin.remote.StandInRemote;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "w360dp-h900dp")
public class RemoteControlTest extends AppTestCase {

    /** J33: the dimmer template, the remote found on the radar, a dimmer group picked: its program reaches the remote. */
    @Test
    public void programsARemoteWithADimmerGroup() throws Exception {
        ParseUser me = signUp("Rae");
        String studio = createLocation(me, "Studio", "5 Quay");
        setCurrentLocation(me, studio);
        // The hex id A1B2C3 is what the rows carry later as the bytes 0xA1, 0xB2, 0xC3 at offsets
        // 8 to 10.
        group(me, studio, "Ceiling", false, "DMB", "A1B2C3", new float[] {0.5f});
        StandInRemote remote = new StandInRemote("C0:00:00:00:33:01", "0A0B0C");
        putOnAir(remote);

        MainActivity main = startApp().get();
        openDevices(main, "Studio");
        tapTab(main, 2);
        // Row 0 with the carousel left at its first position selects the dimmer template.
        clickRow(main.findViewById(R.id.recycler_list), 0);
        top(main).getView().findViewById(R.id.btn_select).performClick();
        assertTrue(top(main) instanceof RemoteControlFragment);
        advertise(remote, -55);
        // The app shows the connection by moving on to ControllablesFragment, so the test polls
        // for that screen instead of waiting a fixed time.
        waitUntil("the remote connected", () -> top(main) instanceof ControllablesFragment);
        tapRow(top(main).getView(), "Ceiling");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the remote programmed", () -> "Remote control programmed.".equals(ShadowToast.getTextOfLatestToast()));
        // Frames are in the order written: the opening frame, a header with SETR in bytes 3 to 6,
        // four group rows, an all-zero closing frame, and last the default payload.
        List<byte[]> frames = remote.getFrames();
        assertArrayEquals(BleConstants.INIT_FRAME, frames.get(0));
        assertEquals("SETR", new String(Arrays.copyOfRange(frames.get(1), 3, 7), "US-ASCII"));
        // Frames 2 to 5 each carry 0x21 at byte 2 and the single group's id, so every row names
        // the same dimmer group.
        for (int i = 2; i < 6; i++) {
            assertEquals(0x21, frames.get(i)[2]);
            assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, Arrays.copyOfRange(frames.get(i), 8, 11));
        }
        assertArrayEquals(new byte[20], frames.get(6));
        assertTrue(top(main) instanceof ProfileFragment);
        assertArrayEquals(BleConstants.DEFAULT_PAYLOAD, frames.get(frames.size() - 1));
    }

    /**
     * The scene template with a toggle: a scene per button; the opening frame goes when the screen
     * opens, the run numbers both rows of each scene (the last 0xFF) and marks each with its button.
     */
    @Test
    public void programsTheSceneRemoteWithAScenePerButton() throws Exception {
        ParseUser me = signUp("Sol");
        String studio = createLocation(me, "Loft", "6 Quay");
        setCurrentLocation(me, studio);
        // Two scene groups with distinct ids, D1E2F3 and A4B5C6, so the rows can be told apart.
        group(me, studio, "Evening", true, "DMB", "D1E2F3", new float[] {0.2f});
        group(me, studio, "Morning", true, "DMB", "A4B5C6", new float[] {0.8f});
        StandInRemote remote = new StandInRemote("C0:00:00:00:33:02", "0A0B0D");
        putOnAir(remote);

        MainActivity main = startApp().get();
        openDevices(main, "Loft");
        tapTab(main, 2);
        clickRow(main.findViewById(R.id.recycler_list), 0);
        ((CarouselView) top(main).getView().findViewById(R.id.templates)).scrollToPosition(1);
        top(main).getView().findViewById(R.id.btn_select).performClick();
        top(main).getView().findViewById(R.id.with_toggle).performClick();
        advertise(remote, -55);
        waitUntil("the remote connected", () -> top(main) instanceof OnOffSettingFragment);
        // Advances the main looper 200 ms so delayed work the new screen has posted runs before
        // any button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        OnOffSettingFragment setting = (OnOffSettingFragment) top(main);
        // Button 0 gets Evening and button 1 gets Morning; tapRow works on whichever screen is on
        // top after the button row is clicked, while setting keeps the button screen.
        for (int button = 0; button < 2; button++) {
            clickRow(setting.getView().findViewById(R.id.buttons), button);
            tapRow(top(main).getView(), button == 0 ? "Evening" : "Morning");
        }
        setting.getView().findViewById(R.id.txt_program).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the remote programmed", () -> "Remote control programmed.".equals(ShadowToast.getTextOfLatestToast()));
        List<byte[]> frames = remote.getFrames();
        // Unlike the dimmer test, the first frame here is INIT_PAYLOAD rather than INIT_FRAME.
        assertArrayEquals(BleConstants.INIT_PAYLOAD, frames.get(0));
        assertEquals("SETR", new String(Arrays.copyOfRange(frames.get(1), 3, 7), "US-ASCII"));
        byte[][] rows = {frames.get(2), frames.get(3), frames.get(4), frames.get(5)};
        // Byte 1 numbers the four rows 1, 2, 3, and the last row gets 0xFF in place of 4.
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xFF}, new byte[] {rows[0][1], rows[1][1], rows[2][1], rows[3][1]});
        // Byte 13 is 0x00 on rows 0 and 1 and 0x13 on rows 2 and 3, so each button's scene spans
        // two rows.
        assertArrayEquals(new byte[] {0x00, 0x00, 0x13, 0x13}, new byte[] {rows[0][13], rows[1][13], rows[2][13], rows[3][13]});
        // Evening's id sits in row 1, inside the first button's pair, and Morning's id sits in row
        // 2, inside the second's.
        assertArrayEquals(new byte[] {(byte) 0xD1, (byte) 0xE2, (byte) 0xF3}, Arrays.copyOfRange(rows[1], 8, 11));
        assertArrayEquals(new byte[] {(byte) 0xA4, (byte) 0xB5, (byte) 0xC6}, Arrays.copyOfRange(rows[2], 8, 11));
        // The run closes with an all-zero 20-byte frame, as in the dimmer test.
        assertArrayEquals(new byte[20], frames.get(6));
    }
}
