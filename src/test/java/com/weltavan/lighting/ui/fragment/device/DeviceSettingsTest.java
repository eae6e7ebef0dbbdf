package com.weltavan.lighting.ui.fragment.device;

import static com.weltavan.lighting.HomeTestSupport.create;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static com.weltavan.lighting.LampTestSupport.row;
import static com.weltavan.lighting.LampTestSupport.audits;
import static com.weltavan.lighting.LampTestSupport.shows;
import static com.weltavan.lighting.ServerTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.HomeTestSupport;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ServerTestSupport;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.common.PasswordConfirmationDialogFragment;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.standin.lamp.C2Lamp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "w360dp-h900dp")
public class DeviceSettingsTest extends AppTestCase {

    /** J20: rename, setup, ramp and power-on value from the device screen reach the lamp and the server. */
    @Test
    public void settingsReachTheLampAndTheServer() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        // The server object id is kept for the final checks on the Control row.
        String hall = control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        C2Lamp lamp = Air.lamp("2B3C4D5E", -50);
        Air air = new Air(lamp);
        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();
        click(row(list, "Hall light", R.id.btn_advance).findViewById(R.id.btn_advance));
        DeviceFragment device = (DeviceFragment) top(main);

        click(device.getView().findViewById(R.id.btn_name));
        View rename = top(main).getView();
        ((EditText) rename.findViewById(R.id.txt_new_name)).setText("Porch light");
        click(rename.findViewById(R.id.txt_save));
        // The new name shows in the device screen's title as soon as it is saved, before any
        // server check.
        assertEquals("Porch light", ((TextView) device.getView().findViewById(R.id.title_txt)).getText().toString());

        click(device.getView().findViewById(R.id.btn_initialization));
        air.waitFor("the lamp set up", lamp::isSetUp);

        click(device.getView().findViewById(R.id.btn_ramp));
        DialogFragment picker = dialog(main);
        NumberPicker number = picker.getView().findViewById(R.id.number_picker);
        // NumberPicker.setValue does not notify its OnValueChangeListener. The test therefore
        // calls onValueChange itself, from 0 to 3, before OK is pressed.
        number.setValue(3);
        ((NumberPicker.OnValueChangeListener) picker).onValueChange(number, 0, 3);
        click(picker.getView().findViewById(R.id.btn_ok));
        air.waitFor("the ramp", () -> lamp.getHeard().contains("ramp"));
        assertEquals(3, lamp.getRampLevel());

        click(device.getView().findViewById(R.id.btn_poweron));
        DimmableFragment dimmer = (DimmableFragment) top(main);
        // One minus step followed by back sends the power-on level. The first channel ends at
        // 99/100, and the server's default array holds the same 0.99.
        click(dimmer.getView().findViewById(R.id.minus));
        click(dimmer.getView().findViewById(R.id.img_back));
        air.waitFor("the power-on level", () -> lamp.getPowerOnLevels() != null);
        assertEquals(99 / 100f, lamp.getPowerOnLevels()[0], 1 / 255f);

        // The name and the default level reach the server separately, so both are polled in one
        // wait.
        air.waitFor("the server row", () -> "Porch light".equals(get("Control", hall).getString("name"))
                && get("Control", hall).getJSONArray("default").getDouble(0) == 0.99);
        for (String action : new String[] {"Setup", "Ramp"}) {
            // Setup and Ramp must each leave exactly one audit entry for this device.
            air.waitFor(action + " audited", () -> audits(me, "2B3C4D5E", action).length() == 1);
        }
    }

    /** J20: clearing the scenes (password re-checked) waits for the lamp's answer, then deleting removes the device. */
    @Test
    public void clearScenesAfterThePasswordThenDelete() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        String hall = control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        // The scene's controls map has a single entry for this device, which is why the group
        // count starts at "1".
        String evening = create("Group", new JSONObject().put("owner", pointer("_User", me.getObjectId()))
                .put("location", pointer("Location", home)).put("isDeleted", false).put("isScene", true)
                .put("name", "Evening").put("type", "DMD").put("groupId", "5A6B7C")
                .put("controls", new JSONObject().put("C22B3C4D5EME", new JSONObject().put("deviceId", "2B3C4D5E"))));
        C2Lamp lamp = Air.lamp("2B3C4D5E", -50);
        Air air = new Air(lamp);
        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();
        click(row(list, "Hall light", R.id.btn_advance).findViewById(R.id.btn_advance));
        View device = top(main).getView();
        assertEquals("1", ((TextView) device.findViewById(R.id.txt_group_count)).getText().toString());

        click(device.findViewById(R.id.btn_clear));
        PasswordConfirmationDialogFragment confirm = (PasswordConfirmationDialogFragment) dialog(main);
        // OK stays disabled until the password has been checked.
        assertFalse(confirm.getView().findViewById(R.id.btn_ok).isEnabled());
        ((EditText) confirm.getView().findViewById(R.id.txt_password)).setText("secret");
        click(confirm.getView().findViewById(R.id.btn_check));
        air.waitFor("the password accepted", () -> confirm.getView().findViewById(R.id.btn_ok).isEnabled());
        click(confirm.getView().findViewById(R.id.btn_ok));
        air.waitFor("the scenes cleared", () -> lamp.getHeard().contains("clear scenes"));
        // The lamp must have heard exactly these two commands, feedback and then clear scenes, in
        // that order.
        assertEquals("[feedback, clear scenes]", lamp.getHeard().toString());
        // The count drops to "0" only after the lamp answers; by then the scene's controls on the
        // server are empty.
        air.waitFor("the clear reported", () -> "0".contentEquals(((TextView) device.findViewById(R.id.txt_group_count)).getText()));
        assertEquals(0, get("Group", evening).getJSONObject("controls").length());

        click(device.findViewById(R.id.btn_delete));
        ServerTestSupport.confirmAlert();
        air.waitFor("the device list again", () -> top(main) instanceof DevicesFragment);
        // Deleting marks the Control row with isDeleted and removes its row from the list.
        assertTrue(get("Control", hall).getBoolean("isDeleted"));
        assertFalse(shows(list, "Hall light"));
    }

    /**
     * Returns the first added DialogFragment in the fragment manager. If none is shown, it fails
     * with the latest toast, which is where the app reports errors that stopped a dialog from
     * opening.
     */
    private static DialogFragment dialog(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded()) {
                return (DialogFragment) f;
            }
        }
        throw new AssertionError("no dialog shown; toast " + ShadowToast.getTextOfLatestToast());
    }
}
