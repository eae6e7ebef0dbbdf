// Part of the device stand-ins (the lighting gateway, the C2MTX remote): what a Bluetooth LE device
// offers over the air. Its address and name, the advertising data it sends, the GATT services it
// serves, and what it does with a write. The tests put such a device on Robolectric's Bluetooth
// shadows (scan results, GATT connections). This package uses only the Android API.
package com.weltavan.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public interface BlePeripheral {

    /** The device's MAC address. */
    String getAddress();

    /** The name it advertises. */
    String getName();

    /** Advertising data and scan response: the AD structures a scanner receives. */
    byte[] getAdvertisement();

    /** The GATT services a connected client discovers. */
    List<BluetoothGattService> getServices();

    /** A client wrote {@code value} to {@code characteristic}. */
    void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Flags (general discoverable, no BR/EDR), the 128-bit service UUID, then the complete local name. */
    static byte[] advertisement(String name, UUID service) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        out.write(uuid.array(), 0, 16);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }
}
