/*
 * Robolectric tests for the Home screen: the start-up and pull-to-refresh sync, picking the
 * current location, and replacing a location's photo. Each test seeds the server over REST, starts
 * MainActivity, then polls with waitUntil for results that arrive after the triggering action. The
 * package-level helpers control, text, serverCurrentLocation and pullDown are also used by
 * LocationTest in the same package. The server readers wrap checked exceptions in RuntimeException
 * so they can run inside waitUntil lambdas. pullDown fakes a finger drag on the SwipeRefreshLayout
 * and then calls its refresh listener itself.
 */
package com.weltavan.lighting.ui.fragment.home;

import static com.weltavan.lighting.HomeTestSupport.create;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static com.weltavan.lighting.HomeTestSupport.rest;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.HomeTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.host.DecodingImagesMediaShadow;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.model.Share;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Native graphics give Bitmap operations real pixels and sizes, which the photo test's width and
 * height checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp", shadows = DecodingImagesMediaShadow.class)
public class HomeTest extends AppTestCase {

    /** J11: the start-up sync pins what Home counts (shared locations bring their source), pull-to-refresh syncs again. */
    @Test
    public void syncPinsTheUsersDataAndPullToRefreshSyncsAgain() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        // One live and one deleted control, then one plain group and one scene; the deleted
        // control must not be counted, so each of the three Home counts should read 1.
        control(me, home, false);
        control(me, home, true);
        group(me, home, false);
        group(me, home, true);
        // A random username keeps this POST from clashing with a user left on the server by an
        // earlier run.
        String bob = rest("POST", "/users", new JSONObject().put("username", "b" + UUID.randomUUID())
                .put("password", "pw").put("name", "Bob")).getString("objectId");
        // A location owned by the second user, shared through a Share row and a Location owned by
        // the first user that points at both the source and the share; the sync has to follow this
        // chain to pin the source as well.
        String bobsFlat = create("Location", new JSONObject().put("owner", pointer("_User", bob))
                .put("isDeleted", false).put("name", "Bob's flat").put("address", "9 Side St"));
        String share = create("Share", new JSONObject().put("location", pointer("Location", bobsFlat))
                .put("accessLevel", 2).put("isDeleted", false));
        create("Location", new JSONObject().put("owner", pointer("_User", me.getObjectId())).put("isDeleted", false)
                .put("name", "Bob's flat").put("location", pointer("Location", bobsFlat)).put("share", pointer("Share", share)));
        // This lamp sits in the shared source location, so Home's count of 1 leaves it out, yet
        // the sync must still pin it locally.
        String bobsLamp = control(me, bobsFlat, false);

