/*
 * Asks the user to confirm an action, and when validatePassword is set, requires the current
 * user's password before OK can be used. Check trims the input and rejects it if empty. Otherwise
 * it shows the shared progress dialog and runs EmailSignInTask with the current Parse user's
 * username. This fragment is the task callback: onSignedIn enables OK, and onError shows a toast.
 * OK sends an empty RESULT_OK bundle to an ISupportFragment target. OK, when enabled, and cancel
 * dismiss the dialog, while check keeps it open.
 */
package com.weltavan.lighting.ui.common;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.libs.ripple.RippleView;
import com.weltavan.lighting.task.EmailSignInTask;
import com.weltavan.lighting.task.SignInTask;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseUser;

import me.yokeyword.fragmentation.ISupportFragment;

public class PasswordConfirmationDialogFragment extends DialogFragment
        implements View.OnClickListener, SignInTask.SignInCallback {

    private TextView titleText;
    private TextView messageText;
    private TextView passwordInput;
    private RippleButton checkButton;
    private LinearLayout passwordLayout;
    private RippleView okButton, cancelButton;
    private TextView okText;

    private ProgressDialogManager progressDialog;
    private String title, message, password;
    private boolean validatePassword;

    /**
     * The label colour mirrors the enabled state: primary when enabled, progress grey when
     * disabled.
     */
    private void setOkEnabled(boolean enabled) {
        okButton.setEnabled(enabled);

        Resources res = okText.getResources();
        int color;

        if (enabled) {
            color = R.color.colorPrimary;
        } else {
            color = R.color.progress_gray;
        }

        okText.setTextColor(res.getColor(color));
    }

    /**
     * With validatePassword false, the password row is hidden and OK is usable at once.
     */
    public static PasswordConfirmationDialogFragment newInstance(String title, String message,
                                                                 boolean validatePassword) {
        PasswordConfirmationDialogFragment passwordConfirmationDialogFragment = new PasswordConfirmationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("validatepassword", validatePassword);
        passwordConfirmationDialogFragment.setArguments(bundle);

        return passwordConfirmationDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        title = bundle.getString("title");
        message = bundle.getString("message");
        validatePassword = bundle.getBoolean("validatepassword");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_password_confirmation, container, false);

        titleText = v.findViewById(R.id.title_txt);
        messageText = v.findViewById(R.id.txt_message);
        passwordInput = v.findViewById(R.id.txt_password);
        checkButton = v.findViewById(R.id.btn_check);
        passwordLayout = v.findViewById(R.id.layout_password);
        okButton = v.findViewById(R.id.btn_ok);
        cancelButton = v.findViewById(R.id.btn_cancel);
        okText = v.findViewById(R.id.txt_ok);

        titleText.setText(title);
        messageText.setText(message);
        checkButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // With validation on, OK starts disabled and only a successful sign-in in onSignedIn
        // enables it.
        if (validatePassword) {
            setOkEnabled(false);
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            setOkEnabled(true);
            passwordLayout.setVisibility(View.GONE);
        }

        // The manager is process-wide, so show and dismiss here drive the same dialog other
        // screens use.
        progressDialog = ProgressDialogManager.getInstance();
        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Fragment targetFragment = getTargetFragment();

        if (id == R.id.btn_ok) {
            // A tap while OK is disabled is ignored, and the dialog stays open.
            if (!okButton.isEnabled()) {
                return;
            }

            if (targetFragment != null) {
                if (targetFragment instanceof ISupportFragment) {
                    // The result carries no data; RESULT_OK together with the request code is the
                    // confirmation.
                    Bundle bundle = new Bundle();
                    ((ISupportFragment) targetFragment).onFragmentResult(getTargetRequestCode(),
                            Activity.RESULT_OK, bundle);
                }
            }
        } else if (id == R.id.btn_check) {
            if (validatePassword()) {
                progressDialog.show(getActivity());
                ParseUser parseUser = ParseUser.getCurrentUser();
                // Relies on validatePassword having just stored the trimmed input in password, and
                // on a signed-in Parse user being present.
                new EmailSignInTask(getActivity(), this).execute(parseUser.getUsername(), password);
            }
            // The dialog stays open while the password is being checked
            return;
        }

        dismiss();
    }

    @Override
    public void onSignedIn(ParseUser parseUser) {
        // Both callbacks close the progress dialog opened in onClick.
        progressDialog.dismiss();
        setOkEnabled(true);
    }

    @Override
    public void onError(Exception e) {
        progressDialog.dismiss();
        // OK stays disabled after a failure, so the user can correct the input and press check
        // again.
        AppUtils.showToastResource(getActivity(), R.string.err_password_validation);
    }

    private boolean validatePassword() {
        // Trimming means input made only of spaces counts as empty. The result is kept in a field
        // for the sign-in call.
        password = passwordInput.getText().toString().trim();
        boolean validated = true;
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.password_required));
            validated = false;
        } else {
            passwordInput.setError(null);
        }

        return validated;
    }
}
