/*
 * Lets the user add a shared location by reading a QR code, either decoded continuously from the
 * live camera view or from an image picked from the gallery. Both paths pause the scanner and pass
 * the text to handleScannedCode, which checks the region suffix, extracts the share code and
 * redeems it through LoadSharedLocationTask. A successful redemption sets an OK fragment result
 * from resultBundle and pops this fragment, while each failure path shows a toast and resumes the
 * scanner. initViews must run before any callback, because it creates the dialog manager, the
 * preferences and the result bundle that the other methods use.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.LoadSharedLocationTask;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Registered with the scanner as its BarcodeCallback in initViews, so barcodeResult is called for
 * each decoded code.
 */
public class NewSharedLocationFragment extends BaseFragment implements BarcodeCallback {

    @BindView(R.id.btn_camera)
    RippleButton cameraButton;
    @BindView(R.id.btn_album)
    RippleButton albumButton;
    @BindView(R.id.qrdecoderview)
    DecoratedBarcodeView qrCodeReaderView;

    private com.weltavan.lighting.ui.common.ProgressDialogManager loadingDialog;
    private com.weltavan.lighting.data.AppPreferences regionConfig;

    /**
     * Set by the gallery pick result and read again later if storage permission has to be
     * requested first.
     */
    private Uri imageUri=null;

    /**
     * Collects the values returned to the caller. Only the request-code 9 result fills it;
     * otherwise it is returned empty.
     */
    private Bundle resultBundle;

    public static NewSharedLocationFragment newInstance() {
        NewSharedLocationFragment fragment = new NewSharedLocationFragment();
        return fragment;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // On OK for request 9, the child's type and deviceid are copied into the result and this
        // fragment closes with them. Any other result for request 9 only restarts the camera
        // scanner.
        if(resultCode==Activity.RESULT_OK) {
            if(requestCode==9) {
                resultBundle.putString("type", data.getString("type"));
                resultBundle.putString("deviceid", data.getString("deviceid"));
                finishWithResult();
            }
        }
        else {
            if (requestCode == 9) {
                qrCodeReaderView.resume();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 200 is the image-pick result. The picked URI is kept in imageUri so the 201
        // permission callback can still decode it if read access must be granted first.
        if (requestCode == 200 && resultCode==Activity.RESULT_OK){
            imageUri = com.theartofdev.edmodo.cropper.CropImage.getPickImageResultUri(getContext(), data);

            if (com.theartofdev.edmodo.cropper.CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri)) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            } else {
                decodeQrFromGallery();
            }
        }
    }

    private void decodeQrFromGallery() {
        // The camera scanner is paused so it can't report another code while the picked image is
        // decoded.
        qrCodeReaderView.pause();
        loadingDialog.show(getContext());

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);

