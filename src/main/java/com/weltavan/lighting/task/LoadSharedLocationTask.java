/*
 * Redeems a share named by the first execute argument. An expired share or one that already has a
 * user is refused; otherwise a location is created from the share and the records are pinned
 * locally. Two flags set on the worker thread tell onPostExecute why no location came back, and
 * any failure that sets neither flag is reported as not found.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Share;

import java.util.Date;

public class LoadSharedLocationTask extends AsyncTask<String, Void, Location2> {

    private SharedLocationCallback callback;

    private boolean expired;

    private boolean alreadyShared;

    public LoadSharedLocationTask(Context context, SharedLocationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Location2 doInBackground(String... params) {
        Location2 location = null;
        try {
            Share share = ParseRepository.getScene(params[0]);
            // Compared with the device clock at this moment. An expired share only sets the flag
            // and pins nothing.
            if (share.getExpiredAt().before(new Date())) {
                expired = true;
            } else {
                share.getLocation().pin(Location2.class.getSimpleName());
                // The shared location was pinned just before this check, so it stays in the local
                // store even when the share already has a user.
                if (share.has("user")) {
                    alreadyShared = true;
                } else {
                    location = ParseRepository.createLocationFromShare(share);
                    location.pin(Location2.class.getSimpleName());
                    share.pin(Share.class.getSimpleName());
                }
            }
        } catch (Exception e) {
            com.orhanobut.logger.Logger.e(e, "Failed to share location");
        }

        return location;
    }

    @Override
    protected void onPostExecute(Location2 location) {
        if (callback != null) {
            if (location != null) {
                callback.onLoaded(location);
            } else {
                if (expired) {
                    callback.onExpired();
                } else if (alreadyShared) {
                    callback.onAlreadyShared();
                } else {
                    callback.onNotFound();
                }
            }
        }
    }

    public interface SharedLocationCallback {
        void onLoaded(Location2 location);
        void onExpired();
        void onNotFound();
        void onAlreadyShared();
    }

}
