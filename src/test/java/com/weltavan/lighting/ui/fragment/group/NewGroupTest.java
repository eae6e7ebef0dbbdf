/*
 * Builds a scene through the new-group wizard and checks it on the lamps, on the server and in the
 * list. The wizard's first next sends a feedback request to each picked lamp and moves to step 3
 * once both answer. tune then opens each lamp's controller from that step and steps it down: the
 * hall lamp once to 0.99 and the porch lamp twice to 0.98. After naming and confirming, the saved
 * row and each lamp's stored scene level are compared with those values.
 */
package com.weltavan.lighting.ui.fragment.group;

import static com.weltavan.lighting.GroupTestSupport.openGroups;
import static com.weltavan.lighting.GroupTestSupport.tapRow;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.idle;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.rows;
import static com.weltavan.lighting.LampTestSupport.shows;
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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

@Config(qualifiers = "w360dp-h900dp")
public class NewGroupTest extends AppTestCase {

    /** J26: a scene from the wizard: select, detect by feedback, tune each, confirm; each lamp joins it at its level. */
    @Test
    public void sceneWizardJoinsEachLampAtItsLevelAndSavesTheScene() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        control(me, home, "DMB", "Porch light", "3C4D5E6F", "1");
        C2Lamp hall = Air.lamp("2B3C4D5E", -50);
        C2Lamp porch = Air.lamp("3C4D5E6F", -50);
        Air air = new Air(hall, porch);
        MainActivity main = startApp().get();
        GroupsFragment groups = openGroups(main, "Home");

        groups.getView().findViewById(R.id.img_new_group).performClick();
        // idle lets the menu appear before its scene entry is tapped.
        idle();
        groups.getView().findViewById(R.id.new_type_scene).performClick();
        idle();
        NewGroupFragment wizard = (NewGroupFragment) top(main);
        View screen = wizard.getView();
        tapRow(screen, "Hall light");
        tapRow(screen, "Porch light");
        screen.findViewById(R.id.btn_next).performClick();
        TextView step = screen.findViewById(R.id.txt_step);
        air.waitFor("both lamps found", () -> main.getString(R.string.new_scene_step_3).contentEquals(step.getText()));
        // Nothing but the feedback request reached the porch lamp before tuning.
        assertEquals("[feedback]", porch.getHeard().toString());

        tune(main, screen, "Hall light", 1);
        tune(main, screen, "Porch light", 2);
        ((TextView) screen.findViewById(R.id.txt_name)).setText("Evening");
        screen.findViewById(R.id.btn_next).performClick();
        idle();
        confirmAlert();
        // Four seconds pass after the confirmation so the joins and the save can run before the
        // list is awaited.
        air.pass(Duration.ofSeconds(4));
        air.waitFor("the groups list again", () -> top(main) == groups);

        JSONObject scene = rows("Group", new JSONObject().put("location", pointer("Location", home))).getJSONObject(0);
        assertEquals("Evening", scene.getString("name"));
        assertTrue(scene.getBoolean("isScene"));
        // The server holds exactly the 0.98 from two steps down, so a tight tolerance is used; the
        // lamps below are compared within one 1/255 step.
        assertEquals(0.98, scene.getJSONObject("controls").getJSONObject("C23C4D5E6FME").getJSONArray("values").getDouble(0), 1e-6);
        String sceneId = scene.getString("groupId");
        // The hall lamp, stepped once, keeps 0.99 under the new scene's groupId.
        assertEquals(0.99f, hall.getScenes().get(sceneId)[0], 1 / 255f);
        assertEquals(0.98f, porch.getScenes().get(sceneId)[0], 1 / 255f);
        assertTrue(shows(groups.getView(), "Evening"));
        // Back home and to the Groups tab again: listed from the local store.
        main.onBackPressed();
        assertTrue(shows(openGroups(main, "Home").getView(), "Evening"));
    }

    /** Opens the device's controller from the tuning step and steps its level down {@code steps} times from 100. */
    private static void tune(MainActivity main, View screen, String device, int steps) {
        tapRow(screen, device);
        View controller = top(main).getView();
        for (int i = 0; i < steps; i++) {
            // Each minus click steps the level down by 0.01, so 1 step gives 0.99 and 2 steps give
            // 0.98, as asserted in the test.
            click(controller.findViewById(R.id.minus));
        }
        // Back closes the controller, and the next tapRow works on the wizard screen again.
        click(controller.findViewById(R.id.img_back));
    }
}
