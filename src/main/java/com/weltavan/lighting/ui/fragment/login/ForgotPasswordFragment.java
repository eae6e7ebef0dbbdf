/*
 * Collects an email address and hands it to ActionTask to request a password reset, then reports
 * the outcome. resetPassword validates the field, shows the shared progress dialog and starts the
 * task; onSuccess or onFailure dismisses the dialog and shows a message. After success the
 * fragment passes itself as the message's callback, and onDone pops the screen.
 */
package com.weltavan.lighting.ui.fragment.login;

import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.Callback;
import com.weltavan.lighting.task.ActionTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.util.AppUtils;

public class ForgotPasswordFragment extends BaseFragment implements Callback, ActionTask.Listener {
    @BindView(R.id.email_reset)
    EditText emailText;
    /**
     * Set by validateEmail to the lower-cased field text and passed to the task.
     */
    private String email;
    private ProgressDialogManager loadingDialog;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_forgot_password;
    }

    @Override
    protected void initViews() {
        // The dialog manager must be obtained here before resetPassword can show it.
        loadingDialog = ProgressDialogManager.getInstance();
    }

    @Override
    protected void initArguments() {

    }

    /**
     * Invoked by the generated binding class when the reset button is clicked.
     */
    @OnClick
    void resetPassword() {
        if (validateEmail()) {
            loadingDialog.show(getContext());
            new ActionTask(this)
                    .execute(email);
        }
    }

    private boolean validateEmail() {
        boolean valid = true;
        // Lower-casing lets an address typed with capitals match; no trimming is done here, so
        // surrounding spaces are kept.
        email = emailText.getText().toString().toLowerCase();
        if (email.isEmpty()) {
            emailText.setError(getString(R.string.email_required));
            valid = false;
        } else
            emailText.setError(null);

        return valid;
    }

    @Override
    public void onSuccess() {
        loadingDialog.dismiss();
        // The fragment itself is passed as the callback, whose onDone leaves this screen.
        AppUtils.showFragmentInfo(this, R.string.info_reset_email_sent, this);
    }

    @Override
    public void onFailure(Exception e) {
        loadingDialog.dismiss();
        // No callback is passed, so the user stays on the form and can retry.
        AppUtils.showFragmentError(this, R.string.err_reset_email, e, null);
    }

    @Override
    public void onDone() {
        pop();
    }
}
