/*
 * Shows a one-entry list of controllables whose content depends on templateType, then acts on the
 * entry the user taps. The fragment is both the adapter's ItemListener and the confirmation
 * dialog's LoadListener. onInsert stores the tap in selectedControllable and either returns it as
 * the result at once, when selectOnly is set, or asks for confirmation, after which onLoadStarted
 * runs a BleSceneTask. The task reports back through onSuccess, which clears the whole back stack.
 * BLE state callbacks only feed the disconnected flag, which onDestroy checks before sending the
 * default payload.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import butterknife.BindView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.ItemListener;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.callback.StateListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ChannelInfo;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.task.BleSceneTask;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.common.adapters.ControllableTypeAdapter;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.util.BleConstants;

import java.util.ArrayList;
import java.util.List;

import net.weltavan.beacon.C2MeCommander;
import net.weltavan.ble.bean.BLEUuid;
import net.weltavan.ble.control.BLEControl;
import net.weltavan.ble.control.listener.BLEStateChangeListener;

/**
 * Lists the controllables of a remote control template.
 *
 * A selected controllable is either returned as the fragment result or, after confirmation,
 * programmed for remote control over BLE.
 */
public class ControllablesFragment extends BaseFragment implements ItemListener, LoadListener,
        BleSceneTask.Listener, BLEStateChangeListener {

    @BindView(R.id.title_txt)    // Caption of the screen
    TextView titleText;
    @BindView(R.id.types)
    RecyclerView types;

    private int templateType;   // Remote control template type
    private String name;
    private String macAddress;  // Address of the BLE device
    /**
     * Holds exactly one entry for template types 0, 1 and 2 and stays empty for any other value;
     * it is built in initViews.
     */
    private List<ChannelInfo> controllables;
    private ControllableTypeAdapter adapter;
    private boolean selectOnly; // True if the selected controllable is returned as result

    /**
     * Passed unchanged to the adapter; it is null if the argument was never put, because
     * Bundle.getParcelableArrayList returns null for a missing key.
     */
    private List<ControlTarget> hiddenControllables;

    private ProgressDialogManager loadingDialog;    // Shown while programming

    // Connection.
    private BLEControl bleControl;
    /**
     * The shown code only ever sets this to true, so after one disconnect onDestroy no longer sends
     * the payload for the life of this instance.
     */
    private boolean disconnected;

    /**
     * Written by onInsert and read later by onLoadStarted, so it carries the tap across the
     * confirmation dialog.
     */
    private ControlTarget selectedControllable;

    /**
     * The Bundle keys written here must match the ones onCreate reads back; a renamed key would
     * silently yield defaults there.
     */
    public static ControllablesFragment newInstance(int templateType, String name, String macAddress,
            boolean selectOnly, ArrayList<ControlTarget> hiddenControllables) {
        ControllablesFragment fragment = new ControllablesFragment();
        Bundle args = new Bundle();
        args.putInt("templatetype", templateType);
        args.putString("name", name);
        args.putString("macaddress", macAddress);
        args.putBoolean("selectonly", selectOnly);
        args.putParcelableArrayList("hiddencontrollables", hiddenControllables);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_controllables;
    }

    @Override
    protected void initViews() {
        new C2MeCommander(getContext());
        controllables = new ArrayList<>();
        // An unknown template type leaves the title unset and the list empty, so nothing can be
        // tapped.
        if (templateType == 0) {
            titleText.setText(R.string.template_1_controls);
            // The looked-up category must exist, since its acronym is read at once; templates 0
            // and 2 differ only in title and the category looked up.
            Product product = LightingQueries.getCategory("DMB");
            controllables.add(new ChannelInfo(0,
                    getResources().getString(R.string.group_name),
                    getResources().getString(R.string.group_name),
                    getResources().getString(R.string.group_description), true, 1,
                    product.getAcronym()));
        } else if (templateType == 1) {
            titleText.setText(R.string.template_2_controls);
            // The scene entry has no description and no acronym, and passes 2 where the group
            // entries pass 1.
            controllables.add(new ChannelInfo(0,
                    getString(R.string.scene),
                    getString(R.string.scene), null, true, 2,
                    null));
        } else if (templateType == 2) {
            titleText.setText(R.string.template_3_controls);
            Product product = LightingQueries.getCategory("TNL");
            controllables.add(new ChannelInfo(0,
                    getResources().getString(R.string.group_name),
                    getResources().getString(R.string.group_name),
                    getResources().getString(R.string.group_description), true, 1,
                    product.getAcronym()));
        }
        // Passing this fragment as the listener routes taps to onInsert; the hidden list goes to
        // the adapter as received.
        adapter = new ControllableTypeAdapter(getContext(), false,
                true, hiddenControllables, this);
        adapter.setGroups(controllables);
        types.setAdapter(adapter);

        // Loading and connection.
        if (templateType != 1) {
            loadingDialog = ProgressDialogManager.getInstance();
            bleControl = BLEControl.get();
            // Registering here is what lets onStateDisConnected set the disconnected flag.
            bleControl.setBleStateChangedListener(this);
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void initArguments() {
    }

    /**
     * Reads back the arguments written by newInstance; initViews relies on templateType and
     * hiddenControllables being set by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        templateType = args.getInt("templatetype");
        name = args.getString("name");
        macAddress = args.getString("macaddress");
        selectOnly = args.getBoolean("selectonly");
        hiddenControllables = args.getParcelableArrayList("hiddencontrollables");
    }

    /**
     * The position is ignored; only the tapped controllable matters.
     */
    @Override
    public void onInsert(int position, ControlTarget controllable) {
        selectedControllable = controllable;

        if (selectOnly) {
            // Return the selected controllable.
            Bundle args = new Bundle();
            // Callers read the result under the key "controllable".
            args.putParcelable("controllable", controllable);
            setFragmentResult(Activity.RESULT_OK, args);
            pop();
        } else {
            // Ask for confirmation for remote control.
            int message = 0;
            if (templateType == 0)
                message = R.string.msg_remote_control_1;
            else if (templateType == 2)
                message = R.string.msg_remote_control_3;
            else
                return;

            // This fragment is given as the LoadListener, whose onLoadStarted programs the stored
            // selection.
            AppUtils.showOkDialog(getContext(), R.string.cfm_remote_control,
                    message, this);
        }
    }

    @Override
    public void onAdd(int position, ControlTarget card) {
    }

    @Override
    public void onLoad(int position, ControlTarget controllable) {
    }

    @Override
    public void onChange(int position, ControlTarget controllable) {
    }

    @Override
    public void onSave(int position, ControlTarget controllable) {
    }

    @Override
    public void onEnable(int position, ControlTarget controllable) {
    }

    @Override
    public void onAttach(int position, ControlTarget controllable) {
    }

    @Override
    public void onOpen(int position, ControlTarget controllable) {
    }

    @Override
    public void onNameChanged(int position, ControlTarget controllable) {
    }

    @Override
    public void onJoin(int position, ControlTarget controllable) {
    }

    /**
     * Wraps the single selection in a list for the task. For templateType 2, the task gets the
     * string array {name, macAddress, "2", "0"}, with the type turned into text by string
     * concatenation.
     */
    @Override
    public void onLoadStarted() {   // Ok to proceed with the selected controllable
        loadingDialog.show(getContext());
        List<ControlTarget> selectedControllables = new ArrayList<>();
        selectedControllables.add(selectedControllable);
        // bleControl is non-null here, since only templates 0 and 2 reach confirmation and
        // initViews creates it for both.
        BleSceneTask sceneTask = new BleSceneTask(getContext(), selectedControllables,
                null, bleControl, false, this);
        sceneTask.execute(new String[]{name, macAddress, "" + templateType, "0"});
    }

    @Override
    public void onLoadFinished() {
    }

    /**
     * Called by BleSceneTask when programming succeeds; closes the dialog opened in onLoadStarted
     * first.
     */
    @Override
    public void onSuccess() {
        loadingDialog.dismiss();

        AppUtils.showToastResource(getContext(), R.string.info_remote_control_program_successful);
        // The static listener may be unset, hence the null check before reporting state 2.
        StateListener stateListener = MainActivity.activeInstance;
        if (stateListener != null)
            stateListener.onStateChanged(2);

        // Return to the root of the back stack.
        FragmentManager fragmentManager = getFragmentManager();
        // Pops one entry per pass until none remain, so a stack of three entries takes three
        // immediate pops. A single pop would only remove the top fragment.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    @Override
    public void onStateConnected(String address) {

    }

    @Override
    public void onStateConnecting(String address) {

    }

    @Override
    public void onStateDisConnected(String address) {
        disconnected = true;
    }

    @Override
    public void onStateDisConnecting(String address) {

    }

    /**
     * The templateType check matters: for template 1 bleControl was never assigned, and
     * sendBleData would fail on it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!disconnected && templateType != 1) {
            // Send the initial payload while the device is still connected.
            byte[] dataBuffer = BleConstants.DEFAULT_PAYLOAD;
            sendBleData(dataBuffer);
        }
        if (templateType != 1)
            bleControl.setBleStateChangedListener(null);
    }

    /**
     * Send data to the BLE device at the fragment's MAC address.
     *
     * @param data data to be sent
     */
    private void sendBleData(byte[] data) {
        // Pairs the fixed service and characteristic UUIDs with this fragment's device address and
        // the given bytes; requires bleControl to have been set in initViews.
        BLEUuid uuid = new BLEUuid.BLEUuidBuilder(BleConstants.SERVICE_UUID, BleConstants.CHARACTERISTIC_UUID)
                .setAddress(macAddress)
                .setDataBuffer(data)
                .builder();
        bleControl.sendData(uuid);
    }
}
