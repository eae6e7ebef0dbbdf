/*
 * Exercises the sign-in screen of LoginActivity against the test server: e-mail sign-in, guest
 * sign-in, rejected input, and switching the server region. Each test opens the screen through
 * openSignIn and keeps it in the shared login field, which signIn and assertMainStarted read. The
 * region test changes a stored preference and restarts Parse in place, so an After hook puts the
 * preference back to "sg" for the next test.
 */
package com.weltavan.lighting.ui.fragment.login;

import static com.weltavan.lighting.ServerTestSupport.alertMessage;
import static com.weltavan.lighting.ServerTestSupport.click;
import static com.weltavan.lighting.ServerTestSupport.confirmAlert;
import static com.weltavan.lighting.ServerTestSupport.createUser;
import static com.weltavan.lighting.ServerTestSupport.find;
import static com.weltavan.lighting.ServerTestSupport.openSignIn;
import static com.weltavan.lighting.ServerTestSupport.parseServer;
import static com.weltavan.lighting.ServerTestSupport.rest;
import static com.weltavan.lighting.ServerTestSupport.uniqueEmail;
import static com.weltavan.lighting.ServerTestSupport.waitUntil;
import static com.weltavan.lighting.HomeTestSupport.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.C2MELighting;
import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.fragment.device.DevicesFragment;
import com.weltavan.lighting.ui.fragment.home.HomeFragment;
import com.weltavan.lighting.ui.activity.SplashActivity;

import java.security.Permission;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J3 e-mail sign-in, J4 guest, J7 region switch, and the sign-in rules, on the LoginFragment. */
public class AccountSignInTest extends AppTestCase {

    /**
     * Set at the start of each test; the helpers below act on whichever activity it holds.
     */
    private LoginActivity login;

    /**
     * Fills both fields and presses the login button; it does not wait for the server.
     */
    private void signIn(String email, String password) {
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_pass)).setText(password);
        click(login.findViewById(R.id.btn_login));
    }

    /**
     * Polls until LoginActivity starts another activity, then checks that it is MainActivity and
     * that the login screen is finishing. The intent is returned so a test can build MainActivity
     * from it.
     */
    private Intent assertMainStarted() throws Exception {
        waitUntil("MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return main;
    }

    /**
     * The region test stores "cn"; resetting to "sg" after every test keeps the next one on the
     * default server.
     */
    @After
    public void backToSingapore() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setParseServerLocation("sg");
    }

    @Test
    public void emailSignInOpensMainAndLinksTheInstallationToTheUser() throws Exception {
        String email = uniqueEmail("signin");
        String id = createUser(email, "secret1", "Ann");
        login = openSignIn();
        // The account was made with the lower-case e-mail, so this checks that sign-in still
        // succeeds when the e-mail is entered in upper case.
        signIn(email.toUpperCase(), "secret1");
        assertMainStarted();
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        // MainActivity's first screens read the current location at once: it has its data already.
        assertEquals("My Place", ParseUser.getCurrentUser().getParseObject("currentLocation").getString("name"));
        // The pointer JSON is built by hand so the installation query can match on the user field.
        String userPointer = "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}";
        // Exactly one installation must be linked to the signed-in user.
        assertEquals(1, find("_Installation", "{\"user\":" + userPointer + "}").length());
    }

    @Test
    public void guestSignInMakesAnAnonymousUserNamedGuest() throws Exception {
        login = openSignIn();
        click(login.findViewById(R.id.btn_login_guest));
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE); // the start-up sync
        // MainActivity is built from the very intent the login screen started, as the real launch
        // would be.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, assertMainStarted()).setup().get();
        ParseUser guest = ParseUser.getCurrentUser();
        assertTrue(ParseAnonymousUtils.isLinked(guest));
        JSONObject row = rest("GET", "/users/" + guest.getObjectId(), null);
        // The anonymous user's server row carries the localized guest string as its name.
        assertEquals(login.getString(R.string.guest), row.getString("name"));
        // The first launch opens the devices from Home, both reading the first location the server
        // gave the new user; back returns to Home.
        assertTrue(top(main) instanceof DevicesFragment);
        main.onBackPressed();
        waitUntil("Home", () -> top(main) instanceof HomeFragment);
        // The new user's current location must be a Location that the same user owns.
        String location = row.getJSONObject("currentLocation").getString("objectId");
        assertEquals(guest.getObjectId(), rest("GET", "/classes/Location/" + location, null).getJSONObject("owner").getString("objectId"));
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        String email = uniqueEmail("wrongpass");
        createUser(email, "right1", "Bo");
        login = openSignIn();
        // A password of a single space is refused like an empty one, so both fields show their
        // required errors.
        signIn("", " ");
        assertEquals(login.getString(R.string.email_required), ((EditText) login.findViewById(R.id.edit_email)).getError());
        assertEquals(login.getString(R.string.password_required), ((EditText) login.findViewById(R.id.edit_pass)).getError());

        signIn(email, "wrong1");
        waitUntil("the error dialog", () -> alertMessage() != null);
        // The dialog only has to begin with the login error text; the server's own message may
        // follow it.
        assertTrue(alertMessage(), alertMessage().startsWith(login.getString(R.string.err_login)));
        // After the refused sign-in, there is no current user and no activity was started.
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void switchingToChinaStoresCnAndRestartsTheAppOnTheCnServer() throws Exception {
        login = openSignIn();
        ToggleSwitch region = login.findViewById(R.id.option_switch);
        // The first toggle child is selected on open; clicking the second asks for confirmation,
        // naming China in the message.
        assertTrue(((CompoundButton) region.getChildAt(0)).isChecked());
        click(region.getChildAt(1));
        assertEquals(login.getString(R.string.switch_server_confirmation, login.getString(R.string.china)), alertMessage());

        // The job ends in System.exit(0); refusing the exit keeps the test JVM and shows it was called.
        SecurityManager before = System.getSecurityManager();
        // Only exit is refused; checkPermission allows everything else, so the rest of the test
        // runs as normal. The finally block puts back the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            confirmAlert();
            fail("System.exit was not called");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The stored region must be "cn" before the exit; the restart intent must then open
        // SplashActivity as a new task on a cleared task stack, with no other flags.
        assertEquals("cn", new AppPreferences(login).getParseServerLocation());
        Intent restart = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // The new process: the Application starts Parse again, now from parse_server_cn_url.
        ParseTestReset.destroy();
        ((C2MELighting) RuntimeEnvironment.getApplication()).onCreate();
        // After Parse is restarted, it must point at the CN server URL.
        assertEquals(login.getString(R.string.parse_server_cn_url), parseServer());
        login = openSignIn();
        // A freshly opened sign-in screen shows the second toggle child selected, read back from
        // the stored region.
        assertTrue(((CompoundButton) ((ToggleSwitch) login.findViewById(R.id.option_switch)).getChildAt(1)).isChecked());
    }
}
