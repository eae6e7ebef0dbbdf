/*
 * Drives the app under Robolectric to check that a lamp can leave a group by two routes: from the
 * group's members screen, and from the device's own groups screen. The test first seeds the server
 * with a user, a current location, two controls and a group listing both device ids. It then
 * builds an Air holding two C2Lamp objects that have joined the same scene id, so the app's
 * removal has lamps to talk to. Each removal is checked three ways: what the lamp heard or still
 * keeps, the group's controls on the server, and the count on the screen behind after going back.
 */
package com.weltavan.lighting.ui.fragment.group;

import static com.weltavan.lighting.GroupTestSupport.group;
import static com.weltavan.lighting.GroupTestSupport.join;
import static com.weltavan.lighting.GroupTestSupport.menuDelete;
import static com.weltavan.lighting.GroupTestSupport.openGroups;
import static com.weltavan.lighting.GroupTestSupport.tapInRow;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static com.weltavan.lighting.LampTestSupport.shows;
import static com.weltavan.lighting.ServerTestSupport.click;
import static com.weltavan.lighting.ServerTestSupport.confirmAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

/**
 * Fixes the emulated screen at 360dp by 900dp, so every run inflates and lays out the same views.
 */
@Config(qualifiers = "w360dp-h900dp")
public class RemoveDeviceTest extends AppTestCase {

    /** J22: one lamp leaves the group from the group's members, the other from its own groups list. */
    @Test
    public void removeFromTheMembersAndFromTheDevicesGroups() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        control(me, home, "DMB", "Porch light", "3C4D5E6F", "1");
        // The scene id and float array here are the same values passed to join below, so the
        // server's group and the lamps' scene tables agree before the app starts.
        String downstairs = group(me, home, "Downstairs", false, "DMD", "5A6B7C", new float[] {1, 0, 0, 0},
                "2B3C4D5E", "3C4D5E6F");
        C2Lamp hall = Air.lamp("2B3C4D5E", -50);
        C2Lamp porch = Air.lamp("3C4D5E6F", -50);
        Air air = new Air(hall, porch);
        // Both lamps join scene 5A6B7C here; the later getScenes checks show that each removal
        // takes the lamp back out of it.
        join(air, "5A6B7C", new float[] {1, 0, 0, 0}, hall, porch);
        MainActivity main = startApp().get();
        // Each click pushes a new screen, so top(main) is read again after every step to get the
        // view now in front.
        tapInRow(openGroups(main, "Home").getView(), "Downstairs", R.id.btn_advance);
        View details = top(main).getView();
        click(details.findViewById(R.id.btn_devices));
        View members = top(main).getView();

        menuDelete(members, "Hall light");
        confirmAlert();
        // The removal finishes later than the confirm tap, so the test polls with air.waitFor
        // until the row is gone, and only then reads lamp and server state.
        air.waitFor("the hall light gone from the members", () -> !shows(members, "Hall light"));
        // subList(1, 3) takes the second and third messages the hall lamp heard, leaving out the
        // first; the removal must send feedback and then leave scene, in that order.
        assertEquals("[feedback, leave scene]", hall.getHeard().subList(1, 3).toString());
        assertFalse(hall.getScenes().containsKey("5A6B7C"));
        // Only the hall entry must be gone from the group's controls at this point; the porch
        // entry is removed in the second half.
        assertFalse(get("Group", downstairs).getJSONObject("controls").has("C22B3C4D5EME"));
        click(members.findViewById(R.id.img_back));
        // One of the two members is left, so the details screen behind shows 1 once the members
        // screen is closed.
        assertEquals("1", ((TextView) details.findViewById(R.id.txt_device_count)).getText().toString());

        // The back presses leave the group screens so the Devices list can be opened for the
        // second route.
        main.onBackPressed();
        main.onBackPressed();
        tapInRow(openDevices(main, "Home").getView(), "Porch light", R.id.btn_advance);
        View device = top(main).getView();
        click(device.findViewById(R.id.btn_groups));
        View groups = top(main).getView();
        menuDelete(groups, "Downstairs");
        confirmAlert();
        // The lamp's scene table and the list row are polled separately, each until its own
        // condition holds.
        air.waitFor("the porch light out of the group", () -> porch.getScenes().isEmpty());
        air.waitFor("the row gone", () -> !shows(groups, "Downstairs"));
        // getJSONObject throws if the key is missing, so the controls object must still exist on
        // the server, with no entries left.
        assertEquals(0, get("Group", downstairs).getJSONObject("controls").length());
        click(groups.findViewById(R.id.img_back));
        // The device screen behind now counts 0 groups for the porch light.
        assertEquals("0", ((TextView) device.findViewById(R.id.txt_group_count)).getText().toString());
    }
}
