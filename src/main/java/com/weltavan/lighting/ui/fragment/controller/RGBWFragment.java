/*
 * Extends the RGB color screen with an intensity bar, and uses its own layout and preset color
 * array. Moving the bar sets intensity on a 0 to 100 scale, converts it to 0 to 1 and re-sends the
 * color shown in the selected panel, under the same gateway and dirty rule as color changes.
 * Releasing the bar saves the values, and a restored intensity moves the bar back to match.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.content.res.Resources;
import android.os.Bundle;

import butterknife.BindView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.libs.customview.ColorSeekBar;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;

public class RGBWFragment extends RGBFragment implements ColorSeekBar.OnColorChangeListener {
  @BindView(R.id.intensity_bar)
  ColorSeekBar intensityBar;

  public static RGBWFragment newRgbwInstance(ControlTarget controllable, Group group, boolean enableSwitch) {
    RGBWFragment fragment = new RGBWFragment();
    Bundle args = new Bundle();
    args.putParcelable("controllable", controllable);
    if (group != null) {
      args.putParcelable("group", group);
    }
    args.putBoolean("enableswitch", enableSwitch);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_rgbw;
  }

  @Override
  protected int[] getPresetColors() {
    Resources resources = getResources();
    return resources.getIntArray(R.array.colors_es);
  }

  @Override
  protected void applyCurrentColor() {
    super.applyCurrentColor();
    // An intensity of 0.8 puts the bar at 80, and because the cast truncates, 0.805 also gives 80.
    intensityBar.setColorBarPosition((int) (100 * intensity));
  }

  @Override
  public void onColorChanged(int newColor) {
    super.onColorChanged(newColor);
  }

  @Override
  public void onColorChanged(int newIntensity, int progress, int color) {
    // A bar value of 40 gives an intensity of 0.4, which is sent with the panel's current color.
    intensity = newIntensity / 100.0f;
    // Follows the same gateway rule as color changes: in gateway mode a live send needs
    // dirty.
    if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
      if (dirty) {
        applyColor(selectedColor.getColor());
        dirty = false;
      }
    } else {
      applyColor(selectedColor.getColor());
    }
  }

  @Override
  public void onColorChangeFinished(int position, int progress, int color) {
    // Mirrors onColorConfirmed: the final level is applied unconditionally in gateway mode and
    // then saved.
    if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
      applyColor(selectedColor.getColor());
    }
    sendValues();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    switchEnabled = arguments.getBoolean("enableswitch");
  }

  @Override
  protected void initViews() {
    super.initViews();
    // Registered after super.initViews, so the parent's setup, including the picker listener, is
    // finished first.
    intensityBar.setOnColorChangeListener(this);
  }
}
