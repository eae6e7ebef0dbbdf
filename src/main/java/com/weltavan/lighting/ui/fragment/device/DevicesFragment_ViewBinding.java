/*
 * Binds DevicesFragment's views after inflation and connects the scan image to addDevice; unbind
 * clears all of it. The constructor sets seven fields and keeps the clickable view in scanView, so
 * unbind can detach its listener.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class DevicesFragment_ViewBinding extends BaseFragment_ViewBinding {
  private DevicesFragment target;

  private View scanView;

  public DevicesFragment_ViewBinding(final DevicesFragment target, View source) {
    super(target, source);

    this.target = target;

    target.noDataLayout = Utils.findRequiredViewAsType(source, R.id.no_data_layout, "field 'noDataLayout'", LinearLayout.class);
    target.dataLayout = Utils.findRequiredViewAsType(source, R.id.data_layout, "field 'dataLayout'", LinearLayout.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'", TextView.class);
    target.remoteModeText = Utils.findRequiredViewAsType(source, R.id.txt_remote_mode, "field 'remoteModeText'", TextView.class);
    target.backImage = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'backImage'", ImageView.class);
    View view;
    // The scan image is both a field and the click target, so it is found once as a plain View and
    // then cast. A different view type at that id makes castView throw.
    view = Utils.findRequiredView(source, R.id.img_qrcode, "field 'scanImage' and method 'addDevice'");
    target.scanImage = Utils.castView(view, R.id.img_qrcode, "field 'scanImage'", ImageView.class);
    scanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addDevice();
      }
    });
    target.types = Utils.findRequiredViewAsType(source, R.id.types, "field 'types'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    DevicesFragment target = this.target;
    // A second unbind throws because the first one nulled the target. The super call at the end
    // clears the base fragment's bindings after this class's own.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noDataLayout = null;
    target.dataLayout = null;
    target.titleView = null;
    target.remoteModeText = null;
    target.backImage = null;
    target.scanImage = null;
    target.types = null;

    scanView.setOnClickListener(null);
    scanView = null;

    super.unbind();
  }
}
