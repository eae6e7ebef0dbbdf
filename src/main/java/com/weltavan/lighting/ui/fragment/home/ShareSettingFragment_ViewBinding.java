/*
 * Connects ShareSettingFragment's annotated fields and click handlers to the views of its inflated
 * layout, and releases them again. The constructor first lets the base binding run, then looks up
 * each required view by id, casts it and stores it on the fragment. For the four buttons it also
 * installs a DebouncingOnClickListener that calls the matching fragment method. unbind clears the
 * same fields and listeners before delegating to the base class, and may run only once per
 * binding.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.weltavan.lighting.ui.common.LockedBottomSheetLayout;

public class ShareSettingFragment_ViewBinding extends BaseFragment_ViewBinding {

  /**
   * Held so unbind can reach the fragment. A null value marks the binding as already cleared.
   */
  private ShareSettingFragment target16;

  /**
   * Kept so unbind can remove the listener. The access and expiry buttons have no fields on the
   * fragment, so references like these are the only way back to them.
   */
  private View generateView;

  private View shareView;

  private View accessView;

  private View expiryView;

  public ShareSettingFragment_ViewBinding(final ShareSettingFragment target, View source) {

    // The base binding runs first so the fragment's inherited fields are set before the ones
    // below.
    super(target, source);

    this.target16 = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);

    target.nameText = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'nameText'", TextView.class);

    target.accessText = Utils.findRequiredViewAsType(source, R.id.txt_access, "field 'accessText'", TextView.class);

    target.expiryText = Utils.findRequiredViewAsType(source, R.id.txt_expiry, "field 'expiryText'", TextView.class);

    target.qrcodeLayout = Utils.findRequiredViewAsType(source, R.id.layout_qrcode, "field 'qrcodeLayout'", LinearLayout.class);

    target.qrcodeImage = Utils.findRequiredViewAsType(source, R.id.img_qrcode, "field 'qrcodeImage'", ImageView.class);

    target.expiryDateText = Utils.findRequiredViewAsType(source, R.id.txt_expiry_date, "field 'expiryDateText'", TextView.class);

    // One lookup serves both the generateButton field and the generateQRCode click handler. The
    // description string is used in the error raised when the id is missing.
    View view = Utils.findRequiredView(source, R.id.btn_generate, "field 'generateButton' and method 'generateQRCode'");

    target.generateButton = Utils.castView(view, R.id.btn_generate, "field 'generateButton'", Button.class);

    generateView = view;

    // The debouncing listener filters rapid repeat taps, so a double tap does not start two
    // generate tasks.
    view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.generateQRCode();
        }
      });

    view = Utils.findRequiredView(source, R.id.btn_share, "field 'shareButton' and method 'shareQrCode'");

    target.shareButton = Utils.castView(view, R.id.btn_share, "field 'shareButton'", Button.class);

    shareView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.shareQrCode();
        }
      });

    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.layout_bottom, "field 'bottomSheetLayout'", LockedBottomSheetLayout.class);

    // Bound only for its click, with no field assigned on the fragment.
    view = Utils.findRequiredView(source, R.id.btn_access, "method 'toggleAccessSelection'");

    accessView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.toggleAccessSelection();
        }
      });

    view = Utils.findRequiredView(source, R.id.btn_expiry, "method 'toggleEditExpiry'");

    expiryView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.toggleEditExpiry();
        }
      });
  }

  @Override
  public void unbind() {

    ShareSettingFragment target = this.target16;

    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target16 = null;

    target.titleText = null;

    target.nameText = null;

    target.accessText = null;

    target.expiryText = null;

    target.qrcodeLayout = null;

    target.qrcodeImage = null;

    target.expiryDateText = null;

    target.generateButton = null;

    target.shareButton = null;

    target.bottomSheetLayout = null;

    // Listeners are removed so the views no longer hold references to the fragment through these
    // callbacks.
    generateView.setOnClickListener(null);

    generateView = null;

    shareView.setOnClickListener(null);

    shareView = null;

    accessView.setOnClickListener(null);

    accessView = null;

    expiryView.setOnClickListener(null);

    expiryView = null;

    // The base class is released last, after this binding's own fields are cleared.
    super.unbind();
  }
}
