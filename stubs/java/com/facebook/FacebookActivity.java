// Stand-in for the Facebook SDK's com.facebook.FacebookActivity (facebook-common 4.38): the
// "Facebook login page" that LoginManager opens for result. Plain views built in code: name and
// e-mail fields and a Continue button. Continue signs in at the local stand-in service (POST
// {facebook_api_url}login, off the main thread), which registers the account on first use, and
// finishes with RESULT_OK and the access token; Back finishes with RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's FacebookActivity hosts Facebook's own login screen and returns its result in the SDK's
 * internal extras; this page asks for a name and e-mail instead, and passes the token back in the
 * plain RESULT_ extras declared below.
 */
public class FacebookActivity extends Activity {

    /** Request: the permissions asked for (ArrayList of String). */
    public static final String EXTRA_PERMISSIONS = "com.facebook.FacebookActivity.permissions";
    /** Result: the access token, its user id, its expiry (ms since 1970), the granted permissions. */
    public static final String RESULT_ACCESS_TOKEN = "com.facebook.FacebookActivity.access_token";
    public static final String RESULT_USER_ID = "com.facebook.FacebookActivity.user_id";
    public static final String RESULT_EXPIRES = "com.facebook.FacebookActivity.expires";
    public static final String RESULT_PERMISSIONS = "com.facebook.FacebookActivity.permissions_granted";
    /** Result: why the login failed (with RESULT_OK and no token). */
    public static final String RESULT_ERROR = "com.facebook.FacebookActivity.error";

    /** View tags of the page's fields and button. */
    public static final String TAG_NAME = "name";
    public static final String TAG_EMAIL = "email";
    public static final String TAG_CONTINUE = "continue";

    private EditText nameField;
    private EditText emailField;
    private Button continueButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Facebook");

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        page.setPadding(pad, pad, pad, pad);

        TextView heading = new TextView(this);
        heading.setText("Log in to Facebook");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        page.addView(heading);

        TextView info = new TextView(this);
        info.setText(getApplicationInfo().loadLabel(getPackageManager())
                + " will receive your name, e-mail address and profile picture.");
        info.setPadding(0, dp(8), 0, dp(16));
        page.addView(info);

        nameField = field(page, "Name", TAG_NAME,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        emailField = field(page, "E-mail", TAG_EMAIL,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        continueButton = new Button(this);
        continueButton.setText("Continue");
        continueButton.setTag(TAG_CONTINUE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        page.addView(continueButton);

        statusText = new TextView(this);
        statusText.setPadding(0, dp(16), 0, 0);
        page.addView(statusText);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        setResult(RESULT_CANCELED);
    }

    private EditText field(LinearLayout page, String hint, String tag, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTag(tag);
        field.setSingleLine(true);
        field.setInputType(inputType);
        page.addView(field);
        return field;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void logIn() {
        final String name = nameField.getText().toString().trim();
        final String email = emailField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.setError("Enter your name");
            return;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            emailField.setError("Enter your e-mail address");
            return;
        }
        continueButton.setEnabled(false);
        statusText.setText("Logging in…");
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject account = StandInService.logIn(context, name, email);
                    final Intent result = new Intent()
                            .putExtra(RESULT_ACCESS_TOKEN, account.getString("token"))
                            .putExtra(RESULT_USER_ID, account.getString("userId"))
                            .putExtra(RESULT_EXPIRES, parseIsoDate(account.getString("expires")).getTime())
                            .putStringArrayListExtra(RESULT_PERMISSIONS, grantedPermissions());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The page stays open: try again, or Back to cancel.
                            statusText.setText("Could not log in: " + e.getMessage());
                            continueButton.setEnabled(true);
                        }
                    });
                }
            }
        }, "FacebookActivity-login").start();
    }

    /** What was asked for, and public_profile, which every login grants. */
    private ArrayList<String> grantedPermissions() {
        // Every permission asked for is reported as granted, plus public_profile; on Facebook the
        // user can decline permissions, and those then count as denied.
        ArrayList<String> asked = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        ArrayList<String> granted = asked == null ? new ArrayList<String>() : new ArrayList<>(asked);
        if (!granted.contains("public_profile")) {
            granted.add("public_profile");
        }
        return granted;
    }

    private static Date parseIsoDate(String text) throws java.text.ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }
}
