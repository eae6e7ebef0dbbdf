/*
 * Lets the user assign a control target to each of four remote buttons and then program the remote
 * over Bluetooth LE. initViews builds the buttons and a single scene group, registers for BLE
 * state changes and, after 200 ms, writes the init payload to the device at macAddress. Tapping a
 * button opens ControllablesFragment for a result, and onFragmentResult records the returned
 * target against that button in the scene adapter and refreshes programs. The program control asks
 * for confirmation first; onLoadStarted then hands the targets and button infos to BleSceneTask,
 * and onSuccess reports success and empties the back stack.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.model.ChannelInfo;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.MenuItem;
import com.weltavan.lighting.model.TargetInfo;
import com.weltavan.lighting.task.BleSceneTask;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.common.adapters.ControllableTypeAdapter;
import com.weltavan.lighting.ui.fragment.profile.adapter.RemoteButtonAdapter;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.util.BleConstants;

import java.util.ArrayList;
import java.util.List;

import net.weltavan.ble.bean.BLEUuid;
import net.weltavan.ble.control.BLEControl;
import net.weltavan.ble.control.listener.BLEStateChangeListener;

/**
 * One instance serves as the BLE state listener, the BleSceneTask listener, the button-click
 * listener and the confirm-dialog listener, so each of those flows calls back into this same
 * fragment and shares its fields.
 */
public class OnOffSettingFragment extends BaseFragment implements BLEStateChangeListener, BleSceneTask.Listener, RemoteButtonAdapter.RemoteButtonListener, LoadListener {
    @BindView(R.id.title_txt)
    TextView titleText;
    @BindView(R.id.buttons)
    RecyclerView buttons;
    @BindView(R.id.types)
    RecyclerView types;
    @BindView(R.id.txt_program)
    TextView programText;
    /**
     * Holds exactly one group, and the label of element 0 is the key for every selection made in
     * sceneAdapter.
     */
    private List<ChannelInfo> sceneItems;
    private List<MenuItem> buttonItems;
    private ControllableTypeAdapter sceneAdapter;
    private RemoteButtonAdapter buttonAdapter;
    /**
     * Index of the button tapped last; onFragmentResult reads it to know which button the returned
     * target belongs to.
     */
    private int selectedIndex;
    /**
     * Target and button pairs of group 0, copied from sceneAdapter after each result; it stays
     * null until the first result arrives.
     */
    private List<TargetInfo> programs;
    /**
     * Taken from the arguments and passed unchanged to BleSceneTask.
     */
    private boolean toggle;
    private String deviceName;
    private String macAddress;
    private int templateType;
    /**
     * Set once the device reports a disconnect, and then onDestroy skips its final write.
     */
    private boolean disconnected;
    private Handler handler;
    private ProgressDialogManager progressDialog;
    private BLEControl bleControl;

