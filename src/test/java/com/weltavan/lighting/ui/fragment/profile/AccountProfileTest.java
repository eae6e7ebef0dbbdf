/*
 * Checks the Me tab against the local Parse server. Each test starts from a freshly signed-up user
 * made by signUpWithLocation and walks from the splash screen to ProfileFragment with openMe. It
 * then acts on a screen opened from the menu and reads the user's server row over REST or watches
 * the screen. openMe sets main, controller and me, which the other helpers use, so every test that
 * touches the UI calls it first. The after-method resets the stored language to English so that
 * the Chinese test does not carry over, and one test calls AppUtils.cacheParseFile directly
 * against a small local HTTP server.
 */
package com.weltavan.lighting.ui.fragment.profile;

import static com.weltavan.lighting.ServerTestSupport.alertMessage;
import static com.weltavan.lighting.ServerTestSupport.click;
import static com.weltavan.lighting.ServerTestSupport.confirmAlert;
import static com.weltavan.lighting.ServerTestSupport.find;
import static com.weltavan.lighting.ServerTestSupport.rest;
import static com.weltavan.lighting.ServerTestSupport.shown;
import static com.weltavan.lighting.ServerTestSupport.signUpWithLocation;
import static com.weltavan.lighting.ServerTestSupport.uniqueEmail;
import static com.weltavan.lighting.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.host.DecodingImagesMediaShadow;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.activity.SplashActivity;
import com.weltavan.lighting.ui.common.RenameObjectFragment;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.util.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The Me tab: J29 profile (name, rename, avatar), J30 change password, J34 language, J35 about, log out. */
public class AccountProfileTest extends AppTestCase {

    /**
     * Unique to each test, so logging in with a new password reaches only this user.
     */
    private String email;
    /**
     * The signed-up user: its object id addresses the server row, and its session token finds the
     * _Session row.
     */
    private ParseUser user;
    /**
     * Kept because recreating MainActivity changes the instance that get() returns.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Root view of ProfileFragment, replaced by each openMe call.
     */
    private View me;

    @Before
    public void signedIn() throws Exception {
        // Granted at install on a device (a normal permission); Parse's saveEventually checks it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        email = uniqueEmail("me");
        user = signUpWithLocation(email, "secret1", "Fay");
    }

    @After
    public void backToEnglish() {
        SettingsStore.setLanguage(RuntimeEnvironment.getApplication(), "en");
    }

    /** From the launcher: splash, Main (Home), the current-location card (Devices tab), then the Me tab. */
    private void openMe() {
        // setup() takes the splash screen to resume, which starts MainActivity; that started
        // intent is used to build Main.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        click(main.findViewById(R.id.layout_current_location));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View tabs = main.findViewById(R.id.tab_bottom);
        // If the bar is split into three equal tabs, five sixths of the width is the middle of the
        // third: on a 1080-pixel bar x is 900, which lies inside 720 to 1080.
        float x = tabs.getWidth() * 5 / 6f;
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same point and time makes a tap; y is 1, just inside the top edge.
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // What Main asked for at its start (runtime permissions) is not part of the jobs below.
        while (shadowOf(main).getNextStartedActivityForResult() != null || shadowOf(main).getNextStartedActivity() != null) {
        }
        // shown finds the ProfileFragment that the tap made visible, and its view is what later
        // taps work on.
        me = shown(main, ProfileFragment.class).getView();
    }

