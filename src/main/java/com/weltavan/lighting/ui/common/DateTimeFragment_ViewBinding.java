/*
 * Extends the base binding for DateTimeFragment: it binds the tab layout, pager and title text,
 * and routes clicks on txt_ok to dateTimeSelected through a debouncing listener. unbind clears
 * those fields, detaches the txt_ok listener and then lets the base class release img_back.
 */
package com.weltavan.lighting.ui.common;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class DateTimeFragment_ViewBinding extends BaseFragment_ViewBinding {
  private DateTimeFragment target3;

  private View okView;

  public DateTimeFragment_ViewBinding(final DateTimeFragment target3, View source) {
    super(target3, source);
    this.target3 = target3;

    target3.datetimeTab = Utils.findRequiredViewAsType(source, R.id.datetime_tab, "field 'datetimeTab'", TabLayout.class);
    target3.datetimePager = Utils.findRequiredViewAsType(source, R.id.datetime_pager, "field 'datetimePager'", ViewPager.class);
    target3.title = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'title'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.txt_ok, "method 'dateTimeSelected'");
    // Kept so unbind can remove the listener, which would otherwise keep holding target3 through
    // the anonymous class.
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target3.dateTimeSelected();
      }
    });
  }

  @Override
  public void unbind() {
    DateTimeFragment target3 = this.target3;
    // Guarded by target3 rather than the base target, so a repeated unbind is caught here before
    // the base fields are touched.
    if (target3 == null) throw new IllegalStateException("Bindings already cleared.");
    this.target3 = null;

    target3.datetimeTab = null;
    target3.datetimePager = null;
    target3.title = null;

    okView.setOnClickListener(null);
    okView = null;

    super.unbind();
  }
}
