package com.weltavan.lighting;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.parse.ParseUser;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.activity.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The local Parse Server seen from the tests (REST with the master key), and waiting for the app's tasks. */
public final class ServerTestSupport {

    private static final String SERVER = "http://127.0.0.1:1337/parse";

    private ServerTestSupport() {
    }

    /** A fresh lower-case e-mail address, so that each test has its own user. */
    public static String uniqueEmail(String tag) {
        return tag + "-" + System.nanoTime() + "@example.com";
    }

    /** One REST call with the master key; {@code body} may be null. */
    public static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "lighting-test");
        c.setRequestProperty("X-Parse-Master-Key", "test-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    /** The rows of {@code className} matching the JSON constraint {@code where}. */
    public static JSONArray find(String className, String where) throws Exception {
        return rest("GET", "/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results");
    }

    /** The _User row whose username is {@code email}, or null. */
    public static JSONObject user(String email) throws Exception {
        JSONArray rows = find("_User", new JSONObject().put("username", email).toString());
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    /** Signs up a user on the server only (the app has no current user afterwards); returns its objectId. */
    public static String createUser(String email, String password, String name) throws Exception {
        JSONObject body = new JSONObject().put("username", email).put("password", password)
                .put("email", email).put("name", name);
        return rest("POST", "/users", body.toString()).getString("objectId");
    }

    /** A tap on {@code view}, then the main looper runs (Butter Knife takes no second tap before it has). */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app from its launcher with no user signed in: the splash, then the sign-in screen it opens. */
    public static LoginActivity openSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** The screen (fragment) of {@code type} that {@code activity} shows now; fails when there is none. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (type.isInstance(f) && f.isAdded() && !f.isHidden()) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** The message of the alert dialog shown last, or null when the last dialog is no alert or is closed. */
    public static String alertMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing()
                ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Taps the OK button of the alert dialog shown last. */
    public static void confirmAlert() {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Signs {@code email} up in the app's Parse (it becomes the current user), with a current location as Home needs. */
    public static ParseUser signUpWithLocation(String email, String password, String name) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("name", name);
        user.signUp();
        HomeTestSupport.dropFirstLocation(user);
        Location2 home = new Location2();
        home.setOwner(user);
        home.setDeleted(false);
        home.setName("Home");
        home.save();
        user.put("currentLocation", home);
        user.save();
        return user;
    }

    /** The server URL Parse was initialised with (kept package-private by the SDK). */
    public static String parseServer() throws Exception {
        java.lang.reflect.Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        server.setAccessible(true);
        return server.get(null).toString();
    }

    /** Runs the main looper (AsyncTask results, dialogs) until {@code done} holds; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
