/*
 * Runs the sign-up screen: it validates name, email, password, mobile number and policy consent,
 * then runs SignUpTask and opens MainActivity on success. A two-entry toggle chooses the backend
 * region; a change is confirmed through a dialog, stored in AppPreferences, and the app is
 * restarted from SplashActivity. onException answers an invalid session token with a LogOutTask
 * that ends in LoginActivity. The loading dialog is shown before each task and dismissed in each
 * task callback.
 */
package com.weltavan.lighting.ui.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.ExceptionListener;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.model.WifiEntry;
import com.weltavan.lighting.task.LogOutTask;
import com.weltavan.lighting.task.SignUpTask;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.activity.SplashActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.util.AppUtils;
import com.hbb20.CountryCodePicker;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class SignUpFragment extends BaseFragment implements ExceptionListener, SignUpTask.Listener, LogOutTask.LogOutCallback {

    @BindView(R.id.edit_name)
    EditText nameText;

    @BindView(R.id.edit_pass)
    EditText passwordText;

    @BindView(R.id.edit_email)
    EditText emailText;

    @BindView(R.id.ccp)
    CountryCodePicker countryPicker;

    @BindView(R.id.mobile_no)
    EditText mobileNoText;

    @BindView(R.id.txt_policy)
    TextView policyView;

    @BindView(R.id.agree_policy)
    CheckBox agreePolicy;

    @BindView(R.id.btn_signup)
    RippleButton signupButton;

    @BindView(R.id.option_switch)
    ToggleSwitch mServerSwitch;

    /**
     * These six values are refreshed by validateInput on every sign-up attempt and passed to
     * SignUpTask in that order.
     */
    private String name;
    private String email;
    private String password;
    private String countryName;
    private String countryCode;
    private String mobileNo;

    private ProgressDialogManager loadingDialog;
    /**
     * Created in initViews; updateServerSwitch and switchServer both depend on it being set first.
     */
    private AppPreferences appSettings;

    private List<String> toServerNames(List<WifiEntry> entries) {
        List<String> names = new ArrayList<>();

        for (WifiEntry entry : entries) {
            names.add(entry.getLabel());
        }

        return names;
    }

    /**
     * Position 1 is the "cn" entry and position 0 the "sg" entry, matching the order built in
     * initViews; any stored value other than "cn" falls back to position 0.
     */
    final void updateServerSwitch() {
        if (appSettings.getParseServerLocation().equals("cn")) {
            mServerSwitch.setCheckedPosition(1);
        } else {
            mServerSwitch.setCheckedPosition(0);
        }
    }

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    /**
     * The new location is saved before the restart, so the restarted process reads it from
     * preferences.
     */
    final void switchServer(final String serverName) {
        appSettings.setParseServerLocation(serverName);

        //end the whole application and restart it
        Intent restartIntent = Intent
                .makeRestartActivityTask(new Intent(getActivity(), SplashActivity.class).getComponent());

        startActivity(restartIntent);

        //kill the entire process
        System.exit(0);
    }

    /**
     * Each check runs even after an earlier one fails, so every field shows its own error at once.
     * For example, an empty name and an invalid email mark both fields and return false.
     */
    private boolean validateInput() {
        boolean valid = true;

        name = nameText.getText().toString().trim();
        password = passwordText.getText().toString().trim();

        email = emailText.getText().toString().toLowerCase().trim();

        // countryName holds the picker's name code, while countryCode holds the dialing code with
        // a leading plus sign.
        countryName = countryPicker.getSelectedCountryNameCode();
        countryCode = countryPicker.getSelectedCountryCodeWithPlus();
        mobileNo = mobileNoText.getText().toString().trim();

        if (name.isEmpty()) {
            nameText.setError(getString(R.string.name_required));
            valid = false;
        } else {
            nameText.setError(null);
        }

        if (email.isEmpty()) {
            emailText.setError(getString(R.string.email_required));
            valid = false;
        } else if (AppUtils.isValidEmail(email)) {
            emailText.setError(null);
        } else {
            emailText.setError(getString(R.string.email_invalid));
            valid = false;
        }

        if (password.isEmpty()) {
            passwordText.setError(getString(R.string.password_required));
            valid = false;
        } else {
            passwordText.setError(null);
        }

        if (mobileNo.isEmpty()) {
            mobileNoText.setError(getString(R.string.mobileno_required));
            valid = false;
        } else if (AppUtils.isValidPhone(mobileNo)) {
            mobileNoText.setError(null);
        } else {
            mobileNoText.setError(getString(R.string.mobileno_invalid));
            valid = false;
        }

        // The checkbox error is set like the text fields' errors, so the missing consent is
        // flagged next to the checkbox.
        if (agreePolicy.isChecked() == false) {
            agreePolicy.setError(getString(R.string.policy_not_agreed));
            valid = false;
        } else {
            agreePolicy.setError(null);
        }

        return valid;
    }

    @Override
    public void onSuccess(ParseUser user) {
        // The dialog is dismissed before leaving, then the hosting activity is finished so back
        // does not return to sign-up.
        loadingDialog.dismiss();
        final Activity activity = getActivity();
        startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    @Override
    public void onFailure(Exception e) {
        // The loading dialog is dismissed before the error is shown, so it does not stay over the
        // error.
        loadingDialog.dismiss();
        Logger.e(e, "Failed to signup");
        // Passes this fragment as the ExceptionListener, so an invalid session error comes back to
        // onException.
        AppUtils.showFragmentError(this, R.string.err_signup, e, this);
    }

    @Override
    public void onLoggedOut() {
        // Reached after the LogOutTask started in onException; the user is sent to LoginActivity
        // and this activity is closed.
        loadingDialog.dismiss();
        final Activity activity = getActivity();
        startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    @Override
    protected void loadData() { }

    @Override
    protected void initViews() {
        // Adds underline to the existing paint flags instead of replacing them.
        policyView.setPaintFlags(policyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loadingDialog = ProgressDialogManager.getInstance();

        // The order of these entries defines the toggle positions used by updateServerSwitch and
        // ServerSwitchListener.
        ArrayList<WifiEntry> entries = new ArrayList<>();
        entries.add(new WifiEntry(getString(R.string.singapore), "sg"));
        entries.add(new WifiEntry(getString(R.string.china), "cn"));

        mServerSwitch.setEntries(toServerNames(entries));
        appSettings = new AppPreferences(getContext());

        // Runs before the change listener is attached, so setting the initial position never opens
        // the confirmation dialog.
        updateServerSwitch();

        mServerSwitch.setOnChangeListener(new ServerSwitchListener(this, entries));

        String country = AppUtils.getCountryCode(getContext());

        // With no detected country, the picker keeps its own default.
        if (country != null) {
            countryPicker.setCountryPreference(country);
            countryPicker.setCountryForNameCode(country);
        }
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sign_up;
    }

    @OnClick(R.id.btn_signup)
    void signup() {
        // Nothing happens when validation fails; the field errors it set stay visible.
        if (validateInput()) {
            loadingDialog.show(getContext());
            new SignUpTask(getContext(), this).execute(name, email, password, countryName, countryCode, mobileNo);
        }
    }

    @OnClick(R.id.txt_policy)
    void viewPolicy() {
        start(PolicyFragment.newInstance());
    }

    /**
     * Only a ParseException with INVALID_SESSION_TOKEN is acted on here; any other exception is
     * ignored by this method.
     */
    @Override
    public void onException(Exception e) {
        if (e instanceof ParseException) {
            ParseException pe = (ParseException)e;

            if (pe.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                loadingDialog.show(getContext());
                new LogOutTask(SignUpFragment.this).execute();
            }
        }
    }
}
