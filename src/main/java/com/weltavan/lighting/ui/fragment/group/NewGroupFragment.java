/*
 * Runs a step-by-step wizard that creates a lighting group or, when the "isscene" argument is
 * true, a scene; stepIndex tracks the current step. Step 0 picks devices. Step 1 checks each
 * picked device in turn by sending feedback commands and listening for its BLE advertisement.
 * Scene mode then adds a step where each device's settings are tuned in a controller fragment. The
 * final step sends each device its add command, and CreateSceneTask then stores the result. Each
 * SetupGuide keeps one flag per step, and devices are handled one at a time: currentPosition,
 * currentDevice and scanTask describe the device in progress, and finishing one device starts the
 * next until the list ends.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.data.ParseRepository;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.model.SetupGuide;
import com.weltavan.lighting.task.CreateSceneTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.controller.ControllerFragment;
import com.weltavan.lighting.ui.fragment.controller.CurtainFragment;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBWFragment;
import com.weltavan.lighting.ui.fragment.controller.TunableWhiteFragment;
import com.weltavan.lighting.ui.fragment.group.adapter.SelectableDeviceAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.weltavan.beacon.C2MeCommander;

/**
 * The scene/group setup fragment.
 */
public class NewGroupFragment extends BaseFragment
    implements SelectableDeviceAdapter.OnSelectableItemListener,
    LoadListener,
    CreateSceneTask.CreateSceneCallback {

  @BindView(R.id.devices)
  RecyclerView devices;
  @BindView(R.id.btn_back)
  Button backButton;
  @BindView(R.id.btn_next)
  Button nextButton;
  @BindView(R.id.title_txt)
  TextView titleText;
  @BindView(R.id.txt_name)
  TextView nameText;
  @BindView(R.id.txt_step)
  TextView stepText;

  /**
   * Every guide built in loadData, kept so filterDevices can rebuild shownDevices whenever the
   * type filter changes.
   */
  private List<SetupGuide> allDevices;
  /**
   * Guides currently listed; cleared, refilled and pruned in place so it stays the list object
   * handed to the adapter. From step 1 on it holds only the devices selected at step 0.
   */
  private List<SetupGuide> shownDevices;

  private SelectableDeviceAdapter deviceAdapter;
  private boolean sceneMode;
  /**
   * 0 selects devices and 1 detects them. In scene mode 2 tunes each device and 3 adds it to the
   * scene; in group mode 2 adds it to the group. The guards in next() and back() rely on these
   * ranges.
   */
  private int stepIndex;

  private BluetoothAdapter bluetoothAdapter;
  private BluetoothLeScanner leScanner;

  private C2MeCommander commander;
  /**
   * Holds the latest posted runnable; each stage replaces it with its successor, so
   * removeCallbacks(scanTask) cancels only the pending stage.
   */
  private Runnable scanTask;
  private Handler handler;
  private ProgressDialogManager loadingDialog;

  private String groupName;
  /**
   * Fetched while adding the first device, then reused for every later device and passed to
   * CreateSceneTask.
   */
  private String sceneId;
  private Control currentDevice;
  /**
   * Index into shownDevices of the device being scanned, added or tuned; shared by the scan chain,
   * the add chain and onFragmentResult.
   */
  private int currentPosition;

  /**
   * Set once the detection pass passes the last device; until then taps at step 1 are ignored.
   */
  private boolean scanComplete;

  private final ScanCallback scanCallback = new ScanCallback() {

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);

      String deviceName = result.getScanRecord().getDeviceName();
      if (currentDevice != null && deviceName != null) {
        // Accepts names starting with C2 but not C2MTX that contain the current device id at index
        // 1 or later; e.g. name C2-1234 with id 1234 gives index 3 and counts as found.
        if (deviceName.startsWith("C2")
            && !deviceName.startsWith("C2MTX")
            && deviceName.indexOf(currentDevice.getDeviceId()) > 0
            ) {
          onDeviceFound();
        }
      }
    }
  };

  /**
   * The "isscene" flag is read back in onCreate, so it must be set before the fragment is created.
   */
  public static NewGroupFragment newInstance(boolean scene) {
    NewGroupFragment fragment = new NewGroupFragment();
    Bundle args = new Bundle();
    args.putBoolean("isscene", scene);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onLoadStarted() {
    // next() passes this fragment as the confirmation dialog's listener. This moves to the add
    // step (2 in group mode, 3 in scene mode) and adds devices one by one from position 0, with
    // next disabled meanwhile.
    stepIndex++;
    deviceAdapter.setStepIndex(stepIndex);

    stepText.setText(sceneMode ? R.string.new_scene_step_3 : R.string.new_group_step_4);
    setNextEnabled(false);

    addDeviceToScene(0);
  }

  @Override
  public void onLoadFinished() {
  }

  @OnClick(R.id.btn_back)
  void back() {
    // Step 0 has nothing to go back to.
    if (stepIndex <= 0) {
      return;
    }
    if (stepIndex == 1) {
      stepIndex--;
      deviceAdapter.setStepIndex(stepIndex);

      stepText.setText(sceneMode ? R.string.new_scene_step_1 : R.string.new_group_step_1);
      // Cancel the pending feedback or timeout runnable and the BLE scan so no late result marks a
      // device after returning to step 0.
      if (scanTask != null) {
        handler.removeCallbacks(scanTask);
        if (leScanner != null) leScanner.stopScan(scanCallback);
      }
      // After the decrement, stepIndex + 1 is the step being left, so its flags are cleared and
      // that step starts fresh next time.
      for (int i = shownDevices.size() - 1; i >= 0; i--) {
        shownDevices.get(i).getSteps().get(stepIndex + 1).clearFlags();
      }
      // Re-lists all devices matching the current type filter; passing version 0 skips the tunable
      // version split.
      filterDevices(deviceAdapter.getFilter(), 0);
      backButton.setVisibility(View.INVISIBLE);
      setNextEnabled(true);
    } else if (stepIndex == 2) {
      stepIndex--;
      deviceAdapter.setStepIndex(stepIndex);

      stepText.setText(sceneMode ? R.string.new_scene_step_2 : R.string.new_group_step_2);
      // In group mode step 2 is the add stage, so its pending add runnable is cancelled.
      if (!sceneMode && scanTask != null) {
        handler.removeCallbacks(scanTask);
      }
      for (int i = shownDevices.size() - 1; i >= 0; i--) {
        SetupGuide item = shownDevices.get(i);
        item.getSteps().get(stepIndex + 1).clearFlags();
        // Clearing weights drops the values tuned at scene step 2, so they must be set again.
        item.setWeights(null);
      }
      setNextEnabled(true);
    } else if (stepIndex == 3) {
      stepIndex--;
      deviceAdapter.setStepIndex(stepIndex);

      // Returning from scene step 3 (adding) to tuning cancels the pending add runnable.
      stepText.setText(sceneMode ? R.string.new_scene_step_3 : R.string.new_group_step_4);
      if (scanTask != null) {
        handler.removeCallbacks(scanTask);
      }
      for (int i = shownDevices.size() - 1; i >= 0; i--) {
        shownDevices.get(i).getSteps().get(stepIndex + 1).clearFlags();
      }
      setNextEnabled(true);
    }
    deviceAdapter.notifyDataSetChanged();
  }

  @OnClick(R.id.btn_next)
  void next() {
    // Scene mode accepts next up to step 2 and group mode up to step 1; later steps advance only
    // through the dialog listener and the add chain.
    if ((sceneMode && stepIndex > 2) || (!sceneMode && stepIndex > 1)) {
      return;
    }
    if (stepIndex == 0) {
      stepIndex++;
      deviceAdapter.setStepIndex(stepIndex);

      stepText.setText(sceneMode ? R.string.new_scene_step_2 : R.string.new_group_step_2);
      // Drop every device not selected at step 0; iterating backward keeps removals from shifting
      // indices not yet visited.
      for (int i = shownDevices.size() - 1; i >= 0; i--) {
        if (!shownDevices.get(i).getSteps().get(stepIndex - 1).isFlagged()) {
          shownDevices.remove(i);
        }
      }
      deviceAdapter.notifyDataSetChanged();
      backButton.setVisibility(View.VISIBLE);
      backButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_on));
      backButton.setEnabled(true);
      nextButton.setVisibility(View.VISIBLE);
      setNextEnabled(false);

      // Start detection with the first selected device; next stays disabled until the pass ends.
      scanDevice(0);
    } else if (stepIndex == 1) {
      // Scene mode moves to tuning; next is enabled from onFragmentResult once every device has
      // been tuned.
      if (sceneMode) {
        stepIndex++;
        deviceAdapter.setStepIndex(stepIndex);

        stepText.setText(R.string.new_scene_step_3);
        for (int i = shownDevices.size() - 1; i >= 0; i--) {
          shownDevices.get(i).getSteps().get(stepIndex).setActive(true);
        }
        deviceAdapter.notifyDataSetChanged();
        setNextEnabled(false);
        return;
      }
      if (!validateName()) {
        return;
      }
      // Group mode has no tuning step, so it goes straight to confirmation.
      AppUtils.showOkDialog(getContext(), R.string.cfm_new_group, R.string.msg_new_group, this);
    } else if (stepIndex == 2 && validateName()) {
      AppUtils.showOkDialog(getContext(), R.string.cfm_new_group, R.string.msg_new_group, this);
    }
  }

  @Override
  public void onSceneCreated(Group scene) {
    loadingDialog.dismiss();
    Bundle b = new Bundle();
    b.putBoolean("isscene", sceneMode);
    b.putParcelable("group", scene);
    // Returns the created group and the mode to the caller, then leaves this fragment.
    setFragmentResult(Activity.RESULT_OK, b);
    pop();
  }

  @Override
  public void onError(Exception e) {
    loadingDialog.dismiss();
    AppUtils.showToastResource(getContext(), R.string.err_create_group);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read once here, so the argument must be set before creation, as newInstance does.
    sceneMode = getArguments().getBoolean("isscene");
  }

  @Override
  public void onDestroyView() {
    if (handler != null) {
      // Removes every pending feedback, timeout and add runnable so none touches views after they
      // are released.
      handler.removeCallbacksAndMessages(null);
    }
    if (leScanner != null && bluetoothAdapter.isEnabled()) {
      leScanner.stopScan(scanCallback);
    }
    super.onDestroyView();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_new_group;
  }

  @Override
  protected void initArguments() { //do nothing
  }

  @Override
  protected void loadData() {
    // Builds one guide for each control returned by the query and adds it to both lists; only the
    // shown list is sorted.
    shownDevices.clear();
    List<Control> devs = LightingQueries.getControls("Unknown");
    for (Control d : devs) {
      SetupGuide dv = new SetupGuide(d, sceneMode, getContext());
      allDevices.add(dv);
      shownDevices.add(dv);
    }
    Collections.sort(shownDevices);
    deviceAdapter.notifyDataSetChanged();
  }

  @Override
  protected void initViews() {
    titleText.setText(R.string.new_group);
    stepIndex = 0;
    backButton.setVisibility(View.INVISIBLE);

    // The lists are created here and handed to the adapter; loadData and filterDevices fill them
    // later.
    allDevices = new ArrayList<>();
    shownDevices = new ArrayList<>();
    deviceAdapter = new SelectableDeviceAdapter(getContext(), sceneMode, this);
    deviceAdapter.setItems(shownDevices);
    devices.setAdapter(deviceAdapter);

    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    leScanner = bluetoothAdapter.getBluetoothLeScanner();

    nextButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_off));
    nextButton.setEnabled(false);

    commander = new C2MeCommander(getContext());

    handler = new Handler();
    loadingDialog = ProgressDialogManager.getInstance();

    // Pre-fills a unique default name; validateName reads it back, trimmed, before confirming.
    nameText.setText(LightingQueries.uniqueGroupName(
        sceneMode ? getResources().getString(R.string.scene) : getResources().getString(R.string.group),
        sceneMode, 0));
    nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Hides the soft keyboard when the name field loses focus.
        if (!hasFocus) {
          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    });
  }

  @Override
  public void onItemClick(int position, SetupGuide guide) {
    if (stepIndex == 0) {
      //first step, select devices
      guide.getSteps().get(stepIndex).setFlagged(!guide.getSteps().get(stepIndex).isFlagged());
      if (!sceneMode) {
        // In group mode the first selection fixes the type, and for tunable types the version
        // range, so only compatible devices stay listed. The view scrolls back to the tapped item
        // because the list shrinks and is re-sorted.
        if (deviceAdapter.getFilter() == null) {
          ControlTarget dev = guide.getDevice();
          deviceAdapter.setFilter(dev.getType());
          filterDevices(dev.getType(), dev.getVersionNumber());
          deviceAdapter.notifyDataSetChanged();
          devices.scrollToPosition(shownDevices.indexOf(guide));
          setNextEnabled(true);
          return;
        } else if (deviceAdapter.noStepsChecked()) {
          deviceAdapter.setFilter(null);
          filterDevices(null, 0);
          deviceAdapter.notifyDataSetChanged();
          setNextEnabled(false);
          return;
        }
      } else {
        // Scene mode mixes any types; next is enabled while at least one device is selected.
        if (deviceAdapter.noStepsChecked()) {
          setNextEnabled(false);
        } else {
          setNextEnabled(true);
        }
      }
      deviceAdapter.notifyItemChanged(position);
    } else if (stepIndex == 1 && scanComplete) {
      //second step, let user rescan undetected devices
      if (guide.getSteps().get(stepIndex).isHidden()) {
        setNextEnabled(false);
        scanDevice(0);
      }
    } else if (sceneMode && stepIndex == 2) {
      //third step, let user adjust the settings of each device
      ControlTarget dev = guide.getDevice();
      ControllerFragment fragment;
      String type = dev.getType();
      if (Product.isTunable(type)) {
        fragment = TunableWhiteFragment.newInstance(dev, null);
      } else if (Product.isDimmer(type) || Product.isLightTrack(type)) {
        fragment = DimmableFragment.newInstance(dev, null);
      } else if (Product.isRgb(type)) {
        fragment = RGBFragment.newInstance(dev, null, false);
      } else if (Product.isCeilingLight(type)) {
        fragment = RGBWFragment.newRgbwInstance(dev, null, false);
      } else if (Product.isMotionSensor(type)) {
        fragment = CurtainFragment.newInstance(dev, null);
      } else {
        return;
      }
      // onFragmentResult applies the result to this position and checks request code 15.
      currentPosition = position;
      startForResult(fragment, 15);
    }
  }

  @Override
  public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    super.onFragmentResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 15) {
        boolean tuned = data.getBoolean("updated");
        float[] values = data.getFloatArray("values");
        String tag = data.getString("color");
        // Only an updated result is applied. The "color" string becomes the row title, "values"
        // become the weights later sent with addDeviceToScene and passed to CreateSceneTask, and
        // step 2 is flagged.
        if (tuned) {
          shownDevices.get(currentPosition).setTitle(tag);
          shownDevices.get(currentPosition).setWeights(values);
          shownDevices.get(currentPosition).getSteps().get(2).setFlagged(true);
          deviceAdapter.notifyItemChanged(currentPosition);
          // Next is enabled only once the adapter reports every device checked.
          if (deviceAdapter.allStepsChecked()) {
            enableNext();
          }
        }
      }
    }
  }

  private void scanDevice(int position) {
    // Position 0 starts a new detection pass.
    if (position == 0) {
      scanComplete = false;
    }
    currentPosition = position;
    // A device already flagged at this step goes straight to onDeviceFound, so the pass moves on.
    if (!shownDevices.get(position).getSteps().get(stepIndex).isFlagged()) {
      if (leScanner == null) leScanner = bluetoothAdapter.getBluetoothLeScanner();
      if (leScanner != null) leScanner.startScan(scanCallback);
      shownDevices.get(position).getSteps().get(stepIndex).setActive(true);
      currentDevice = shownDevices.get(position).getDevice();
      currentPosition = position;
      deviceAdapter.setCount(0);
      // Sends checkFeedback every 1500 ms while the count is below 5, at 0, 1.5, 3, 4.5 and 6 s.
      // At 7.5 s it posts the timeout to fire at 9 s. The count lives in the adapter, and the row
      // is refreshed after each send.
      scanTask = new Runnable() {
        @Override
        public void run() {
          if (deviceAdapter.getCount() < 5) {
            commander.checkFeedback(currentDevice.getDeviceId(), currentDevice.getVersionNumber());
            deviceAdapter.incrementCount();
            deviceAdapter.notifyItemChanged(currentPosition);
            handler.postDelayed(scanTask, 1500);
          } else {
            scanTask = new Runnable() {
              @Override
              public void run() {
                onScanTimeout();
              }
            };
            handler.postDelayed(scanTask, 1500);
          }
        }
      };
      getActivity().runOnUiThread(scanTask);
    } else {
      onDeviceFound();
    }
  }

  /**
   * Marks this device active, sends the add command with its weights, and 1500 ms later
   * advanceAfterAdd flags it and moves on.
   */
  private void addDeviceToScene(int position) {
    shownDevices.get(position).getSteps().get(stepIndex).setActive(true);
    SetupGuide guide = shownDevices.get(position);
    currentDevice = guide.getDevice();
    currentPosition = position;
    deviceAdapter.notifyItemChanged(position);
    scanTask = new Runnable() {
      @Override
      public void run() {
        if (sceneId == null) {
          try {
            sceneId = ParseRepository.nextSceneId();
          } catch (Exception e) {
            AppUtils.showToastResource(getContext(), R.string.err_get_scene_id);
          }
        }
        if (sceneId != null) {
          commander.addDeviceToScene(sceneId, currentDevice.getDeviceId(),
              guide.getWeights(), currentDevice.getVersionNumber());
          scanTask = new Runnable() {
            @Override
            public void run() {
              advanceAfterAdd();
            }
          };
          handler.postDelayed(scanTask, 1500);
        }
      }
    };
    getActivity().runOnUiThread(scanTask);
  }

  private void onDeviceFound() {
    // Acts only at step 1, so scan results arriving after leaving that step are ignored.
    if (stepIndex == 1) {
      // Only the first match stops the scan and flags the device; the pass then continues with the
      // next position.
      if (!shownDevices.get(currentPosition).getSteps().get(stepIndex).isFlagged()) {
        handler.removeCallbacks(scanTask);
        leScanner.stopScan(scanCallback);
        shownDevices.get(currentPosition).getSteps().get(stepIndex).setHidden(false);
        shownDevices.get(currentPosition).getSteps().get(stepIndex).setFlagged(true);
        deviceAdapter.notifyItemChanged(currentPosition);
      }
      if (currentPosition < shownDevices.size() - 1) {
        scanDevice(currentPosition + 1);
      } else {
        // The last device ends the pass; verifyDetected decides whether to move on.
        scanComplete = true;
        setNextEnabled(true);
        verifyDetected();
      }
    }
  }

  private void onScanTimeout() {
    if (stepIndex == 1) {
      handler.removeCallbacks(scanTask);
      if (leScanner != null) leScanner.stopScan(scanCallback);
      // Marking the row hidden makes it tappable for a rescan once the pass ends.
      shownDevices.get(currentPosition).getSteps().get(stepIndex).setHidden(true);
      shownDevices.get(currentPosition).getSteps().get(stepIndex).setFlagged(false);
      deviceAdapter.notifyItemChanged(currentPosition);
      if (currentPosition < shownDevices.size() - 1) {
        scanDevice(currentPosition + 1);
      } else {
        scanComplete = true;
        setNextEnabled(true);
        verifyDetected();
      }
    }
  }

  private void verifyDetected() {
    int count = 0;
    // Counts devices still hidden at step 1. Any such device shows a warning and stays on step 1
    // for rescans; none advances automatically through next().
    for (int i = shownDevices.size() - 1; i >= 0; i--) {
      if (shownDevices.get(i).getSteps().get(stepIndex).isHidden()) {
        count++;
      }
    }
    if (count > 0) {
      AppUtils.showToastResource(getContext(), R.string.warn_device_not_detected);
    } else {
      next();
    }
  }

  private void advanceAfterAdd() {
    // Runs only at the final add step of the current mode, so a pending add after back() does
    // nothing.
    if ((sceneMode && stepIndex == 3) || (!sceneMode && stepIndex == 2)) {
      //last step, commands were sent; mark the device and go on with the next one
      handler.removeCallbacks(scanTask);
      shownDevices.get(currentPosition).getSteps().get(stepIndex).setFlagged(true);
      deviceAdapter.notifyItemChanged(currentPosition);
      if (currentPosition < shownDevices.size() - 1) {
        addDeviceToScene(currentPosition + 1);
      } else {
        submitGroup();
      }
    }
  }

  private void submitGroup() {
    loadingDialog.show(getContext());
    List<Control> devs = new ArrayList<>();
    List<float[]> values = new ArrayList<>();
    // Device and weight lists share one order. groupName comes from validateName and sceneId from
    // the first add; onSceneCreated and onError dismiss the dialog shown here.
    for (int i = 0; i < shownDevices.size(); i++) {
      devs.add(shownDevices.get(i).getDevice());
      values.add(shownDevices.get(i).getWeights());
    }
    new CreateSceneTask(getContext(), sceneMode, devs, values, this).execute(groupName, sceneId);
  }

  private void filterDevices(String filter, int versionNo) {
    // A null filter restores all devices. Otherwise only equivalent models are kept, and for
    // tunable types with a version above 0 only devices on the same side of 37; e.g. filter
    // version 40 keeps 37 and 52 but drops 36.
    if (filter == null) {
      shownDevices.clear();
      shownDevices.addAll(allDevices);
    } else {
      shownDevices.clear();
      for (SetupGuide guide : allDevices) {
        String deviceType = guide.getDevice().getType();
        if (AppUtils.isEquivalentModel(filter, deviceType)) {
          if (Product.isTunable(filter) && versionNo > 0) {
            int device = guide.getDevice().getVersionNumber();
            if (!(versionNo >= 37 && device >= 37) && !(versionNo < 37 && device < 37)) {
              continue;
            }
          }
          shownDevices.add(guide);
        }
      }
    }
    Collections.sort(shownDevices);
  }

  private void setNextEnabled(boolean enabled) {
    if (enabled) {
      nextButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_on));
      nextButton.setEnabled(true);
    } else {
      nextButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_off));
      nextButton.setEnabled(false);
    }
  }

  private boolean validateName() {
    boolean valid = true;

    // The trimmed text is stored in groupName, which submitGroup passes to CreateSceneTask; an
    // empty name shows an error and blocks confirmation.
    groupName = nameText.getText().toString().trim();
    if (groupName.isEmpty()) {
      nameText.setError(getString(R.string.name_required));
      valid = false;
    } else {
      nameText.setError(null);
    }
    return valid;
  }

  private void enableNext() {
    setNextEnabled(true);
  }
}
