package net.weltavan.ble.control.listener;

/**
 * Connection state changes reported by BLEControl, called on the main thread with the device's
 * MAC address.
 */
public interface BLEStateChangeListener {

    void onStateConnecting(String address);

    void onStateConnected(String address);

    void onStateDisConnecting(String address);

    void onStateDisConnected(String address);
}
