/*
 * Binds NewDeviceFragment's two mode buttons and its barcode view. Camera-button taps go to scan,
 * and album-button taps go to pinCode with the tapped view. Both clickable views are kept so
 * unbind can remove their listeners, and unbind throws if it runs twice.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class NewDeviceFragment_ViewBinding extends BaseFragment_ViewBinding {
  private NewDeviceFragment target;

  private View cameraView;

  private View albumView;

  public NewDeviceFragment_ViewBinding(final NewDeviceFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Each button is found once and then used for both the field and the listener. The description
    // string names both uses, so the exception for a missing id says which field and method needed
    // it.
    view = Utils.findRequiredView(source, R.id.btn_camera, "field 'cameraButton' and method 'scan'");
    target.cameraButton = Utils.castView(view, R.id.btn_camera, "field 'cameraButton'", RippleButton.class);
    cameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.scan();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_album, "field 'albumButton' and method 'pinCode'");
    target.albumButton = Utils.castView(view, R.id.btn_album, "field 'albumButton'", RippleButton.class);
    albumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pinCode(p0);
      }
    });
    target.qrCodeReaderView = Utils.findRequiredViewAsType(source, R.id.qrdecoderview, "field 'qrCodeReaderView'", DecoratedBarcodeView.class);
  }

  @Override
  public void unbind() {
    NewDeviceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cameraButton = null;
    target.albumButton = null;
    target.qrCodeReaderView = null;

    // The listeners capture the fragment, so they are removed before the views are dropped,
    // leaving the buttons with no reference to it.
    cameraView.setOnClickListener(null);
    cameraView = null;
    albumView.setOnClickListener(null);
    albumView = null;

    super.unbind();
  }
}
