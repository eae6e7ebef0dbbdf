/*
 * Binds CurtainFragment's on, off and stop buttons, seek bar and label after the base binding has
 * set up the title and save views. Each button gets a debouncing click listener that forwards to
 * its handler, and is kept in a field so unbind can detach it. unbind clears the fragment's
 * fields, detaches the three listeners, then calls the base unbind; a second call throws
 * IllegalStateException before anything is touched.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.common.AlphaButton;

public class CurtainFragment_ViewBinding extends ControllerFragment_ViewBinding {
  /**
   * Its own target reference, apart from the base class's, so each level checks and clears its own
   * bindings.
   */
  private CurtainFragment target;

  private View onView;

  private View offView;

  private View stopView;

  public CurtainFragment_ViewBinding(final CurtainFragment target, View view) {
    super(target, view);

    this.target = target;

    View view1;
    // One lookup serves both the field and the click listener; castView then checks the view's
    // type.
    view1 = Utils.findRequiredView(view, R.id.btn_on, "field \'onButton\' and method \'onClicked\'");
    target.onButton = Utils.castView(view1, R.id.btn_on, "field \'onButton\'", AlphaButton.class);
    onView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClicked();
      }
    });
    view1 = Utils.findRequiredView(view, R.id.btn_off, "field \'offButton\' and method \'offClicked\'");
    target.offButton = Utils.castView(view1, R.id.btn_off, "field \'offButton\'", AlphaButton.class);
    offView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.offClicked();
      }
    });
    view1 = Utils.findRequiredView(view, R.id.btn_stop, "field \'stopButton\' and method \'stopClicked\'");
    target.stopButton = Utils.castView(view1, R.id.btn_stop, "field \'stopButton\'", AlphaButton.class);
    stopView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.stopClicked();
      }
    });
    // The seek bar and label get no listener here; the fragment attaches the seek bar listener in
    // initViews.
    target.seekBar = Utils.findRequiredViewAsType(view, R.id.seekbar, "field \'seekBar\'", SeekBar.class);
    target.seekbarText = Utils.findRequiredViewAsType(view, R.id.txt_seekbar, "field \'seekbarText\'", TextView.class);
  }

  @Override
  public void unbind() {
    CurtainFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.onButton = null;
    target.offButton = null;
    target.stopButton = null;
    target.seekBar = null;
    target.seekbarText = null;

    onView.setOnClickListener(null);
    onView = null;
    offView.setOnClickListener(null);
    offView = null;
    stopView.setOnClickListener(null);
    stopView = null;

    super.unbind();
  }
}
