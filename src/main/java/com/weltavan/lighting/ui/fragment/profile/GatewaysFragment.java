/*
 * Lists a location's gateways, lets the user delete or add them, and toggles remote access for the
 * location. loadData fetches the gateways with FetchHistoryTask and copies them, sorted, into the
 * list the adapter was built on. Deletion goes through a confirmation dialog; adding opens
 * AddGatewayFragment with request code 34, and onFragmentResult receives the new gateway. The
 * switch is enabled only while at least one gateway is listed, and each change is stored in
 * AppPreferences under the location's local id.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.model.Gateway;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.FetchHistoryTask;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.profile.adapter.GatewayVersionAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment to manage the gateways of a location.
 *
 * Gateways can be deleted from the list or added, and remote access for the location
 * can be switched on and off while it has gateways.
 */
public class GatewaysFragment extends BaseFragment {
    @BindView(R.id.title_txt)
    TextView titleView;
    @BindView(R.id.remote_switch)   // To enable/disable remote access of the gateways
    Switch mRemoteSwitch;
    @BindView(R.id.gateway_view)    // Gateway list
    RecyclerView mGatewayView;
    @BindView(R.id.no_gateway_txt)
    TextView mNoGatewayText;

    /**
     * Remote access is stored per location, keyed by location.getLocalId().
     */
    private AppPreferences remoteSettings;
    private Location2 location;

    private ProgressDialogManager loadingDialog;

    private GatewayVersionAdapter gatewayAdapter;
    /**
     * The same list instance given to the adapter; it is only mutated in place afterwards, so the
     * adapter always sees the current contents.
     */
    private List<Gateway> gateways;
    /**
     * Captured when a gateway is tapped and read back by the delete dialog's listener.
     */
    private int pendingDeletePosition;

    public static GatewaysFragment newInstance(Location2 location) {
        GatewaysFragment fragment = new GatewaysFragment();
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gateways;
    }

    @Override
    protected void initViews() {
        titleView.setText(R.string.gateway);
        // The preferences for remote access.
        remoteSettings = new AppPreferences(getContext());
        loadingDialog = ProgressDialogManager.getInstance();

        // The list of gateways.
        gateways = new ArrayList<>();
        gatewayAdapter = new GatewayVersionAdapter(getContext(), gateways, new GatewayVersionAdapter.GatewayVersionClickListener() {
            @Override
            public void onGatewayClick(int position, final Gateway gateway) {
                // Without a network, only a toast is shown and no dialog opens.
                if (!AppUtils.isNetworkConnected(getContext())) {
                    AppUtils.showToastResource(getContext(), R.string.err_no_network);
                    return;
                }

                pendingDeletePosition = position;
                AppUtils.showOkDialog(getContext(), R.string.cfm_delete_gateway,
                        R.string.msg_delete_gateway, new LoadListener() {
                            @Override
                            public void onLoadStarted() {
                                // The gateway is marked deleted and passed to saveEventually
                                // before it is dropped from the local list.
                                gateway.setDeleted(true);
                                gateway.saveEventually();
                                // Because the argument is an int, List.remove(int) removes by
                                // index rather than by object.
                                gateways.remove(pendingDeletePosition);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatewayAdapter.notifyItemRemoved(pendingDeletePosition);
                                    }
                                });
                                // Deleting the last gateway forces remote access off, stores
                                // false, and disables the switch, so a location with no gateways
                                // can never keep remote access on.
                                if (gateways.size() == 0) {
                                    mNoGatewayText.setVisibility(View.VISIBLE);
                                    mRemoteSwitch.setChecked(false);
                                    remoteSettings.setRemoteAccess(location.getLocalId(), false);
                                    mRemoteSwitch.setEnabled(false);
                                }
                            }

                            @Override
                            public void onLoadFinished() {
                            }
                        });
            }
        });
        mGatewayView.setAdapter(gatewayAdapter);

        // Remote access stays off until gateways are loaded.
        mRemoteSwitch.setChecked(false);
        mRemoteSwitch.setEnabled(false);
        // Programmatic setChecked calls elsewhere also fire this listener when they change the
        // state, so every switch change is stored, not only user taps.
        mRemoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                remoteSettings.setRemoteAccess(location.getLocalId(), b);
            }
        });
    }

    @Override
    protected void loadData() {
        // Dismissed in onLoaded once the task returns.
        loadingDialog.show(getContext());
        new FetchHistoryTask(getContext(), location, new FetchHistoryTask.HistoryCallback() {
            @Override
            public void onLoaded(List<Gateway> latest) {
                Logger.d("Gateways returned");
                loadingDialog.dismiss();
                // Visibility and switch enablement are decided from the fetched list before it is
                // copied.
                if (latest.size() > 0) {
                    mNoGatewayText.setVisibility(View.GONE);
                    mRemoteSwitch.setEnabled(true);
                } else {
                    mNoGatewayText.setVisibility(View.VISIBLE);
                    mRemoteSwitch.setEnabled(false);
                }

                // Contents are replaced rather than merged; sorting uses the gateways' natural
                // ordering.
                gateways.clear();
                gateways.addAll(latest);
                Collections.sort(gateways);
                gatewayAdapter.notifyDataSetChanged();

                // With gateways, the stored preference is restored; with none, remote access is
                // forced off and stored as false.
                if (gateways.size() > 0) {
                    mRemoteSwitch.setChecked(remoteSettings.isRemoteAccess(location.getLocalId()));
                } else {
                    mRemoteSwitch.setChecked(false);
                    remoteSettings.setRemoteAccess(location.getLocalId(), false);
                }

            }
        }).execute();
    }

    @Override
    protected void initArguments() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the location under the same key newInstance wrote.
        location = getArguments().getParcelable("location");
    }

    /**
     * The request code 34 used here is what onFragmentResult matches to pick up the added gateway.
     */
    @OnClick(R.id.img_add)
    void toggleAddGateway() {
        if (!AppUtils.isNetworkConnected(getContext())) {
            AppUtils.showToastResource(getContext(), R.string.err_no_network);
            return;
        }

        startForResult(AddGatewayFragment.newInstance(location), 34);
    }

    /**
     * Only a RESULT_OK reply to request 34 is handled; the gateway arrives under the key "gateway"
     * and is inserted in sorted order.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundle) {
        super.onFragmentResult(requestCode, resultCode, bundle);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 34) {
                Gateway gateway = bundle.getParcelable("gateway");
                gateways.add(gateway);
                Collections.sort(gateways);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gatewayAdapter.notifyDataSetChanged();
                    }
                });

                // A size of 1 means the list was empty before this add. Only the first gateway
                // calls connectToMqtt, hides the empty text and enables the switch; the checked
                // state is left unchanged.
                if (gateways.size() == 1) {
                    ((MainActivity)getActivity()).connectToMqtt();
                    mNoGatewayText.setVisibility(View.GONE);
                    mRemoteSwitch.setEnabled(true);
                }
            }
        }
    }
}
