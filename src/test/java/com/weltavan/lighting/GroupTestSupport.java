package com.weltavan.lighting;

import static com.weltavan.lighting.HomeTestSupport.create;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.parse.ParseUser;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.fragment.group.GroupsFragment;
import com.weltavan.standin.lamp.C2Lamp;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The group/scene jobs' setup: Group rows on the server, lamps already in a scene, the Groups tab. */
public final class GroupTestSupport {

    private GroupTestSupport() {
    }

    /**
     * A Group of the location as CreateSceneTask saves one, its members keyed by the Controls'
     * localId ("C2" + deviceId + "ME", as LampTestSupport.control gives them); returns its objectId.
     */
    public static String group(ParseUser owner, String locationId, String name, boolean scene, String type,
                               String groupId, float[] levels, String... deviceIds) throws Exception {
        JSONObject controls = new JSONObject();
        for (String id : deviceIds) {
            JSONArray values = new JSONArray();
            for (float v : levels) {
                values.put(v);
            }
            controls.put("C2" + id + "ME", new JSONObject().put("version", "31").put("deviceId", id).put("values", values));
        }
        return create("Group", new JSONObject().put("owner", pointer("_User", owner.getObjectId()))
                .put("location", pointer("Location", locationId)).put("isDeleted", false).put("isScene", scene)
                .put("name", name).put("type", type).put("channel", scene ? "" : "1").put("groupId", groupId)
                .put("version", "0").put("localId", "G" + groupId).put("controls", controls));
    }

    /** Puts the lamps in scene {@code sceneId} at these levels, as an earlier join frame of the app's commander did. */
    public static void join(Air air, String sceneId, float[] levels, C2Lamp... lamps) {
        C2MeCommander commander = new C2MeCommander(RuntimeEnvironment.getApplication());
        for (C2Lamp lamp : lamps) {
            commander.addDeviceToScene(sceneId, lamp.getDeviceId(), levels, 31);
            air.pump();
        }
    }

    /** Starts at the device list (as LampTestSupport.openDevices) and taps the Groups tab. */
    public static GroupsFragment openGroups(MainActivity main, String locationName) throws Exception {
        LampTestSupport.openDevices(main, locationName);
        View tabs = main.findViewById(R.id.tab_bottom);
        float x = tabs.getWidth() * 1.5f / 3;
        long now = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        return (GroupsFragment) HomeTestSupport.top(main);
    }

    /** Taps {@code id} inside the list row showing {@code text}. */
    public static void tapInRow(View root, String text, int id) {
        LampTestSupport.row(root, text, id).findViewById(id).performClick();
        HomeTestSupport.idle();
    }

    /** Taps the list row (the RecyclerView item) showing {@code text}. */
    public static void tapRow(View root, String text) {
        View v = LampTestSupport.row(root, text, R.id.txt_name);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        HomeTestSupport.idle();
    }

    /** Opens the menu of the list row showing {@code text} and taps its delete button. */
    public static void menuDelete(View root, String text) {
        tapInRow(root, text, R.id.img_menu);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_delete).performClick();
        HomeTestSupport.idle();
    }
}
