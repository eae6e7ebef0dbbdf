/*
 * Deletes a control in stages on a worker thread. It resets the physical device through the
 * commander, removes the control from every scene that contains it, removes the owner from its
 * linked device record, and finally marks the control deleted. Any exception stops the remaining
 * stages and is reported through onError2.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.parse.ParseObject;

import java.util.List;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONObject;

import com.orhanobut.logger.Logger;

public class DeleteDeviceTask extends AsyncTask<String, Void, Boolean> {

	private Exception error;
	private Control device;
	private DeleteDeviceCallback callback;
	private C2MeCommander commander;

	public DeleteDeviceTask(Context context, Control device, C2MeCommander commander, DeleteDeviceCallback callback) {
		this.device= device;
		this.callback = callback;
		this.commander= commander;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try
		{
			// Waits 1.5 seconds before the reset command; an interruption here aborts the whole
			// deletion.
			Thread.sleep(1500);
			commander.resetDeviceWith(device.getId(), device.getVersionNumber());
			List<Group> result= LightingQueries.getGroupsContaining(device);
			for(Group scene: result) {
				JSONObject deviceStates= scene.getControls();
				// Entries are keyed by localId when the control has one, else by objectId.
				deviceStates.remove(device.getObjectId());
				deviceStates.remove(device.getLocalId());
				scene.setControls(deviceStates);
			}
			// The scenes are saved in one batch before the control itself is changed, so a failure
			// here leaves the control unmarked.
			ParseObject.saveAll(result);
			ParseObject device2= device.getDevice();
			if(device2 != null && device2.has("owner")) {
				device2.remove("owner");
				device2.save();
			}
			device.setDeleted(true);
			device.save();

		} catch(Exception ee) {
			Logger.e(ee, "Failed to delete device");
			error= ee;
		}
		// Always true; the error field decides which callback runs.
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean res)
	{
		if(error == null) {
			if(callback != null) {
				callback.onDeleted();
			}
		} else {
			if(callback != null) {
				callback.onError2(error);
			}
		}
	}


	public interface DeleteDeviceCallback {
		public void onDeleted();
		public void onError2(Exception e);
	}
}
