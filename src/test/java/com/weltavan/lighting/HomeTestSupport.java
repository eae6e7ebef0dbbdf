package com.weltavan.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.parse.ParseUser;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.activity.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Setup and checks for the home/location job tests: a signed-in user, REST with the master key, the app's start. */
public final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /** Signs up (and so signs in) a new user named {@code name}, as LoginActivity would leave it. */
    public static ParseUser signUp(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ParseUser user = new ParseUser();
        user.setUsername("u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        user.setPassword("secret");
        user.put("name", name);
        user.signUp();
        dropFirstLocation(user);
        return user;
    }

    /** Removes the first location the server gives every new user, so that the test's own locations are all it has. */
    public static void dropFirstLocation(ParseUser user) throws Exception {
        String first = rest("GET", "/users/" + user.getObjectId(), null).getJSONObject("currentLocation").getString("objectId");
        rest("PUT", "/users/" + user.getObjectId(), new JSONObject()
                .put("currentLocation", new JSONObject().put("__op", "Delete")));
        rest("DELETE", "/classes/Location/" + first, null);
        user.fetch();
    }

    /** A REST call with the master key (ServerTestSupport.rest); fails on an error answer. */
    public static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        JSONObject answer = ServerTestSupport.rest(method, path, body != null ? body.toString() : null);
        if (answer.has("error") && answer.has("code")) {
            fail(method + " " + path + " -> " + answer);
        }
        return answer;
    }

    public static JSONObject get(String className, String objectId) throws Exception {
        return rest("GET", "/classes/" + className + "/" + objectId, null);
    }

    /** The objects of a class matching {@code where} (a JSON query), with {@code include} (may be null) fetched. */
    public static JSONArray find(String className, JSONObject where, String include) throws Exception {
        String q = "?where=" + URLEncoder.encode(where.toString(), "UTF-8")
                + (include != null ? "&include=" + include : "");
        return rest("GET", "/classes/" + className + q, null).getJSONArray("results");
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Creates an object of {@code className} on the server; returns its objectId. */
    public static String create(String className, JSONObject fields) throws Exception {
        return rest("POST", "/classes/" + className, fields).getString("objectId");
    }

    /** A live Location owned by {@code user} on the server; returns its objectId. */
    public static String createLocation(ParseUser user, String name, String address) throws Exception {
        return rest("POST", "/classes/Location", new JSONObject()
                .put("owner", pointer("_User", user.getObjectId()))
                .put("isDeleted", false)
                .put("name", name)
                .put("address", address)
                .put("postcode", "018956")
                .put("localId", "C2" + UUID.randomUUID().toString().substring(0, 8) + "ME")).getString("objectId");
    }

    /** Sets the user's currentLocation on the server; the signed-in user then holds it, as after a sign-in. */
    public static void setCurrentLocation(ParseUser user, String locationId) throws Exception {
        rest("PUT", "/users/" + user.getObjectId(), new JSONObject()
                .put("currentLocation", pointer("Location", locationId)));
        user.fetch();
    }

    /** Starts the launcher (SplashActivity) and the MainActivity it opens for the signed-in user. */
    public static ActivityController<MainActivity> startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    /** The fragment shown in MainActivity's root container. */
    public static Fragment top(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.rootFragment);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code condition} holds (ServerTestSupport.waitUntil). */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        ServerTestSupport.waitUntil(what, condition);
    }
}