        MainActivity main = startApp().get();
        TextView devices = main.findViewById(R.id.txt_device_count);
        waitUntil("Home counts after the sync", () -> "1".contentEquals(devices.getText()));
        assertEquals("1", ((TextView) main.findViewById(R.id.txt_multi_device_count)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.txt_scene_count)).getText().toString());
        // Every Product the server returns (up to limit=1000) must be pinned locally after the
        // start-up sync.
        int catalogue = rest("GET", "/classes/Product?limit=1000", null).getJSONArray("results").length();
        assertEquals(catalogue, ParseQuery.getQuery(Product.class).fromPin("Product").count());
        assertEquals(share, ParseQuery.getQuery(Share.class).fromPin("Share").getFirst().getObjectId());
        // Three pinned locations: Home, the user's copy of the shared one, and the shared source
        // itself.
        assertEquals(3, ParseQuery.getQuery(Location2.class).fromPin("Location2").count());
        assertEquals(1, ParseQuery.getQuery(Control.class).fromPin("Control").whereEqualTo("objectId", bobsLamp).count());

        // A second live control added after start-up, so only a fresh sync can raise the count to
        // 2.
        control(me, home, false);
        pullDown(main.findViewById(R.id.layout_swipe));
        waitUntil("the count after pull-to-refresh", () -> "2".contentEquals(devices.getText()));
        SwipeRefreshLayout swipe = main.findViewById(R.id.layout_swipe);
        // The count has changed, and the spinner must also have stopped once the refresh finished.
        assertFalse(swipe.isRefreshing());

        // The session ends elsewhere, so the locations can't be fetched: the offline copy stays.
        JSONArray sessions = rest("GET", "/sessions?where=" + URLEncoder.encode(
                new JSONObject().put("user", pointer("_User", me.getObjectId())).toString(), "UTF-8"), null)
                .getJSONArray("results");
        // Deleting every session of the user makes the next server fetch fail.
        for (int i = 0; i < sessions.length(); i++) {
            rest("DELETE", "/sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
        pullDown(swipe);
        waitUntil("the refresh ends", () -> !swipe.isRefreshing());
        // After the failed refresh, the three pinned controls and the shown count of 2 must be
        // unchanged.
        assertEquals(3, ParseQuery.getQuery(Control.class).fromPin("Control").count());
        assertEquals("2", devices.getText().toString());
    }

    /** J12: Home shows the user, the date and the current location; picking another one makes it current on the server. */
    @Test
    public void pickingALocationMakesItCurrent() throws Exception {
        ParseUser me = signUp("Ann");
        setCurrentLocation(me, createLocation(me, "Home", "1 Main St"));
        String office = createLocation(me, "Office", "2 Market St");

        MainActivity main = startApp().get();
        RecyclerView list = main.findViewById(R.id.locations);
        // Two rows in the locations list means the sync has delivered both locations.
        waitUntil("both locations listed", () -> list.getChildCount() == 2);
        assertEquals("Ann", text(main, R.id.txt_name));
        // The EEEE pattern gives the full weekday name in the default locale; the app's day field
        // must match it.
        assertEquals(new SimpleDateFormat("EEEE").format(new Date()), text(main, R.id.txt_day));
        assertEquals(AppUtils.getDateFormat().format(new Date()), text(main, R.id.txt_date));
        assertEquals("Home", text(main, R.id.txt_location_name));
        assertEquals("1 Main St", text(main, R.id.txt_location_address));

        // The test first asserts that the second row is the Office, then clicks it.
        View officeRow = list.getChildAt(1);
        assertEquals("Office", ((TextView) officeRow.findViewById(R.id.txt_name)).getText().toString());
        officeRow.performClick();
        // The screen changes at once on the click, while the server's currentLocation is polled
        // because it is saved later.
        assertEquals("Office", text(main, R.id.txt_location_name));
        assertEquals("2 Market St", text(main, R.id.txt_location_address));
        waitUntil("currentLocation saved on the server", () -> office.equals(serverCurrentLocation(me)));
    }

    /** J13: a picked image, cropped to 5:8, becomes the location's image on the server and on Home. */
    @Test
    public void pickedPhotoIsCroppedUploadedAndShown() throws Exception {
        // Granted up front so no permission prompt stands between the change-photo tap and the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        MainActivity main = startApp().get();
        waitUntil("the synced location", () -> "Home".equals(text(main, R.id.txt_location_name)));

        main.findViewById(R.id.btn_change_photo).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the picker with an 800 by 800 PNG, as a gallery app would.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo(800, 800)));

        // The app next asks for a crop; Robolectric only records the request, so the test runs
        // CropImageActivity itself and passes its result code and intent back to the app.
        Intent cropRequest = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        shadow.receiveResult(cropRequest, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The upload finishes later, so the server's Location row is polled until it has an image
        // field.
        waitUntil("Location.image on the server", () -> serverHas("Location", home, "image"));
        assertTrue(top(main) instanceof HomeFragment);

        // Started again with no cached copy, Home shows the image from the server.
        for (File cached : RuntimeEnvironment.getApplication().getCacheDir().listFiles((d, n) -> n.startsWith(home))) {
            assertTrue(cached.delete());
        }
        MainActivity again = startApp().get();
        ImageView image = again.findViewById(R.id.img_location);
        // A 300 by 480 bitmap has the 5:8 shape: 300 / 480 = 0.625 = 5 / 8, so the 800 by 800
        // square pick was cropped to that ratio.
        waitUntil("the image on Home", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 300);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    /**
     * Creates a Control row over REST and returns its objectId. Every call uses the same type,
     * name, deviceId and channel, so several rows share one deviceId; only the location and the
     * isDeleted flag vary.
     */
    static String control(ParseUser owner, String locationId, boolean deleted) throws Exception {
        return create("Control", new JSONObject().put("owner", pointer("_User", owner.getObjectId()))
                .put("location", pointer("Location", locationId)).put("isDeleted", deleted)
                .put("type", "DMB").put("name", "Dimmer").put("deviceId", "A1B2C3").put("channel", "1"));
    }

    /**
     * Creates a Group row with an empty controls object; the scene flag also picks the name,
     * Evening for a scene and Hall otherwise.
     */
    static String group(ParseUser owner, String locationId, boolean scene) throws Exception {
        return create("Group", new JSONObject().put("owner", pointer("_User", owner.getObjectId()))
                .put("location", pointer("Location", locationId)).put("isDeleted", false)
                .put("isScene", scene).put("name", scene ? "Evening" : "Hall").put("type", "DMB")
                .put("controls", new JSONObject()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the user row over REST and returns the objectId of its currentLocation pointer, or
     * null when the field is unset.
     */
    static String serverCurrentLocation(ParseUser user) {
        try {
            JSONObject u = rest("GET", "/users/" + user.getObjectId(), null);
            return u.has("currentLocation") ? u.getJSONObject("currentLocation").getString("objectId") : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True once the server row has the field at all, whatever its value.
     */
    static boolean serverHas(String className, String id, String field) {
        try {
            return get(className, id).has(field);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A picture in the app's cache, as a picker would hand back. */
    static Uri photo(int width, int height) throws Exception {
        // Fills the bitmap with a single colour. For PNG the quality argument has no effect,
        // because the format is lossless.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        // The file name is fixed, so each call overwrites the previous picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * A downward drag on a SwipeRefreshLayout, far enough to start refreshing. The widget tells its
     * listener when its spinner animation ends, which needs drawn frames Robolectric does not make;
     * so the listener is then told as the widget would.
     */
    static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        // Every event shares down time t, and event times grow with the finger's position. Thirty
        // moves run from y=20 to y=1180 in steps of 40, and the finger lifts at y=1200.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 20; y <= 1200; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // Checks that the drag alone was long enough for the widget to enter its refreshing state.
        assertTrue(swipe.isRefreshing());
        // Reads the widget's private mListener field by reflection, and calls onRefresh on it
        // directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
