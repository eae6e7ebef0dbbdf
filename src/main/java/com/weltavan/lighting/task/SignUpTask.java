/*
 * Creates an account through ParseRepository.signUp with the six params in order, then links the
 * new user to the current ParseInstallation under "user". It saves the installation and refetches
 * the user, all on a background thread. onPostExecute passes the user to onSuccess, or the caught
 * exception to onFailure.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.ParseRepository;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class SignUpTask extends AsyncTask<String, Void, ParseUser> {

	public interface Listener {
		void onSuccess(ParseUser user);
		void onFailure(Exception error);
	}

	private Exception error;
	private Listener listener;
	
	public SignUpTask(Context context, Listener listener) {
    	this.listener = listener;
    }
 	
    @Override
    protected ParseUser doInBackground(String... params) {
    	ParseUser user = null;
    	try {
			user = ParseRepository.signUp(params[0], params[1], params[2], params[3], params[4], params[5]);
			
			// link the user to the current installation
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			installation.put("user", user);
			installation.save();
			
			// refresh user
			user.fetch();
			user.getParseObject("currentLocation").fetchIfNeeded();
    		
    	} catch (Exception e) {
  			error = e;
  		}
    		
        // If signUp succeeded but a later step threw, a non-null user is returned, yet
        // onPostExecute still reports onFailure because it checks error first.
        return user;
    }
    
    @Override
    protected void onPostExecute(final ParseUser user) {
    	if (error == null) {
    		if (listener != null) {
    			listener.onSuccess(user);
			}
    	} else {
    		if (listener != null) {
    			listener.onFailure(error);
			}
    	}
    }

}
