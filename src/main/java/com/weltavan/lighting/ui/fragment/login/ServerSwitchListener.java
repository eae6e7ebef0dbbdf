/*
 * Handles a change on the server toggle. Instead of switching at once, it shows a warning dialog
 * naming the chosen entry and hands a ServerConfirmListener the selected index.
 */
package com.weltavan.lighting.ui.fragment.login;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.WifiEntry;
import com.weltavan.lighting.util.AppUtils;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

import java.util.ArrayList;

class ServerSwitchListener implements ToggleSwitch.OnChangeListener {
    final SignUpFragment fragment;
    /**
     * Holds WifiEntry items in the same order as the toggle positions, so a position indexes
     * straight into it.
     */
    final ArrayList entries;

    ServerSwitchListener(SignUpFragment fragment, ArrayList entries) {
        this.fragment = fragment;
        this.entries = entries;
    }

    @Override
    public void onToggleSwitchChanged(int serverSelected) {
        AppUtils.showSimpleDialog(fragment.getContext(), R.string.warn_title,
                fragment.getString(R.string.switch_server_confirmation, ((WifiEntry) entries.get(serverSelected)).getLabel()),
                new ServerConfirmListener(this, serverSelected));
    }
}
