/*
 * Extends the base binding for RenameObjectFragment: it binds the title and new-name text views
 * and sends clicks on txt_save to rename through a debouncing listener, then reverses all of that
 * on unbind before the base class clears img_back.
 */
package com.weltavan.lighting.ui.common;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class RenameObjectFragment_ViewBinding extends BaseFragment_ViewBinding {
  private RenameObjectFragment target4;

  private View saveView;

  public RenameObjectFragment_ViewBinding(final RenameObjectFragment target4, View source) {
    super(target4, source);
    this.target4 = target4;

    target4.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'", TextView.class);
    target4.newNameText = Utils.findRequiredViewAsType(source, R.id.txt_new_name, "field 'newNameText'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.txt_save, "method 'rename'");
    // Kept so unbind can remove the listener, which would otherwise keep holding target4 through
    // the anonymous class.
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target4.rename();
      }
    });
  }

  @Override
  public void unbind() {
    RenameObjectFragment target4 = this.target4;
    // Throws if unbind is called again after target4 has been cleared.
    if (target4 == null) throw new IllegalStateException("Bindings already cleared.");
    this.target4 = null;

    target4.titleView = null;
    target4.newNameText = null;

    saveView.setOnClickListener(null);
    saveView = null;

    super.unbind();
  }
}
