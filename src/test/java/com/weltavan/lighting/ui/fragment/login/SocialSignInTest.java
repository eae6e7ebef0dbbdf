/*
 * Drives Facebook and WeChat sign-in end to end under Robolectric. Each test taps a button on
 * LoginActivity, builds the provider's authorization screen from the intent that was started, and
 * hands its answer back. It then polls until sign-in ends and checks the user row over the Parse
 * REST API. The tests share the LoginActivity built before each test and the list of user ids that
 * findUser records, and the after-method deletes exactly those rows. await combines main-looper
 * idling with the background sign-in work, while rest and findUser read the server.
 */
package com.weltavan.lighting.ui.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.parse.ParseUser;
import com.tencent.mm.opensdk.standin.WXAuthorizeActivity;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Facebook and WeChat sign-in from the sign-in screen, through the sign-in stand-ins (Facebook's
 * login page, the WeChat app) and the local server's stand-in services, to the main screen; the
 * users are checked on the server over REST. Needs the local server (stubs/parse-server).
 */
public class SocialSignInTest extends AppTestCase {

    /**
     * Base of every REST path; rest appends paths such as users/<id> or users?where=... to it and
     * reaches the server on loopback port 1337.
     */
    private static final String PARSE_URL = "http://127.0.0.1:1337/parse/";
    /**
     * Upper bound for each await call, which has to cover a whole sign-in round trip through
     * background threads and the server.
     */
    private static final long TIMEOUT_MS = 30000;

    /**
     * Eight characters of a random UUID, e.g. 3f2a9c1e, appended to names and emails so that
     * findUser can find each test's user on its own even if other rows exist.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Filled only by findUser, so a test that fails before reading its user back leaves nothing
     * here to delete.
     */
    private final List<String> createdUserIds = new ArrayList<>();
    private LoginActivity login;

    @Before
    public void openSignInScreen() {
        // setup() runs create, start and resume, so the sign-in buttons are attached and
        // clickable.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs work posted during creation before any test clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void deleteCreatedUsers() throws Exception {
        // Each id was added by one findUser call; the deletes go through rest with the master key.
        for (String id : createdUserIds) {
            rest("DELETE", "users/" + id);
        }
    }

