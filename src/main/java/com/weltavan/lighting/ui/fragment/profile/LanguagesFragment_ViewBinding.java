/*
 * Binds LanguagesFragment's title_txt and languages views from the layout into its fields, failing
 * if either is missing. unbind clears them and the stored target, then calls the base class.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class LanguagesFragment_ViewBinding extends BaseFragment_ViewBinding {
  private LanguagesFragment target;

  public LanguagesFragment_ViewBinding(LanguagesFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'",
        TextView.class);
    target.languages = Utils.findRequiredViewAsType(source, R.id.languages, "field 'languages'",
        RecyclerView.class);
  }

  @Override
  public void unbind() {
    LanguagesFragment target = this.target;
    // Because target is nulled first, calling unbind twice throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.languages = null;

    super.unbind();
  }
}
