/*
 * Runs the sign-in screen: email and password, guest, Facebook and WeChat sign-in each go through
 * SignInTask with a different mode argument, and onSignedIn opens MainActivity and finishes this
 * activity. WeChat sign-in takes two steps: wechatLogin sends an auth request to the WeChat app,
 * and the result arrives as a broadcast to WechatReceiver, which starts SignInTask with the
 * returned code. A toggle switch chooses the Parse server region stored in AppPreferences, and
 * confirming a change saves it and restarts the process. onException reacts to an invalid session
 * token by logging out and reopening LoginActivity.
 */
package com.weltavan.lighting.ui.fragment.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.ExceptionListener;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.model.WifiEntry;
import com.weltavan.lighting.task.LogOutTask;
import com.weltavan.lighting.task.SignInTask;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.activity.SplashActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.util.AppUtils;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends BaseFragment implements ExceptionListener,
    SignInTask.SignInCallback, LogOutTask.LogOutCallback {
    /**
     * Static so it outlives a recreated fragment; every outcome path here clears it, and onResume
     * shows the progress dialog again while it is set.
     */
    public static boolean loggingIn;
    @BindView(R.id.img_bg)
    ImageView img_bg;
    @BindView(R.id.img_logo)
    ImageView img_logo;

    @BindView(R.id.edit_email)
    EditText emailText;
    @BindView(R.id.edit_pass)
    EditText passwordText;
    @BindView(R.id.txt_password)
    TextView txtPassword;
    @BindView(R.id.txt_sign_up)
    TextView txtSignUp;
    private ProgressDialogManager loadingDialog;
    private String email;
    private String password;
    /**
     * Created in initViews; wechatLogin uses it to check for the WeChat app and send the auth
     * request.
     */
    private IWXAPI wechatApi;
    /**
     * Registered on the activity in initViews and unregistered in onDestroy, so both calls must
     * reach the same activity.
     */
    private BroadcastReceiver wechatReceiver;
    @BindView(R.id.option_switch)
    ToggleSwitch mServerSwitch;
    /**
     * Holds the chosen server region, "sg" or "cn"; updateServerSwitch maps "cn" to position 1.
     */
    private AppPreferences serverPrefs;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews() {
        txtPassword.setPaintFlags(txtPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtSignUp.setPaintFlags(txtSignUp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loadingDialog = ProgressDialogManager.getInstance();
        wechatApi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID", false);

        // Order must match updateServerSwitch, with index 0 "sg" and index 1 "cn"; the labels go
        // to the switch and the values are what switchServer stores.
        final ArrayList<WifiEntry> serverNames = new ArrayList<>();
        serverNames.add(new WifiEntry(getString(R.string.singapore), "sg"));
        serverNames.add(new WifiEntry(getString(R.string.china), "cn"));
        mServerSwitch.setEntries(getServerNames(serverNames));
        serverPrefs = new AppPreferences(getContext());
        // The stored region is applied before the listener is attached, so this initial selection
        // does not ask to switch.
        updateServerSwitch();
        mServerSwitch.setOnChangeListener(new ToggleSwitch.OnChangeListener() {
            @Override
            public void onToggleSwitchChanged(final int position) {
                // Ask before switching; on cancel the switch goes back to the stored server
                AppUtils.showSimpleDialog(getContext(), R.string.warn_title,
                        getString(R.string.switch_server_confirmation, serverNames.get(position).getLabel()), new LoadListener() {
                        @Override
                        public void onLoadStarted() {
                            // Saves the chosen value and restarts, so nothing after this runs in
                            // the current process.
                            switchServer(serverNames.get(position).getValue());
                        }

                        @Override
                        public void onLoadFinished() {
                            updateServerSwitch();
                        }
                    });
            }
        });

        wechatReceiver = new WechatReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weltavan.c2me.WECHAT_AUTHENTICATION_SUCCEED");
        intentFilter.addAction("com.weltavan.c2me.WECHAT_AUTHENTICATION_FAILED");
        // From Android 13 an export flag is required; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(wechatReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(wechatReceiver, intentFilter);
    }

    public class WechatReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the success one, including the failure action, is handled as a
            // failed WeChat login.
            if (intent.getAction().equals("com.weltavan.c2me.WECHAT_AUTHENTICATION_SUCCEED")) {
                // The code WeChat returned is the only argument the sign-in task receives in this
                // mode.
                String code = intent.getStringExtra("wechatcode");
                new SignInTask(LoginFragment.this,
                        3, LoginFragment.this)
                        .execute(code);
            } else {
                loggingIn = false;
                onError(new Exception(getString(R.string.err_wechat_login_failed)));
            }
        }
    }

    /**
     * Keeps list order, so switch positions line up with the serverNames entries.
     */
    private List<String> getServerNames(List<WifiEntry> entries) {
        List<String> list = new ArrayList<>();
        for (WifiEntry entry: entries)
            list.add(entry.getLabel());
        return list;
    }

    final void updateServerSwitch(){
        // Any stored value other than "cn" selects position 0.
        int pos = serverPrefs.getParseServerLocation().equals("cn") ? 1 : 0;
        mServerSwitch.setCheckedPosition(pos);
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @OnClick
    void login() {
        if (validateInput()) {
            loadingDialog.show(getContext());
            // This mode receives the validated email and password; the dialog shown above is
            // dismissed in onSignedIn or onError.
            new SignInTask(this, 0, this)
                .execute(email, password);
        }
    }

    @OnClick
    void signUp() {
        start(SignUpFragment.newInstance());
    }

    @OnClick
    void guestLogin(){
        loadingDialog.show(getContext());
        // Guest sign-in takes no input and skips validation.
        new SignInTask(this, 1, this).execute();
    }

    @OnClick
    void resetPassword() {
        start(ForgotPasswordFragment.newInstance());
    }

    @OnClick
    void facebookLogin(){
        loadingDialog.show(getContext());
        // Facebook sign-in also takes no input; its result returns through onActivityResult, which
        // hands it to ParseFacebookUtils.
        new SignInTask(this, 2, this).execute();
    }

    @OnClick
    void wechatLogin() {
        // Without the WeChat app only a toast is shown, and no progress dialog is opened.
        if (wechatApi.isWXAppInstalled()) {
            SendAuth.Req request = new SendAuth.Req();
            // snsapi_userinfo asks WeChat for access to the user's profile.
            request.scope = "snsapi_userinfo";
            wechatApi.sendReq(request);
        } else
            Toast.makeText(getContext(), R.string.info_wechat_not_installed, Toast.LENGTH_LONG).show();
    }

    private boolean validateInput() {
        boolean valid = true;
        // The email is lower-cased and trimmed; the password is trimmed too, so leading or
        // trailing spaces in it are dropped.
        email = emailText.getText().toString().toLowerCase().trim();
        password = passwordText.getText().toString().trim();

        // Both fields are checked before returning, so both errors can show at once.
        if (email.isEmpty()) {
            emailText.setError(getString(R.string.email_required));
            valid = false;
        } else
            emailText.setError(null);

        if (password.isEmpty()) {
            passwordText.setError(getString(R.string.password_required));
            valid = false;
        } else
            passwordText.setError(null);


        return valid;
    }

    @Override
    public void onError(Exception e) {
        loggingIn = false;
        loadingDialog.dismiss();
        // This fragment is passed as the ExceptionListener, whose onException logs out on an
        // invalid session token.
        AppUtils.showFragmentError(this, R.string.err_login, e, this);
    }

    @Override
    public void onSignedIn(ParseUser user) {
        loggingIn = false;
        loadingDialog.dismiss();
        Activity activity = getActivity();
        startActivity(new Intent(activity, MainActivity.class));
        // Finishing the login activity keeps Back from returning to it after sign-in.
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoggedOut() {
        loadingDialog.dismiss();
        Activity activity = getActivity();
        startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadingDialog stays null until initViews has run.
        if (loggingIn && loadingDialog != null)
            loadingDialog.show(getContext());
    }

    @Override
    public void onException(Exception e) {
        if (e instanceof ParseException) {
            int code = ((ParseException) e).getCode();
            // Only an invalid session token triggers a logout; other errors are left to the error
            // dialog.
            if (code == ParseException.INVALID_SESSION_TOKEN) {
                loadingDialog.show(getContext());
                new LogOutTask(this).execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because the receiver exists only once initViews has run.
        if (wechatReceiver != null)
            getActivity().unregisterReceiver(wechatReceiver);
    }

    final void switchServer(String server) {
        serverPrefs.setParseServerLocation(server);

        // Restart the app so the newly selected server is used
        startActivity(Intent.makeRestartActivityTask(new Intent(getActivity(), SplashActivity.class).getComponent()));
        System.exit(0);
    }
}
