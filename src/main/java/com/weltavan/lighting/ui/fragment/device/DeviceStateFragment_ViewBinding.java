/*
 * Wires DeviceStateFragment to its inflated layout. The constructor looks up nine views by id,
 * assigns them to the fragment's fields, and sends taps on the refresh image to the fragment's
 * refresh method. unbind reverses all of this and may run only once per binding, so the fields are
 * valid only between the two calls.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class DeviceStateFragment_ViewBinding extends BaseFragment_ViewBinding {
  private DeviceStateFragment target;

  private View refreshButton;

  public DeviceStateFragment_ViewBinding(final DeviceStateFragment target, View source) {
    super(target, source);

    this.target = target;

    // Each required lookup throws if the id is missing from the source view or holds a different
    // view type, so a layout that drops one of these ids fails here at bind time rather than
    // later.
    target.signalImage = Utils.findRequiredViewAsType(source, R.id.img_signal, "field 'signalImage'", ImageView.class);
    target.rssiText = Utils.findRequiredViewAsType(source, R.id.txt_rssi, "field 'rssiText'", TextView.class);
    target.numberText = Utils.findRequiredViewAsType(source, R.id.txt_number, "field 'numberText'", TextView.class);
    target.idText = Utils.findRequiredViewAsType(source, R.id.txt_id, "field 'idText'", TextView.class);
    target.lastUpdatedAtText = Utils.findRequiredViewAsType(source, R.id.txt_last_updated_at, "field 'lastUpdatedAtText'", TextView.class);
    target.pwmValuesText = Utils.findRequiredViewAsType(source, R.id.txt_pwm_values, "field 'pwmValuesText'", TextView.class);
    target.gpiosText = Utils.findRequiredViewAsType(source, R.id.txt_gpios, "field 'gpiosText'", TextView.class);
    target.groupsText = Utils.findRequiredViewAsType(source, R.id.txt_groups, "field 'groupsText'", TextView.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.img_refresh, "method 'refresh'");
    refreshButton = view;
    // The debouncing listener drops a rapid second click, so a double tap runs refresh only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refresh();
      }
    });
  }

  @Override
  public void unbind() {
    DeviceStateFragment target = this.target;
    // A null target means unbind already ran, so a second call throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signalImage = null;
    target.rssiText = null;
    target.numberText = null;
    target.idText = null;
    target.lastUpdatedAtText = null;
    target.pwmValuesText = null;
    target.gpiosText = null;
    target.groupsText = null;
    target.titleText = null;

    refreshButton.setOnClickListener(null);
    refreshButton = null;

    super.unbind();
  }
}
