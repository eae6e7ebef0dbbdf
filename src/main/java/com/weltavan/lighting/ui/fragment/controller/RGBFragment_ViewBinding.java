/*
 * Binds the back and switch images, the selected-color panel, the color picker and both color
 * grids of RGBFragment after the parent binding, and routes taps on the switch image to
 * switchToPlayer. The switch image is the only view with a click listener, so it is the one view
 * kept here for unbind to detach.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPanelView;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPickerViewClick;

public class RGBFragment_ViewBinding extends ControllerFragment_ViewBinding {
  private RGBFragment target;

  private View switchView;

  public RGBFragment_ViewBinding(final RGBFragment target, View source) {
    super(target, source);

    this.target = target;

    target.backImage = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'backImage'", ImageView.class);
    View view;
    // The switch image is bound and given a listener even when initViews later hides it. A view
    // set to GONE still cannot be tapped.
    view = Utils.findRequiredView(source, R.id.img_switch, "field 'switchImage' and method 'switchToPlayer'");
    target.switchImage = Utils.castView(view, R.id.img_switch, "field 'switchImage'", ImageView.class);
    switchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchToPlayer();
      }
    });
    target.selectedColor = Utils.findRequiredViewAsType(source, R.id.selected_color, "field 'selectedColor'", ColorPanelView.class);
    target.colorPickerView = Utils.findRequiredViewAsType(source, R.id.colorpicker, "field 'colorPickerView'", ColorPickerViewClick.class);
    target.predefinedColors = Utils.findRequiredViewAsType(source, R.id.predefined_colors, "field 'predefinedColors'", RecyclerView.class);
    target.preferredColors = Utils.findRequiredViewAsType(source, R.id.preferredColors, "field 'preferredColors'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    RGBFragment target = this.target;
    // unbind works only once. The fragment's fields are cleared before the listener and the parent
    // binding are released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backImage = null;
    target.switchImage = null;
    target.selectedColor = null;
    target.colorPickerView = null;
    target.predefinedColors = null;
    target.preferredColors = null;

    switchView.setOnClickListener(null);
    switchView = null;

    super.unbind();
  }
}
