/*
 * Runs a full ParseSynchronizer synchronization on a worker thread, then notifies the optional
 * callback on the UI thread.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseSynchronizer;

public class SetupDatabaseTask extends AsyncTask<String, Void, Boolean> {

	private ParseSynchronizer database;
	private SetupCallback callback;

	public SetupDatabaseTask(Context context, SetupCallback callback) {
		database= new ParseSynchronizer(context);
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// No exception is caught here, and onSetupFinished carries no result, so it signals that
		// synchronizeAll returned, not what it found.
		database.synchronizeAll();
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean results)
	{
		if(callback != null) {
			callback.onSetupFinished();
		}
	}


	public interface SetupCallback {
		public void onSetupFinished();
	}
}
