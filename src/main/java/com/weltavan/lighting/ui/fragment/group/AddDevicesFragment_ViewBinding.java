/*
 * Connects AddDevicesFragment's annotated fields to the views in source by id, and routes clicks
 * on the back and next buttons to back() and next(). unbind clears those fields and the two click
 * listeners, and may run only once per binding.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class AddDevicesFragment_ViewBinding extends BaseFragment_ViewBinding {
  private AddDevicesFragment target;

  private View backView;

  private View nextView;

  /**
   * Each lookup fails at once if its id is missing from the layout or the view has the wrong type,
   * so layout changes show up when the fragment binds.
   */
  public AddDevicesFragment_ViewBinding(final AddDevicesFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.stepText = Utils.findRequiredViewAsType(source, R.id.txt_step, "field 'stepText'", TextView.class);
    target.devices = Utils.findRequiredViewAsType(source, R.id.devices, "field 'devices'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'backButton' and method 'back'");
    target.backButton = Utils.castView(view, R.id.btn_back, "field 'backButton'", Button.class);
    backView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap does
    // not run back() or next() twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'nextButton' and method 'next'");
    target.nextButton = Utils.castView(view, R.id.btn_next, "field 'nextButton'", Button.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.next();
      }
    });
  }

  @Override
  public void unbind() {
    AddDevicesFragment target = this.target;
    // A second unbind throws, since target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.stepText = null;
    target.devices = null;
    target.backButton = null;
    target.nextButton = null;

    // Removing the listeners stops the button views from keeping a reference to the fragment after
    // unbind.
    backView.setOnClickListener(null);
    backView = null;
    nextView.setOnClickListener(null);
    nextView = null;

    super.unbind();
  }
}
