/*
 * Butter Knife binder for ShareManagementFragment. It fills the fragment's seven view fields from
 * the inflated layout and wires the share button to toggleShare through a debounced listener.
 * unbind clears those fields and the listener so the fragment holds no views afterward, and it can
 * be called only once.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class ShareManagementFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Set in the constructor and nulled on unbind; a null value marks the binding as already
   * cleared.
   */
  private ShareManagementFragment target;

  /**
   * Kept only so unbind can remove its click listener, since the fragment has no field for this
   * button.
   */
  private View shareButtonView;

  /**
   * Binds all views and the share button. Utils.findRequiredViewAsType is used for views that
   * have no click handler, and the share button is only looked up to attach a debounced
   * toggleShare listener.
   */
  public ShareManagementFragment_ViewBinding(final ShareManagementFragment target,
      View source) {
    super(target, source);

    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.roomNameText = Utils.findRequiredViewAsType(source, R.id.txt_location_name, "field 'roomNameText'", TextView.class);
    target.shareCountText = Utils.findRequiredViewAsType(source, R.id.txt_share_count, "field 'shareCountText'", TextView.class);
    target.noVisitorsText = Utils.findRequiredViewAsType(source, R.id.txt_no_visitors, "field 'noVisitorsText'", TextView.class);
    target.visitors = Utils.findRequiredViewAsType(source, R.id.visitors, "field 'visitors'", RecyclerView.class);
    target.locationImage = Utils.findRequiredViewAsType(source, R.id.img_location, "field 'locationImage'", ImageView.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.layout_swipe, "field 'swipeLayout'", SwipeRefreshLayout.class);
    // Looked up with findRequiredView, which fails with the "method 'toggleShare'" description if
    // the layout has no btn_share.
    View shareButtonView = Utils.findRequiredView(source, R.id.btn_share, "method 'toggleShare'");
    this.shareButtonView = shareButtonView;
    shareButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleShare();
      }
    });
  }

  @Override
  public void unbind() {
    ShareManagementFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so any later unbind call hits the check above and throws.
    this.target = null;

    target.titleText = null;
    target.roomNameText = null;
    target.shareCountText = null;
    target.noVisitorsText = null;
    target.visitors = null;
    target.locationImage = null;
    target.swipeLayout = null;

    shareButtonView.setOnClickListener(null);
    shareButtonView = null;

    // The base class's own bindings are released after this class's.
    super.unbind();
  }
}
