/*
 * Connects the delete-group layout to its fragment. The constructor looks up the title, the device
 * list and the next button by id, assigns them to the fragment's fields, and wires a debounced
 * click on the button to deleteGroup. unbind reverses this, clearing the fields and the click
 * listener before the base binding is released.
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

public class DeleteGroupFragment_ViewBinding extends BaseFragment_ViewBinding {
  private DeleteGroupFragment target;

  private View nextButtonView;

  public DeleteGroupFragment_ViewBinding(final DeleteGroupFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.devices = Utils.findRequiredViewAsType(source, R.id.devices, "field 'devices'", RecyclerView.class);
    // The view is required: a layout without btn_next, or with a view of another type there, fails
    // at this lookup.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'nextButton' and method 'deleteGroup'");
    target.nextButton = Utils.castView(view, R.id.btn_next, "field 'nextButton'", Button.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.deleteGroup();
      }
    });
  }

  @Override
  public void unbind() {
    DeleteGroupFragment target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.devices = null;
    target.nextButton = null;

    nextButtonView.setOnClickListener(null);
    nextButtonView = null;

    super.unbind();
  }
}
