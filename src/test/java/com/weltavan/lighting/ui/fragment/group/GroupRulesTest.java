/*
 * Checks the rules that limit what the group screens offer: the access level of a shared location,
 * which devices may join a group or a scene, refusing changes a lamp cannot confirm, and remote
 * mode. Each test builds its server rows first, starts the app, and walks the screens by taps.
 * Leaving the air empty or filling an Air with a lamp decides whether that lamp answers. Toasts
 * and view visibility are the outcomes checked, and server rows are read back where a change must
 * not have been saved.
 */
package com.weltavan.lighting.ui.fragment.group;

import static com.weltavan.lighting.GroupTestSupport.group;
import static com.weltavan.lighting.GroupTestSupport.menuDelete;
import static com.weltavan.lighting.GroupTestSupport.openGroups;
import static com.weltavan.lighting.GroupTestSupport.tapInRow;
import static com.weltavan.lighting.GroupTestSupport.tapRow;
import static com.weltavan.lighting.HomeTestSupport.create;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static com.weltavan.lighting.HomeTestSupport.rest;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.row;
import static com.weltavan.lighting.LampTestSupport.rows;
import static com.weltavan.lighting.LampTestSupport.shows;
import static com.weltavan.lighting.ServerTestSupport.alertMessage;
import static com.weltavan.lighting.ServerTestSupport.click;
import static com.weltavan.lighting.ServerTestSupport.confirmAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.GatewayTestSupport;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.standin.lamp.C2Lamp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@Config(qualifiers = "w360dp-h900dp")
public class GroupRulesTest extends AppTestCase {

    /** A visitor of a location shared at access level 2 can neither create a group, delete one nor change its members. */
    @Test
    public void accessLevel2HidesCreateDeleteAndMembersChanges() throws Exception {
        ParseUser me = signUp("Ann");
        // Bob is created through the REST users endpoint, so he owns the flat without ever signing
        // in on the phone.
        String bob = rest("POST", "/users", new JSONObject().put("username", "b" + UUID.randomUUID())
                .put("password", "pw").put("name", "Bob")).getString("objectId");
        String flat = create("Location", new JSONObject().put("owner", pointer("_User", bob))
                .put("isDeleted", false).put("name", "Bob's flat").put("address", "9 Side St"));
        // The Share row on Bob's location carries access level 2, the level under test.
        String share = create("Share", new JSONObject().put("location", pointer("Location", flat))
                .put("accessLevel", 2).put("type", 2).put("isDeleted", false));
        // Ann's current location is a Location row she owns that points at Bob's flat and at the
        // share.
        setCurrentLocation(me, create("Location", new JSONObject().put("owner", pointer("_User", me.getObjectId()))
                .put("isDeleted", false).put("name", "Bob's flat").put("location", pointer("Location", flat))
                .put("share", pointer("Share", share))));
        // The Control and the group are made on Bob's flat, not on Ann's row that points at it.
        control(me, flat, "DMD", "Hall light", "2B3C4D5E", "1");
        group(me, flat, "Downstairs", false, "DMD", "5A6B7C", new float[] {1, 0, 0, 0}, "2B3C4D5E");

        MainActivity main = startApp().get();
        View list = openGroups(main, "Bob's flat").getView();
        assertEquals(View.GONE, list.findViewById(R.id.img_new_group).getVisibility());
        tapInRow(list, "Downstairs", R.id.btn_advance);
        GroupFragment details = (GroupFragment) top(main);
        assertEquals(View.GONE, details.getView().findViewById(R.id.btn_delete).getVisibility());
        // Tapping the name button must not open the rename screen: the details fragment stays on
        // top.
        click(details.getView().findViewById(R.id.btn_name));
        assertSame(details, top(main));
        click(details.getView().findViewById(R.id.btn_devices));
        View members = top(main).getView();
        assertEquals(View.GONE, members.findViewById(R.id.img_add).getVisibility());
        // Each member row's menu is hidden too.
        assertEquals(View.GONE, row(members, "Hall light", R.id.img_menu)
                .findViewById(R.id.img_menu).getVisibility());
    }

