/*
 * Forwards the user's answer in the server-switch confirmation dialog to the fragment, for the
 * toggle position it was created with.
 */
package com.weltavan.lighting.ui.fragment.login;

import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.model.WifiEntry;

class ServerConfirmListener implements LoadListener {
    final ServerSwitchListener switchListener;
    final int position;

    ServerConfirmListener(ServerSwitchListener switchListener, int position) {
        this.switchListener = switchListener;
        this.position = position;
    }

    @Override
    public void onLoadStarted() {
        // switchServer stores the entry's value and restarts the whole process.
        switchListener.fragment.switchServer(((WifiEntry) switchListener.entries.get(position)).getValue());
    }

    @Override
    public void onLoadFinished() {
        // Puts the toggle back on the position that matches the stored server location.
        switchListener.fragment.updateServerSwitch();
    }
}
