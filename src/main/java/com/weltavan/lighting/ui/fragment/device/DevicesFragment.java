/*
 * Lists the current location's devices grouped by product type, and lets each row act on a device
 * directly or open a controller screen for it. loadData rebuilds the group list from
 * LightingQueries counts, and the adapter calls back through ItemListener. Quick actions send a
 * command through AppUtils using the shared commander, then stamp the device's last action time
 * and save it. Callbacks that open a screen first record the row's type and position, which
 * onFragmentResult later uses to refresh or remove that row. A broadcast receiver reloads the list
 * when a synchronization-done action arrives.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.parse.ParseUser;
import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.ItemListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ChannelInfo;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.adapters.ControllableTypeAdapter;
import com.weltavan.lighting.ui.fragment.controller.CurtainFragment;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.lighting.ui.fragment.controller.OnOffFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBWFragment;
import com.weltavan.lighting.ui.fragment.controller.TunableWhiteFragment;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesFragment extends BaseFragment implements ItemListener {
    private static final String ACTION_SYNCHRONIZATION_DONE = "com.weltavan.c2me.ACTION_SYNCHRONIZATION_DONE";

    @BindView(R.id.title_txt)
    TextView titleView;
    @BindView(R.id.txt_remote_mode)
    TextView remoteModeText;
    @BindView(R.id.img_back)
    ImageView backImage;
    @BindView(R.id.img_qrcode)
    ImageView scanImage;

    @BindView(R.id.types)
    RecyclerView types;
    @BindView(R.id.no_data_layout)
    LinearLayout noDataLayout;
    @BindView(R.id.data_layout)
    LinearLayout dataLayout;

    protected List<ChannelInfo> devices = new ArrayList<>();
    protected ControllableTypeAdapter adapter;
    /**
     * Holds the type string of the device whose screen was last opened, not its id. Together with
     * selectedPosition it tells onFragmentResult which adapter row to refresh or remove when the
     * child screen returns.
     */
    private String selectedDeviceId;
    private int selectedPosition;
    private C2MeCommander commander;
    private boolean sharedMode;

    /**
     * Registered without a handler, so it runs on the main thread. Any matching broadcast triggers
     * a full rebuild of the group list, which loadData skips once the views are unbound.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_SYNCHRONIZATION_DONE)) {
                // refresh page
                loadData();
            }
        }
    };

    /**
     * Stamps the device with the time returned by the send and queues the save with Parse's
     * saveEventually instead of saving synchronously. Any exception is logged and swallowed, so a
     * failed save never interrupts the tap that caused it.
     */
    private void updateLastUpdated(int position, ControlTarget controlTarget, Date actionTime) {
        try {
            controlTarget.setLastActionTime(actionTime);
            controlTarget.saveEventually();
        } catch (Exception e) {
            com.orhanobut.logger.Logger.e(e, "Failed to update device");
        }
    }

    public static DevicesFragment newInstance() {
        DevicesFragment fragment = new DevicesFragment();

        return fragment;
    }

    @Override
    protected void initArguments() {
    }

    /**
     * Quick "on" action for a row. A device that has stored pwmValues and is not a motion sensor
     * gets those values replayed through the audited send. Every other device falls through to a
     * command chosen by its type.
     */
    @Override
    public void onAdd(int position, ControlTarget device) {
        AppUtils.playBeep();

        boolean isHandled = false;

        JSONObject values = device.getLastValues();
        // When sending the saved pwmValues throws, the fallback on command below runs instead.
        if (values != null && values.length() > 0 && !Product.isMotionSensor(device.getType()) && values.has("pwmValues")) {
            Date actionTime;
            try {
                final JSONArray pwmValuesArray = values.getJSONArray("pwmValues");
                // Converts the stored JSON array to floats, so [0.5, 1] becomes {0.5f, 1f}, and
                // sends these saved per-channel values with the On command.
                float[] pwmValues = AppUtils.jsonToFloatArray(pwmValuesArray);
                actionTime = AppUtils.sendCommandAudited(
                        getContext(),
                        true,
                        commander,
                        device,
                        "On",
                        true,
                        pwmValues);
                updateLastUpdated(position, device, actionTime);
                isHandled = true;
            } catch (Exception e) {
                com.orhanobut.logger.Logger.e(e, "Failed to perform action On");
            }
        }

        if (!isHandled) {
            Date actionTime = null;

            // A motion sensor that is still new only gets a toast asking for calibration. No
            // command is sent and no time is saved.
            if (Product.isMotionSensor(device.getType()) && device.isNew()) {
                AppUtils.showToastResource(getContext(), R.string.msg_need_calibrate);
            } else {
                // Motion sensors get Off with a level of 100/255, about 0.39. Locks in mode -1 get
                // On with 0, and every other type gets On with 1. These values are the reverse of
                // what onOpen sends for the same lock and other types.
                if (Product.isMotionSensor(device.getType())) {
                    actionTime = AppUtils.sendCommand(
                            getContext(),
                            commander,
                            device,
                            "Off",
                            true,
                            100f / 255
                    );
                } else if (Product.isLock(device.getType()) && device.getMode() == -1) {
                    actionTime = AppUtils.sendCommand(
                            getContext(),
                            commander,
                            device,
                            "On",
                            true,
                            0f
                    );
                } else {
                    actionTime = AppUtils.sendCommand(
                            getContext(),
                            commander,
                            device,
                            "On",
                            true,
                            1f
                    );
                }

                updateLastUpdated(position, device, actionTime);
            }
        }
    }

    @Override
    public void onChange(int position, ControlTarget device) {
        // Records the type and position, then opens the detail screen with request 14. The cast
        // throws if the adapter passes a ControlTarget that is not a Control.
        selectedDeviceId = device.getType();
        selectedPosition = position;
        DeviceFragment fragment = DeviceFragment.newInstance((Control) device);
        startForResult(fragment, 14);
    }

    /**
     * This and the other controller-opening callbacks all use request 15 and differ only in which
     * controller screen they open, so onFragmentResult treats their results the same way.
     */
    @Override
    public void onEnable(final int position, final ControlTarget device) {
        selectedDeviceId = device.getType();
        selectedPosition = position;

        RGBFragment fragment = RGBFragment.newInstance(device, null, true);
        startForResult(fragment, 15);
    }

    @Override
    public void onJoin(final int position, final ControlTarget device) {
        AppUtils.playBeep();

        Date actionTime = null;

        // New devices are sent Calibrate and existing ones Stop, both with level 0.
        if (device.isNew()) {
            actionTime = AppUtils.sendCommand(
                    getContext(),
                    commander,
                    device,
                    "Calibrate",
                    true,
                    0f);
        } else {
            actionTime = AppUtils.sendCommand(
                    getContext(),
                    commander,
                    device,
                    "Stop",
                    true,
                    0f);
        }

        updateLastUpdated(position, device, actionTime);
    }

    @Override
    public void onLoad(final int position, final ControlTarget device) {
        selectedDeviceId = device.getType();
        selectedPosition = position;

        DimmableFragment fragment = DimmableFragment.newInstance(device, null);
        startForResult(fragment, 15);
    }

    @Override
    public void onSave(final int position, final ControlTarget device) {
        selectedDeviceId = device.getType();
        selectedPosition = position;

        TunableWhiteFragment fragment = TunableWhiteFragment.newInstance(device, null);
        startForResult(fragment, 15);
    }

    @Override
    public void onAttach(final int position, final ControlTarget device) {
        selectedDeviceId = device.getType();
        selectedPosition = position;

        OnOffFragment fragment = OnOffFragment.newInstance(device, null);
        startForResult(fragment, 15);
    }

    @Override
    public void onNameChanged(final int position, final ControlTarget device) {
        selectedDeviceId = device.getType();
        selectedPosition = position;

        RGBWFragment fragment = RGBWFragment.newRgbwInstance(device, null, true);
        startForResult(fragment, 15);
    }

    @Override
    public void onOpen(final int position, final ControlTarget device) {
        AppUtils.playBeep();

        Date actionTime = null;

        // Quick "off" action. The same calibration guard as onAdd stops a new motion sensor, and
        // locks in mode -1 get level 1 where every other device gets 0.
        if (Product.isMotionSensor(device.getType()) && device.isNew()) {
            AppUtils.showToastResource(getContext(), R.string.msg_need_calibrate);
        } else {
            if (Product.isLock(device.getType()) && device.getMode() == -1) {
                actionTime = AppUtils.sendCommand(
                        getContext(),
                        commander,
                        device,
                        "Off",
                        true,
                        1f
                );
            } else {
                actionTime = AppUtils.sendCommand(
                        getContext(),
                        commander,
                        device,
                        "Off",
                        true,
                        0f
                );
            }

            updateLastUpdated(position, device, actionTime);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled child screen leaves the list untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Result from NewDeviceFragment. When it carries a type, the adapter is asked to
                // select that type and device id before the list is rebuilt. A lookup that found
                // nothing returns no type, so only the reload happens.
                case 5:
                    String type = data.getString("type");
                    String deviceId = data.getString("deviceid");
                    if (type != null) {
                        adapter.setSelection(type, deviceId);
                    }
                    loadData();
                    break;
                case 14:
                    boolean changed = data.getBoolean("updated");
                    boolean deleted = data.getBoolean("deleted");
                    // The count is taken after the delete. For example, with two devices of the
                    // selected type, deleting one leaves a count of 1 and only that row is
                    // removed. Deleting the last one leaves 0, and loadData rebuilds the list
                    // without that group.
                    if (deleted) {
                        int count = countDevicesInGroup(selectedDeviceId);
                        if (count == 0) {
                            loadData();
                        } else {
                            adapter.removeControllable(selectedDeviceId, selectedPosition);
                        }
                    } else if (changed) {
                        adapter.refreshItem(selectedDeviceId, selectedPosition);
                    }
                    break;
                case 15:
                    if (data.getBoolean("updated")) {
                        adapter.refreshItem(selectedDeviceId, selectedPosition);
                    }
                    break;
            }
        }
    }

    @Override
    public void onInsert(int position, ControlTarget device) {
        // Only motion sensors open a screen here; for any other type this callback does nothing.
        if (Product.isMotionSensor(device.getType())) {
            selectedDeviceId = device.getType();
            selectedPosition = position;
            CurtainFragment fragment = CurtainFragment.newInstance(device, null);
            startForResult(fragment, 15);
        }
    }

    @OnClick
    void addDevice() {
        // Opens the add-device screen with request 5; onFragmentResult uses its result to select
        // the new device and reload.
        startForResult(NewDeviceFragment.newInstance(), 5);
    }

    @Override
    protected void loadData() {
        // noDataLayout is null before binding and after unbind, so this check skips the rebuild
        // when a broadcast or result arrives without live views.
        if (noDataLayout != null) {

            devices.clear();

            // Adds one group row per product category that has at least one control, and skips
            // categories with zero. Each row takes the product's order, acronym and name, and the
            // other constructor arguments are constants here.
            for (Product product : LightingQueries.getCategories()) {
                String typeAcronym = product.getAcronym();

                int count = countDevicesInGroup(typeAcronym);

                if (count > 0) {
                    ChannelInfo newGroup = new ChannelInfo(
                            product.getOrder(),
                            typeAcronym,
                            product.getName(),
                            null,
                            false,
                            -1,
                            typeAcronym);

                    devices.add(newGroup);
                }
            }

            // Sorts by ChannelInfo's natural ordering before telling the adapter the whole list
            // changed.
            Collections.sort(devices);
            adapter.notifyDataSetChanged();

            // The empty state follows the total control count, not the number of group rows built
            // above.
            if (getDeviceCount() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                dataLayout.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_devices;
    }

    @Override
    protected void initViews() {
        // The commander is created only on API 21 and above. On older versions it stays null and
        // is passed as null to every send call in this class.
        if (Build.VERSION.SDK_INT >= 21) {
            commander = new C2MeCommander(getContext());
        }

        // mutate gives each image its own drawable state, so the primary-color tint does not carry
        // over to other views that share the same drawable resource.
        backImage.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        scanImage.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        titleView.setText(LightingQueries.getCurrentLocation().getName());

        adapter = new ControllableTypeAdapter(getContext(), true, false, this);
        adapter.setGroups(devices);
        types.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SYNCHRONIZATION_DONE);

        // Registered here and unregistered in onDestroy; the two must stay paired.
        getActivity().registerReceiver(syncReceiver, filter);

        // The user's own location holds the share (getCurrentLocation gives its source).
        Location2 currentLocation = (Location2) ParseUser.getCurrentUser().get("currentLocation");
        // A share access level of exactly 2 switches to shared mode, which hides the add-device
        // scan image. Any other level, or no share at all, keeps it visible.
        if (currentLocation.has("share") && currentLocation.getShare().getAccessLevel() == 2) {
            sharedMode = true;
        }
        if (sharedMode) {
            scanImage.setVisibility(View.GONE);
        } else {
            scanImage.setVisibility(View.VISIBLE);
        }

        // The remote-mode label is shown only when setup is not needed and a gateway channel
        // exists.
        if(LightingQueries.needsSetup(getContext()) || !LightingQueries.hasGatewayChannel()) {
            remoteModeText.setVisibility(View.GONE);
        } else {
            remoteModeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both counts are protected, so a subclass can change what is counted. loadData uses the group
     * count per category and this total for the empty state, and onFragmentResult reuses the group
     * count after a delete.
     */
    protected int getDeviceCount() {
        return LightingQueries.countControls();
    }

    protected int countDevicesInGroup(String typeAcronym) {
        return LightingQueries.countControlsOfType(typeAcronym);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (syncReceiver != null) {
            getActivity().unregisterReceiver(syncReceiver);
        }
    }
}
