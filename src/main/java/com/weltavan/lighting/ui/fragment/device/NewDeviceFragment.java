/*
 * Adds a device from a QR code, read either live from the camera or decoded from a picked image.
 * Both paths end in handleQrCode, which checks the text, converts 15-character codes, and starts
 * FetchDevicesTask. On success the screen hands back the type and id of the first control found;
 * on error it restarts scanning. The scanner is paused while a code is processed and resumed on
 * each failure path. resultBundle, created in initViews, is what finishWithResult returns.
 */
package com.weltavan.lighting.ui.fragment.device;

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

import com.google.zxing.common.HybridBinarizer;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Device;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.task.FetchDevicesTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.util.AppUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.List;

/**
 * 添加设备
 */
public class NewDeviceFragment extends BaseFragment implements BarcodeCallback, FetchDevicesTask.FetchDevicesCallback {

    @BindView(R.id.qrdecoderview)
    DecoratedBarcodeView qrCodeReaderView;
    @BindView(R.id.btn_camera)
    RippleButton cameraButton;
    @BindView(R.id.btn_album)
    RippleButton albumButton;

    private Uri imageUri;
    private ProgressDialogManager progressDialog;
    private Bundle resultBundle;
    private Device gateway;
    /**
     * Passes the gateway field along with the id; results come back through onDevicesLoaded or
     * onError.
     */
    private void lookupDevice(String gatewayId) {
        new FetchDevicesTask(getContext(), gateway, this).execute(gatewayId);
    }
    public static NewDeviceFragment newInstance() {
        NewDeviceFragment fragment = new NewDeviceFragment();
        return fragment;
    }

    @Override
    protected void initArguments() {
    }

    private void handleQrCode(String qrCodeText) {
        // A valid 15-character code is converted with computeCheckCode before lookup, while valid
        // codes of other lengths are looked up as read. An invalid code shows a toast and resumes
        // the scanner so the user can try again.
        if (AppUtils.isValidCode(qrCodeText)) {
            progressDialog.show(getContext());
            lookupDevice(qrCodeText.length() == 15 ? AppUtils.computeCheckCode(qrCodeText) : qrCodeText);
        } else {
            AppUtils.showToast(getContext(), getResources().getString(R.string.err_invalid_qr_code));
            qrCodeReaderView.resume();
        }
    }

    private void decodeImageFile() {
        // The live scanner is paused first so it cannot report a code while the picked image is
        // being decoded.
        qrCodeReaderView.pause();
        progressDialog.show(getContext());
        try {
            Bitmap bMap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);

            // Copies the bitmap's pixels row by row into one int array; a 1000x800 image needs
            // 800,000 entries. ZXing turns these into luminance values and then a binarized bitmap
            // for decoding.
            int[] intArray = new int[bMap.getWidth() * bMap.getHeight()];
            bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());

            RGBLuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);

            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            // decode throws when no barcode is found, which lands in the catch below. The dialog
            // is dismissed before handleQrCode, which shows it again if the code is valid.
            String qrCodeText = new MultiFormatReader().decode(bitmap).getText();
            progressDialog.dismiss();

            handleQrCode(qrCodeText);
        } catch (Exception e) {
            progressDialog.dismiss();
            com.orhanobut.logger.Logger.e(e, "Error decoding barcode", e);
            AppUtils.showToast(getContext(),
                    getResources().getString(R.string.err_add_device) + " " +
                            getResources().getString(R.string.err_invalid_qr_code));
            qrCodeReaderView.resume();
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void initViews() {
        progressDialog = ProgressDialogManager.getInstance();
        new AppPreferences(getContext());

        qrCodeReaderView.decodeContinuous(this);
        qrCodeReaderView.setStatusText(null);
        cameraButton.setSelected(true);
        albumButton.setSelected(false);

        resultBundle = new Bundle();


    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_device;
    }

    @OnClick
    void pinCode(View view) {
        // Album path. If explicit camera permission is needed, it asks first with request 2011,
        // and a grant opens the picker from onRequestPermissionsResult; otherwise the picker opens
        // at once.
        cameraButton.setSelected(false);
        albumButton.setSelected(true);

        if (CropImage.isExplicitCameraPermissionRequired(getContext()))
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 2011);
        else
            CropImage.startPickImageActivity(getContext(), this);
    }

    @OnClick
    void scan() {
        cameraButton.setSelected(true);
        albumButton.setSelected(false);
    }

    /**
     * Returns RESULT_OK with whatever resultBundle holds and closes this screen; DevicesFragment
     * reads this as its request 5.
     */
    private void finishWithResult() {
        setFragmentResult(
                Activity.RESULT_OK,
                resultBundle
        );
        pop();
    }

    @Override
    public void onError(Exception e) {
        progressDialog.dismiss();

        AppUtils.showToast(getContext(), getResources().getString(R.string.err_add_device));
        qrCodeReaderView.resume();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A successful request 9 passes its type and device id straight through, while a
                // non-OK result only resumes the scanner.
                case 9:
                    resultBundle.putString("type", data.getString("type"));
                    resultBundle.putString("deviceid", data.getString("deviceid"));
                    finishWithResult();
                    break;
            }
        } else {
            switch (requestCode) {
                case 9:
                    qrCodeReaderView.resume();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request 200 is the picker's result. If reading the returned URI needs storage
        // permission, decoding waits for the grant under request 201.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                imageUri = CropImage.getPickImageResultUri(getContext(), result);
                if (CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri)) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                } else {
                    decodeImageFile();
                }
            }
        }
    }

    @Override
    public void onDevicesLoaded(List<Control> controls) {
        progressDialog.dismiss();

        // When no controls are found the result is still RESULT_OK but carries no type, so
        // DevicesFragment only reloads without selecting anything.
        if (controls.size() > 0) {
            resultBundle.putString("type", controls.get(0).getType());
            resultBundle.putString("deviceid", controls.get(0).getDeviceId());
        }
        finishWithResult();
    }

    @Override
    public void onPause() {
        super.onPause();
        qrCodeReaderView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Both requests need a non-empty result array whose first entry is granted. Request 201
        // also needs the image URI saved by onActivityResult.
        if (requestCode == 2011) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                CropImage.startPickImageActivity(getContext(), this);
            } else {
                // Permission denied
                Toast.makeText(getContext(), R.string.err_no_permission, Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == 201) {
            // If request is cancelled, the result arrays are empty.
            if (imageUri != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                decodeImageFile();
            } else {
                // Permission denied
                Toast.makeText(getContext(), R.string.err_no_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        qrCodeReaderView.resume();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Pausing before handling stops continuous decoding from reporting the same code again
        // while the lookup runs.
        qrCodeReaderView.pause();
        handleQrCode(result.getText());
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> results) {
    }
}