    /** Taps entry {@code index} of the Me menu and returns the screen it opens. */
    private View menu(int index, Class<? extends android.support.v4.app.Fragment> screen) {
        RecyclerView list = me.findViewById(R.id.recycler_list);
        // The row must be laid out before its view holder exists, so the list scrolls and idles
        // first; findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(list.findViewHolderForAdapterPosition(index).itemView);
        return shown(main, screen).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertSignInOpened() throws Exception {
        // LoginActivity may be started only after background work, so it is peeked for first and
        // taken only once present.
        waitUntil("LoginActivity", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // No signed-in user is left on the device.
        assertNull(ParseUser.getCurrentUser());
    }

    private JSONObject serverRow() {
        try {
            return rest("GET", "/users/" + user.getObjectId(), null);
        } catch (Exception e) {
            // Wraps checked exceptions so that serverRow can be called inside waitUntil conditions
            // and still fail the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void profileShowsTheNameAndRenameRefusesABlankOneThenSavesOnTheServer() throws Exception {
        openMe();
        // Fay is the name given at sign-up.
        assertEquals("Fay", text(me, R.id.txt_name));
        click(me.findViewById(R.id.img_pencil));
        View rename = shown(main, RenameObjectFragment.class).getView();
        EditText name = rename.findViewById(R.id.txt_new_name);
        assertEquals("Fay", name.getText().toString());
        // Whitespace alone counts as blank.
        name.setText("  ");
        click(rename.findViewById(R.id.txt_save));
        assertEquals(main.getString(R.string.name_required), name.getError());
        // The surrounding spaces are trimmed before saving, so Faye is both shown and stored.
        name.setText(" Faye ");
        click(rename.findViewById(R.id.txt_save));
        assertEquals("Faye", text(shown(main, ProfileFragment.class).getView(), R.id.txt_name));
        // The server save lands after the screen updates, so it is polled for.
        waitUntil("the name on the server", () -> "Faye".equals(serverRow().optString("name")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels through crop, PNG upload and download
    @Config(shadows = DecodingImagesMediaShadow.class)
    public void aPickedAvatarIsCroppedUploadedAndShownAgain() throws Exception {
        // Granted before the tap, so the next activity started for result is the image picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openMe();
        click(me.findViewById(R.id.img_avatar));
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // An 800 by 600 PNG in the app cache is returned as the picked image through a file URI.
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // After the pick, the cropper is started next, and its activity is built from that intent.
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // Only create() runs, and the cropper's result is already set at that point, as the next
        // assertion checks.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil("the avatar on the server", () -> serverRow().has("avatar"));
        String url = serverRow().getJSONObject("avatar").getString("url");
        // The device user's avatar file has the same URL as the server row.
        assertEquals(ParseUser.getCurrentUser().getParseFile("avatar").getUrl(), url);
        Bitmap onServer;
        try (InputStream in = new URL(url).openStream()) {
            onServer = BitmapFactory.decodeStream(in);
        }
        // The 800 by 600 picture arrives as a 360 by 360 square.
        assertEquals(360, onServer.getWidth());
        assertEquals(360, onServer.getHeight());

        // Shown again from the server: without the local copy, the next start downloads it.
        for (File f : main.getCacheDir().listFiles((dir, name) -> name.startsWith(user.getObjectId()))) {
            // Cached copies have names starting with the user's object id; each one is removed so
            // that the next open has to download the avatar.
            assertTrue(f.delete());
        }
        // Opens Me again with a new splash screen and a new Main.
        openMe();
        ImageView shownAvatar = me.findViewById(R.id.img_avatar);
        // sameAs compares size, configuration and pixels with the image decoded from the server.
        waitUntil("the server's avatar on screen", () -> shownAvatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shownAvatar.getDrawable()).getBitmap().sameAs(onServer));
    }

    /** An image whose download broke off is downloaded again the next time it is shown. */
    @Test
    public void anImageWhoseDownloadFailedIsDownloadedAgain() throws Exception {
        byte[] image = {1, 2, 3};
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the URL.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/avatar.png", exchange -> {
            // The first request gets 503 with length -1, meaning no body; every later request gets
            // 200 and the three bytes.
            boolean down = requests.getAndIncrement() == 0;
            exchange.sendResponseHeaders(down ? 503 : 200, down ? -1 : image.length);
            exchange.getResponseBody().write(down ? new byte[0] : image);
            exchange.close();
        });
        files.start();
        try {
            // The JSON constructor and ParseDecoder.get are reached by reflection and made
            // accessible; the decoder instance is passed as the constructor's second argument.
            Class<?> decoder = Class.forName("com.parse.ParseDecoder");
            Method get = decoder.getMethod("get");
            get.setAccessible(true);
            Constructor<ParseFile> fromJson = ParseFile.class.getDeclaredConstructor(JSONObject.class, decoder);
            fromJson.setAccessible(true);
            // The file has only a name and a URL that points at the local server.
            ParseFile avatar = fromJson.newInstance(new JSONObject().put("name", "avatar.png")
                    .put("url", "http://" + files.getAddress().getHostString() + ":" + files.getAddress().getPort() + "/avatar.png"), get.invoke(null));
            AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());

            // The first call meets the 503 and must throw IOException.
            assertThrows(IOException.class,
                    () -> AppUtils.cacheParseFile(RuntimeEnvironment.getApplication(), user, avatar, "", preferences));
            // The second call must fetch again, and the file at the returned path must hold
            // exactly the three bytes.
            String path = AppUtils.cacheParseFile(RuntimeEnvironment.getApplication(), user, avatar, "", preferences);
            assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
        } finally {
            // Stops at once, with no delay for open exchanges.
            files.stop(0);
        }
    }

    @Test
    public void aChangedPasswordLogsOutAndWorksOnTheServer() throws Exception {
        openMe();
        // Entry 1 of the Me menu opens ChangePasswordFragment.
        View change = menu(1, ChangePasswordFragment.class);
        ((EditText) change.findViewById(R.id.txt_new_password)).setText("newpass1");
        click(change.findViewById(R.id.txt_save));
        waitUntil("the info dialog", () -> alertMessage() != null);
        assertEquals(main.getString(R.string.info_password_changed), alertMessage());
        confirmAlert();
        assertSignInOpened();
        // Logging in on the server with the new password returns the same user.
        assertEquals(user.getObjectId(), ParseUser.logIn(email, "newpass1").getObjectId());
    }

    @Test
    public void changePasswordRefusesAnEmptyOneAndLogsOutOnAnInvalidSession() throws Exception {
        openMe();
        View change = menu(1, ChangePasswordFragment.class);
        EditText password = change.findViewById(R.id.txt_new_password);
        // Saving with the field still empty sets an error on it.
        click(change.findViewById(R.id.txt_save));
        assertEquals(main.getString(R.string.password_required), password.getError());

        // The session ends on the server (e.g. revoked elsewhere).
        String session = find("_Session", new JSONObject().put("sessionToken", user.getSessionToken()).toString())
                .getJSONObject(0).getString("objectId");
        // Deleting the _Session row by its object id ends the session the app still holds.
        rest("DELETE", "/sessions/" + session, null);
        password.setText("newpass2");
        click(change.findViewById(R.id.txt_save));
        waitUntil("the error dialog", () -> alertMessage() != null);
        // The message may go on after the session-expired text, so only its start is compared.
        assertTrue(alertMessage(), alertMessage().startsWith(main.getString(R.string.err_session_expired)));
        confirmAlert();
        assertSignInOpened();
    }

    @Test
    public void choosingChineseStoresItAndRecreatesTheScreenInChinese() throws Exception {
        openMe();
        // Entry 3 opens LanguagesFragment.
        View languages = menu(3, LanguagesFragment.class);
        RecyclerView list = languages.findViewById(R.id.languages);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 1 of the language list is Chinese and row 0 is English, as the assertions below
        // show.
        click(list.findViewHolderForAdapterPosition(1).itemView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("zh", new AppPreferences(main).getLanguage());
        // Choosing a language recreates MainActivity, so the controller now returns a new
        // instance.
        MainActivity recreated = controller.get();
        assertTrue(recreated != main);
        // Both the recreated activity's configuration and the default locale switch to Chinese.
        assertEquals(Locale.SIMPLIFIED_CHINESE.getLanguage(), recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("zh", Locale.getDefault().getLanguage());
        View chinese = shown(recreated, LanguagesFragment.class).getView();
        // The title is read from the recreated screen's fragment, now translated.
        assertEquals("语言", text(chinese, R.id.title_txt));

        RecyclerView again = chinese.findViewById(R.id.languages);
        // Choosing row 0 recreates the activity again, so the controller is asked for the current
        // instance once more.
        click(again.findViewHolderForAdapterPosition(0).itemView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Language", text(shown(controller.get(), LanguagesFragment.class).getView(), R.id.title_txt));
    }

    @Test
    public void aboutShowsTheVersionAndTheYear() {
        openMe();
        View about = menu(4, AboutFragment.class);
        // The year is read at run time, so the expected text follows the clock.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(main.getString(R.string.version, main.getString(R.string.app_name), "1.4.2", year), text(about, R.id.version));
        assertEquals(main.getString(R.string.copyright, year), text(about, R.id.copy_right));
    }

    @Test
    public void logOutReturnsToSignIn() throws Exception {
        openMe();
        click(me.findViewById(R.id.btn_log_out));
        assertSignInOpened();
    }
}
