/*
 * Lists nearby Wi-Fi network names and returns the one the user picks. initViews turns Wi-Fi on if
 * needed and starts a scan. The broadcast receiver merges each result set into wifiList, skipping
 * names already present, then sorts the list and refreshes the adapter. refresh clears the list
 * and restarts the scan, and picking a network sets its SSID as the fragment result under
 * "wifissid" and pops the fragment. The receiver is registered in startWifiScan and unregistered
 * in refresh and onDestroy, so those calls must stay paired.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.TextValue;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.profile.adapter.WifiAdapter;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifisFragment extends BaseFragment implements WifiAdapter.WifiSelectListener {

    @BindView(R.id.title_txt) TextView titleView;
    @BindView(R.id.wifis) RecyclerView wifis;

    private WifiAdapter adapter;
    private List<TextValue> wifiList;
    private WifiManager wifiManager;
    private ProgressDialogManager loadingDialog;

    public static WifisFragment newInstance() {
        return new WifisFragment();
    }

    /**
     * Matching is by SSID text. With "Home" listed and a scan of "Home", "Cafe", "Home", only
     * "Cafe" is added; repeats within one scan are dropped too, since the list grows during the
     * loop.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> scannedWifis = wifiManager.getScanResults();

            for (ScanResult scannedWifi: scannedWifis) {
                boolean found = false;
                for (TextValue wifi : wifiList) {
                    if (wifi.getText().equals(scannedWifi.SSID)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    TextValue wifi = new TextValue(scannedWifi.SSID);
                    wifiList.add(wifi);
                }
            }

            // An empty result set leaves the list unsorted and the loading dialog as it was.
            if (scannedWifis.size() > 0) {
                loadData();
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * Registers the receiver on every call; callers must unregister it first, as refresh does.
     */
    private void startWifiScan() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        getActivity().registerReceiver(scanReceiver, filter);
        wifiManager.startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(scanReceiver);
    }

    @Override
    protected void loadData() {
        Collections.sort(wifiList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        titleView.setText(R.string.wifi);

        wifiList =  new ArrayList<>();
        adapter = new WifiAdapter(getContext());
        adapter.setNetworks(wifiList);
        adapter.setListener(this);
        wifis.setAdapter(adapter);

        loadingDialog = ProgressDialogManager.getInstance();

        // change wifi status
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);

        // on Android 6.0 scanning needs location to be turned on
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !AppUtils.isGpsEnabled(getContext()))
            AppUtils.showToastResource(getContext(), R.string.gps_not_enabled);

        // The scan starts even when the API 23 location check above only warned.
        startWifiScan();
    }

    @Override
    protected void initArguments() {

    }

    @OnClick
    void refresh() {
        // Cleared before rescanning so networks no longer in range drop out of the list.
        wifiList.clear();
        adapter.notifyDataSetChanged();
        getActivity().unregisterReceiver(scanReceiver);
        startWifiScan();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wifis;
    }

    @Override
    public void onWifiSelected(TextValue wifi) {
        Bundle extras = new Bundle();
        extras.putString("wifissid", wifi.getText());
        setFragmentResult(Activity.RESULT_OK, extras);
        pop();
    }
}
