/*
 * Binds ControllablesFragment's title_txt and types views from the inflated layout into its
 * fields, failing if either is missing. unbind clears those fields and the stored target before
 * the base class unbinds.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class ControllablesFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ControllablesFragment target;

  public ControllablesFragment_ViewBinding(ControllablesFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'",
        TextView.class);
    target.types = Utils.findRequiredViewAsType(source, R.id.types, "field 'types'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ControllablesFragment target = this.target;
    // The target is nulled before the fields are cleared, so a second unbind call throws here
    // instead of touching the fragment again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.types = null;

    super.unbind();
  }
}
