/*
 * Binds GatewaysFragment's title, remote switch, gateway list and empty-state text from the layout
 * into its fields. It also wires the add image so a click calls toggleAddGateway. Every view is
 * required, so a missing id fails the binding. unbind clears the fields, removes the click
 * listener and drops its view reference before the base class unbinds.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class GatewaysFragment_ViewBinding extends BaseFragment_ViewBinding {
  private GatewaysFragment target;

  /**
   * Kept so unbind can detach the click listener it set.
   */
  private View imgAddView;

  public GatewaysFragment_ViewBinding(final GatewaysFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'",
        TextView.class);
    target.mRemoteSwitch = Utils.findRequiredViewAsType(source, R.id.remote_switch, "field 'mRemoteSwitch'",
        Switch.class);
    target.mGatewayView = Utils.findRequiredViewAsType(source, R.id.gateway_view, "field 'mGatewayView'",
        RecyclerView.class);
    target.mNoGatewayText = Utils.findRequiredViewAsType(source, R.id.no_gateway_txt, "field 'mNoGatewayText'",
        TextView.class);
    View view = Utils.findRequiredView(source, R.id.img_add, "method 'toggleAddGateway'");
    imgAddView = view;
    // Butter Knife's debouncing listener ignores a repeated click in the same frame, so a double
    // tap does not open the add screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleAddGateway();
      }
    });
  }

  @Override
  public void unbind() {
    GatewaysFragment target = this.target;
    // target is nulled before anything else, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.mRemoteSwitch = null;
    target.mGatewayView = null;
    target.mNoGatewayText = null;

    // Removing the listener stops the view from calling into the fragment after unbind.
    imgAddView.setOnClickListener(null);
    imgAddView = null;

    super.unbind();
  }
}
