/*
 * Looks up the luminance slider, intensity slider and preferred-colour grid of a tunable-white
 * controller screen and stores them in the fragment after the parent binding has attached its
 * views. Unbinding clears those three fields first and then hands off to the parent.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.customview.ColorSeekBar;

public class TunableWhiteFragment_ViewBinding extends ControllerFragment_ViewBinding {
  private TunableWhiteFragment target;

  public TunableWhiteFragment_ViewBinding(TunableWhiteFragment target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws at once if the layout lacks the id or the view has a different type, so a
    // layout change fails when the view is bound rather than later on first use.
    target.luminanceBar = Utils.findRequiredViewAsType(source, R.id.luminance_bar, "field 'luminanceBar'", SeekBar.class);
    target.intensityBar = Utils.findRequiredViewAsType(source, R.id.intensity_bar, "field 'intensityBar'", ColorSeekBar.class);
    target.preferredColors = Utils.findRequiredViewAsType(source, R.id.preferredColors, "field 'preferredColors'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TunableWhiteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before nulling the fields makes any second unbind call throw instead of
    // touching the fragment again.
    this.target = null;

    target.luminanceBar = null;
    target.intensityBar = null;
    target.preferredColors = null;

    super.unbind();
  }
}
