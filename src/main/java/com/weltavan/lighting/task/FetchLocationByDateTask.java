/*
 * Creates a share for a location, a type and a date in the background, then tells the callback on
 * the UI thread whether a share came back. Any exception from the repository is swallowed, so a
 * failure and a null result both reach the caller as onEmpty.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Share;

import java.util.Date;

public class FetchLocationByDateTask extends AsyncTask<String, Void, Share> {

    private Location2 location;
    /**
     * Passed unchanged to ParseRepository.createShare together with the location and the date.
     */
    private int type;
    private Date date;

    private LocationByDateCallback callback;

    public FetchLocationByDateTask(Context context, Location2 location, int type, Date date,
                                   LocationByDateCallback callback) {
        this.location = location;
        this.type = type;
        this.date = date;
        this.callback = callback;
    }

    @Override
    protected Share doInBackground(String... params) {
        Share share = null;
        try {
            share = ParseRepository.createShare(location, type, date);
        } catch (Exception e) {
            // ignore
        }
        return share;
    }

    @Override
    protected void onPostExecute(Share share) {
        if (callback != null) {
            if (share != null) {
                callback.onLoaded(share);
            } else {
                callback.onEmpty();
            }
        }
    }

    public interface LocationByDateCallback {
        void onLoaded(Share share);
        void onEmpty();
    }

}
