/*
 * Butter Knife binder for NewSharedLocationFragment. The constructor looks up the two buttons and
 * the scanner view, stores them in the fragment's fields, and attaches debounced click listeners
 * that call scan and pinCode. unbind reverses this by clearing the fields and listeners, and it
 * can run only once.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class NewSharedLocationFragment_ViewBinding extends BaseFragment_ViewBinding {
  private NewSharedLocationFragment target;

  /**
   * Kept so unbind can detach the click listeners.
   */
  private View cameraButtonView;
  private View albumButtonView;

  public NewSharedLocationFragment_ViewBinding(NewSharedLocationFragment target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredView fails with this description if the layout lacks the view.
    View cameraButtonView = Utils.findRequiredView(source, R.id.btn_camera, "field 'cameraButton' and method 'scan'");
    target.cameraButton = Utils.castView(cameraButtonView, R.id.btn_camera, "field 'cameraButton'", RippleButton.class);
    this.cameraButtonView = cameraButtonView;
    cameraButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.scan();
      }
    });
    View albumButtonView = Utils.findRequiredView(source, R.id.btn_album, "field 'albumButton' and method 'pinCode'");
    target.albumButton = Utils.castView(albumButtonView, R.id.btn_album, "field 'albumButton'", RippleButton.class);
    this.albumButtonView = albumButtonView;
    albumButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is passed through to pinCode as its argument.
        target.pinCode(v);
      }
    });
    target.qrCodeReaderView = Utils.findRequiredViewAsType(source, R.id.qrdecoderview, "field 'qrCodeReaderView'", DecoratedBarcodeView.class);
  }

  @Override
  public void unbind() {
    NewSharedLocationFragment target = this.target;
    // A second unbind throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cameraButton = null;
    target.albumButton = null;
    target.qrCodeReaderView = null;

    cameraButtonView.setOnClickListener(null);
    cameraButtonView = null;
    albumButtonView.setOnClickListener(null);
    albumButtonView = null;

    // The base binding is released last, after this class's own fields and listeners.
    super.unbind();
  }
}
