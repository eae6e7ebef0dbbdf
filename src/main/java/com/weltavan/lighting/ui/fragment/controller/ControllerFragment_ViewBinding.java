/*
 * Links ControllerFragment's title and save views to the inflated layout and sends save taps to
 * saveValues through a debouncing listener. unbind clears those fields and the listener, then
 * calls the base unbind; calling it a second time throws IllegalStateException.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class ControllerFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ControllerFragment target;

  private View saveView;

  public ControllerFragment_ViewBinding(final ControllerFragment target, View view) {
    super(target, view);

    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(view, R.id.title_txt, "field \'titleText\'", TextView.class);
    View view1;
    // The save view is looked up once and kept in saveView, so unbind can later detach its click
    // listener.
    view1 = Utils.findRequiredView(view, R.id.txt_save, "field \'saveText\' and method \'saveValues\'");
    target.saveText = Utils.castView(view1, R.id.txt_save, "field \'saveText\'", TextView.class);
    saveView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.saveValues();
      }
    });
  }

  @Override
  public void unbind() {
    ControllerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.titleText = null;
    target.saveText = null;

    saveView.setOnClickListener(null);
    saveView = null;

    super.unbind();
  }
}
