/*
 * Uploads a bitmap as a PNG Parse file, attaches it to a user or a venue and saves that owner. It
 * then records the file URL in preferences and copies the bytes into the app cache, all on a
 * worker thread.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class UploadAvatarTask extends AsyncTask<String, Void, Boolean> {

	private Bitmap image;
	private Context context;
	private ParseObject owner;
	private UploadAvatarCallback callback;
	private Exception error;

	public UploadAvatarTask(Context context, Bitmap image, ParseObject owner, UploadAvatarCallback callback) {
		this.image = image;
		this.context = context;
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] data = stream.toByteArray();
			ParseFile picture = new ParseFile("image.png", data);
			picture.save();

			// A ParseUser stores the file under "avatar", and a Location2 stores it through
			// setImage. An owner of any other type is saved without the picture.
			if (owner instanceof ParseUser) {
				((ParseUser)owner).put("avatar", picture);
			} else if (owner instanceof Location2) {
				((Location2) owner).setImage(picture);
			}

			// The owner is saved before its objectId is read, so a new owner has an id for the
			// preference key and the cache path.
			owner.save();

			AppPreferences preferences = new AppPreferences(context);
			String objectId = owner.getObjectId();
			String url = picture.getUrl();
			// Joins the cache dir, objectId and file name with no separator between the last two;
			// for example, "/cache", "abc" and "x.png" give "/cache/abcx.png".
			String filepath = context.getCacheDir() + File.separator + objectId + picture.getName();
			// Keyed by the owner's simple class name, such as "Location2" for a venue.
			preferences.setObjectImage(owner.getClass().getSimpleName(), objectId, url);
			AppUtils.writeBytesToFile(data, filepath);

		} catch(Exception ee) {
			error= ee;
		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean fromBackground)
	{
		if(error == null) {
			if(callback != null) {
				callback.onAvatarUploaded();
			}
		} else {
			if(callback != null) {
				callback.onError(error);
			}
		}
	}


	public interface UploadAvatarCallback {
		public void onAvatarUploaded();
		public void onError(Exception e);
	}
}
