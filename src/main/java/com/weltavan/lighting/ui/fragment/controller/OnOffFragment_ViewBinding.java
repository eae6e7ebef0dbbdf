/*
 * Binds the On and Off AlphaButtons and the pulse RecyclerView into OnOffFragment after the parent
 * binding, and routes button clicks to onClicked and offClicked. The two buttons are also held
 * here so that unbind can remove their listeners before it clears the fragment fields and releases
 * the parent binding.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.common.AlphaButton;

public class OnOffFragment_ViewBinding extends ControllerFragment_ViewBinding {
  private OnOffFragment target;

  private View onView;
  private View offView;

  public OnOffFragment_ViewBinding(final OnOffFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has the wrong type, so the fragment
    // never receives a null button.
    view = Utils.findRequiredView(source, R.id.btn_on, "field 'onButton' and method 'onClicked'");
    target.onButton = Utils.castView(view, R.id.btn_on, "field 'onButton'", AlphaButton.class);
    onView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_off, "field 'offButton' and method 'offClicked'");
    target.offButton = Utils.castView(view, R.id.btn_off, "field 'offButton'", AlphaButton.class);
    offView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.offClicked();
      }
    });
    target.pluseSelections = Utils.findRequiredViewAsType(source, R.id.pulse_selections, "field 'pluseSelections'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    OnOffFragment target = this.target;
    // A second unbind throws, because the first call sets the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.onButton = null;
    target.offButton = null;
    target.pluseSelections = null;

    // Detaching the listeners drops their reference to the fragment.
    onView.setOnClickListener(null);
    onView = null;
    offView.setOnClickListener(null);
    offView = null;

    super.unbind();
  }
}
