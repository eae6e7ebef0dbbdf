/*
 * Binds TimeFragment's timePicker to the time_picker view after the base bindings, and clears it
 * on unbind before the base unbind runs.
 */
package com.weltavan.lighting.ui.common;

import android.view.View;
import android.widget.TimePicker;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class TimeFragment_ViewBinding extends BaseFragment_ViewBinding {
  private TimeFragment target;

  public TimeFragment_ViewBinding(TimeFragment target, View source) {
    super(target, source);

    this.target = target;

    // Throws if the view is missing or is not a TimePicker.
    target.timePicker = Utils.findRequiredViewAsType(source, R.id.time_picker, "field 'timePicker'", TimePicker.class);
  }

  @Override
  public void unbind() {
    TimeFragment target = this.target;
    // Unbinding is allowed once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timePicker = null;

    super.unbind();
  }
}
