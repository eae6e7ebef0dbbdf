/*
 * Removes one control from a scene group, first on the hardware through the commander and then
 * from the group's stored controls JSON, which is then saved. doInBackground does this after a
 * fixed 1.5 s wait, and any exception from any step is kept in error. onPostExecute then calls
 * onFailure with that error, or onSuccess if there was none.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONObject;

public class SceneRemoveTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onSuccess();
		void onFailure(Exception error);
	}

	private Exception error;
	private Listener listener;
	private C2MeCommander commander;
	private Group light;
	private Control device;
	
	public SceneRemoveTask(Context context, Group light, Control device, C2MeCommander commander, Listener listener) {
    	this.commander = commander;
    	this.light = light;
    	this.device = device;
    	this.listener = listener;
    }
	
    @Override
    protected Boolean doInBackground(String... params) {
    	try {
    		// wait
			Thread.sleep(1500);
			
			// remove device from scene on device
			commander.clearSceneFromDevice(light.getGroupId(), device.getDeviceId(), device.getVersionNumber());

			// remove from json object
			JSONObject controls = light.getControls();
			// Both the object id entry and, if present and non-empty, the local id entry are
			// dropped; org.json ignores a remove of a missing key.
			controls.remove(device.getObjectId());
			// also remove the entry stored under the local id, if any
			if (device.has("localId")) {
				String localId = device.getString("localId");
				if (!localId.isEmpty()) {
					controls.remove(localId);
				}
			}
			light.setControls(controls);
    		
			light.save();
			
    	} catch (Exception e) {
  			error = e;
  		}
        // Returns true even when a step failed; only error carries the outcome.
        return true;
    }
    
    @Override
    protected void onPostExecute(final Boolean result) {
    	if (error != null) {
    		listener.onFailure(error);
    	} else {
    		listener.onSuccess();
    	}
    }

}
