// Stands in for the C2MTX Bluetooth LE remote control (a wall or hand-held switch), a device the
// app programs; its hardware and firmware are not part of this project. It advertises as
// "C2MTX<id>", serves the programming characteristic (BleConstants.SERVICE_UUID /
// CHARACTERISTIC_UUID) and keeps every 20-byte frame written to it, in order: the frames of a
// programming run (an optional INIT frame, the header, the targets' rows, an all-zero frame) and
// the session frames the settings screens send on opening and closing.
package com.weltavan.standin.remote;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.weltavan.lighting.util.BleConstants;
import com.weltavan.standin.ble.BlePeripheral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInRemote implements BlePeripheral {

    private final String address;
    private final String id;
    private final BluetoothGattService service;
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();

    public StandInRemote(String address, String id) {
        this.address = address;
        this.id = id;
        service = new BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConstants.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return "C2MTX" + id;
    }

    @Override
    public byte[] getAdvertisement() {
        return BlePeripheral.advertisement(getName(), BleConstants.SERVICE_UUID);
    }

    @Override
    public List<BluetoothGattService> getServices() {
        return Collections.singletonList(service);
    }

    @Override
    public void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (BleConstants.CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            frames.add(value.clone());
        }
    }

    /** Every frame written, oldest first. */
    public List<byte[]> getFrames() {
        return new ArrayList<>(frames);
    }
}
