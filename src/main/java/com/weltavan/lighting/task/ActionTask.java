/*
 * Requests a password reset for the value in params[0] through ParseRepository on a background
 * thread. On the UI thread it then calls onFailure with the caught exception, or onSuccess if
 * there was none; a null listener gets no callback.
 */
package com.weltavan.lighting.task;

import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;

public class ActionTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onSuccess();
		void onFailure(Exception error);
	}

	private Exception error;
	private Listener listener;
	
	public ActionTask(Listener listener) {
    	this.listener = listener;
    }
 	
    @Override
    protected Boolean doInBackground(String... params) {
    	try {
			ParseRepository.requestPasswordReset(params[0]);
    		
    	} catch (Exception e) {
  			error = e;
  		}
        // The Boolean result is always true, and onPostExecute decides only by error.
        return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	if (error == null) {
    		if (listener != null) {
    			listener.onSuccess();
			}
    	} else {
    		if (listener != null) {
    			listener.onFailure(error);
			}
    	}
    }

}
