/*
 * Wires ForgotPasswordFragment's views: the constructor fills emailText and hooks the reset button
 * to resetPassword, keeping the button so unbind can detach it. unbind clears the fragment field
 * and the click listener, then runs the base class's unbind; a second call throws because target
 * is already null.
 */
package com.weltavan.lighting.ui.fragment.login;

import android.view.View;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class ForgotPasswordFragment_ViewBinding extends BaseFragment_ViewBinding {
    private ForgotPasswordFragment target;

    private View resetPasswordView;

    public ForgotPasswordFragment_ViewBinding(final ForgotPasswordFragment target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.emailText = Utils.findRequiredViewAsType(source, R.id.email_reset, "field 'emailText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_reset_password, "method 'resetPassword'");
        resetPasswordView = view;
        // The debouncing listener drops rapid repeat taps, so one press starts one reset request.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.resetPassword();
            }
        });
    }

    @Override
    public void unbind() {
        ForgotPasswordFragment target = this.target;
        if (target==null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // Clearing target first makes any later unbind fail fast instead of nulling fields
            // twice.
            this.target = null;
            target.emailText = null;
            resetPasswordView.setOnClickListener(null);
            resetPasswordView = null;
            super.unbind();
        }
    }
}