    /** A group takes one model and its paired one, tunables only on one side of firmware 37; a scene takes any. */
    @Test
    public void groupWizardOffersTheSameOrPairedModelOnTheSameFirmwareSide() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        control(me, home, "TNL", "Desk lamp", "1A2B3C4D", "12");
        control(me, home, "TND", "Study lamp", "4D5E6F7A", "12");
        String attic = control(me, home, "TNL", "Attic lamp", "5E6F7A8B", "12");
        // Only the attic lamp's version is changed, to 40, which puts it on the far side of
        // firmware 37 from the other tunables.
        rest("PUT", "/classes/Control/" + attic, new JSONObject().put("version", "40"));
        MainActivity main = startApp().get();
        View groups = openGroups(main, "Home").getView();
        click(groups.findViewById(R.id.img_new_group));
        click(groups.findViewById(R.id.new_type_group));
        View wizard = top(main).getView();

        // Picking the desk lamp narrows the list: the study lamp, a paired model, stays, while the
        // attic lamp on the newer firmware and the hall light of another model drop out.
        tapRow(wizard, "Desk lamp");
        assertTrue(shows(wizard, "Study lamp"));
        assertFalse(shows(wizard, "Attic lamp") || shows(wizard, "Hall light"));
        // A second tap clears the desk lamp so the attic lamp can be picked; then the
        // older-firmware tunables are the ones hidden.
        tapRow(wizard, "Desk lamp");
        tapRow(wizard, "Attic lamp");
        assertFalse(shows(wizard, "Desk lamp") || shows(wizard, "Study lamp"));

