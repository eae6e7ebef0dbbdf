/*
 * Adds one control to a scene group with the given output values, sending the command through the
 * commander first. It then records the control in the group's controls JSON under the control's
 * local id (or object id), with its version, device id and values, and saves the group. Exceptions
 * from the JSON update or save are kept in error and reported through onFailure on the UI thread;
 * otherwise onSuccess runs.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.util.AppUtils;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONObject;

public class SceneAddTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onSuccess();
		void onFailure(Exception error);
	}

	private Exception error;
	private Listener listener;
	private C2MeCommander commander;
	private Group light;
	private Control device;
	private float[] values;

	public SceneAddTask(Context context, Group light, Control device, float[] values, C2MeCommander commander, Listener listener) {
    	this.commander = commander;
    	this.light = light;
    	this.device = device;
    	this.values = values;
    	this.listener = listener;
    }
    
    @Override
    protected Boolean doInBackground(String... params) {
    	commander.addDeviceToScene(light.getGroupId(), device.getDeviceId(), values, device.getVersionNumber());

    	try {
			// add to json object
			JSONObject controls = light.getControls();
			JSONObject object = new JSONObject();
			object.put("version", device.getVersion());
			object.put("deviceId", device.getDeviceId());
			object.put("values", AppUtils.floatArrayToJson(values));
			// Keyed by the local id when the control has a non-empty one, else by the object id, as
			// the other scene tasks do; put replaces an earlier entry, so adding a control again
			// updates its stored values.
			String id = device.has("localId") && !device.getLocalId().isEmpty() ? device.getLocalId() : device.getObjectId();
			controls.put(id, object);
			light.setControls(controls);
			
			light.save();
   		
		} catch (Exception e) {
			error = e;
		}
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
