/*
 * Binds a ControlConfirmationFragment after its base binding. It finds the title text and name
 * list by id into the fragment's fields, and wires debounced click listeners on the back and save
 * views to clickBack and save. It keeps both clickable views so that unbind can detach their
 * listeners.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class ControlConfirmationFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Stays non-null from construction until unbind, so it also marks whether the bindings were
   * already cleared.
   */
  private ControlConfirmationFragment target6;

  private View backButton2;

  private View saveButton;

  public ControlConfirmationFragment_ViewBinding(final ControlConfirmationFragment target, View view) {
    super(target, view);
    this.target6 = target;

    target.titleView = Utils.findRequiredViewAsType(view, R.id.title_txt, "field 'titleView'", TextView.class);
    target.nameList = Utils.findRequiredViewAsType(view, R.id.names, "field 'nameList'", RecyclerView.class);
    // Required lookups throw with the quoted description when the layout lacks the id, naming the
    // field or method that needed it.
    View clickable = Utils.findRequiredView(view, R.id.img_back, "method 'clickBack'");
    backButton2 = clickable;
    clickable.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
    clickable = Utils.findRequiredView(view, R.id.txt_save, "method 'save'");
    saveButton = clickable;
    clickable.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save();
      }
    });
  }

  @Override
  public void unbind() {
    ControlConfirmationFragment target6 = this.target6;
    if (target6 == null) {
      throw new IllegalStateException("Bindings already cleared.");
    } else {
      // Cleared first so that a second unbind hits the exception above; listeners are detached
      // before the view references are dropped, and the base binding is released last.
      this.target6 = null;
      target6.titleView = null;
      target6.nameList = null;
      backButton2.setOnClickListener(null);
      backButton2 = null;
      saveButton.setOnClickListener(null);
      saveButton = null;
      super.unbind();
    }
  }
}
