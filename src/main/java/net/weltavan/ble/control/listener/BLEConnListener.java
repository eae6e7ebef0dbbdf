package net.weltavan.ble.control.listener;

/**
 * Result of BLEControl.connectDevice, called on the main thread with the device's MAC address.
 */
public interface BLEConnListener {

    /**
     * Connected and services discovered, so writes can start.
     */
    void onConnSuccess(String address);

    /**
     * The connection or service discovery failed; status is the GATT status code.
     */
    void onConnError(String address, int status);

    /**
     * connectDevice was called for a device that is already connected.
     */
    void onAlreadyConnected(String address);
}
