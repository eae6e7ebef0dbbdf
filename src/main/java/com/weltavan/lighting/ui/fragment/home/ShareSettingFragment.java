/*
 * Lets the current location create a time-limited share, show it as a QR code, and then export
 * that code as a PNG through the system share sheet. initViews sets the defaults: access index 2
 * and an expiry two hours from now. The access picker and the expiry bottom sheet then edit these
 * through the shared fields accessLevelIndex and expiryCalendar. Tapping generate passes both
 * values to FetchLocationByDateTask. Its callback encodes the returned share id and a
 * server-region suffix into a bitmap, then swaps the generate button for the QR block and the
 * share button. The share button becomes visible only on that success path, which is also where
 * qrCodeBitmap is assigned.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Share;
import com.weltavan.lighting.task.FetchLocationByDateTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.LockedBottomSheetLayout;
import com.weltavan.lighting.ui.common.NumberPickerDialogFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.common.adapters.DateAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShareSettingFragment extends BaseFragment {

    @BindView(R.id.title_txt)
    TextView titleText;

    @BindView(R.id.txt_name)
    TextView nameText;

    @BindView(R.id.txt_access)
    TextView accessText;

    @BindView(R.id.txt_expiry)
    TextView expiryText;

    @BindView(R.id.layout_qrcode)
    LinearLayout qrcodeLayout;

    @BindView(R.id.img_qrcode)
    ImageView qrcodeImage;

    @BindView(R.id.txt_expiry_date)
    TextView expiryDateText;

    @BindView(R.id.btn_generate)
    Button generateButton;

    @BindView(R.id.btn_share)
    Button shareButton;

    @BindView(R.id.layout_bottom)
    LockedBottomSheetLayout bottomSheetLayout;

    /**
     * Loaded once in initViews. Its name fills the header, and its object id names the exported
     * PNG file.
     */
    private Location2 currentUser;

    /**
     * Labels indexed by accessLevelIndex in the order admin, manager, user. Reordering them
     * changes which level a given index shows.
     */
    private String[] accessLevelNames;

    /**
     * Chosen access index. The picker bounds keep it within 0..2, and it is passed unchanged to
     * FetchLocationByDateTask.
     */
    private int accessLevelIndex;

    /**
     * The one mutable expiry instant shared by the summary labels, the bottom-sheet pickers and
     * the generate task. The sheet writes into it as pickers move, so edits stay here even when
     * the sheet is closed with cancel. In that case the labels outside the sheet keep their old
     * text.
     */
    private Calendar expiryCalendar;

    private SimpleDateFormat dateFormat = AppUtils.getDateTimeFormat();

    private ProgressDialogManager progressDialog;

    /**
     * Assigned only in onLoaded after a successful QR build. shareQrCode compresses this bitmap.
     */
    private Bitmap qrCodeBitmap;

    private AppPreferences preferences;

    /**
     * Replaced each time the expiry sheet opens, so refreshDateSelection always works on the
     * adapter of the sheet on screen.
     */
    private DateAdapter dateAdapter;

    public static ShareSettingFragment newInstance() {
        return new ShareSettingFragment();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {

        super.onFragmentResult(requestCode, resultCode, data);

        // 0x20 is the request code given to setTargetFragment in toggleAccessSelection. The picker
        // returns the chosen index under the key "number".
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0x20) {
                accessLevelIndex = data.getInt("number");
                accessText.setText(accessLevelNames[accessLevelIndex]);
            }
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews() {

        currentUser = LightingQueries.getCurrentLocation();

        titleText.setText(R.string.share_management);

        nameText.setText(currentUser.getName());

        // Starts two hours ahead, rolling into the next day when needed. For example, opening at
        // 14:10 gives 16:10, and opening at 23:30 gives 01:30 on the following day.
        expiryCalendar = Calendar.getInstance();
        expiryCalendar.add(Calendar.HOUR_OF_DAY, 2);


        expiryText.setText(dateFormat.format(expiryCalendar.getTime()));

        expiryDateText.setText(getString(R.string.qrcode_expiry_date, dateFormat.format(expiryCalendar.getTime())));

        qrcodeLayout.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        generateButton.setVisibility(View.VISIBLE);

        accessLevelNames = new String[] {
                getString(R.string.access_level_admin),
                getString(R.string.access_level_manager),
                getString(R.string.access_level_user)
        };

        // Defaults to index 2, the last entry in accessLevelNames.
        accessLevelIndex = 2;
        accessText.setText(accessLevelNames[2]);

        progressDialog = ProgressDialogManager.getInstance();

        preferences = new AppPreferences(getContext());
    }

    @Override
    protected void initArguments() {


    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_setting;
    }

    @OnClick(R.id.btn_generate)
    void generateQRCode() {

        progressDialog.show(getContext());

        // Read once per tap and made final so the callback can use the value that was current when
        // the request started.
        final String type = preferences.getParseServerLocation();

        FetchLocationByDateTask fetchLocationByDateTask =
                new FetchLocationByDateTask(getContext(), currentUser, accessLevelIndex, expiryCalendar.getTime(),
                        new FetchLocationByDateTask.LocationByDateCallback() {

                            @Override
                            public void onLoaded(Share share) {
                                try {
                                    // The payload is "CLS:" plus the share object id, then ":SG"
                                    // when the server location equals "sg" and ":CN" for any other
                                    // value. For example, id abc123 with location "sg" gives
                                    // "CLS:abc123:SG".
                                    String data = "CLS:" + share.getObjectId();
                                    if (type.equals("sg")) {
                                        data += ":SG";
                                    } else {
                                        data += ":CN";
                                    }
                                    qrCodeBitmap = AppUtils.createQrCode(getContext(), data,300);
                                    qrcodeImage.setImageBitmap(qrCodeBitmap);
                                    qrcodeLayout.setVisibility(View.VISIBLE);
                                    shareButton.setVisibility(View.VISIBLE);
                                    generateButton.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    com.orhanobut.logger.Logger.e(e, "Failed to generate QRCode");
                                    AppUtils.showToastResource(getContext(), R.string.err_new_share);
                                }
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onEmpty() {
                                // The task reported no share, so the dialog is closed and the same
                                // error toast as a failed build is shown.
                                progressDialog.dismiss();
                                AppUtils.showToastResource(getContext(), R.string.err_new_share);
                            }
                        });
        fetchLocationByDateTask.execute();
    }

    @OnClick(R.id.btn_share)
    void shareQrCode() {

        try {
            // Targets a folder named after the app inside the public Pictures directory.
            File pictureDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES + File.separator + getResources().getString(R.string.app_name)
            );

            if (!pictureDirectory.exists()) {
                // mkdir creates only the last level of the path, so this relies on the public
                // Pictures directory already existing.
                pictureDirectory.mkdir();
            }

            // Named by the current location's object id, so each new export for the same location
            // overwrites the previous PNG.
            String path = pictureDirectory.getPath() + File.separator + currentUser.getObjectId() + ".png";

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            AppUtils.writeBytesToFile(baos.toByteArray(), path);

            // Registers the file with the media store. The content Uri handed to the callback is
            // what gets attached to the share intent, not the file path.
            MediaScannerConnection.scanFile(getContext(),
                new String[]{ path }, new String[]{ "image/*" },
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        // Runs only after the scan finishes. Exceptions thrown here happen later
                        // and are not caught by the surrounding try.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(share,
                                getResources().getString(R.string.share_to)));
                    }
                });
        } catch (Exception e) {
            com.orhanobut.logger.Logger.e(e, "Failed to share QRCode");
            AppUtils.showToastResource(getContext(), R.string.err_share_qrcode);
        }
    }

    @OnClick(R.id.btn_access)
    void toggleAccessSelection() {

        // Opens on the current index, so an unchanged confirmation returns the same value.
        NumberPickerDialogFragment numberPickerDialogFragment =
                NumberPickerDialogFragment.newInstance(
                        accessLevelIndex, 0, 2, accessLevelNames);
        numberPickerDialogFragment.setTargetFragment(this, 0x20);
        // Shows the picker over the current index with bounds 0..2; the answer comes back through
        // onFragmentResult.
        numberPickerDialogFragment.show(getFragmentManager(), getString(R.string.access_level));
    }

    // Recolors the picker text and wheel paint and hides the selection divider via reflection.
    private void setPickerTextColor(NumberPicker picker, int textColor) {

        // The reflection below runs once for each EditText child found.
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    ((EditText) child).setTextColor(textColor);
                    picker.invalidate();
                    // getDeclaredField looks only at the exact runtime class. For a NumberPicker
                    // subclass the lookup throws, and the empty catch skips the recoloring.
                    Field selectorWheelPaintField = picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    // Saves the previous accessibility flag so it can be restored after the
                    // private field is touched.
                    boolean accessibility = selectorWheelPaintField.isAccessible();
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(picker)).setColor(textColor);
                    selectorWheelPaintField.setAccessible(accessibility);
                    picker.invalidate();

                    Field selectionDividerField = picker.getClass()
                            .getDeclaredField("mSelectionDivider");
                    accessibility = selectionDividerField.isAccessible();
                    selectionDividerField.setAccessible(true);
                    // Setting the divider drawable to null removes the lines drawn around the
                    // selected value.
                    selectionDividerField.set(picker, null);
                    selectionDividerField.setAccessible(accessibility);
                    picker.invalidate();
                } catch (Exception e) {}
            }
        }
    }

    @OnClick(R.id.btn_expiry)
    void toggleEditExpiry() {

        // Inflated with the sheet as parent for layout params but not attached; showWithSheetView
        // attaches it at the end of this method.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_expiry_date, bottomSheetLayout, false);
        TextView cancelView = dialogView.findViewById(R.id.btn_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is opened with setCanDismiss(false), so both buttons re-enable
                // dismissal before calling dismissSheet.
                bottomSheetLayout.setCanDismiss(true);
                bottomSheetLayout.dismissSheet();
            }
        });

        Button selectButton = dialogView.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetLayout.setCanDismiss(true);
                bottomSheetLayout.dismissSheet();
                // Select only copies the current expiryCalendar into the outer labels, because the
                // pickers and date list have already written to it.
                expiryText.setText(dateFormat.format(expiryCalendar.getTime()));
                expiryDateText.setText(getString(R.string.qrcode_expiry_date, dateFormat.format(expiryCalendar.getTime())));
            }
        });

        final TextView expiryTextView = dialogView.findViewById(R.id.txt_expiry);
        expiryTextView.setText(dateFormat.format(expiryCalendar.getTime()));

        List<Calendar> daySource = new ArrayList<>();

        // Builds 30 days starting today: index 0 is today and index 29 is 29 days ahead. Each
        // entry carries the current time of day, but only its date fields are used.
        for (int i = 0; i < 30; i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, i);
            daySource.add(calendar);
        }

        dateAdapter = new DateAdapter(getContext(), new DateAdapter.DateSelectionListener() {
            @Override
            public void onDateSelected(final int index, final int previousIndex, Calendar calendar) {

                // Copies only year, month and day, so the hour and minute from the pickers are
                // kept. For example, expiry 16:10 today plus picking tomorrow gives 16:10
                // tomorrow.
                expiryCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                expiryCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                expiryCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                expiryTextView.setText(dateFormat.format(expiryCalendar.getTime()));

                // Posts through the activity so the adapter is updated on the UI thread.
                // runOnUiThread runs the task at once when it is already on that thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDateSelection(index, previousIndex);
                    }
                });
            }
        });
        dateAdapter.setDates(daySource);
        RecyclerView dateRecyclerView = dialogView.findViewById(R.id.dates);
        dateRecyclerView.setAdapter(dateAdapter);

        NumberPicker hour = dialogView.findViewById(R.id.picker_hour);
        hour.setMinValue(0);
        hour.setMaxValue(23);
        // Starts on the expiry hour, so the wheel matches the time shown in the sheet.
        hour.setValue(expiryCalendar.get(Calendar.HOUR_OF_DAY));
        hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int j) {
                int value = numberPicker.getValue();
                // Writes straight into expiryCalendar, so the change is kept whether the sheet
                // closes with select or cancel.
                expiryCalendar.set(Calendar.HOUR_OF_DAY, value);
                expiryTextView.setText(dateFormat.format(expiryCalendar.getTime()));
            }
        });

        // Labels "00" to "23". setDisplayedValues needs at least maxValue - minValue + 1 entries,
        // which is 24 for the range 0..23.
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = String.format("%02d", i);
        }

        hour.setDisplayedValues(hours);
        // Blocks focus on the inner text field, so values can be scrolled but not typed.
        hour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setPickerTextColor(hour, getResources().getColor(R.color.colorPrimary));

        NumberPicker minute = dialogView.findViewById(R.id.picker_minute);
        minute.setMinValue(0);
        minute.setMaxValue(59);
        minute.setValue(expiryCalendar.get(Calendar.MINUTE));
        minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int j) {
                int value = numberPicker.getValue();
                // Same pattern as the hour picker: the minute field is updated in place and the
                // sheet's preview refreshes.
                expiryCalendar.set(Calendar.MINUTE, value);
                expiryTextView.setText(dateFormat.format(expiryCalendar.getTime()));
            }
        });
        minute.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setPickerTextColor(minute, getResources().getColor(R.color.colorPrimary));

        // Sixty zero-padded labels matching the minute range 0..59.
        String[] minutes = new String[60];
        for (int i = 0; i < 60; i++) {
            minutes[i] = String.format("%02d", i);
        }

        minute.setDisplayedValues(minutes);

        // Locked before showing, so only the cancel and select buttons, which unlock it first,
        // close the sheet from this code.
        bottomSheetLayout.setCanDismiss(false);
        bottomSheetLayout.showWithSheetView(dialogView);
        bottomSheetLayout.setScrollContainer(false);
    }

    /**
     * Passes the new index and then the previous one to the adapter, so both the newly chosen row
     * and the old row are refreshed.
     */
    private void refreshDateSelection(int index, int prevIndex) {
        dateAdapter.select(index);
        dateAdapter.select(prevIndex);
    }
}
