/*
 * Controller screen for one control target, with On and Off buttons and a grid of pulse timings.
 * Each action expands the target's channel into a value array at full or zero level, records a hex
 * color and the values in commandExtras, sends the command through AppUtils and saves it under a
 * label. The pulse grid pairs resource colors with timing labels. A tapped label is parsed into a
 * step count and a unit index before a pulse command is sent.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Channel;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.ui.common.AlphaButton;
import com.weltavan.lighting.ui.fragment.controller.adapters.ColorAdapter;
import com.weltavan.lighting.util.AppUtils;

public class OnOffFragment extends ControllerFragment implements ColorAdapter.OnColorClickListener {
  @BindView(R.id.pulse_selections)
  RecyclerView pluseSelections;
  @BindView(R.id.btn_on)
  AlphaButton onButton;
  @BindView(R.id.btn_off)
  AlphaButton offButton;

  protected ColorAdapter pulseAdapter;

  /**
   * The group argument is optional and is written only when non-null, while the controllable is
   * always stored under the "controllable" key.
   */
  public static OnOffFragment newInstance(ControlTarget controllable, Group group) {
    OnOffFragment fragment = new OnOffFragment();
    Bundle args = new Bundle();
    args.putParcelable("controllable", controllable);
    if (group != null) {
      args.putParcelable("group", group);
    }
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_on_off;
  }

  @Override
  public void onColorSelected(boolean fromTabView, int position, Channel data) {
    // Pulses always run at full level. unit receives every character of the label except the last
    // one, and speed receives only that last character.
    values = AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), 1.0f);
    String timingString = data.getLabel();
    String unit = timingString.substring(0, timingString.length() - 1);
    String speed = timingString.substring(timingString.length() - 1);
    // unit index: 0 = milliseconds, 1 = seconds, 2 = minutes, 3 = hours
    int unitIndex = 0;
    int stepSpeed = 0;
    // A fractional value drops one unit so that the step count stays a whole number. "0.5s" gives
    // 500 with index 0, "10s" gives 10 with index 1, "1.5m" gives 90 with index 1, "2h" gives 2
    // with index 3 and "1.5h" gives 90 with index 2. Any other trailing letter leaves both values
    // at 0.
    switch (speed) {
      case "s":
        // seconds
        if (unit.indexOf('.') > 0) {
          stepSpeed = (int) (1000 * Float.parseFloat(unit));
          unitIndex = 0;
        } else {
          stepSpeed = Integer.parseInt(unit);
          unitIndex = 1;
        }
        break;
      case "m":
        if (unit.indexOf('.') != -1) {
          stepSpeed = (int) (60 * Float.parseFloat(unit));
          unitIndex = 1;
        } else {
          stepSpeed = Integer.parseInt(unit);
          unitIndex = 2;
        }
        // minute
        break;
      case "h":
        if (unit.indexOf('.') == -1) {
          stepSpeed = Integer.parseInt(unit);
          unitIndex = 3;
        } else {
          stepSpeed = (int) (60 * Float.parseFloat(unit));
          unitIndex = 2;
        }
        break;
    }
    // The pulse command is sent first and then saved under the fixed label Pulse.
    AppUtils.sendPulseCommand(getContext(), commander, controllable, stepSpeed, unitIndex,
      values);
    saveCommand("Pulse");
  }

  @Override
  public void onColorLongPress(int position) {
  }

  @OnClick
  void onClicked() {
    String type = controllable.getType();
    // Lock products in mode -1 work inverted: On drives the channel to 0 and Off drives it to 1.
    // Every other product uses 1 for On and 0 for Off.
    if (Product.isLock(type) && controllable.getMode() == -1) {
      values = AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), 0.0f);
    } else {
      values = AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), 1.0f);
    }
    // On always records white (FFFFFF) as the color extra, even when the inverted lock case sends
    // level 0.
    commandExtras.putString("color", String.format("%06X", (0xFFFFFF & 0xFFFFFF)));
    commandExtras.putFloatArray("values", values);
    AppUtils.sendCommand(getContext(), commander, controllable, "On",
      false, values);
    saveCommand("On");
  }

  @OnClick
  void offClicked() {
    String type = controllable.getType();
    if (Product.isLock(type) && controllable.getMode() == -1) {
      values = AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), 1.0f);
    } else {
      values = AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), 0f);
    }
    // Off always records black (000000) as the color extra, whatever level is sent.
    commandExtras.putString("color", String.format("%06X", (0xFFFFFF & 0)));
    commandExtras.putFloatArray("values", values);
    AppUtils.sendCommand(getContext(), commander, controllable, "Off",
      false, values);
    saveCommand("Off");
  }

  @Override
  protected void initViews() {
    super.initViews();
    String type = controllable.getType();
    // Button captions come from the product category that matches the target's type, so the
    // wording follows the product type.
    Product productData = LightingQueries.getCategory(type);
    onButton.setText(productData.getOnName());
    offButton.setText(productData.getOffName());

    Resources resources = getResources();
    // createChannelList pairs colors with labels. Each label must end in s, m or h for
    // onColorSelected to pick a timing.
    int colors[] = resources.getIntArray(R.array.pulse_colors);
    String secondTimes[] = resources.getStringArray(R.array.pulse_second_labels);
    String minuteHourTimes[] = resources.getStringArray(R.array.pulse_minute_hour_labels);
    if (Product.isLock(type)) {
      // We only have seconds for locks
      pulseAdapter = new ColorAdapter(getContext(), AppUtils.createChannelList(colors, secondTimes), false, this);
    } else {
      pulseAdapter = new ColorAdapter(getContext(), AppUtils.createChannelList(colors, minuteHourTimes), false, this);
    }
    pluseSelections.setAdapter(pulseAdapter);
    // The grid has five columns, the same count the RGB color grids use.
    GridLayoutManager glm = new GridLayoutManager(getHostContext(), 5);
    pluseSelections.setLayoutManager(glm);
    pluseSelections.setHasFixedSize(true);
  }
}
