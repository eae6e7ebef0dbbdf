/*
 * Butter Knife binding for NewLocationFragment. The constructor finds each required view by id,
 * stores it in the fragment's fields, and wires a debouncing click listener on the save view to
 * saveLocation. unbind nulls those fields and detaches the listener, and a second call throws
 * IllegalStateException.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.google.android.gms.maps.MapView;

public class NewLocationFragment_ViewBinding extends BaseFragment_ViewBinding {
  private NewLocationFragment target;

  private View saveView;

  public NewLocationFragment_ViewBinding(final NewLocationFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'nameText'", TextView.class);
    target.addressText = Utils.findRequiredViewAsType(source, R.id.txt_address, "field 'addressText'", TextView.class);
    target.houseNumberText = Utils.findRequiredViewAsType(source, R.id.txt_house_number, "field 'houseNumberText'", TextView.class);
    target.postcodeText = Utils.findRequiredViewAsType(source, R.id.txt_postcode, "field 'postcodeText'", TextView.class);
    target.locationMap = Utils.findRequiredViewAsType(source, R.id.map_location, "field 'locationMap'", MapView.class);
    // The save view has no fragment field and is kept here only so unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.txt_save, "method 'saveLocation'");
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveLocation();
      }
    });
  }

  @Override
  public void unbind() {
    NewLocationFragment target = this.target;
    // target is nulled on the first unbind, so a repeat call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.nameText = null;
    target.addressText = null;
    target.houseNumberText = null;
    target.postcodeText = null;
    target.locationMap = null;

    saveView.setOnClickListener(null);
    saveView = null;

    super.unbind();
  }
}
