/*
 * Takes params as address, house and postcode, in that order, and writes them onto the location
 * from LightingQueries.getCurrentLocation(). The GPS point is replaced only when a device Location
 * was given.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Location2;
import com.parse.ParseGeoPoint;

/**
 * Fills in the current venue's address fields off the UI thread and queues their save.
 */
public class CreateVenueTask extends AsyncTask<String, Void, Location2> {

	private Location location;
	private CreateVenueCallback callback;

	public CreateVenueTask(final Context context, final Location location, CreateVenueCallback callback) {
		this.location = location;
		this.callback = callback;
	}

	@Override
	protected Location2 doInBackground(String... params) {
		Location2 venue = LightingQueries.getCurrentLocation();
		venue.setAddress(params[0]);
		venue.setHouse(params[1]);
		venue.setPostcode(params[2]);
		if(location != null) {
			ParseGeoPoint gps= new ParseGeoPoint(location.getLatitude(), location.getLongitude());
			venue.setGps(gps);
		}
		// saveEventually does not wait for the server, so the callback can run before the change
		// is stored. No exception is caught in this method.
		venue.saveEventually();
		return venue;
	}

	@Override
	public void onPostExecute(final Location2 venue) {
		// With a null callback, the notification is skipped.
		if(callback != null) {
		callback.onVenueCreated(venue);
		}
	}

	public interface CreateVenueCallback {
		public void onVenueCreated(Location2 venue);
	}
}
