/*
 * Exercises sign-up, the policy page and password reset on LoginActivity against the test server.
 * openSignUp moves from the sign-in screen to the sign-up form, which signUp fills and submits and
 * which error reads validation messages from. Successful sign-ups are checked on the server's user
 * row. The reset test polls a mail log file that the stub server writes, with mailLog returning an
 * empty string until that file is readable.
 */
package com.weltavan.lighting.ui.fragment.login;

import static com.weltavan.lighting.ServerTestSupport.alertMessage;
import static com.weltavan.lighting.ServerTestSupport.click;
import static com.weltavan.lighting.ServerTestSupport.confirmAlert;
import static com.weltavan.lighting.ServerTestSupport.createUser;
import static com.weltavan.lighting.ServerTestSupport.openSignIn;
import static com.weltavan.lighting.ServerTestSupport.rest;
import static com.weltavan.lighting.ServerTestSupport.shown;
import static com.weltavan.lighting.ServerTestSupport.uniqueEmail;
import static com.weltavan.lighting.ServerTestSupport.user;
import static com.weltavan.lighting.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.activity.MainActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** J8 sign-up with the policy page, J9 forgot password, and the sign-up rules. */
public class AccountSignUpTest extends AppTestCase {

    /**
     * The path is relative to the test run's working directory.
     */
    private static final Path MAIL_LOG = Paths.get("stubs/parse-server/.run/mail.log");

    private LoginActivity login;
    private View form;

    /**
     * Must run before signUp or error, which both read from form.
     */
    private void openSignUp() {
        login = openSignIn();
        click(login.findViewById(R.id.layout_sign_up));
        form = shown(login, SignUpFragment.class).getView();
    }

    /**
     * The country is chosen by ISO name code, and agree sets the policy checkbox directly.
     * Submitting does not wait for the server.
     */
    private void signUp(String name, String email, String password, String country, String mobileNo, boolean agree) {
        ((EditText) form.findViewById(R.id.edit_name)).setText(name);
        ((EditText) form.findViewById(R.id.edit_email)).setText(email);
        ((EditText) form.findViewById(R.id.edit_pass)).setText(password);
        ((CountryCodePicker) form.findViewById(R.id.ccp)).setCountryForNameCode(country);
        ((EditText) form.findViewById(R.id.mobile_no)).setText(mobileNo);
        ((CheckBox) form.findViewById(R.id.agree_policy)).setChecked(agree);
        click(form.findViewById(R.id.btn_signup));
    }

    /**
     * CheckBox is a TextView, so the same lookup also reads the policy checkbox's error.
     */
    private CharSequence error(int field) {
        return ((TextView) form.findViewById(field)).getError();
    }

