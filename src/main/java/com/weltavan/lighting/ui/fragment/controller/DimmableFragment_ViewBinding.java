/*
 * Binds the dimmer screen's views for DimmableFragment after the parent binding has bound its own
 * fields. The constructor looks up the seek arc, the plus and minus images and the progress text
 * in the inflated view, and wires the plus and minus clicks to target.plus() and target.minus().
 * unbind() clears all of this and then lets the parent unbind.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.triggertrap.seekarc.SeekArc;

public class DimmableFragment_ViewBinding extends ControllerFragment_ViewBinding {
  private DimmableFragment target;

  private View plusView;

  private View minusView;

  public DimmableFragment_ViewBinding(final DimmableFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.seekArc = Utils.findRequiredViewAsType(source, R.id.seekarc, "field 'seekArc'", SeekArc.class);
    // One lookup serves both the plusImage field and the click handler, and the view is kept in
    // plusView so unbind can detach its listener later.
    view = Utils.findRequiredView(source, R.id.plus, "field 'plusImage' and method 'plus'");
    target.plusImage = Utils.castView(view, R.id.plus, "field 'plusImage'", ImageView.class);
    plusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.plus();
      }
    });
    view = Utils.findRequiredView(source, R.id.minus, "field 'minusImage' and method 'minus'");
    target.minusImage = Utils.castView(view, R.id.minus, "field 'minusImage'", ImageView.class);
    minusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.minus();
      }
    });
    target.progressText = Utils.findRequiredViewAsType(source, R.id.txt_progress, "field 'progressText'", TextView.class);
  }

  @Override
  public void unbind() {
    DimmableFragment target = this.target;
    // Because target is cleared on the first call, a second unbind throws instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.seekArc = null;
    target.plusImage = null;
    target.minusImage = null;
    target.progressText = null;

    // Removing the listeners cuts the link from the views back to the fragment held by the
    // anonymous click handlers.
    plusView.setOnClickListener(null);
    plusView = null;
    minusView.setOnClickListener(null);
    minusView = null;

    // The parent is unbound last, after this class has cleared its own fields.
    super.unbind();
  }
}
