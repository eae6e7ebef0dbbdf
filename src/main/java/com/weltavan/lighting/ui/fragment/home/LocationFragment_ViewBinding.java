/*
 * Butter Knife binding for LocationFragment. The constructor finds each required view by id,
 * stores it in the fragment's fields, and attaches debouncing click listeners to save, rename,
 * share and delete, each calling the matching fragment method. unbind nulls those fields, detaches
 * the listeners, and must run only once.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.google.android.gms.maps.MapView;

public class LocationFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Cleared by unbind; a null value here marks the bindings as already released.
   */
  private LocationFragment target;

  private View renameView;

  private View shareView;

  private View saveView;

  private View deleteView;

  public LocationFragment_ViewBinding(final LocationFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'nameText'", TextView.class);
    target.addressText = Utils.findRequiredViewAsType(source, R.id.txt_address, "field 'addressText'", TextView.class);
    target.houseNumberText = Utils.findRequiredViewAsType(source, R.id.txt_house_number, "field 'houseNumberText'", TextView.class);
    target.postcodeText = Utils.findRequiredViewAsType(source, R.id.txt_postcode, "field 'postcodeText'", TextView.class);
    target.locationMap = Utils.findRequiredViewAsType(source, R.id.map_location, "field 'locationMap'", MapView.class);
    target.shareLayout = Utils.findRequiredViewAsType(source, R.id.layout_share, "field 'shareLayout'", LinearLayout.class);
    // The save view is both a field and a click target, so it is found once and then cast for the
    // field.
    view = Utils.findRequiredView(source, R.id.txt_save, "field 'saveButton' and method 'saveLocation'");
    target.saveButton = Utils.castView(view, R.id.txt_save, "field 'saveButton'", TextView.class);
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveLocation();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_name, "method 'rename'");
    renameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rename();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_share, "method 'shareLocation'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareLocation();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete, "method 'deleteLocation'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteLocation();
      }
    });
  }

  @Override
  public void unbind() {
    LocationFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.nameText = null;
    target.addressText = null;
    target.houseNumberText = null;
    target.postcodeText = null;
    target.locationMap = null;
    target.shareLayout = null;
    target.saveButton = null;

    // Detaching the listeners drops their references to the fragment held through target.
    saveView.setOnClickListener(null);
    saveView = null;
    renameView.setOnClickListener(null);
    renameView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;

    super.unbind();
  }
}
