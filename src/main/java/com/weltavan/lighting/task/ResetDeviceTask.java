/*
 * Resets a control, or only clears its stored scenes on the device, depending on mode. It then
 * removes the control's entry from every scene group that lists it and saves those groups. The
 * control record itself is not changed.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.ui.fragment.device.DeviceFragment;
import com.parse.ParseObject;

import java.util.List;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONObject;

public class ResetDeviceTask extends AsyncTask<String, Void, Boolean> {

	private Exception error;
	private Control device;
	private ResetDeviceCallback callback;
	private C2MeCommander commander;
	private int mode;

	public ResetDeviceTask(Context context, Control device, int mode, C2MeCommander commander, ResetDeviceCallback callback) {
		this.device= device;
		this.callback= callback;
		this.commander= commander;
		this.mode= mode;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try
		{
			Thread.sleep(1500);
			// Without a commander no command is sent, but the scene entries are still removed.
			if(commander != null) {
				// DeviceFragment.clearMode selects clearing all scenes on the device; any other
				// mode value does a full reset.
				if(mode == DeviceFragment.clearMode) {
					commander.clearAllScenesInDevice(device.getId(), device.getVersionNumber());
				} else {
					commander.resetDeviceWith(device.getId(), device.getVersionNumber());
				}
			}
			List<Group> result= LightingQueries.getGroupsContaining(device);
			for(Group scene: result) {
				JSONObject deviceStates= scene.getControls();
				// Entries are keyed by localId when the control has one, else by objectId.
				deviceStates.remove(device.getObjectId());
				deviceStates.remove(device.getLocalId());
				scene.setControls(deviceStates);
			}
			// The groups are saved as one batch. A failed command, query or save skips the
			// remaining steps and goes to onError.
			ParseObject.saveAll(result);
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
			callback.onReset();
		}
	}

	public interface ResetDeviceCallback {
		public void onReset();
		public void onError(Exception e);
	}
}
