/*
 * Logs the current user out on a background thread and then calls the callback on the UI thread.
 * The returned flag is always true, and onPostExecute does not read it.
 */
package com.weltavan.lighting.task;

import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;

public class LogOutTask extends AsyncTask<String, Void, Boolean> {

    private LogOutCallback callback;

    public LogOutTask(LogOutCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        ParseRepository.logOut();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (callback != null) {
            callback.onLoggedOut();
        }
    }

    public interface LogOutCallback {
        void onLoggedOut();
    }

}
