/*
 * Loads the controls for a zone off the UI thread by passing the zone, params[0] and the context
 * to LightingQueries.createControls. It then delivers the list or the exception to the callback.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Device;

import java.util.List;

import com.orhanobut.logger.Logger;

public class FetchDevicesTask extends AsyncTask<String, Void, List<Control>> {

	private Context context;
	private Device zone;
	private FetchDevicesCallback callback;
	private Exception error;

	public FetchDevicesTask(Context context, Device zone,
			FetchDevicesCallback callback) {
		this.context = context;
		this.zone= zone;
		this.callback = callback;
	}

	@Override
	protected List<Control> doInBackground(String... params) {
		List<Control> devices= null;
		try {
			devices= LightingQueries.createControls(zone, params[0], context);
		} catch(Exception ee) {
			Logger.e(ee, "Failed in task");
			error= ee;
		}
		return devices;
	}

	@Override
	protected void onPostExecute(List<Control> results) {
		// The callback must be non-null because it is called without a check.
		if(error != null) {
			callback.onError(error);
		} else {
			callback.onDevicesLoaded(results);
		}
	}

	public interface FetchDevicesCallback {
		public void onDevicesLoaded(List<Control> devices);
		public void onError(Exception e);
	}
}