    @Test
    public void signUpAfterReadingThePolicyCreatesTheUserRow() throws Exception {
        openSignUp();
        // No SIM or network country here: the picker opens on the device locale's country.
        assertEquals(Locale.US.getCountry(), ((CountryCodePicker) form.findViewById(R.id.ccp)).getSelectedCountryNameCode());
        click(form.findViewById(R.id.txt_policy));
        View policy = shown(login, PolicyFragment.class).getView();
        // The policy address is read from the application meta-data key, so the test follows
        // whatever URL the manifest gives.
        String policyUrl = login.getPackageManager().getApplicationInfo(login.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.weltavan.c2melight.POLICY_URL");
        assertEquals(policyUrl, shadowOf((WebView) policy.findViewById(R.id.policy_content)).getLastLoadedUrl());
        // The page ships with the app, as an asset.
        String assets = "file:///android_asset/";
        assertTrue(policyUrl, policyUrl.startsWith(assets));
        try (InputStream page = login.getAssets().open(policyUrl.substring(assets.length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Privacy policy</h1>"));
        }
        click(policy.findViewById(R.id.img_back));
        // Back from the policy returns to the same form view instance, not a rebuilt one.
        assertSame(form, shown(login, SignUpFragment.class).getView());

        String email = uniqueEmail("signup");
        signUp("Cara", email, "secret1", "SG", "91234567", true);
        waitUntil("MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        JSONObject row = user(email);
        String location = row.getJSONObject("currentLocation").getString("objectId");
        // The server gives the new user a first location (the guest test follows it onto Home).
        assertEquals(row.getString("objectId"), rest("GET", "/classes/Location/" + location, null).getJSONObject("owner").getString("objectId"));
        assertEquals(row.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        assertEquals("Cara", row.getString("name"));
        assertEquals(email, row.getString("email"));
        assertEquals("SG", row.getString("country"));
        // The picker set to SG stores the dialling code "+65" alongside the country and the mobile
        // number.
        assertEquals("+65", row.getString("countryCode"));
        assertEquals("91234567", row.getString("mobileNo"));
    }

    @Test
    public void signUpRefusesEmptyOrInvalidFieldsAndATakenEmail() throws Exception {
        String taken = uniqueEmail("taken");
        createUser(taken, "secret1", "Dan");
        openSignUp();
        // All fields empty with the policy unchecked yields five errors, one per field, in a
        // single submit.
        signUp("", "", "", "SG", "", false);
        assertEquals(login.getString(R.string.name_required), error(R.id.edit_name));
        assertEquals(login.getString(R.string.email_required), error(R.id.edit_email));
        assertEquals(login.getString(R.string.password_required), error(R.id.edit_pass));
        assertEquals(login.getString(R.string.mobileno_required), error(R.id.mobile_no));
        assertEquals(login.getString(R.string.policy_not_agreed), error(R.id.agree_policy));

        // "dan@" fails the e-mail check and "0123" fails the mobile check. Checking the policy box
        // clears its earlier error, so it reads null.
        signUp("Dan", "dan@", "secret1", "SG", "0123", true);
        assertEquals(login.getString(R.string.email_invalid), error(R.id.edit_email));
        assertEquals(login.getString(R.string.mobileno_invalid), error(R.id.mobile_no));
        assertNull(error(R.id.agree_policy));

        // An e-mail that already has an account gets past local checks and is refused by the
        // server with the sign-up error dialog. No user is set and no activity is started.
        signUp("Dan", taken, "secret1", "SG", "91234567", true);
        waitUntil("the error dialog", () -> alertMessage() != null);
        assertTrue(alertMessage(), alertMessage().startsWith(login.getString(R.string.err_signup)));
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordMailsTheResetLinkThenReturnsToSignIn() throws Exception {
        String email = uniqueEmail("forgot");
        createUser(email, "secret1", "Eve");
        login = openSignIn();
        click(login.findViewById(R.id.layout_forgot_pass));
        View reset = shown(login, ForgotPasswordFragment.class).getView();
        // Submitting with an empty address shows the required error without sending anything.
        click(reset.findViewById(R.id.btn_reset_password));
        assertEquals(login.getString(R.string.email_required), ((EditText) reset.findViewById(R.id.email_reset)).getError());

        ((EditText) reset.findViewById(R.id.email_reset)).setText(email);
        click(reset.findViewById(R.id.btn_reset_password));
        waitUntil("the info dialog", () -> alertMessage() != null);
        assertEquals(login.getString(R.string.info_reset_email_sent), alertMessage());
        // The info dialog can appear before the stub server logs the mail, so the mail log is
        // polled separately.
        waitUntil("the reset mail", () -> mailLog().contains(email));
        confirmAlert();
        // Confirming the info dialog must return to the sign-in fragment.
        shown(login, LoginFragment.class);
    }

    /**
     * A missing file or a failed read returns an empty string, so waitUntil keeps polling rather
     * than failing on the first try.
     */
    private static String mailLog() {
        try {
            return Files.exists(MAIL_LOG) ? new String(Files.readAllBytes(MAIL_LOG), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
