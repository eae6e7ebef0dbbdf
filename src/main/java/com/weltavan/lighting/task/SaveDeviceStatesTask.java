/*
 * Updates an existing scene's stored control states on a worker thread. Each given control's
 * version, deviceId and float values are written into the scene's controls object, which is then
 * saved to Parse.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveDeviceStatesTask extends AsyncTask<String, Void, Boolean> {

	private Exception error;
	private Group scene;
	private SaveDeviceStatesCallback callback;
	private List<Control> devices;
	private List<float[]> states;

	/**
	 * states.get(i) must belong to devices.get(i), and states needs at least as many entries as
	 * devices.
	 */
	public SaveDeviceStatesTask(Context context, Group scene, List<Control> devices, List<float[]> states, SaveDeviceStatesCallback callback) {
		this.scene= scene;
		this.devices= devices;
		this.states= states;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try
		{
			// Entries are merged into the scene's current map. Controls not in the list keep their
			// old states, and the entry for each listed control is replaced.
			JSONObject deviceStates= scene.getControls();
			for(int i= 0; i < devices.size(); i++) {
				Control device= devices.get(i);
				JSONObject deviceState= new JSONObject();
				deviceState.put("version", device.getVersion());
				deviceState.put("deviceId", device.getDeviceId());
				JSONArray valueArray= AppUtils.floatArrayToJson(states.get(i));
				deviceState.put("values", valueArray);
				// The key is the control's localId when that field exists and is non-empty, and
				// otherwise its objectId, the same rule CreateSceneTask uses.
				String id;
				if(device.has("localId")){
					id= device.getLocalId();
					if(id.isEmpty()) {
						id= device.getObjectId();
					}
				} else {
					id= device.getObjectId();
				}
				deviceStates.put(id, deviceState);
			}
			scene.setControls(deviceStates);
			scene.save();
		} catch(Exception ee) {
			error= ee;
		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean res)
	{
		// The callback must be non-null because it is called without a check.
		if(error != null) {
			callback.onError(error);
		} else {
			callback.onSaved();
		}
	}


	public interface SaveDeviceStatesCallback {
		public void onSaved();
		public void onError(Exception e);
	}
}
