/*
 * Marks a location as deleted and queues it for saving. It then points the current user's
 * currentLocation at the first entry of LightingQueries.getLocations and queues that save too.
 * Both use saveEventually, so onSaved means the saves were queued, not stored, and any exception
 * is reported through onError.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Location2;
import com.parse.ParseUser;

import java.util.List;

public class SaveLocationTask extends AsyncTask<String, Void, Boolean> {

    private Location2 location;

    private SaveLocationCallback callback;

    private Exception error;

    public SaveLocationTask(Context context, Location2 location, SaveLocationCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            location.setDeleted(true);
            location.saveEventually();

            List<Location2> locationList = LightingQueries.getLocations();

            ParseUser user = ParseUser.getCurrentUser();
            // Index 0 becomes the new current location; an empty list throws here and ends in
            // onError.
            user.put("currentLocation", locationList.get(0));
            user.saveEventually();

        } catch (Exception e) {
            error = e;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSaved();
        }
    }

    public interface SaveLocationCallback {
        void onSaved();
        void onError(Exception e);
    }

}
