/*
 * Adds a lamp of the paired model to an existing group through the members screen. The group
 * starts with only the hall light, which is also joined to the group's scene on the air. The porch
 * light, of the other model, is picked on the add screen, found by its feedback reply, and
 * confirmed. The test then checks three things: the porch lamp holds the group's level, the
 * server's controls map has its entry, and the details screen counts two members.
 */
package com.weltavan.lighting.ui.fragment.group;

import static com.weltavan.lighting.GroupTestSupport.group;
import static com.weltavan.lighting.GroupTestSupport.join;
import static com.weltavan.lighting.GroupTestSupport.openGroups;
import static com.weltavan.lighting.GroupTestSupport.tapInRow;
import static com.weltavan.lighting.GroupTestSupport.tapRow;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.shows;
import static com.weltavan.lighting.ServerTestSupport.alertMessage;
import static com.weltavan.lighting.ServerTestSupport.click;
import static com.weltavan.lighting.ServerTestSupport.confirmAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.time.Duration;

@Config(qualifiers = "w360dp-h900dp")
public class AddDevicesTest extends AppTestCase {

    /** J28: from the members, a paired-model lamp is picked, found by feedback, joined to the group and saved. */
    @Test
    public void addAPairedLampToAGroup() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        control(me, home, "DMB", "Porch light", "3C4D5E6F", "1");
        // The group is created with the hall light as its only member, so the count of 2 asserted
        // at the end includes the porch light.
        String downstairs = group(me, home, "Downstairs", false, "DMD", "5A6B7C", new float[] {1, 0, 0, 0}, "2B3C4D5E");
        C2Lamp hall = Air.lamp("2B3C4D5E", -50);
        C2Lamp porch = Air.lamp("3C4D5E6F", -50);
        Air air = new Air(hall, porch);
        join(air, "5A6B7C", new float[] {1, 0, 0, 0}, hall);
        MainActivity main = startApp().get();
        tapInRow(openGroups(main, "Home").getView(), "Downstairs", R.id.btn_advance);
        View details = top(main).getView();
        click(details.findViewById(R.id.btn_devices));
        View members = top(main).getView();
        click(members.findViewById(R.id.img_add));

        View add = top(main).getView();
        tapRow(add, "Porch light");
        click(add.findViewById(R.id.btn_next));
        // Both conditions must hold together: the lamp was reached, and the app asks to confirm
        // the addition.
        air.waitFor("the porch light found and the confirmation", () -> porch.getHeard().contains("feedback")
                && main.getString(R.string.msg_add_devices).equals(alertMessage()));
        confirmAlert();
        // Time is passed after the confirmation so the join and the save can run before the
        // members screen is checked.
        air.pass(Duration.ofSeconds(2));
        air.waitFor("the members again", () -> top(main).getView() == members && shows(members, "Porch light"));

        // The porch lamp's stored level under the group's id equals the first value the group was
        // made with.
        assertEquals(1f, porch.getScenes().get("5A6B7C")[0], 0);
        // The server's controls map has an entry keyed with the porch light's id.
        assertTrue(get("Group", downstairs).getJSONObject("controls").has("C23C4D5E6FME"));
        click(members.findViewById(R.id.img_back));
        // The details screen, left open beneath, shows the new member count after going back.
        assertEquals("2", ((TextView) details.findViewById(R.id.txt_device_count)).getText().toString());
    }
}
