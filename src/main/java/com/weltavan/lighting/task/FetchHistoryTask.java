/*
 * Loads the gateways linked to one location off the UI thread and hands the list to a
 * HistoryCallback on the UI thread. The execute arguments and the context are ignored, so the
 * location given at construction is the only query input.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;
import com.weltavan.lighting.model.Gateway;
import com.weltavan.lighting.model.Location2;

import java.util.List;

public class FetchHistoryTask extends AsyncTask<String, Void, List<Gateway>> {

    private Location2 location;

    private HistoryCallback callback;

    public FetchHistoryTask(Context context, Location2 location, HistoryCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    @Override
    protected List<Gateway> doInBackground(String... params) {
        return ParseRepository.fetchGatewaysForLocation(location);
    }

    @Override
    protected void onPostExecute(List<Gateway> gateways) {
        // Without a callback the fetched list is dropped.
        if (callback != null) {
            callback.onLoaded(gateways);
        }
    }

    public interface HistoryCallback {
        void onLoaded(List<Gateway> gateways);
    }

}
