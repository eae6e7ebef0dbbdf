/*
 * Builds a new scene Group from parallel lists of controls and their float state arrays. It saves
 * the scene to Parse and pins it locally off the UI thread, then passes the scene or the caught
 * exception to the callback. The scene's controls object maps each control key to that control's
 * version, deviceId and values.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateSceneTask extends AsyncTask<String, Void, Group> {

	private Exception error;
	private boolean anonymous;
	private CreateSceneCallback callback;
	private List<Control> devices;
	private List<float[]> states;

	/**
	 * states.get(i) must belong to devices.get(i), and states needs at least as many entries as
	 * devices.
	 */
	public CreateSceneTask(Context context, boolean anonymous, List<Control> devices, List<float[]> states, CreateSceneCallback callback) {
		this.anonymous = anonymous;
		this.devices= devices;
		this.states= states;
		this.callback= callback;
	}

	@Override
	protected Group doInBackground(String... params) {
		Group scene= null;
		try {
			scene = new Group();
			String type= "Unknown";
			// params[0] is the scene name and params[1] is its group id.
			scene.setName(params[0]);
			scene.setScene(anonymous);
			scene.setGroupId(params[1]);
			// An anonymous scene gets an empty channel and type "Unknown". Otherwise the channel
			// and type come from the first control, so a non-anonymous call with no controls
			// throws and is reported through onError.
			if (anonymous) {
				scene.setChannel("");
			} else {
				scene.setChannel(devices.get(0).getChannel());
				type= devices.get(0).getType();
			}
			scene.setType(type);
			scene.setLocalId(AppUtils.generateDeviceId(8));
			scene.setOwner(ParseUser.getCurrentUser());
			scene.setDeleted(false);
			Location2 venue= LightingQueries.getCurrentLocation();
			// When the current location has a "share" field, the scene is attached to that
			// location's parent instead.
			if(venue.has("share")) {
				venue= venue.getParentLocation();
			}
			scene.setLocation(venue);
			// The lowest version among the members; e.g. versions 2 and 3 give "2".
			int version= Integer.MAX_VALUE;
			JSONObject deviceStates= new JSONObject();
			for(int i= 0; i < devices.size(); i++) {
				Control device= devices.get(i);
				JSONObject deviceState= new JSONObject();
				deviceState.put("version", device.getVersion());
				deviceState.put("deviceId", device.getDeviceId());
				JSONArray valueArray= AppUtils.floatArrayToJson(states.get(i));
				deviceState.put("values", valueArray);
				int state= device.getVersionNumber();
				if(state < version) version= state;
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
			// With no controls the minimum stays at Integer.MAX_VALUE, and that number is stored
			// as text.
			scene.setVersion("" + version);
			scene.setControls(deviceStates);
			scene.save();
			scene.pin(Group.class.getSimpleName());
		} catch(Exception ee) {
			error= ee;
		}
		return scene;
	}

	@Override
	protected void onPostExecute(final Group scene)
	{
		// The callback is called without a null check, so it must be supplied.
		if(error != null) {
			callback.onError(error);
		} else {
			callback.onSceneCreated(scene);
		}
	}


	public interface CreateSceneCallback {
		public void onSceneCreated(Group scene);
		public void onError(Exception e);
	}
}
