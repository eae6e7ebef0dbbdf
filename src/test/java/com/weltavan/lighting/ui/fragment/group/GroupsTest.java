/*
 * Controls a group and a scene from the groups list and checks that each command reaches every
 * member lamp and is audited. Downstairs holds both lamps at full level; Evening is a scene
 * holding only the hall lamp at 0.4. The list's on and off buttons and the group's dimmer
 * controller are used in turn, each followed by a wait on what the lamps heard or on their levels.
 * The server's audit rows and lastActionTime are checked last.
 */
package com.weltavan.lighting.ui.fragment.group;

import static com.weltavan.lighting.GroupTestSupport.group;
import static com.weltavan.lighting.GroupTestSupport.join;
import static com.weltavan.lighting.GroupTestSupport.openGroups;
import static com.weltavan.lighting.GroupTestSupport.tapInRow;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.standin.lamp.C2Lamp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h900dp")
public class GroupsTest extends AppTestCase {

    /** J25: groups and scenes listed; a scene's on, a group's off and its controller reach every member. */
    @Test
    public void onOffAndTheControllerReachTheMembers() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        control(me, home, "DMB", "Porch light", "3C4D5E6F", "1");
        String downstairs = group(me, home, "Downstairs", false, "DMD", "5A6B7C", new float[] {1, 0, 0, 0},
                "2B3C4D5E", "3C4D5E6F");
        group(me, home, "Evening", true, "Unknown", "1D2E3F", new float[] {0.4f, 0, 0, 0}, "2B3C4D5E");
        C2Lamp hall = Air.lamp("2B3C4D5E", -50);
        C2Lamp porch = Air.lamp("3C4D5E6F", -50);
        Air air = new Air(hall, porch);
        join(air, "5A6B7C", new float[] {1, 0, 0, 0}, hall, porch);
        join(air, "1D2E3F", new float[] {0.4f, 0, 0, 0}, hall);

        MainActivity main = startApp().get();
        View list = openGroups(main, "Home").getView();

        tapInRow(list, "Evening", R.id.btn_on);
        air.waitFor("the scene on", () -> hall.getHeard().contains("scene on"));
        // The tolerance of 1/255 allows one step of a 0 to 255 level scale around 0.4.
        assertEquals(0.4f, hall.getLevels()[0], 1 / 255f);

        tapInRow(list, "Downstairs", R.id.btn_off);
        // The group off takes the hall lamp to 0 and reaches the porch lamp as a scene level
        // command.
        air.waitFor("the group off", () -> hall.getLevels()[0] == 0f && porch.getHeard().contains("scene level"));

        tapInRow(list, "Downstairs", R.id.img_item);
        // Tapping the group's item opens a DimmableFragment for it on top.
        DimmableFragment dimmer = (DimmableFragment) top(main);
        dimmer.getView().findViewById(R.id.minus).performClick();
        // One minus step on the group's controller lands both lamps at 0.99, the same value on
        // each.
        air.waitFor("the group at 99 %", () -> hall.getLevels()[0] > 0.9f && porch.getLevels()[0] > 0.9f);
        assertEquals(0.99f, hall.getLevels()[0], 1 / 255f);
        assertArrayEquals(hall.getLevels(), porch.getLevels(), 0);

        JSONObject mine = pointer("_User", me.getObjectId());
        // The scene on gives one On audit under the scene's id.
        air.waitFor("the scene on audited", () -> rows("Audit", new JSONObject().put("user", mine).put("controllableId", "1D2E3F")
                .put("action", "On")).length() == 1);
        // The group's id gets two audits: one for the off and one for the controller step.
        air.waitFor("the group's actions audited", () -> rows("Audit", new JSONObject().put("user", mine).put("controllableId", "5A6B7C"))
                .length() == 2);
        air.waitFor("lastActionTime saved", () -> get("Group", downstairs).has("lastActionTime"));
    }
}
