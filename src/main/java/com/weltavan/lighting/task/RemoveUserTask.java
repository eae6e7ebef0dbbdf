/*
 * Runs ParseRepository.changePassword with params[0] on a worker thread. It then calls onRemoved
 * or onError depending on whether that call threw.
 */
package com.weltavan.lighting.task;

import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;

public class RemoveUserTask extends AsyncTask<String, Void, Boolean> {

	private RemoveUserCallback callback;
	private Exception error;

	public RemoveUserTask(RemoveUserCallback callback) {
		this.callback= callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try{
			ParseRepository.changePassword(params[0]);
		} catch (Exception e){
			error= e;
		}
		// The returned value is constant; only the error field decides which callback runs, and a
		// null callback is skipped.
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean res)
	{
		if(error == null) {
			if(callback != null) {
				callback.onRemoved();
			}
		} else {
			if(callback != null) {
				callback.onError(error);
			}
		}
	}


	public interface RemoveUserCallback {
		public void onRemoved();
		public void onError(Exception e);
	}
}
