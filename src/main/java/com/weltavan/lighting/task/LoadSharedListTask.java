/*
 * Loads the app's music tracks through AppUtils on a background thread and passes them to a
 * ListCallback on the UI thread. The listener is set after construction, so setListener must be
 * called before the task finishes or the result is dropped.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.callback.ListCallback;
import com.weltavan.lighting.model.MusicTrack;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;

public class LoadSharedListTask extends AsyncTask<String, Void, List<MusicTrack>> {

    private Context context;

    private ListCallback listener;

    public LoadSharedListTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<MusicTrack> doInBackground(String... params) {
        return AppUtils.loadMusicTracks(context);
    }

    @Override
    protected void onPostExecute(List<MusicTrack> tracks) {
        if (listener != null) {
            listener.onLoaded(tracks);
        }
    }

    public void setListener(ListCallback listener) {
        this.listener = listener;
    }

}
