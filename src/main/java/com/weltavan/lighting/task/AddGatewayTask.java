/*
 * Saves a gateway to Parse on a worker thread and reports success or failure to the optional
 * callback on the UI thread. Before the save, it gives the gateway's venue a channel if the venue
 * has none.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.model.Gateway;
import com.weltavan.lighting.model.Location2;

import com.orhanobut.logger.Logger;

public class AddGatewayTask extends AsyncTask<String, Void, Gateway> {

	private Exception error;
	private Location2 venue;
	private Gateway gateway;
	private AddGatewayCallback callback;

	public AddGatewayTask(Context context, Location2 venue, Gateway gateway, AddGatewayCallback callback) {
		this.venue= venue;
		this.gateway= gateway;
		this.callback = callback;
	}

	@Override
	protected Gateway doInBackground(String... params) {
		try{
			//need to save gateway channel right here
			String gatewayChannel = venue.getGatewayChannel();
			if(gatewayChannel == null || gatewayChannel.isEmpty()) {
				// The channel is a fixed prefix followed by the venue's object id; for example, id
				// "abc" gives the prefix plus "abc". The venue is saved before the gateway, so a
				// failed venue save leaves the gateway unsaved.
				gatewayChannel = "c2melighting_" + venue.getObjectId();
				venue.setGatewayChannel(gatewayChannel);
				venue.save();
			}
			gateway.save();
		} catch (Exception e){
			Logger.e(e, "Failed to add gateway");
			error= e;
		}
		// The gateway is returned even after a failure; onPostExecute chooses its callback from
		// error, not from this value.
		return gateway;
	}

	@Override
	protected void onPostExecute(final Gateway gateway)
	{
		if(error == null) {
			if(callback != null) {
				callback.onGatewayAdded(gateway);
			}
		} else {
			if(callback != null) {
				callback.onError(error);
			}
		}
	}

	public interface AddGatewayCallback {
		public void onGatewayAdded(Gateway gateway);
		public void onError(Exception e);
	}
}
