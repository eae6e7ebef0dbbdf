/*
 * Finds the title and list views WifisFragment uses and routes clicks on the refresh image to its
 * refresh method through a debouncing listener. unbind nulls the fields and removes that listener.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class WifisFragment_ViewBinding extends BaseFragment_ViewBinding {
  private WifisFragment target;

  /**
   * Kept only so unbind can detach the click listener.
   */
  private View refreshView;

  public WifisFragment_ViewBinding(final WifisFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'", TextView.class);
    target.wifis = Utils.findRequiredViewAsType(source, R.id.wifis, "field 'wifis'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.img_refresh, "method 'refresh'");
    refreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.refresh();
      }
    });
  }

  @Override
  public void unbind() {
    WifisFragment target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.wifis = null;

    refreshView.setOnClickListener(null);
    refreshView = null;

    super.unbind();
  }
}
