/*
 * Creates a new venue owned by the current user, optionally uploading a PNG image first. It fills
 * the name, address, house and postcode from params[0] to params[3], saves the venue to Parse,
 * pins it locally and makes it the current location. The venue or the error then goes to the
 * optional callback.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;

import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;

public class UploadVenueTask extends AsyncTask<String, Void, Location2> {

	private Bitmap image;
	private Location location;
	private UploadVenueCallback callback;
	private Exception error;

	public UploadVenueTask(Context context, Bitmap image, Location location, UploadVenueCallback callback) {
		this.image = image;
		this.location = location;
		this.callback = callback;
	}

	@Override
	protected Location2 doInBackground(String... params) {
		Location2 venue = null;
		try {
			ParseFile picture = null;
			// The image is optional; without one, the venue's image field is not set.
			if (image != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] data = stream.toByteArray();
				picture = new ParseFile("image.png", data);
				picture.save();
			}
			venue= new Location2();
			venue.setOwner(ParseUser.getCurrentUser());
			venue.setDeleted(false);

			ParseGeoPoint gps = new ParseGeoPoint();
			if (location != null) {
				gps.setLatitude(location.getLatitude());
				gps.setLongitude(location.getLongitude());
			} else {
				// Without a device location, the venue is placed at latitude 0 and longitude 0.
				gps.setLatitude(0);
				gps.setLongitude(0);
			}
			venue.setGps(gps);

			if (picture != null) {
				venue.setImage(picture);
			}

			venue.setName(params[0]);
			venue.setAddress(params[1]);
			venue.setHouse(params[2]);
			venue.setLocalId(AppUtils.generateDeviceId(8));
			venue.setPostcode(params[3]);

			venue.save();
			venue.pin(Location2.class.getSimpleName());

			// The current location changes only after both the save and the pin succeed; an
			// earlier failure leaves it unchanged.
			LightingQueries.setCurrentLocation(venue);
		} catch(Exception ee) {
			error= ee;
		}
		return venue;
	}

	@Override
	public void onPostExecute(final Location2 venue)
	{
		// After a failure the returned venue may be null or only partly filled, so only onError is
		// called.
		if(error != null) {
			if(callback != null) {
				callback.onError(error);
			}
		} else if(callback != null) {
			callback.onVenueUploaded(venue);
		}
	}


	public interface UploadVenueCallback {
		public void onVenueUploaded(Location2 venue);
		public void onError(Exception e);
	}
}
