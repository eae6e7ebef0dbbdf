/*
 * Lets a signed-in user set a new password: the save button validates the trimmed input and runs
 * RemoveUserTask with it behind a progress dialog. On success, an info message is shown with this
 * fragment as its Callback, and onDone logs the user out and opens LoginActivity. A failure shows
 * an error with this fragment as ExceptionListener. An invalid Parse session token also leads to
 * the logout.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.Callback;
import com.weltavan.lighting.callback.ExceptionListener;
import com.weltavan.lighting.task.LogOutTask;
import com.weltavan.lighting.task.RemoveUserTask;
import com.weltavan.lighting.ui.activity.LoginActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseException;

public class ChangePasswordFragment extends BaseFragment implements Callback, ExceptionListener, LogOutTask.LogOutCallback, RemoveUserTask.RemoveUserCallback
{
    @BindView(R.id.title_txt)
    TextView titleView;
    @BindView(R.id.txt_new_password)
    EditText newPasswordText;
    /**
     * Set by validatePassword just before it is passed to the task.
     */
    private String newPassword;
    private ProgressDialogManager progressDialog;


    public static ChangePasswordFragment newInstance()
    {
        return new ChangePasswordFragment();
    }

    /**
     * Input that is only whitespace counts as empty; the field error is shown or cleared to match
     * the result.
     */
    private boolean validatePassword()
    {
        boolean valid = true;

        newPassword = newPasswordText.getText().toString().trim();
        if (newPassword.isEmpty())
        {
            newPasswordText.setError(getString(R.string.password_required));
            valid = false;
        } else
        {
            newPasswordText.setError(null);
        }

        return valid;
    }

    /**
     * Starts the logout; onLoggedOut completes it.
     */
    @Override
    public void onDone()
    {
        progressDialog.show(getContext());
        LogOutTask task = new LogOutTask(this);

        task.execute();
    }

    @Override
    public void onError(Exception ex)
    {
        progressDialog.dismiss();
        // Passes this fragment as the listener, so onException can react to session errors.
        AppUtils.showFragmentError(this, R.string.err_change_password, ex, this);
    }

    @Override
    public void onException(Exception ex)
    {
        // Only a ParseException with INVALID_SESSION_TOKEN leads to a logout; any other error ends
        // with the error message.
        if (ex instanceof ParseException)
        {
            int errorCode = ((ParseException) ex).getCode();

            if (errorCode == ParseException.INVALID_SESSION_TOKEN)
            {
                progressDialog.show(getContext());
                LogOutTask task = new LogOutTask(this);

                task.execute();
            }
        }
    }

    @Override
    public void onLoggedOut()
    {
        progressDialog.dismiss();

        Activity activity = getActivity();

        Intent intent = new Intent(activity, LoginActivity.class);

        startActivity(intent);
        // Finishing the host activity removes it, so pressing back does not return to it.
        activity.finish();
    }

    @Override
    public void onRemoved()
    {
        progressDialog.dismiss();
        AppUtils.showFragmentInfo(this, R.string.info_password_changed, this);
    }

    @Override
    protected void loadData()
    {
    }

    @Override
    protected void initViews()
    {
        titleView.setText(R.string.profile_change_password);

        progressDialog = ProgressDialogManager.getInstance();
    }

    @Override
    protected void initArguments()
    {
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_change_password;
    }

    @OnClick(R.id.txt_save)
    void updatePassword()
    {
        // When the input is empty, only the field error is shown.
        if (validatePassword())
        {
            progressDialog.show(getContext());
            RemoveUserTask task = new RemoveUserTask(this);

            task.execute(newPassword);
        }
    }
}