        click(wizard.findViewById(R.id.img_back));
        click(groups.findViewById(R.id.img_new_group));
        click(groups.findViewById(R.id.new_type_scene));
        View sceneWizard = top(main).getView();
        // The scene wizard applies none of these limits: with the attic lamp picked, other models
        // and firmware still show.
        tapRow(sceneWizard, "Attic lamp");
        assertTrue(shows(sceneWizard, "Hall light") && shows(sceneWizard, "Desk lamp"));
    }

    /** Adding to a group offers the group's model and its paired one, never a member. */
    @Test
    public void addingOffersPairedModelsOutsideTheGroup() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        control(me, home, "DMB", "Porch light", "3C4D5E6F", "1");
        control(me, home, "DMD", "Spare light", "6F7A8B9C", "1");
        control(me, home, "TNL", "Desk lamp", "1A2B3C4D", "12");
        group(me, home, "Downstairs", false, "DMD", "5A6B7C", new float[] {1, 0, 0, 0}, "2B3C4D5E");
        MainActivity main = startApp().get();
        tapInRow(openGroups(main, "Home").getView(), "Downstairs", R.id.btn_advance);
        click(top(main).getView().findViewById(R.id.btn_devices));
        // The add screen is opened from the members screen of a group whose only member is the
        // hall light.
        click(top(main).getView().findViewById(R.id.img_add));

        View add = top(main).getView();
        // The porch light is the paired model and the spare light the same model; the hall light
        // is already a member and the desk lamp is another model.
        assertTrue(shows(add, "Porch light") && shows(add, "Spare light"));
        assertFalse(shows(add, "Hall light") || shows(add, "Desk lamp"));
    }

    /**
     * In the group wizard a lamp that never answers is marked not found with a warning; a tap on it
     * searches again, and once found it joins the new group, which takes its model and channel.
     */
    @Test
    public void aLampNotFoundCanBeSearchedAgainThenJoinsTheNewGroup() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        C2Lamp hall = Air.lamp("2B3C4D5E", -50);
        MainActivity main = startApp().get();
        View groups = openGroups(main, "Home").getView();
        click(groups.findViewById(R.id.img_new_group));
        click(groups.findViewById(R.id.new_type_group));
        View wizard = top(main).getView();
        // The hall lamp exists but is not put in an Air until later, so the search started by next
        // gets no answer.
        tapRow(wizard, "Hall light");
        click(wizard.findViewById(R.id.btn_next));

        // An empty Air passes ten seconds, long enough for the search to give up and show the
        // warning.
        new Air().pass(Duration.ofSeconds(10));
        assertEquals(main.getString(R.string.warn_device_not_detected), ShadowToast.getTextOfLatestToast());
        assertTrue(wizard.findViewById(R.id.btn_next).isEnabled());
        // Only now does the lamp answer; tapping its row again starts a new search.
        Air air = new Air(hall);
        tapRow(wizard, "Hall light");
        air.waitFor("the confirmation once found", () -> main.getString(R.string.msg_new_group).equals(alertMessage()));
        confirmAlert();
        // Two seconds pass after the confirmation so the joins and the save can run before the
        // server is polled.
        air.pass(Duration.ofSeconds(2));
        air.waitFor("the group saved", () -> rows("Group", new JSONObject()
                .put("location", pointer("Location", home))).length() == 1);
        // The single row waited for above is read back; its type and channel come from the hall
        // light's Control.
        JSONObject group = rows("Group", new JSONObject().put("location", pointer("Location", home))).getJSONObject(0);
        assertEquals("DMD", group.getString("type"));
        assertEquals("1", group.getString("channel"));
        assertFalse(group.getBoolean("isScene"));
        // The lamp keeps the first value of the new group's level under the group's generated
        // groupId.
        assertEquals(1f, hall.getScenes().get(group.getString("groupId"))[0], 0);
    }

    /** Removing a member the phone cannot hear is refused: the lamp keeps the group, and so does the server row. */
    @Test
    public void removingAMemberOutOfRangeIsRefused() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        control(me, home, "DMD", "Hall light", "2B3C4D5E", "1");
        String downstairs = group(me, home, "Downstairs", false, "DMD", "5A6B7C", new float[] {1, 0, 0, 0}, "2B3C4D5E");
        MainActivity main = startApp().get();
        tapInRow(openGroups(main, "Home").getView(), "Downstairs", R.id.btn_advance);
        click(top(main).getView().findViewById(R.id.btn_devices));
        View members = top(main).getView();

        // The hall lamp is never put on the air, so the lamp cannot confirm the removal.
        menuDelete(members, "Hall light");
        confirmAlert();
        // Eight seconds of an empty Air let the removal give up and show its error.
        new Air().pass(Duration.ofSeconds(8));
        assertEquals(main.getString(R.string.err_device_not_deteced), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(members, "Hall light"));
        // The server row still lists the hall light in its controls, so nothing was saved.
        assertTrue(get("Group", downstairs).getJSONObject("controls").has("C22B3C4D5EME"));
    }

    /** With the location's gateway in remote mode, groups are not made from the phone. */
    @Test
    public void remoteModeRefusesNewGroups() throws Exception {
        ParseUser me = signUp("Ann");
        // The first id returned is the gateway location's, which becomes the current location.
        String home = GatewayTestSupport.createGatewayLocation(me, "Home")[0];
        setCurrentLocation(me, home);
        MainActivity main = startApp().get();
        // Remote mode is a local preference keyed by the location's localId. It is set after start
        // and before the groups screen opens.
        new AppPreferences(main).setRemoteAccess(get("Location", home).getString("localId"), true);
        View groups = openGroups(main, "Home").getView();
        assertEquals(View.VISIBLE, groups.findViewById(R.id.txt_remote_mode).getVisibility());

        click(groups.findViewById(R.id.img_new_group));
        assertEquals(main.getString(R.string.info_group_remote_not_supported), ShadowToast.getTextOfLatestToast());
        // The choice between group and scene never appears, so its view is not found.
        assertNull(groups.findViewById(R.id.new_type_group));
    }
}
