/*
 * Binds AboutFragment's three text views to the layout ids and clears them again in unbind.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class AboutFragment_ViewBinding extends BaseFragment_ViewBinding {
  private AboutFragment target;

  public AboutFragment_ViewBinding(AboutFragment target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws if the id is absent or the view is not a TextView.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'", TextView.class);
    target.versionView = Utils.findRequiredViewAsType(source, R.id.version, "field 'versionView'", TextView.class);
    target.copyrightView = Utils.findRequiredViewAsType(source, R.id.copy_right, "field 'copyrightView'", TextView.class);
  }

  @Override
  public void unbind() {
    // Throws on a second call, because target is set to null the first time; the fragment's fields
    // are cleared before the base unbind.
    AboutFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.titleView = null;
    target.versionView = null;
    target.copyrightView = null;

    super.unbind();
  }
}
