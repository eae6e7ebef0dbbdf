/*
 * Connects the AddGatewayFragment fields to their views in the given root by ID and routes clicks
 * on the Wi-Fi button to chooseWifi. The constructor fails if any required view is missing or has
 * the wrong type. unbind clears every bound field and the click listener, so the views stop
 * referring to the fragment. A second unbind throws IllegalStateException.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class AddGatewayFragment_ViewBinding extends BaseFragment_ViewBinding
{
    private AddGatewayFragment target;
    /**
     * Kept so unbind can detach the click listener.
     */
    private View wifiButton;

    public AddGatewayFragment_ViewBinding(final AddGatewayFragment target, View source)
    {
        super(target, source);
        this.target = target;
        target.mGatewayView = Utils.findRequiredViewAsType(source, R.id.gateway_view, "field 'mGatewayView'", RecyclerView.class);
        target.mWifiSSIDText = Utils.findRequiredViewAsType(source, R.id.txt_wifi_ssid, "field 'mWifiSSIDText'", TextView.class);
        target.mWifiPasswordText = Utils.findRequiredViewAsType(source, R.id.txt_wifi_password, "field 'mWifiPasswordText'", TextView.class);
        target.mNoGatewayText = Utils.findRequiredViewAsType(source, R.id.no_gateway_txt, "field 'mNoGatewayText'", TextView.class);
        target.mNameText = Utils.findRequiredViewAsType(source, R.id.name_txt, "field 'mNameText'", TextView.class);
        target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'mTitleText'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.btn_wifi_ssid, "method 'chooseWifi'");
        wifiButton = view;

        // The debouncing listener ignores further clicks that arrive in quick succession, so a
        // double tap does not open the Wi-Fi chooser twice.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.chooseWifi();
            }

        });
    }

    @Override
    public void unbind()
    {
        AddGatewayFragment target = this.target;
        // A null target means unbind has already run.
        if (target != null)
        {
            this.target = null;
            target.mGatewayView = null;
            target.mWifiSSIDText = null;
            target.mWifiPasswordText = null;
            target.mNoGatewayText = null;
            target.mNameText = null;
            target.mTitleText = null;

            wifiButton.setOnClickListener(null);
            wifiButton = null;
            // The parent bindings are released last.
            super.unbind();

            return;
        } else
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
    }

}
