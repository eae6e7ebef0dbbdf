/*
 * Binds GroupsFragment's title, remote-mode text, back and add images, type list and bottom sheet
 * from its layout, and routes taps on the add image to newGroup. unbind nulls each of those
 * fields, removes the add image's listener and then lets the base class release its bindings;
 * calling it twice throws.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.flipboard.bottomsheet.BottomSheetLayout;

public class GroupsFragment_ViewBinding extends BaseFragment_ViewBinding {
  private GroupsFragment target;

  /**
   * Kept so unbind can take the click listener off the add image.
   */
  private View newGroupView;

  public GroupsFragment_ViewBinding(final GroupsFragment target, View source) {
    super(target, source);

    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'", TextView.class);
    target.remoteModeText = Utils.findRequiredViewAsType(source, R.id.txt_remote_mode, "field 'remoteModeText'", TextView.class);
    target.backImage = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'backImage'", ImageView.class);
    View view;
    // One lookup serves both the field and the click handler; castView throws if the view at this
    // id is not an ImageView.
    view = Utils.findRequiredView(source, R.id.img_new_group, "field 'newGroupImage' and method 'newGroup'");
    target.newGroupImage = Utils.castView(view, R.id.img_new_group, "field 'newGroupImage'", ImageView.class);
    newGroupView = view;
    // The debouncing listener drops a tap that arrives before the previous one has been handled,
    // so a double tap runs newGroup once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.newGroup();
      }
    });
    target.types = Utils.findRequiredViewAsType(source, R.id.types, "field 'types'", RecyclerView.class);
    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.layout_bottom, "field 'bottomSheetLayout'", BottomSheetLayout.class);
  }

  @Override
  public void unbind() {
    GroupsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes the check above throw on any later call.
    this.target = null;

    target.titleView = null;
    target.remoteModeText = null;
    target.backImage = null;
    target.newGroupImage = null;
    target.types = null;
    target.bottomSheetLayout = null;

    newGroupView.setOnClickListener(null);
    newGroupView = null;

    super.unbind();
  }
}
