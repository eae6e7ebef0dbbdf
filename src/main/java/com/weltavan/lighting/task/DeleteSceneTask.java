/*
 * Removes a scene. For each control in the group, it waits 1.5 seconds and tells the commander to
 * clear the scene from that device, then marks the group deleted and saves it.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;

import java.util.List;

import net.weltavan.beacon.C2MeCommander;

public class DeleteSceneTask extends AsyncTask<String, Void, Boolean> {

	private Exception error;
	private Group scene;
	private DeleteSceneCallback callback;
	private C2MeCommander commander;

	public DeleteSceneTask(Context context, Group scene, C2MeCommander commander, DeleteSceneCallback callback) {
		this.commander= commander;
		this.scene= scene;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		List<Control> controls= LightingQueries.getControlsInGroup(scene);
		for(Control device: controls) {
			try {
				// Interruptions are ignored, so the pauses add up to about 1.5 seconds per
				// control; for example, four controls take at least six seconds.
				Thread.sleep(1500);
			} catch(Exception ee){}
			commander.clearSceneFromDevice(scene.getGroupId(), device.getDeviceId(), device.getVersionNumber());
		}
		// Only a failure to save the deleted flag reaches onError, because the commander calls
		// above are outside this try block.
		try {
			scene.setDeleted(true);
			scene.save();
		} catch(Exception ee) {
			error= ee;
		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean res)
	{
		if(error != null) {
			callback.onError(error);
		} else {
			callback.onDeleted();
		}
	}


	public interface DeleteSceneCallback {
		public void onDeleted();
		public void onError(Exception e);
	}
}
