/*
 * Logs a user in off the UI thread by passing the first two execute arguments to
 * ParseRepository.logIn, then reports to the shared SignInCallback on the UI thread. A failure is
 * kept in a field until delivery.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;
import com.parse.ParseUser;

public class EmailSignInTask extends AsyncTask<String, Void, ParseUser> {

    private SignInTask.SignInCallback callback;

    /**
     * Set on the worker thread and read in onPostExecute; when it is non-null, onError is called
     * instead of onSignedIn.
     */
    private Exception error;

    public EmailSignInTask(Context context, SignInTask.SignInCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ParseUser doInBackground(String... params) {
        ParseUser user = null;
        try {
            user = ParseRepository.logIn(params[0], params[1]);
        } catch (Exception e) {
            error = e;
        }

        return user;
    }

    @Override
    protected void onPostExecute(ParseUser user) {
        if (error == null) {
            if (callback != null) {
                callback.onSignedIn(user);
            }
        } else {
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

}
