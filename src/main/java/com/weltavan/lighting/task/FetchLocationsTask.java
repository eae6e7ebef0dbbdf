/*
 * Fetches the child locations of the parent location given at construction on a worker thread. The
 * list goes to a LocationsCallback on the UI thread, and the execute arguments and the context are
 * not used.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;
import com.weltavan.lighting.model.Location2;

import java.util.List;

public class FetchLocationsTask extends AsyncTask<String, Void, List<Location2>> {

    private Location2 location;

    private LocationsCallback callback;

    public FetchLocationsTask(Context context, Location2 location, LocationsCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    @Override
    protected List<Location2> doInBackground(String... params) {
        return ParseRepository.getChildLocations(location);
    }

    @Override
    protected void onPostExecute(List<Location2> locations) {
        // With no callback set, the list is discarded.
        if (callback != null) {
            callback.onLoaded(locations);
        }
    }

    public interface LocationsCallback {
        void onLoaded(List<Location2> locations);
    }

}