    @Test
    public void facebookSignInStoresTheGraphProfileAndOpensTheMainScreen() throws Exception {
        String name = "Fiona Banks " + unique;
        String email = "fiona." + unique + "@example.com";

        login.findViewById(R.id.btn_login_facebook).performClick();
        // SignInTask asks ParseFacebookUtils from its background thread; the login page opens.
        ShadowActivity.IntentForResult started = await("the Facebook login page",
                () -> shadowOf(login).getNextStartedActivityForResult());
        // The login page must be the Facebook SDK's FacebookActivity and not some other screen.
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // When a fragment starts an activity for result, the support FragmentActivity keeps the
        // fragment's own request code in the low 16 bits and a fragment index above them, so only
        // the low half is compared.
        assertEquals(0xface, started.requestCode & 0xffff);

        // Built from the very intent that LoginActivity started, so the page sees the same extras.
        FacebookActivity page = Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get();
        this.<EditText>viewWithTag(page, FacebookActivity.TAG_NAME).setText(name);
        this.<EditText>viewWithTag(page, FacebookActivity.TAG_EMAIL).setText(email);
        viewWithTag(page, FacebookActivity.TAG_CONTINUE).performClick();
        // Tapping Continue finishes the page; the probe returns the page once it is finishing so
        // that await stops.
        await("the login page to finish", () -> page.isFinishing() ? page : null);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // As Android does: the page's result goes back to the activity, which hands it to the fragment.
        shadowOf(login).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // Returns only on success; an error dialog fails the test with its message.
        awaitSignInEnd();
        assertMainScreenStarted();

        // Looks the user up by the unique email, which also queues the row for deletion after the
        // test.
        JSONObject user = findUser("email", email);
        JSONObject facebook = user.getJSONObject("authData").getJSONObject("facebook");
        assertFalse(facebook.getString("id").isEmpty());
        assertFalse(facebook.getString("access_token").isEmpty());
        assertEquals(name, user.getString("name"));
        // A Parse file pointer is stored as an object whose __type is File, which shows that an
        // avatar was uploaded during sign-in.
        assertEquals("File", user.getJSONObject("avatar").getString("__type"));
        // Only the end of the stored name is compared, so anything the server puts in front of the
        // uploaded name does not matter.
        assertTrue(user.getJSONObject("avatar").getString("name").endsWith("avatar.png"));
        // The device's current user must be the same row the server returned.
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void wechatSignInStoresTheNicknameAndOpensTheMainScreen() throws Exception {
        // No email is given on this path, so the nickname, made unique by the suffix, is the
        // lookup key.
        String nickname = "微信用户 " + unique;

        WXAuthorizeActivity authorize = openWeChatAuthorization();
        this.<EditText>viewWithTag(authorize, WXAuthorizeActivity.TAG_NICKNAME).setText(nickname);
        viewWithTag(authorize, WXAuthorizeActivity.TAG_ALLOW).performClick();
        WXEntryActivity entry = answerFromWeChat(authorize);
        // WXEntryActivity passes the answer on and is already finishing right after create.
        assertTrue(entry.isFinishing());

        awaitSignInEnd();
        assertMainScreenStarted();

        JSONObject user = findUser("name", nickname);
        JSONObject wechat = user.getJSONObject("authData").getJSONObject("wechat");
        assertFalse(wechat.getString("id").isEmpty());
        assertFalse(wechat.getString("access_token").isEmpty());
        assertEquals("File", user.getJSONObject("avatar").getString("__type"));
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void deniedWeChatAuthorizationShowsTheErrorAndSignsNobodyIn() throws Exception {
        WXAuthorizeActivity authorize = openWeChatAuthorization();
        // Deny makes the authorization page answer with a refusal rather than with a code.
        viewWithTag(authorize, WXAuthorizeActivity.TAG_DENY).performClick();
        answerFromWeChat(authorize);
        // One idle lets the refusal reach the sign-in screen and its dialog appear; this path
        // checks right away instead of calling await.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = errorDialog();
        assertNotNull("an error dialog", dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog text may carry more than the resource string, so only containment is checked,
        // and the message doubles as the failure text.
        assertTrue(message, message.contains(login.getString(R.string.err_wechat_login_failed)));
        assertFalse(login.isFinishing());
        // No Parse user was signed in on the device.
        assertNull(ParseUser.getCurrentUser());
        // Drains every intent the sign-in screen started; the authorization page was already taken
        // out, so none of the rest may be the main screen.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertFalse(MainActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Taps "Log in with WeChat": the WeChat app (stand-in) opens its authorization page. */
    private WXAuthorizeActivity openWeChatAuthorization() {
        login.findViewById(R.id.btn_login_wechat).performClick();
        // The WeChat request is read right after the click without polling, unlike the Facebook
        // page.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertNotNull("WeChat's authorization page was not started", intent);
        assertEquals(WXAuthorizeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WXAuthorizeActivity.class, intent).setup().get();
    }

    /** WeChat answers the app's WXEntryActivity, which is started with the answer. */
    private WXEntryActivity answerFromWeChat(WXAuthorizeActivity authorize) {
        // The page finishes after Allow or Deny, and only then has it started the reply.
        await("the authorization page to finish", () -> authorize.isFinishing() ? authorize : null);
        // The reply is an intent the page itself started, so it is read from the page's shadow and
        // not from the sign-in screen's.
        Intent intent = shadowOf(authorize).getNextStartedActivity();
        assertNotNull("WXEntryActivity was not started", intent);
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() runs, because that is where the answer is handled; the callers then check
        // that it is finishing.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
    }

    /** SignInTask ends with the sign-in screen closing, or with an error dialog. */
    private void awaitSignInEnd() {
        // Either outcome ends the wait; Boolean.TRUE is only a non-null marker for await.
        await("the sign-in to end", () -> login.isFinishing() || errorDialog() != null ? Boolean.TRUE : null);
        Dialog dialog = errorDialog();
        if (dialog != null) {
            fail("sign-in failed: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }

    private void assertMainScreenStarted() {
        assertTrue(login.isFinishing());
        List<String> started = new ArrayList<>();
        // Drains every started intent, because other activities may have been started before the
        // main screen.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        // The list of class names becomes the failure message.
        assertTrue(started.toString(), started.contains(MainActivity.class.getName()));
    }

    private static Dialog errorDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a support AlertDialog that is still showing counts; other dialog types and
            // dismissed alerts are skipped.
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V viewWithTag(Activity activity, String tag) {
        // The unchecked cast is only checked where the caller uses the view, so a wrong type
        // throws ClassCastException at that point.
        V view = (V) activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("no view tagged " + tag, view);
        return view;
    }

    /** Idles the main looper until probe gives a value, while background work goes on. */
    private static <T> T await(String what, Supplier<T> probe) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Idles before each probe so that main-thread callbacks posted by background work run;
            // without this the activities would never see the results.
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            // Checked after the probe, so a value that turns up right at the deadline is still
            // returned.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // Sleeps 20 ms to give background threads time; with the 30-second limit this is
                // at most roughly 1500 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the runner still sees it.
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }

    /** The one _User with key = value, read with the master key (which includes authData). */
    private JSONObject findUser(String key, String value) throws Exception {
        // For key name and value Fiona, the where clause {"name":"Fiona"} is URL-encoded into the
        // query string.
        String where = URLEncoder.encode(new JSONObject().put(key, value).toString(), "UTF-8");
        JSONArray results = new JSONObject(rest("GET", "users?where=" + where)).getJSONArray("results");
        // Exactly one match is required: zero means nothing was saved, and two means the unique
        // suffix did not single the user out.
        assertEquals("users with " + key + " " + value, 1, results.length());
        JSONObject user = results.getJSONObject(0);
        // Recorded so that the after-method deletes this user.
        createdUserIds.add(user.getString("objectId"));
        return user;
    }

    private static String rest(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PARSE_URL + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", "lighting-test");
            connection.setRequestProperty("X-Parse-Master-Key", "test-master-key");
            int status = connection.getResponseCode();
            // For status 400 and up the body comes from the error stream, because getInputStream
            // throws on such responses.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The null check covers a response that has no body stream.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // Asserted only after the body is read, so a failure shows the server's error text.
            assertTrue(method + " " + path + ": HTTP " + status + " " + body, status < 400);
            return body;
        } finally {
            // Released in finally even when the status assertion fails.
            connection.disconnect();
        }
    }
}
