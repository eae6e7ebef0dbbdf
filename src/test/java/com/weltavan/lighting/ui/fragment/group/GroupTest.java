/*
 * Walks a group's details screen through rename, the members list and deletion, with both members
 * on the air and joined to the group's scene. Rename is checked on the screen at once and on the
 * server after a wait. Deletion has to find both members before its next button is enabled. After
 * that the lamps lose the scene, and the server row is marked deleted rather than removed. Each
 * screen is reached by taps and taken from the top of the back stack.
 */
package com.weltavan.lighting.ui.fragment.group;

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
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.shows;
import static com.weltavan.lighting.ServerTestSupport.click;
import static com.weltavan.lighting.ServerTestSupport.confirmAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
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
public class GroupTest extends AppTestCase {

    /** J27: rename, the members, then delete: each member found and cleared of the group, the row soft-deleted. */
    @Test
    public void renameShowMembersAndDelete() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        control(me, home, "DMB", "Porch light", "3C4D5E6F", "1");
        String downstairs = group(me, home, "Downstairs", false, "DMD", "5A6B7C", new float[] {1, 0, 0, 0},
                "2B3C4D5E", "3C4D5E6F");
        C2Lamp hall = Air.lamp("2B3C4D5E", -50);
        C2Lamp porch = Air.lamp("3C4D5E6F", -50);
        Air air = new Air(hall, porch);
        // Both lamps are joined to the group's scene first, so the delete step has a scene to
        // clear from each.
        join(air, "5A6B7C", new float[] {1, 0, 0, 0}, hall, porch);
        MainActivity main = startApp().get();
        View list = openGroups(main, "Home").getView();
        tapInRow(list, "Downstairs", R.id.btn_advance);
        View details = top(main).getView();
        assertEquals("2", ((TextView) details.findViewById(R.id.txt_device_count)).getText().toString());

        click(details.findViewById(R.id.btn_name));
        View rename = top(main).getView();
        ((EditText) rename.findViewById(R.id.txt_new_name)).setText("Ground floor");
        click(rename.findViewById(R.id.txt_save));
        // The title changes at once, before the save is seen on the server.
        assertEquals("Ground floor", ((TextView) details.findViewById(R.id.title_txt)).getText().toString());
        air.waitFor("the new name saved", () -> "Ground floor".equals(get("Group", downstairs).getString("name")));

        click(details.findViewById(R.id.btn_devices));
        View members = top(main).getView();
        assertTrue(shows(members, "Hall light") && shows(members, "Porch light"));
        // Going back returns to the same details view that is used below.
        click(members.findViewById(R.id.img_back));

        click(details.findViewById(R.id.btn_delete));
        confirmAlert();
        View delete = top(main).getView();
        // The delete screen enables next only once each member has answered.
        air.waitFor("both members found", () -> delete.findViewById(R.id.btn_next).isEnabled());
        click(delete.findViewById(R.id.btn_next));
        air.waitFor("the groups list again", () -> top(main).getView() == list);
        // Entries 1 and 2 of what the porch lamp heard are the feedback request and then leaving
        // the scene, in that order.
        assertEquals("[feedback, leave scene]", porch.getHeard().subList(1, 3).toString());
        assertTrue(hall.getScenes().isEmpty() && porch.getScenes().isEmpty());
        // The row stays on the server with isDeleted set, and the list drops it.
        assertTrue(get("Group", downstairs).getBoolean("isDeleted"));
        assertFalse(shows(list, "Ground floor"));
    }
}
