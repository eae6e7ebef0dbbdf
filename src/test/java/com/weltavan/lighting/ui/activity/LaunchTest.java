/*
 * Checks where the splash screen sends the user. With nobody signed in it starts LoginActivity,
 * whose login fragment, field hints and six buttons or links are checked. With a user signed up
 * through the server it starts MainActivity, whose Home shows that user's name. Each next activity
 * is built by Robolectric from the intent its predecessor started. Before that, the second test
 * checks that Parse was started with the application on the "sg" server.
 */
package com.weltavan.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.Parse;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ServerTestSupport;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.ui.fragment.home.HomeFragment;
import com.weltavan.lighting.ui.fragment.login.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestCase {

    @Test
    public void withNoSignedInUserTheSplashOpensTheSignInScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash has started its next activity by the end of setup, so no clock advance is
        // needed here.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Idling runs pending main-looper work, such as the fragment transaction, before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.rootFragment_Login) instanceof LoginFragment);
        assertEquals("Email", ((EditText) login.findViewById(R.id.edit_email)).getHint().toString());
        assertEquals("Password", ((EditText) login.findViewById(R.id.edit_pass)).getHint().toString());
        // Each id, button or clickable layout, must be visible.
        for (int button : new int[] {R.id.btn_login, R.id.btn_login_guest, R.id.btn_login_facebook,
                R.id.btn_login_wechat, R.id.layout_forgot_pass, R.id.layout_sign_up}) {
            assertEquals(View.VISIBLE, login.findViewById(button).getVisibility());
        }
    }

    @Test
    public void theAppStartsParseOnItsRegionServerAndASignedInUserGoesToMain() throws Exception {
        assertEquals(RuntimeEnvironment.getApplication(), Parse.getApplicationContext());
        // The stored region is "sg", and the next line ties the test server to that region's URL.
        assertEquals("sg", new AppPreferences(RuntimeEnvironment.getApplication()).getParseServerLocation());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.parse_server_sg_url), ServerTestSupport.parseServer());
        // The splash sends a signed-in user to MainActivity, so this sign-up must leave "Lee"
        // signed in.
        ServerTestSupport.signUpWithLocation(ServerTestSupport.uniqueEmail("launch"), "secret1", "Lee");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Home is read only after the looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lee", ((TextView) ServerTestSupport.shown(main, HomeFragment.class).getView().findViewById(R.id.txt_name)).getText().toString());
    }
}
