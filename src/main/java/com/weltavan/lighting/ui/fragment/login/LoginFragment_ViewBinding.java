/*
 * Connects LoginFragment to its layout: the constructor looks up seven views into the fragment's
 * fields and attaches debounced click listeners to six clickable views, each calling one sign-in
 * or navigation method. Each clickable view is also kept in a field of this binding so unbind can
 * detach its listener. unbind nulls the fragment fields, removes every listener, then delegates to
 * the base binding; calling it twice throws.
 */
package com.weltavan.lighting.ui.fragment.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

public class LoginFragment_ViewBinding extends BaseFragment_ViewBinding {
    private LoginFragment target;

    private View loginView;

    private View guestLoginView;

    private View forgotPasswordView;

    private View signUpView;

    private View facebookLoginView;

    private View wechatLoginView;

    public LoginFragment_ViewBinding(final LoginFragment target, View source) {
        // The base constructor runs first, before this class binds LoginFragment's own fields.
        super(target, source);

        this.target = target;

        View view;
        // findRequiredViewAsType fails with the quoted description if the id is missing or the
        // view has another type, so a layout mismatch shows up at bind time.
        target.emailText = Utils.findRequiredViewAsType(source, R.id.edit_email, "field 'emailText'", EditText.class);
        target.passwordText = Utils.findRequiredViewAsType(source, R.id.edit_pass, "field 'passwordText'", EditText.class);
        target.txtPassword = Utils.findRequiredViewAsType(source, R.id.txt_password, "field 'txtPassword'", TextView.class);
        target.txtSignUp = Utils.findRequiredViewAsType(source, R.id.txt_sign_up, "field 'txtSignUp'", TextView.class);
        target.img_bg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'img_bg'", ImageView.class);
        target.img_logo = Utils.findRequiredViewAsType(source, R.id.img_logo, "field 'img_logo'", ImageView.class);
        target.mServerSwitch = Utils.findRequiredViewAsType(source, R.id.option_switch, "field 'mServerSwitch'", ToggleSwitch.class);
        // The view variable is reused for each clickable view, so each reference is saved in a
        // field before the variable is reassigned.
        view = Utils.findRequiredView(source, R.id.btn_login, "method 'login'");
        loginView = view;
        // Debouncing keeps a double tap from starting two sign-in tasks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.login();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_login_guest, "method 'guestLogin'");
        guestLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.guestLogin();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_login_facebook, "method 'facebookLogin'");
        facebookLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.facebookLogin();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_login_wechat, "method 'wechatLogin'");
        wechatLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.wechatLogin();
            }
        });
        // The forgot-password and sign-up targets are layouts, so the whole area is clickable
        // rather than only the text.
        view = Utils.findRequiredView(source, R.id.layout_forgot_pass, "method 'resetPassword'");
        forgotPasswordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.resetPassword();
            }
        });
        view = Utils.findRequiredView(source, R.id.layout_sign_up, "method 'signUp'");
        signUpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.signUp();
            }
        });
    }

    @Override
    public void unbind() {
        // Reading target into a local lets the check and the clearing use the same value.
        LoginFragment target = this.target;
        if (target==null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // Nulling target before anything else makes a repeated unbind throw instead of
            // touching cleared fields.
            this.target = null;
            target.emailText = null;
            target.passwordText = null;
            target.txtPassword = null;
            target.txtSignUp = null;
            target.img_bg = null;
            target.img_logo = null;
            target.mServerSwitch = null;
            // Removing the listeners drops the anonymous classes' references back to the fragment.
            loginView.setOnClickListener(null);
            loginView = null;
            guestLoginView.setOnClickListener(null);
            guestLoginView = null;
            facebookLoginView.setOnClickListener(null);
            facebookLoginView = null;
            wechatLoginView.setOnClickListener(null);
            wechatLoginView = null;
            forgotPasswordView.setOnClickListener(null);
            forgotPasswordView = null;
            signUpView.setOnClickListener(null);
            signUpView = null;
            // The base unbind runs last, after this class's own fields are cleared.
            super.unbind();
        }
    }
}
