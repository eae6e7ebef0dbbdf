/*
 * Connects the group-devices layout to its fragment. The constructor looks up the title, the
 * device list and the add image by id, assigns them to the fragment's fields, and wires a
 * debounced click on the image to onAddClicked. unbind reverses this, clearing the fields and the
 * click listener before the base binding is released.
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

public class GroupDevicesFragment_ViewBinding extends BaseFragment_ViewBinding {
  private GroupDevicesFragment target;

  private View addImageView;

  public GroupDevicesFragment_ViewBinding(final GroupDevicesFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.devices = Utils.findRequiredViewAsType(source, R.id.devices, "field 'devices'", RecyclerView.class);
    // The view is required: a layout without img_add, or with a view of another type there, fails
    // at this lookup.
    view = Utils.findRequiredView(source, R.id.img_add, "field 'addImage' and method 'onAddClicked'");
    target.addImage = Utils.castView(view, R.id.img_add, "field 'addImage'", ImageView.class);
    addImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddClicked();
      }
    });
  }

  @Override
  public void unbind() {
    GroupDevicesFragment target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.devices = null;
    target.addImage = null;

    addImageView.setOnClickListener(null);
    addImageView = null;

    super.unbind();
  }
}
