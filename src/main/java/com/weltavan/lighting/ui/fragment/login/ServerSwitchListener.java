package com.weltavan.lighting.ui.fragment.login;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.WifiEntry;
import com.weltavan.lighting.util.AppUtils;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

import java.util.ArrayList;

/**
 * Asks for confirmation before changing server, since the change restarts the app.
 */
class ServerSwitchListener implements ToggleSwitch.a_2 {
    final SignUpFragment fragment;
    final ArrayList entries;

    ServerSwitchListener(SignUpFragment fragment, ArrayList entries) {
        this.fragment = fragment;
        this.entries = entries;
    }

    @Override
    public void a(int serverSelected) {
        AppUtils.showSimpleDialog(fragment.S0(), R.string.warn_title,
                fragment.l1(R.string.switch_server_confirmation, ((WifiEntry) entries.get(serverSelected)).getLabel()),
                new ServerConfirmListener(this, serverSelected));
    }
}
