package com.weltavan.lighting.ui.fragment.controller;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import butterknife.BindView;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.libs.customview.ColorSeekBar;
import com.weltavan.lighting.model.Channel;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.ui.fragment.controller.adapters.ColorAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-channel white control: the luminance slider sets the tint shown on the intensity bar, and
 * the intensity bar drives the PWM values that are sent.
 */
public class TunableWhiteFragment extends ControllerFragment implements SeekBar.OnSeekBarChangeListener,
		ColorSeekBar.OnColorChangeListener, ColorAdapter.OnColorClickListener {
	@BindView(R.id.luminance_bar)
	SeekBar luminanceBar;
	@BindView(R.id.intensity_bar)
	ColorSeekBar intensityBar;
	@BindView(R.id.preferredColors)
	RecyclerView preferredColors;

	protected ColorAdapter adapter;
	protected List<String> preferredValues;
	protected float luminance;
	protected float intensity;
	protected int mode;

	//region View lifecycle

	public static TunableWhiteFragment newInstance(ControlTarget controllable, Group group) {
		TunableWhiteFragment fragment = new TunableWhiteFragment();

		Bundle args = new Bundle();
		args.putParcelable("controllable", controllable);
		if (group != null) {
			args.putParcelable("group", group);
		}
		// The arguments Bundle carries the control target and, only when present, the group.
		fragment.setArguments(args);
		return fragment;
	}
	//endregion

	protected void updateLastValues() {
		Logger.d("update last values");

		try {
			// Stores the last sent PWM values so restoreState can rebuild both sliders from them.
			commandJson.put("pwmValues", AppUtils.floatArrayToJson(values));
		} catch (Exception e) {
			Logger.e(e, "failed to put values");
		}
		// Persisting runs even when serialising fails, so the earlier stored values are kept.
		saveCommand("Control");
	}

	//region ColorSeekBar.OnColorChangeListener

	@Override
	public void onColorChangeFinished(int fromUser, int color, int alpha) {
		// If we can set the values on the thing directly then there is no need to do anything
		// on touch up because we have been tracking touch already
		// If we have only a hub then we rate limit the pwm commands while touching and then
		// always send on touch up
		if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
			AppUtils.sendCommandNoLabel(getContext(), true,  commander, controllable, values);
		}

		// Runs on every touch-up, whatever the send path was.
		updateLastValues();
	}

	//endregion

	//region ColorAdapter.OnColorClickListener

	@Override
	public void onColorSelected(boolean fromUser, int index, Channel color) {
		// Read before it changes so both the old and the new swatch can be redrawn.
		int prevSelection = adapter.getSelectedIndex();
		// we are only interested when color is not previously selected color
		if (index != prevSelection) {
			adapter.setSelectedIndex(index);
			adapter.notifyItemChanged(prevSelection);
			adapter.notifyItemChanged(index);
		}

		int[] colors = new int[2];
		colors[0] = ContextCompat.getColor(getContext(), R.color.black);
		colors[1] = AppUtils.levelToColor(Float.parseFloat(
				preferredValues.get(index)));

		// update slider colors and seconday PWM values
		luminanceBar.setProgress(100 - (int) (Float.parseFloat(preferredValues.get(index)) * 100));
		// Set before setColors so the change it raises is sent even on the hub path.
		dirty = true;
		intensityBar.setColors(colors, (int) (intensity * 100));

		updateLastValues();
	}

	@Override
	public void onColorLongPress(int index) {
		int prevSelection = adapter.getSelectedIndex();
		try {
			// setColorAt also marks this swatch as the selected one.
			adapter.setColorAt(index, AppUtils.levelToColor(luminance));
			if (index != prevSelection) {
				adapter.notifyItemChanged(prevSelection);
			}
			adapter.notifyItemChanged(index);
			// Stored as a string; initViews and onColorSelected parse it back with
			// Float.parseFloat.
			preferredValues.set(index, "" + luminance);
			controllable.setPreferValues(preferredValues);
			controllable.saveEventually();
		} catch (Exception e) {
			Logger.e(e, "Failed to save preferred color");
		}
	}

	//endregion

	//region ControllerFragment

	@Override
	protected void restoreState() {
		super.restoreState();
		// last values sent
		try {
			if (commandJson.has("pwmValues")) {
				float[] pwmValues = AppUtils.jsonToFloatArray(commandJson.getJSONArray("pwmValues"));
				values = pwmValues;
				// The command mode decides the channel order, and it must match the order used by
				// onColorChanged.
				if (mode < 37) {
					// luminance on the first channel
					luminance = pwmValues[0];
					intensity = pwmValues[1];
				} else {
					// luminance on the second channel
					luminance = pwmValues[1];
					intensity = pwmValues[0];
				}
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to get command values");
		}
		// Runs even without stored values, so the defaults from initViews (luminance 0, intensity
		// 1) are shown.
		luminanceBar.setProgress(100 - (int) (luminance * 100));
		int[] colors = new int[2];
		colors[0] = ContextCompat.getColor(getContext(), R.color.black);
		colors[1] = AppUtils.levelToColor(luminance);
		dirty = true;
		intensityBar.setColors(colors, (int) (intensity * 100));
	}

	//endregion

	//region Listener

	//region SeekBar.OnSeekBarChangeListener

	/**
	 * Notification that the progress level has changed. Clients can use the fromUser parameter
	 * to distinguish user-initiated changes from those that occurred programmatically.
	 *
	 * @param seekBar  The SeekBar whose progress has changed
	 * @param progress The current progress level. This will be in the range min..max where min
	 *                 and max were set by {@link SeekBar#setMin(int)} and
	 *                 {@link ProgressBar#setMax(int)}, respectively. (The default values for
	 *                 min is 0 and max is 100.)
	 * @param fromUser True if the progress change was initiated by the user.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Inverse of the progress mapping: progress 70 gives luminance 1 - 0.7 = 0.3. Only the bar
		// tint changes here, and nothing is sent.
		luminance = 1f - progress / 100f;

		int[] colors = new int[2];
		colors[0] = ContextCompat.getColor(getContext(), R.color.black);
		colors[1] = AppUtils.levelToColor(luminance);
		intensityBar.setColors(colors, (int) (intensity * 100));
	}

	/**
	 * Notification that the user has started a touch gesture. Clients may want to use this
	 * to disable advancing the seekbar.
	 *
	 * @param seekBar The SeekBar in which the touch gesture began
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Notification that the user has finished a touch gesture. Clients may want to use this
	 * to re-enable advancing the seekbar.
	 *
	 * @param seekBar The SeekBar in which the touch gesture began
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int[] colors = new int[2];
		colors[0] = ContextCompat.getColor(getContext(), R.color.black);
		colors[1] = AppUtils.levelToColor(luminance);
		// Makes the change raised by setColors send once, even on the hub path.
		dirty = true;
		intensityBar.setColors(colors, (int) (intensity * 100));

		updateLastValues();
	}

	//endregion

	//region ColorSeekBar.OnColorChangeListener

	@Override
	public void onColorChanged(int fromUser, int alpha, int color) {
		// The first argument holds the bar position 0..100 and becomes intensity 0..1; 75 gives
		// 0.75.
		intensity = (float) fromUser / 100f;
		if (mode < 37) {
			// luminance is the first channel
			values = AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), luminance, intensity);
		} else {
			// intensity is the first channel
			values = AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), intensity, luminance);
		}
		// The mask drops the alpha byte, so the color is six hex digits, e.g. 0x80FF8800 gives
		// "FF8800".
		commandExtras.putString("color", String.format("%06X", 0xFFFFFF & color));
		commandExtras.putFloatArray("values", values);
		// Without setup or without a gateway channel, every move is sent. Otherwise only a forced
		// change is sent here, and onColorChangeFinished sends on touch-up.
		if (LightingQueries.needsSetup(getContext()) || !LightingQueries.hasGatewayChannel()) {
			// send pwm commands
			AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, values);
		} else {
			// Hub: set commands only on touch up - rate limit on touch move
			if (dirty) {
				AppUtils.sendCommandNoLabel(getContext(), true,  commander, controllable, values);
				dirty = false;
			}
		}
	}

	//endregion

	//endregion

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_tunable_white;
	}

	//region ControllerFragment

	@Override
	protected void initViews() {
		super.initViews();

		luminanceBar.setOnSeekBarChangeListener(this);
		intensityBar.setOnColorChangeListener(this);
		// Resource defaults are overwritten by the saved luminances. More saved entries than the
		// array holds would run past its end.
		int[] preferredColors = getResources().getIntArray(R.array.preferred_colors);
		preferredValues = controllable.getPreferValues();
		if (preferredValues != null) {
			for (int i = 0; i < preferredValues.size(); i++) {
				preferredColors[i] = AppUtils.levelToColor(
						Float.parseFloat(preferredValues.get(i)));
			}
		} else {
			// With no saved list, five "0.0" placeholders match the five grid columns and the
			// resource swatches.
			preferredValues = new ArrayList<>();
			for (int i = 0; i < 5; i++) {
				preferredValues.add("0.0");
			}
		}
		adapter = new ColorAdapter(getContext(),
				AppUtils.createChannelList(preferredColors, null), true, this);

		this.preferredColors.setAdapter(adapter);
		this.preferredColors.setLayoutManager(new GridLayoutManager(getHostContext(), 5));
		this.preferredColors.setHasFixedSize(true);
		// The defaults are set after the adapter is built; restoreState may replace them
		// afterwards.
		luminance = 0f;
		intensity = 1f;
		// The mode is read once here; later changes to the target are not seen until the next
		// initViews.
		mode = controllable.getVersionNumber();
	}

	//endregion
}