    /**
     * The keys written here are the ones read back in onCreate, so both places must change
     * together.
     */
    public static OnOffSettingFragment newInstance (int templateType, boolean toggle, String name, String macAddress) {
        OnOffSettingFragment fragment = new OnOffSettingFragment();
        Bundle args = new Bundle();
        args.putInt("templatetype", templateType);
        args.putString("name", name);
        args.putString("macaddress", macAddress);
        args.putBoolean("toggle", toggle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wraps data in a BLEUuid aimed at the service and characteristic in BleConstants and at
     * macAddress; nothing is sent while bleControl is still unset.
     */
    private void sendBleData(byte[] data) {
        if (bleControl != null) {
            BLEUuid bleUuid = new BLEUuid.BLEUuidBuilder(BleConstants.BLE_SERVICE_UUID, BleConstants.BLE_CHARACTERISTIC_UUID)
                    .setAddress(macAddress).setDataBuffer(data).builder();
            bleControl.sendData(bleUuid);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 15 matches the one passed in onButtonClick.
            if (requestCode == 15) {
                // selectedIndex was set in onButtonClick before the child fragment was started.
                MenuItem item = buttonItems.get(selectedIndex);
                // A button already marked selected has an entry, so that entry is replaced rather
                // than added twice; otherwise the entry is added and the button is marked and
                // redrawn as selected.
                if (item.isSelected()) {
                    sceneAdapter.replaceSelection(sceneItems.get(0).getLabel(), new TargetInfo((ControlTarget) data.getParcelable("controllable"), item));
                } else {
                    sceneAdapter.addSelection(sceneItems.get(0).getLabel(), new TargetInfo((ControlTarget) data.getParcelable("controllable"), item));
                    item.setSelected(true);
                    buttonAdapter.notifyItemChanged(selectedIndex);
                }
                // programs is refreshed from the adapter so that onLoadStarted and later button clicks
                // see the current assignments.
                programs = sceneAdapter.getSelectedItems(sceneItems.get(0).getLabel());
                // The program control stays hidden until at least one button has a target.
                programText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        templateType = args.getInt("templatetype");
        deviceName = args.getString("name");
        macAddress = args.getString("macaddress");
        toggle = args.getBoolean("toggle");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unless the device has already dropped, CONNECT_PAYLOAD is written as the screen goes
        // away; the listener is then detached so BLEControl stops calling into this fragment.
        if (!disconnected) {
            sendBleData(BleConstants.CONNECT_PAYLOAD);
        }
        if (bleControl != null) {
            bleControl.setBleStateChangedListener(null);
        }
    }

    @Override
    public void onLoadStarted() {
        progressDialog.show(getContext());

        List<ControlTarget> targets = new ArrayList<>();
        List<MenuItem> infos = new ArrayList<>();

        // Splits each TargetInfo into two parallel lists, so targets.get(i) and infos.get(i)
        // belong to the same button.
        for (TargetInfo item : programs) {
            targets.add(item.getTarget());
            infos.add(item.getInfo());
        }

        BleSceneTask bleSceneTask = new BleSceneTask(getContext(), targets, infos, bleControl, toggle, this);
        // Task parameters are positional: name, MAC address, then the template type as text, so a
        // type of 3 is passed as "3".
        String[] commands = {deviceName, macAddress, "" + templateType};
        bleSceneTask.execute(commands);
    }

    @Override
    public void onSuccess() {
        progressDialog.dismiss();
        AppUtils.showToastResource(getContext(), R.string.info_remote_control_program_successful);

        // activeInstance is a static reference and may be null, hence the check.
        if (MainActivity.activeInstance != null){
            MainActivity.activeInstance.onStateChanged(2);
        }
        FragmentManager nf = getFragmentManager();
        // Pops every back-stack entry synchronously, one at a time, until the count reaches zero.
        while (nf.getBackStackEntryCount() > 0)
            nf.popBackStackImmediate();
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onStateConnected(String macAddress) {

    }

    @Override
    public void onStateConnecting(String macAddress) {

    }

    @Override
    public void onStateDisConnected(String macAddress) {
        // Disconnect is the only state tracked; it suppresses the write in onDestroy.
        disconnected = true;
    }

    @Override
    public void onStateDisConnecting(String macAddress) {

    }

    @Override
    protected void initViews() {
        titleText.setText(R.string.on_off_remote_control);
        programText.setVisibility(View.GONE);
        buttonItems = new ArrayList<>();
        buttonItems.add(new MenuItem(0, getString(R.string.button_1)));
        buttonItems.add(new MenuItem(1, getString(R.string.button_2)));
        buttonItems.add(new MenuItem(2, getString(R.string.button_3)));
        buttonItems.add(new MenuItem(3, getString(R.string.button_4)));
        buttonAdapter = new RemoteButtonAdapter(getContext(), this);
        buttonAdapter.setButtons(buttonItems);
        buttons.setAdapter(buttonAdapter);
        // Four columns, so the four buttons share one row.
        buttons.setLayoutManager(new GridLayoutManager(getContext(), 4));
        buttons.setHasFixedSize(true);

        sceneItems = new ArrayList<>();
        // The single group uses the selected-scenes string as both its label and its title, and
        // that label is the key used in onFragmentResult.
        sceneItems.add(new ChannelInfo(0, getResources().getString(R.string.selected_scenes), getResources().getString(R.string.selected_scenes), null, true, 2, null));
        sceneAdapter = new ControllableTypeAdapter(getContext(), false, false, null);
        sceneAdapter.setGroups(sceneItems);
        types.setAdapter(sceneAdapter);

        progressDialog = ProgressDialogManager.getInstance();

        bleControl = BLEControl.get();
        // Registration lets onStateDisConnected flag a dropped link; onDestroy removes it again.
        bleControl.setBleStateChangedListener(this);

        // send the initial payload shortly after the views are set up
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBleData(BleConstants.INIT_PAYLOAD);
            }
        }, 200L);
    }

    @Override
    protected void initArguments() {

    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_onoff_setting;
    }

    @Override
    public void onButtonClick(int index, MenuItem item) {
        // Stored before the picker opens because its result arrives later, in onFragmentResult.
        this.selectedIndex = index;
        ArrayList<ControlTarget> controllables = new ArrayList<>();

        // Targets already chosen for any button are passed to the picker; before the first
        // assignment the list is empty.
        if (programs != null) {
            for (TargetInfo item1 : programs) {
                controllables.add(item1.getTarget());
            }
        }

        ControllablesFragment fragment = ControllablesFragment.newInstance(templateType, deviceName, macAddress, true, controllables);
        startForResult(fragment, 15);
    }

    /**
     * Confirmation comes first. This fragment is the dialog listener, so OK leads to onLoadStarted.
     */
    @OnClick
    void program () {
        AppUtils.showOkDialog(getContext(), R.string.cfm_remote_control, R.string.msg_remote_control_2, this);
    }
}
