/*
 * Shows one lighting device's settings and runs its maintenance actions: rename, setup or
 * calibrate, ramp, power-on values, lock mode, group list, clear, reset and delete. The device
 * arrives as a parcelable argument, initViews prepares the commander, scanner, handler, dates and
 * result bundle, and loadData fills the views by product type. Child screens and dialogs report
 * back through onFragmentResult, keyed by the request code each was started with. Clear and reset
 * pass a password dialog, then a BLE scan must see the device before runDeviceTask starts a task;
 * delete runs its task right after the OK dialog.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.parse.ParseUser;
import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPanelView;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.task.DeleteDeviceTask;
import com.weltavan.lighting.task.ResetDeviceTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.DateTimeDialogFragment;
import com.weltavan.lighting.ui.common.NumberPickerDialogFragment;
import com.weltavan.lighting.ui.common.PasswordConfirmationDialogFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.common.RenameObjectFragment;
import com.weltavan.lighting.ui.common.Toggle;
import com.weltavan.lighting.ui.common.ValueSelector;
import com.weltavan.lighting.ui.fragment.controller.ControllerFragment;
import com.weltavan.lighting.ui.fragment.controller.CurtainFragment;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBWFragment;
import com.weltavan.lighting.ui.fragment.controller.TunableWhiteFragment;
import com.weltavan.lighting.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

import net.weltavan.beacon.C2MeCommander;

/**
 * Acts as callback for both tasks: onDeleted and onError2 show delete outcomes, onReset and
 * onError show clear or reset outcomes.
 */
public class DeviceFragment extends BaseFragment implements DeleteDeviceTask.DeleteDeviceCallback, ResetDeviceTask.ResetDeviceCallback {

  /**
   * Action codes held in pendingAction: clearMode is 0 by default initialization, resetMode 1,
   * removeMode 2.
   */
  public static int clearMode;
  public static int resetMode = 1;
  public static int removeMode = 2;

  @BindView(R.id.txt_name)
  TextView titleView;

  @BindView(R.id.edit_name)
  ImageView editNameImage;

  @BindView(R.id.delete_me)
  RippleButton deleteButton;

  @BindView(R.id.setup_txt)
  TextView setupText;

  @BindView(R.id.setting)
  LinearLayout settingLayout;

  @BindView(R.id.name)
  TextView nameView;

  @BindView(R.id.ramp)
  LinearLayout rampLayout;

  @BindView(R.id.ramp_pulse)
  ValueSelector pulseDurationSelector;

  @BindView(R.id.pulse_unit)
  Toggle pulseUnitToggle;

  @BindView(R.id.group_count)
  TextView groupCountText;

  @BindView(R.id.powerOn)
  LinearLayout powerOnLayout;

  @BindView(R.id.power_color)
  ColorPanelView powerColor;

  @BindView(R.id.mode_layout)
  LinearLayout modeLayout;

  @BindView(R.id.switch_mode)
  Switch modeSwitch;

  @BindView(R.id.start_date_time)
  TextView startDateText;

  @BindView(R.id.end_date_time)
  TextView endDateText;

  @BindView(R.id.others)
  LinearLayout othersLayout;

  @BindView(R.id.timer_repeat)
  Toggle timerRepeatToggle;

  /**
   * Created only on API 21 and later in initViews; used for feedback checks, resets and commands
   * sent through AppUtils.
   */
  private C2MeCommander commander;

  /**
   * One bundle reused for every result this fragment sets, so flags such as "updated" and
   * "deleted" accumulate across results.
   */
  private Bundle resultBundle;

  private Control device;
  private ProgressDialogManager loadingDialog;
  private int groupCount;
  /**
   * Set by removeDevice, clearScenes or reset before their dialog appears, then read by
   * runDeviceTask and by the callbacks to choose the task and the messages.
   */
  private int pendingAction;
  private boolean sharedDevice;

  /**
   * Count of polling ticks in the current scan; startScan sets it back to 0.
   */
  private int scanAttempts;
  private Handler handler;
  private Runnable scanTimeoutTask;

  private BluetoothAdapter bluetoothAdapter;
  private BluetoothLeScanner leScanner;

  private Date startDate;
  private Date endDate;

