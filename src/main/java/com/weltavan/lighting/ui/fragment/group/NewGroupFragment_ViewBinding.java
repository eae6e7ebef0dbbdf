/*
 * Binds the fragment's views by id, wires its back and next buttons, and undoes all of it on
 * unbind. The constructor looks up each required view and assigns it to the fragment's fields. It
 * keeps the two button views so their click listeners can be removed later. Clicks pass through
 * DebouncingOnClickListener to back() and next().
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

public class NewGroupFragment_ViewBinding extends BaseFragment_ViewBinding {
  private NewGroupFragment target;

  private View backView;

  private View nextView;

  public NewGroupFragment_ViewBinding(final NewGroupFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'nameText'", TextView.class);
    target.stepText = Utils.findRequiredViewAsType(source, R.id.txt_step, "field 'stepText'", TextView.class);
    target.devices = Utils.findRequiredViewAsType(source, R.id.devices, "field 'devices'", RecyclerView.class);
    View view;
    // One lookup serves both the backButton field and the click target for back(); the next button
    // below works the same way.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'backButton' and method 'back'");
    target.backButton = Utils.castView(view, R.id.btn_back, "field 'backButton'", Button.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'nextButton' and method 'next'");
    target.nextButton = Utils.castView(view, R.id.btn_next, "field 'nextButton'", Button.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.next();
      }
    });
  }

  @Override
  public void unbind() {
    NewGroupFragment target = this.target;
    // A second unbind throws because target was cleared by the first call; nulling fields and
    // listeners stops the fragment holding released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.nameText = null;
    target.stepText = null;
    target.devices = null;
    target.backButton = null;
    target.nextButton = null;

    backView.setOnClickListener(null);
    backView = null;
    nextView.setOnClickListener(null);
    nextView = null;

    super.unbind();
  }
}
