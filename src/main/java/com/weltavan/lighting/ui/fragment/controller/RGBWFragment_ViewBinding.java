/*
 * Attaches the intensity slider of an RGBW controller screen on top of the views its parent
 * binding already attaches, and on unbind clears that slider before letting the parent clear its
 * own fields.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.view.View;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.customview.ColorSeekBar;

public class RGBWFragment_ViewBinding extends RGBFragment_ViewBinding {
  private RGBWFragment target;

  public RGBWFragment_ViewBinding(RGBWFragment target, View source) {
    super(target, source);

    this.target = target;

    target.intensityBar = Utils.findRequiredViewAsType(source, R.id.intensity_bar, "field 'intensityBar'", ColorSeekBar.class);
  }

  @Override
  public void unbind() {
    RGBWFragment target = this.target;
    // Unbinding twice fails here because the first call has already dropped the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.intensityBar = null;

    super.unbind();
  }
}
