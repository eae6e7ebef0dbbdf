/*
 * Binds GroupFragment's views from its inflated layout: four text views and the delete button are
 * looked up and assigned to the fragment's fields. The delete, name and devices buttons get click
 * listeners that call deleteGroup, renameDevice and showDevices on the fragment. The three clicked
 * views are kept in fields so that unbind can detach their listeners, which it does after clearing
 * the fragment fields and before the base class unbinds.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class GroupFragment_ViewBinding extends BaseFragment_ViewBinding {
  private GroupFragment target;

  /**
   * Held only so unbind can remove the listener; nameView and devicesView serve the same purpose
   * for their buttons.
   */
  private View deleteView;

  private View nameView;

  private View devicesView;

  public GroupFragment_ViewBinding(final GroupFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.informationText = Utils.findRequiredViewAsType(source, R.id.txt_information, "field 'informationText'", TextView.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'nameText'", TextView.class);
    target.deviceCountText = Utils.findRequiredViewAsType(source, R.id.txt_device_count, "field 'deviceCountText'", TextView.class);
    View view;
    // Each lookup throws if the id is absent from source and names the field or method in the
    // message, so a layout without these ids fails at bind time rather than with a later null.
    view = Utils.findRequiredView(source, R.id.btn_delete, "field 'deleteButton' and method 'deleteGroup'");
    target.deleteButton = Utils.castView(view, R.id.btn_delete, "field 'deleteButton'", RippleButton.class);
    deleteView = view;
    // The debouncing listener drops a tap that arrives before the previous one has been handled,
    // so a quick double tap calls deleteGroup only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteGroup();
      }
    });
    // The name button has no matching field; only its listener is bound.
    view = Utils.findRequiredView(source, R.id.btn_name, "method 'renameDevice'");
    nameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.renameDevice();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_devices, "method 'showDevices'");
    devicesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showDevices();
      }
    });
  }

  @Override
  public void unbind() {
    GroupFragment target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.informationText = null;
    target.nameText = null;
    target.deviceCountText = null;
    target.deleteButton = null;

    deleteView.setOnClickListener(null);
    deleteView = null;
    nameView.setOnClickListener(null);
    nameView = null;
    devicesView.setOnClickListener(null);
    devicesView = null;

    // Base bindings are released last, after this class's own.
    super.unbind();
  }
}
