/*
 * Looks up the four views RemoteControlFragment uses by id and stores them in its fields;
 * Utils.findRequiredViewAsType throws if a view is missing or has the wrong type. unbind sets them
 * back to null, and the fragment's null checks on remoteControlRadar rely on that.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.kongqw.radarscanviewlibrary.RadarScanView;

public class RemoteControlFragment_ViewBinding extends BaseFragment_ViewBinding {
  private RemoteControlFragment target;

  public RemoteControlFragment_ViewBinding(RemoteControlFragment target, View source) {
    super(target, source);

    this.target = target;

    target.remoteControlRadar = Utils.findRequiredViewAsType(source, R.id.remotecontrol_radar, "field 'remoteControlRadar'", RadarScanView.class);
    target.radarLayout = Utils.findRequiredViewAsType(source, R.id.radar_layout, "field 'radarLayout'", FrameLayout.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'", TextView.class);
    target.remoteControls = Utils.findRequiredViewAsType(source, R.id.remote_controls, "field 'remoteControls'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    RemoteControlFragment target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.remoteControlRadar = null;
    target.radarLayout = null;
    target.titleView = null;
    target.remoteControls = null;

    super.unbind();
  }
}