            // Holds one ARGB int per pixel, so a 1000×800 image needs an 800000-element array.
            int[] intArray = new int[bitmap.getWidth()*bitmap.getHeight()];
            //copy pixel data from the Bitmap into the 'intArray' array
            bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);

            // HybridBinarizer turns the luminance data into black and white. decode throws if it
            // finds no supported code, and that lands in the catch just like a failed bitmap load.
            BinaryBitmap bbmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();
            String text = reader.decode(bbmap).getText();

            // Dismissed before handleScannedCode because the redemption step shows the dialog
            // again itself.
            loadingDialog.dismiss();
            handleScannedCode(text);

        } catch (Exception e) {
            // Any failure, from reading the image to finding no code, shows the invalid-code toast
            // and restarts the live scanner.
            loadingDialog.dismiss();
            com.orhanobut.logger.Logger.e(e, "Error decoding barcode", e);
            com.weltavan.lighting.util.AppUtils.showToast(getContext(), getResources().getString(R.string.err_add_device)+
                    " "+getResources().getString(R.string.err_invalid_qr_code));
            qrCodeReaderView.resume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 2011 follows the camera permission request made by pinCode; once it is granted,
        // the image picker is opened.
        if(requestCode==2011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                com.theartofdev.edmodo.cropper.CropImage.startPickImageActivity(getContext(), this);
            } else {
                Toast.makeText(getContext(), R.string.err_no_permission, Toast.LENGTH_LONG).show();
            }
        }

        // Request 201 follows the storage permission request in onActivityResult. Decoding needs
        // both the grant and a URI kept from the pick.
        if(requestCode== 201) {
            boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (imageUri != null && isPermissionGranted) {
                decodeQrFromGallery();
            } else {
                Toast.makeText(getContext(), R.string.err_no_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera while the fragment is not in front; onResume starts it again.
        qrCodeReaderView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        qrCodeReaderView.resume();
    }

    @Override
    protected void loadData() {}

    @Override
    protected void initViews() {
        loadingDialog= com.weltavan.lighting.ui.common.ProgressDialogManager.getInstance();
        regionConfig=new com.weltavan.lighting.data.AppPreferences(getContext());
        // Continuous mode keeps reporting codes until pause is called, which barcodeResult does on
        // each hit.
        qrCodeReaderView.decodeContinuous(this);
        qrCodeReaderView.setStatusText(null);
        cameraButton.setSelected(true);
        albumButton.setSelected(false);
        // onFragmentResult and finishWithResult both use this bundle, so initViews must run before
        // them.
        resultBundle=new Bundle();
    }

    /**
     * Bound to the camera button. It only switches the selected state; the live scanner needs no
     * extra start.
     */
    @OnClick
    void scan() {
        cameraButton.setSelected(true);
        albumButton.setSelected(false);
    }
    /**
     * Bound to the album button. When CropImage says camera permission must be asked for
     * explicitly, the picker opens only after the grant arrives under request 2011.
     */
    @OnClick
    void pinCode(View view) {
        cameraButton.setSelected(false);
        albumButton.setSelected(true);

        if (com.theartofdev.edmodo.cropper.CropImage.isExplicitCameraPermissionRequired(getContext())) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 2011);
        } else {
            com.theartofdev.edmodo.cropper.CropImage.startPickImageActivity(getContext(), this);
        }
    }

    @Override
    protected void initArguments() {}

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_shared_location;
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> list) { }

    /**
     * Sends resultBundle back as an OK result and removes this fragment from the stack.
     */
    private void finishWithResult() {
        setFragmentResult(Activity.RESULT_OK, resultBundle);
        pop();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Paused first so continuous decoding doesn't deliver more codes while this one is checked
        // or redeemed.
        qrCodeReaderView.pause();
        handleScannedCode(result.getText());
    }

    private void handleScannedCode(String text) {
        // A server location of "sg" selects ":SG"; any other value selects ":CN".
        String suffix;
        if(regionConfig.getParseServerLocation().equals("sg")) {
            suffix=":SG";
        }
        else {
            suffix=":CN";
        }

        // With suffix ":SG", "ABCDxyz123:SG" passes because ":SG" first starts at index 10, giving
        // the code "xyz123". "AB:SG" fails because index 2 is under 4. The first occurrence of the
        // suffix ends the code.
        if(text.endsWith(suffix) && text.indexOf(suffix) >= 4) {
            // The share code lies between the 4-character prefix and the region suffix
            redeemLocationCode(text.substring(4, text.indexOf(suffix)));
        }
        else {
            com.weltavan.lighting.util.AppUtils.showToast(getContext(), getResources().getString(R.string.err_invalid_qr_code));
            qrCodeReaderView.resume();
        }
    }

    /**
     * Shows the loading dialog while the task runs. Every callback dismisses it, and only onLoaded
     * leaves the scanner paused, because the fragment is closing.
     */
    public void redeemLocationCode(String code) {
        loadingDialog.show(getContext());

        new LoadSharedLocationTask(getContext(), new LoadSharedLocationTask.SharedLocationCallback() {

            @Override
            public void onExpired() {
                loadingDialog.dismiss();
                com.weltavan.lighting.util.AppUtils.showToastResource(getContext(), R.string.err_qrcode_expired);
                qrCodeReaderView.resume();
            }

            @Override
            public void onNotFound() {
                loadingDialog.dismiss();
                com.weltavan.lighting.util.AppUtils.showToastResource(getContext(), R.string.err_share_location);
                qrCodeReaderView.resume();
            }

            @Override
            public void onAlreadyShared() {
                loadingDialog.dismiss();
                com.weltavan.lighting.util.AppUtils.showToastResource(getContext(), R.string.location_shared);
                qrCodeReaderView.resume();
            }

            @Override
            public void onLoaded(Location2 location) {
                // The loaded location is not added to the result; the caller receives resultBundle
                // as it stands.
                loadingDialog.dismiss();

                finishWithResult();
            }
        }).execute(code);
    }


}