  /**
   * Milliseconds between polling ticks; with scanTotal 5 a scan gives up about 7.5 seconds after
   * it starts.
   */
  private final static int scanInterval = 1500;
  private static final int scanTotal = 5;

  /**
   * Stores the scheduled command time on the device and queues a background save; any exception is
   * logged and not rethrown, so it never reaches the click handler.
   */
  private void saveTimerDate(Date timerDate) {
    try {
      device.setLastActionTime(timerDate);

      device.saveEventually();
    } catch (Exception ex) {
      com.orhanobut.logger.Logger.e(ex, "Failed to update device");
    }
  }

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);

      String name = result.getScanRecord().getDeviceName();
      // A match needs a name starting with "C2" that also contains the device id at an index above
      // 0; then the scan ends and the pending task starts.
      if (name != null && name.startsWith("C2")) {
        if (name.indexOf(device.getDeviceId()) > 0) {
          onDeviceFound();
        }
      }
    }
  };

  private void onDeviceFound() {
      // Removing every handler message also cancels the next poll or the queued timeout, so
      // onScanTimeout cannot run after a successful find.
      handler.removeCallbacksAndMessages(null);
      leScanner.stopScan(scanCallback);
      runDeviceTask();
  }

  /**
   * Runs once the ticks run out: stops the scan, closes the progress dialog and reports the device
   * as not detected.
   */
  private void onScanTimeout() {
    handler.removeCallbacks(scanTimeoutTask);
    leScanner.stopScan(scanCallback);

    loadingDialog.dismiss();

    AppUtils.showToastResource(getContext(), R.string.err_device_not_deteced);
  }

  @Override
  public void onDestroy() {
    // Pending ticks are dropped so no runnable reaches this fragment after destruction; the
    // scanner is stopped only while the adapter is enabled.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (leScanner != null && bluetoothAdapter.isEnabled()) leScanner.stopScan(scanCallback);
    super.onDestroy();
  }

  /**
   * The fragment has to be created here, because onCreate reads the device back from the
   * "controllable" argument.
   */
  public static DeviceFragment newInstance(Control controllable) {
    DeviceFragment fragment = new DeviceFragment();
    Bundle args = new Bundle();
    args.putParcelable("controllable", controllable);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Runs before a clear or reset; when no scanner is available it closes the dialog, reports the
   * device as not detected and starts nothing.
   */
  private void startScan() {
    leScanner = bluetoothAdapter.getBluetoothLeScanner();
    if (leScanner == null) {
      loadingDialog.dismiss();
      AppUtils.showToastResource(getContext(), R.string.err_device_not_deteced);
      return;
    }
    leScanner.startScan(scanCallback);
    scanAttempts = 0;
    // Polls the device for feedback until it is seen in a scan or the attempts run out
    scanTimeoutTask = new Runnable() {
      @Override
      public void run() {
        scanAttempts++;

        // Timing: tick 1 runs at once, and ticks 2 to 4 follow at 1.5, 3 and 4.5 s, each polling
        // feedback; tick 5 at 6 s only schedules onScanTimeout for 7.5 s.
        if (scanAttempts < scanTotal) {
          commander.checkFeedback(device.getId(), device.getVersionNumber());

          handler.postDelayed(scanTimeoutTask, scanInterval);
        } else {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              onScanTimeout();
            }
          }, scanInterval);
        }
      }
    };
    // The first tick runs immediately on the UI thread; later ticks are posted to the handler
    // created in initViews.
    getActivity().runOnUiThread(scanTimeoutTask);
  }

  /**
   * Sends a Ramp command with the picked number as a float, e.g. 7 becomes 7.0f, then stores the
   * returned schedule time.
   */
  void applyRamp(int ramp) {
    Date scheduledDate = AppUtils.sendCommand(getContext(), commander, device, "Ramp", true, ramp * 1.0f);
    saveTimerDate(scheduledDate);
  }

  @Override
  public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    super.onFragmentResult(requestCode, resultCode, data);

    // Only OK results are handled; each request code below is the one its screen or dialog was
    // started with.
    if (resultCode == Activity.RESULT_OK) {
      // 13 is the rename screen: both name views are refreshed from the device and the caller is
      // told it was updated.
      if (requestCode == 13) {
        titleView.setText(device.getName());
        nameView.setText(device.getName());

        resultBundle.putBoolean("updated", true);

        setFragmentResult(Activity.RESULT_OK, resultBundle);
      } else if (requestCode == 24) {
        // 24 is the group list: groups are recounted only when it reports the device was removed
        // from one, but the result is set either way.
        if (data.getBoolean("deviceremoved")) {
          groupCount = LightingQueries.countGroupsContaining(device);
          groupCountText.setText("" + groupCount);
        }

        setFragmentResult(Activity.RESULT_OK, resultBundle);
      } else if (requestCode == 25) {
        // 25 means the password was confirmed for a clear or reset; the scan must find the device
        // before the task runs.
        loadingDialog.show(getContext());

        startScan();
      } else if (requestCode == 0) {
        // 0 and 1 are the start and end date dialogs: a non-positive time is ignored, and an
        // existing Date is updated in place.
        long selectedDate = data.getLong("datetime");
        if (selectedDate <= 0) return;

        if (startDate == null)
          startDate = new Date(selectedDate);
        else
          startDate.setTime(selectedDate);
        startDateText.setText(AppUtils.formatDateTime(startDate));
      } else if (requestCode == 1) {
        long selectedDate = data.getLong("datetime");
        if (selectedDate <= 0) return;

        if (endDate == null)
          endDate = new Date(selectedDate);
        else
          endDate.setTime(selectedDate);
        endDateText.setText(AppUtils.formatDateTime(endDate));
      } else if (requestCode == 31) {
        // 31 is the ramp picker.
        applyRamp(data.getInt("number"));
      } else if (requestCode == 15) {
        // 15 is the power-on controller: only a reported change stores the values, recolours the
        // panel and resets the device to them. The returned color must be hex that
        // Color.parseColor accepts after "#", or it throws IllegalArgumentException.
        boolean updated = data.getBoolean("updated");
        float[] values = data.getFloatArray("values");

        if (updated) {
          device.setDefaultValues(AppUtils.floatArrayToList(values));
          device.saveEventually();

          powerColor.setColor(Color.parseColor("#" + data.getString("color")));

          commander.reset(device.getDeviceId(), values);
        }
      }
    }
  }

  public void runDeviceTask() {
    // removeMode deletes; clearMode and resetMode both start ResetDeviceTask, which is passed the
    // code itself.
    if (pendingAction == removeMode)
      new DeleteDeviceTask(getContext(), device, commander, this).execute();
    else
      new ResetDeviceTask(getContext(), device, pendingAction, commander, this).execute();
  }

  @Override
  protected void initArguments() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The device is read from the argument bundle written by newInstance.
    device = getArguments().getParcelable("controllable");
  }

  @OnClick(R.id.edit_name)
  void renameDevice() {
    // Renaming is blocked when initViews marked the device as shared; the result returns as
    // request 13.
    if (!sharedDevice)
      startForResult(RenameObjectFragment.newInstance(device, true), 13);
  }

  @OnClick(R.id.delete)
  void removeDevice() {
    // Set before the dialog so that runDeviceTask, started from onLoadStarted after the user
    // confirms, chooses deletion; unlike clear and reset, no scan comes first.
    pendingAction = removeMode;

    AppUtils.showOkDialog(getContext(), R.string.cfm_delete_device, R.string.msg_delete_device, new LoadListener() {
      @Override
      public void onLoadFinished() {

      }

      @Override
      public void onLoadStarted() {
        loadingDialog.show(getContext());

        runDeviceTask();
      }
    });
  }

  @Override
  public void onError2(Exception ex) {
    // Delete failed: the dialog closes and the screen stays open.
    loadingDialog.dismiss();

    AppUtils.showToastResource(getContext(), R.string.err_delete_device);
  }

  @Override
  public void onDeleted() {
    loadingDialog.dismiss();

    // The deletion is flagged in the shared result bundle and the screen is popped.
    resultBundle.putBoolean("deleted", true);

    setFragmentResult(Activity.RESULT_OK, resultBundle);

    pop();
  }

  @Override
  public void onError(Exception ex) {
    loadingDialog.dismiss();

    // clearMode gives the clear-group error; any other pending action gives the reset error.
    AppUtils.showToastResource(getContext(), pendingAction == clearMode ?
      R.string.err_clear_group : R.string.err_reset_device);
  }

  @Override
  public void onReset() {
    loadingDialog.dismiss();

    // The group count is zeroed locally instead of being queried again.
    groupCount = 0;
    groupCountText.setText("" + groupCount);

    AppUtils.showToastResource(getContext(), pendingAction == clearMode ?
      R.string.info_clear_group_successful : R.string.info_reset_device_successful);
  }

  @OnClick(R.id.others)
  void showGroups() {
    // The group list opens only when the device belongs to at least one group; it returns as
    // request 24.
    if (groupCount > 0) startForResult(DeviceGroupsFragment.newInstance(device), 24);
  }

  @OnClick(R.id.state_layout)
  void showState() {
    start(DeviceStateFragment.newInstance(device));
  }

  @OnClick(R.id.start_date_time)
  void editStartDate() {
    // The dialog opens at the stored start time, or at now when there is none; its result returns
    // as request 0.
    DateTimeDialogFragment dateDialog = DateTimeDialogFragment.newInstance(
      startDate == null ? Calendar.getInstance().getTimeInMillis() : startDate.getTime());
    dateDialog.setTargetFragment(this, 0);
    dateDialog.show(getFragmentManager(), getString(R.string.start_date));
  }

  @OnClick(R.id.end_date_time)
  void editEndDate() {
    // Same as the start dialog, for the end time, returning as request 1.
    DateTimeDialogFragment dateDialog = DateTimeDialogFragment.newInstance(
      endDate == null ? Calendar.getInstance().getTimeInMillis() : endDate.getTime());
    dateDialog.setTargetFragment(this, 1);
    dateDialog.show(getFragmentManager(), getString(R.string.end_date));
  }

  @OnClick(R.id.switch_mode)
  void switchMode() {
    // Toggles the mode: -1 becomes 1, and any other value, such as 0 or 1, becomes -1; loadData
    // checks the switch when the mode is -1.
    int mode = device.getMode() == -1 ? 1 : -1;
    device.setMode(mode);
    device.saveEventually();
  }

  @OnClick(R.id.setup)
  void initialize() {
    Date scheduledDate = null;
    // Motion sensors get Calibrate, other devices Setup, both with value 0; the returned schedule
    // time is stored on the device.
    if (Product.isMotionSensor(device.getType()))
      scheduledDate = AppUtils.sendCommand(getContext(), commander, device, "Calibrate", true, 0.0f);
    else
      scheduledDate = AppUtils.sendCommand(getContext(), commander, device, "Setup", true, 0.0f);

    saveTimerDate(scheduledDate);
  }

  @OnClick(R.id.ramp)
  void triggerRampConfig() {
    NumberPickerDialogFragment fragment =
      NumberPickerDialogFragment.newInstance(0, 0, 15, null);
    // The picked value returns as request 31 and is applied by applyRamp.
    fragment.setTargetFragment(this, 31);
    fragment.show(getFragmentManager(), getString(R.string.ramp));
  }

  @OnClick(R.id.clear_scenes)
  void clearScenes() {
    // Clear and reset share request 25, so pendingAction is what tells the later task and
    // callbacks which one was confirmed.
    pendingAction = clearMode;

    PasswordConfirmationDialogFragment passwordDialog =
      PasswordConfirmationDialogFragment.newInstance(getString(R.string.cfm_clear_group),
        getResources().getString(R.string.msg_clear_group), true);
    passwordDialog.setTargetFragment(this, 25);
    passwordDialog.show(getFragmentManager(), getString(R.string.cfm_clear_group));
  }

  @OnClick(R.id.reset)
  void reset() {
    pendingAction = resetMode;

    PasswordConfirmationDialogFragment passwordDialog =
      PasswordConfirmationDialogFragment.newInstance(getString(R.string.cfm_reset_device),
        getResources().getString(R.string.msg_reset_device), true);
    passwordDialog.setTargetFragment(this, 25);
    passwordDialog.show(getFragmentManager(), getString(R.string.cfm_reset_device));
  }

  @OnClick(R.id.powerOn)
  void triggerPowerOnValue() {
    ControllerFragment fragment = null;

    String type = device.getType();
    // Checks run in order and the first match wins, e.g. a type that is both tunable and a dimmer
    // opens TunableWhiteFragment; any other type opens nothing.
    if (Product.isTunable(type)) {
      fragment =
        TunableWhiteFragment.newInstance(device, null);
    } else if (Product.isDimmer(type) || Product.isLightTrack(type)) {
      fragment =
        DimmableFragment.newInstance(device, null);
    } else if (Product.isRgb(type)) {
      fragment =
        RGBFragment.newInstance(device, null, false);
    } else if (Product.isCeilingLight(type)) {
      fragment =
        RGBWFragment.newRgbwInstance(device, null, false);
    } else if (Product.isMotionSensor(type)) {
      fragment =
        CurtainFragment.newInstance(device, null);
    } else {
      return;
    }

    startForResult(fragment, 15);
  }

  @Override
  protected void loadData() {
    titleView.setText(device.getName());
    nameView.setText(device.getName());

    // Settings show for motion sensors and dimmables, with ramp only for the latter; the mode
    // switch shows only for locks, and the power-on panel only for the listed light types.
    if (Product.isMotionSensor(device.getType())
      || Product.isDimmable(device.getType())) {
      settingLayout.setVisibility(View.VISIBLE);

      if (Product.isMotionSensor(device.getType())) {
        setupText.setText(R.string.calibrate);
        rampLayout.setVisibility(View.GONE);
      } else {
        setupText.setText(R.string.setup);
        rampLayout.setVisibility(View.VISIBLE);
      }
    } else {
      settingLayout.setVisibility(View.GONE);
    }

    if (Product.isLock(device.getType())) {
      modeSwitch.setChecked(device.getMode() == -1);
      modeLayout.setVisibility(View.VISIBLE);
    } else {
      modeLayout.setVisibility(View.GONE);
    }

    String type = device.getType();
    if (Product.isTunable(type) || Product.isDimmer(type)
      || Product.isLightTrack(type) || Product.isRgb(type)
      || Product.isCeilingLight(type)) {
      powerOnLayout.setVisibility(View.VISIBLE);
    } else {
      powerOnLayout.setVisibility(View.GONE);
    }

    startDateText.setText(AppUtils.formatDateTime(startDate));
    endDateText.setText(AppUtils.formatDateTime(endDate));

    // The count is kept for showGroups and the result handlers.
    groupCount = LightingQueries.countGroupsContaining(device);
    if (groupCount == 0)
      groupCountText.setText("0");
    else
      groupCountText.setText("" + groupCount);

    float[] defaultValues = device.getDefaultValues();
    // Without stored defaults, values are expanded from type and channel at 1.0f, so the power-on
    // panel still gets a color.
    if (defaultValues == null) {
      defaultValues =
        AppUtils.expandChannelValues(device.getType(), device.getChannel(), 1.0f);
    }
    powerColor.setColor(AppUtils.computeCurtainColor(device, defaultValues));
  }

  @Override
  protected void initViews() {
    // Lollipop (API 21) is the level that added BluetoothLeScanner.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      commander = new C2MeCommander(getContext());
    }

    loadingDialog = ProgressDialogManager.getInstance();

    // Start defaults to now plus 60,000 ms (one minute), and end to 300,000 ms (five minutes)
    // after start, six minutes from now.
    startDate = new Date(new Date().getTime() + 60000);
    endDate = new Date(startDate.getTime() + 300000);

    resultBundle = new Bundle();

    loadingDialog = ProgressDialogManager.getInstance();

    // The handler uses the looper of the thread running initViews and carries the scan ticks and
    // timeout.
    handler = new Handler();
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    leScanner = bluetoothAdapter.getBluetoothLeScanner();

    int visibility = View.VISIBLE;

    // The user's own location holds the share (getCurrentLocation gives its source).
    Location2 location = (Location2) ParseUser.getCurrentUser().get("currentLocation");
    // A share with access level 2 hides the group row and the delete button, and marks the device
    // as shared, which blocks renaming.
    if (location.has("share")) {
      if (location.getShare().getAccessLevel() == 2) {
        visibility = View.GONE;

        sharedDevice = true;
      }
    }

    othersLayout.setVisibility(visibility);
    deleteButton.setVisibility(visibility);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_device;
  }
}
