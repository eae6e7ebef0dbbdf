/*
 * Binds DeviceGroupsFragment's title text and groups RecyclerView on top of the base fragment
 * binding, and clears them again in unbind, which throws if called twice.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class DeviceGroupsFragment_ViewBinding extends BaseFragment_ViewBinding {
  private DeviceGroupsFragment target;

  public DeviceGroupsFragment_ViewBinding(DeviceGroupsFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.groups = Utils.findRequiredViewAsType(source, R.id.groups, "field 'groups'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    DeviceGroupsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // These fields are nulled before the base clears its own, so the fragment holds no views of
    // the discarded layout.
    target.titleText = null;
    target.groups = null;

    super.unbind();
  }
}
