/*
 * Binds MainActivity's tab_bottom field to the NavigationTabBar with id tab_bottom inside the
 * given source view, and clears that field again on unbind.
 */
package com.weltavan.lighting.ui.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.bottombar.NavigationTabBar;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.tab_bottom = Utils.findRequiredViewAsType(source, R.id.tab_bottom, "field 'tab_bottom'", NavigationTabBar.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tab_bottom = null;
  }
}
