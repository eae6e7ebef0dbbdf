package com.weltavan.lighting.ui.fragment.device;

import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static com.weltavan.lighting.LampTestSupport.row;
import static com.weltavan.lighting.ServerTestSupport.click;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.standin.lamp.C2Lamp;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h900dp")
public class DeviceStateTest extends AppTestCase {

    /** J21: the state check asks the lamp over BLE and shows its answer: version, RSSI, id, levels. */
    @Test
    public void stateCheckShowsWhatTheLampReports() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "TNL", "Desk lamp", "3C4D5E6F", "12");
        C2Lamp lamp = Air.lamp("3C4D5E6F", -58);
        // Full and half levels on the first two channels should appear as 100% and 50%.
        lamp.setLevels(1f, 0.5f, 0f, 0f);
        Air air = new Air(lamp);
        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();
        click(row(list, "Desk lamp", R.id.btn_advance).findViewById(R.id.btn_advance));
        click(top(main).getView().findViewById(R.id.btn_check_state));

        View state = top(main).getView();
        // The RSSI field is filled from the answer, so seeing "-58" means the reply has been
        // shown.
        air.waitFor("the lamp's state shown", () -> text(state, R.id.txt_rssi).equals("-58"));
        // The lamp should have received only the state request and no other command.
        assertEquals("[state]", lamp.getHeard().toString());
        assertEquals("31", text(state, R.id.txt_number));
        assertEquals("3C4D5E6F", text(state, R.id.txt_id));
        assertEquals("100%,50%, 0%, 0%", text(state, R.id.txt_pwm_values));
        assertEquals("0x00,0x00,0x00", text(state, R.id.txt_gpios));
        assertEquals("0", text(state, R.id.txt_groups));
    }

    /**
     * Reads a TextView's text as a String, so comparisons use equals rather than CharSequence
     * identity.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
