package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.a.a_2;
import butterknife.a.b_2;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

/**
 * Binds the views and routes clicks on the refresh image to refresh.
 */
public class WifisFragment_ViewBinding extends BaseFragment_ViewBinding {
  private WifisFragment target;

  private View refreshView;

  public WifisFragment_ViewBinding(final WifisFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleView = b_2.c(source, R.id.title_txt, "field 'titleView'", TextView.class);
    target.wifis = b_2.c(source, R.id.wifis, "field 'wifis'", RecyclerView.class);
    View view;
    view = b_2.b(source, R.id.img_refresh, "method 'refresh'");
    refreshView = view;
    view.setOnClickListener(new a_2() {
      @Override
      public void a(View clickedView) {
        target.refresh();
      }
    });
  }

  @Override
  public void a() {
    WifisFragment target = this.target;
    // Unbinding a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.wifis = null;

    // Detaching the listener means a click after unbinding can't reach refresh.
    refreshView.setOnClickListener(null);
    refreshView = null;

    super.a();
  }
}
