/*
 * Records a Bluetooth device's name and address at construction time and sorts these records by
 * name.
 */
package com.weltavan.lighting.model;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo implements Comparable<BluetoothDeviceInfo> {

    private BluetoothDevice device;
    private String name;
    private String address;

    public BluetoothDeviceInfo(BluetoothDevice device) {
        this.device = device;
        name = device.getName();
        address = device.getAddress();
    }

    @Override
    public int compareTo(BluetoothDeviceInfo another) {
        // Uses the name captured in the constructor; a device whose reported name was null makes
        // this throw NullPointerException.
        return this.name.compareTo(another.getName());
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }
}
