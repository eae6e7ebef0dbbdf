/*
 * Connects HomeFragment to its layout: each id is looked up in the source view and assigned to the
 * matching fragment field, and four views get click listeners that call the fragment's handler
 * methods. The clickable views are kept in fields so unbind can detach their listeners. unbind
 * clears the fragment's bound fields and listeners in one pass and may only run once per binding.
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
import com.weltavan.lighting.libs.avatarview.views.AvatarView;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.flipboard.bottomsheet.BottomSheetLayout;

public class HomeFragment_ViewBinding extends BaseFragment_ViewBinding {
    private HomeFragment target;

    private View newLocationView;
    private View currentLocationView;
    private View changePhotoView;
    private View advanceView;

    /**
     * findRequiredView and findRequiredViewAsType fail when an id is missing from the layout or
     * has the wrong type; the quoted descriptions name the field or method in that error.
     */
    public HomeFragment_ViewBinding(final HomeFragment target, View source) {
        super(target, source);

        this.target = target;

        target.homeImage = Utils.findRequiredViewAsType(source, R.id.img_bg_home, "field 'homeImage'", ImageView.class);

        View view;
        // This one view is both a field and a click target, so it is looked up once, cast for the
        // field, and kept for unbind.
        view = Utils.findRequiredView(source, R.id.img_new_location, "field 'newLocationImage' and method 'newLocation'");
        target.newLocationImage = Utils.castView(view, R.id.img_new_location, "field 'newLocationImage'", ImageView.class);
        newLocationView = view;
        // ButterKnife's debouncing listener drops further clicks until the current one is handled,
        // so a double tap calls newLocation once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.newLocation();
            }
        });

        target.nameText = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'nameText'", TextView.class);
        target.dayText = Utils.findRequiredViewAsType(source, R.id.txt_day, "field 'dayText'", TextView.class);
        target.dateText = Utils.findRequiredViewAsType(source, R.id.txt_date, "field 'dateText'", TextView.class);
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.img_avatar, "field 'avatarView'", AvatarView.class);
        target.locations = Utils.findRequiredViewAsType(source, R.id.locations, "field 'locations'", RecyclerView.class);
        target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.layout_swipe, "field 'swipeLayout'", SwipeRefreshLayout.class);
        target.locationImage = Utils.findRequiredViewAsType(source, R.id.img_location, "field 'locationImage'", ImageView.class);
        target.locationNameText = Utils.findRequiredViewAsType(source, R.id.txt_location_name, "field 'locationNameText'", TextView.class);
        target.locationAddressText = Utils.findRequiredViewAsType(source, R.id.txt_location_address, "field 'locationAddressText'", TextView.class);
        target.deviceCountText = Utils.findRequiredViewAsType(source, R.id.txt_device_count, "field 'deviceCountText'", TextView.class);
        target.multiDeviceCountText = Utils.findRequiredViewAsType(source, R.id.txt_multi_device_count, "field 'multiDeviceCountText'", TextView.class);
        target.sceneCountText = Utils.findRequiredViewAsType(source, R.id.txt_scene_count, "field 'sceneCountText'", TextView.class);
        target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.layout_bottom, "field 'bottomSheetLayout'", BottomSheetLayout.class);

        // The remaining three views are click targets only: each is kept for unbind and forwards
        // to its fragment method.
        view = Utils.findRequiredView(source, R.id.layout_current_location, "method 'currentLocationClicked'");
        currentLocationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.currentLocationClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_change_photo, "method 'changeCurrentLocationPhoto'");
        changePhotoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.changeCurrentLocationPhoto();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_advance, "method 'showAdvance'");
        advanceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.showAdvance();
            }
        });
    }

    @Override
    public void unbind() {
        HomeFragment target = this.target;
        // Clearing target first makes a second unbind fail with this exception rather than nulling
        // fields twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling the fields lets HomeFragment's null check on locationImage skip repainting after
        // unbinding.
        target.homeImage = null;
        target.newLocationImage = null;
        target.nameText = null;
        target.dayText = null;
        target.dateText = null;
        target.avatarView = null;
        target.locations = null;
        target.swipeLayout = null;
        target.locationImage = null;
        target.locationNameText = null;
        target.locationAddressText = null;
        target.deviceCountText = null;
        target.multiDeviceCountText = null;
        target.sceneCountText = null;
        target.bottomSheetLayout = null;

        // Listeners are detached from the saved views so they no longer hold the fragment after
        // unbinding.
        newLocationView.setOnClickListener(null);
        newLocationView = null;
        currentLocationView.setOnClickListener(null);
        currentLocationView = null;
        changePhotoView.setOnClickListener(null);
        changePhotoView = null;
        advanceView.setOnClickListener(null);
        advanceView = null;

        // The parent binding is released last, after this class's own fields.
        super.unbind();
    }
}
