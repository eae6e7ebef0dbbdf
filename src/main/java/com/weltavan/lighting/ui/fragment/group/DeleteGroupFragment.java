/*
 * Runs the last step before a group is deleted: each device in the group is checked over Bluetooth
 * LE in turn, and the list marks which ones answered. The scan walks deviceItems by currentIndex.
 * scanDevice starts a scan and a feedback-request timer, and either onDeviceFound or onScanTimeout
 * closes that item and calls scanDevice for the next index. After the last index, allScanned is
 * set and the next button is enabled; its click deletes the group through DeleteSceneTask and
 * returns RESULT_OK to the caller. Tapping an undetected row after a full pass rescans, skipping
 * the items already found.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.DeviceTask;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.task.DeleteSceneTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.group.adapter.ScannableGroupDeviceAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.weltavan.beacon.C2MeCommander;

public class DeleteGroupFragment extends BaseFragment implements DeleteSceneTask.DeleteSceneCallback,
        ScannableGroupDeviceAdapter.OnScannableItemListener {

    @BindView(R.id.title_txt) TextView titleText;
	@BindView(R.id.devices) RecyclerView devices;
	@BindView(R.id.btn_next) Button nextButton;

    /**
     * Device whose id the scan callback matches; scanDevice sets it for the current item.
     */
    private Control selectedDevice;
    private ProgressDialogManager loadingDialog;
    private ScannableGroupDeviceAdapter adapter;
    private List<DeviceTask> deviceItems;
    private Group controllable;
    private C2MeCommander commander;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothScanner;
	/**
	 * True only from the end of a full pass until the next pass starts; onItemClick ignores taps
	 * while it is false.
	 */
	private boolean allScanned;
	/**
	 * Position in deviceItems of the item being scanned, read by both scan outcomes and by the
	 * timer.
	 */
	private int currentIndex;
	private Handler handler;
	/**
	 * The runnable currently posted on handler. It is swapped for the final timeout runnable so
	 * that removeCallbacks still cancels whichever one is pending.
	 */
	private Runnable timeoutRunnable;

	/**
	 * The same callback instance is passed to startScan and stopScan, because the scanner
	 * identifies the scan to stop by its callback.
	 */
	private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Match advertisements named "C2..." (but not "C2MTX...") that contain the selected device id
            ScanRecord record = result.getScanRecord();
            String name = record.getDeviceName();
			// indexOf must be greater than zero, so the id has to appear after the first character
			// of the name.
			if(!(selectedDevice == null || name == null) && name.startsWith("C2") &&
                    !name.startsWith("C2MTX") &&
                    name.indexOf(selectedDevice.getDeviceId()) > 0)
                 onDeviceFound();
        }
    };

    /**
     * Marks the current item detected (inactive and cancelled) and moves on. An item already
     * cancelled was found in an earlier pass, so scanDevice routes it here without scanning and
     * only the advance step runs.
     */
    private void onDeviceFound() {
		// For a fresh detection, the pending timer is cancelled and the scan stopped before the
		// item is updated, so neither the timeout nor a later advertisement advances the index a
		// second time.
		if(!deviceItems.get(currentIndex).isCancelled()) {
			handler.removeCallbacks(timeoutRunnable);
			bluetoothScanner.stopScan(scanCallback);
			deviceItems.get(currentIndex).setActive(false);
			deviceItems.get(currentIndex).setCancelled(true);
			adapter.notifyItemChanged(currentIndex);
		}

		// For a list of three items, index 0 and index 1 continue with the next index, and index 2
		// ends the pass.
		if(currentIndex < deviceItems.size() - 1) {
			scanDevice(currentIndex + 1);
		} else {
			allScanned = true;
			setNextButtonEnabled(true);
			showUndetectedWarning();
		}
	}

	/**
	 * Marks the current item undetected: active is true and cancelled is false. The next pass
	 * scans it again, and showUndetectedWarning counts it.
	 */
	private void onScanTimeout() {
		handler.removeCallbacks(timeoutRunnable);
		if (bluetoothScanner != null) bluetoothScanner.stopScan(scanCallback);
		deviceItems.get(currentIndex).setActive(true);
		deviceItems.get(currentIndex).setCancelled(false);
		adapter.notifyItemChanged(currentIndex);

		if(currentIndex < deviceItems.size() - 1) {
			scanDevice(currentIndex + 1);
		} else {
			allScanned = true;
			setNextButtonEnabled(true);
			showUndetectedWarning();
		}
	}

	public static DeleteGroupFragment newInstance(Group controllable) {
		DeleteGroupFragment f = new DeleteGroupFragment();

		Bundle args = new Bundle();
		args.putParcelable("controllable", controllable);
		f.setArguments(args);

		return f;
	}

	/**
	 * Shows the warning toast once if any item is still active after a pass; nothing is shown when
	 * every item was found.
	 */
	private void showUndetectedWarning() {
    	int count = 0;

    	for(int i = deviceItems.size() - 1 ; i  >= 0 ; i--) {
    		if(deviceItems.get(i).isActive())
    			count++;
		}

    	if(count > 0)
    		AppUtils.showToastResource(getContext(), R.string.warn_device_not_detected);
	}

	/**
	 * Index 0 starts a new pass, so allScanned is cleared until the pass ends. Cancelled items go
	 * straight to onDeviceFound.
	 */
	private void scanDevice(int index) {
		if(index == 0)
			allScanned = false;

		currentIndex = index;

		if(deviceItems.get(index).isCancelled()) {
				onDeviceFound();
		} else {
			// The scanner is fetched again if initViews got null. If it is still null, no scan
			// runs and only the timer can close the item.
			if (bluetoothScanner == null) bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
			if (bluetoothScanner != null) bluetoothScanner.startScan(scanCallback);
			deviceItems.get(index).setPending(true);
			selectedDevice = deviceItems.get(index).getDevice();

			// The adapter's count is the number of feedback requests sent for the current item,
			// shown in its row.
			adapter.setCount(0);

			// Request feedback up to 5 times, 1.5 s apart, before treating the device as undetected
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					// The first run happens at once, so requests go out at 0, 1.5, 3.0, 4.5 and
					// 6.0 s. The run at 7.5 s sees a count of 5 and schedules onScanTimeout for
					// 9.0 s.
					if(adapter.getCount() < 5) {
						commander.checkFeedback(selectedDevice.getDeviceId(), selectedDevice.getVersionNumber());
						adapter.increaseCount();
						adapter.notifyItemChanged(currentIndex);

						handler.postDelayed(timeoutRunnable, 1500);
					} else {
						// Assigning the field, rather than posting an anonymous runnable, lets
						// removeCallbacks(timeoutRunnable) in onDeviceFound cancel the final
						// timeout.
						timeoutRunnable = new Runnable() {
							@Override
							public void run() {
								onScanTimeout();
							}
						};
						handler.postDelayed(timeoutRunnable, 1500);
					}
				}
			};

			// Runs the first check immediately on the UI thread instead of after a delay.
			getActivity().runOnUiThread(timeoutRunnable);
		}
	}

    /**
     * Swaps the background drawable along with the enabled state, so the button looks disabled
     * whenever it cannot be pressed.
     */
    private void setNextButtonEnabled(boolean isEnabled) {
        if (isEnabled) {
            nextButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_on));
            nextButton.setEnabled(true);
        } else {
            nextButton.setBackground(getContext().getResources().getDrawable(R.drawable.background_btn_off));
            nextButton.setEnabled(false);
        }
    }
    
    @Override
    public void onDeleted() {
        loadingDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.info_delete_group_success);
        setFragmentResult(Activity.RESULT_OK, new Bundle());
        pop();
    }

    @Override
    public void onItemClick(int position, DeviceTask item) {
        // Only undetected rows react, and only after a full pass. The rescan starts at index 0,
        // but detected items are skipped at once.
        if (allScanned && item.isActive()) {
            setNextButtonEnabled(false);
            scanDevice(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controllable = getArguments().getParcelable("controllable");
    }

    @Override
    public void onDestroyView() {
        // Clears every pending timer runnable so none fires after the views are gone. The scan is
        // stopped only while the adapter is enabled.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if(bluetoothScanner != null && bluetoothAdapter.isEnabled())
            bluetoothScanner.stopScan(scanCallback);
        super.onDestroyView();
    }

    @OnClick
    void deleteGroup() {
        loadingDialog.show(getContext());
        (new DeleteSceneTask(getContext(), controllable, commander, this)).execute();
    }

    @Override
    public void onError(Exception e) {
        loadingDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.err_delete_group);
    }

    @Override
    protected void loadData() {
		// Cleared first so that a repeated load does not duplicate entries.
		deviceItems.clear();

        List<Control> contents = LightingQueries.getControlsInGroup(controllable);

        for (Control content : contents) {
            DeviceTask task = new DeviceTask(content);
            deviceItems.add(task);
        }

        Collections.sort(deviceItems);

		// This one-shot layout listener starts work only after the list has been laid out, and
		// removes itself so later layouts do not restart the scan. An empty group has nothing to
		// check and is deleted immediately.
		devices.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
									   int oldRight, int oldBottom) {
				devices.removeOnLayoutChangeListener(this);

				if(deviceItems.size() > 0) {
					scanDevice(0);
				} else {
					setNextButtonEnabled(true);
					deleteGroup();
				}
			}
		});

        adapter.notifyDataSetChanged();
        // The button stays disabled while devices remain to be scanned; with no devices it is
        // enabled at once.
        setNextButtonEnabled(deviceItems.size() == 0);
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected void initViews() {
        titleText.setText(controllable.getName());
		// The list is created here and handed to the adapter, so later changes to it are what the
		// adapter shows after a notify call.
		deviceItems = new ArrayList<>();
        adapter = new ScannableGroupDeviceAdapter(getContext(), this);
        adapter.setDevices(deviceItems);
        devices.setAdapter(adapter);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
		commander = new C2MeCommander(getContext());
		handler = new Handler();
        loadingDialog = ProgressDialogManager.getInstance();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_delete_group;
    }
}
