package net.weltavan.beacon.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Bluetooth LE helpers for C2MeCommander: BLE support check, BluetoothManager lookup, advertise
 * settings and Apple iBeacon advertise data.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleUtil {

    /** Apple's Bluetooth SIG company identifier, used for iBeacon manufacturer data. */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private BleUtil() {
    }

    /**
     * True when the device has the Bluetooth LE feature.
     */
    public static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * The system BluetoothManager, or null when the service is not available.
     */
    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Low-latency, high-power settings; the timeout is in milliseconds (0 means no limit, the
     * platform allows at most 180000).
     */
    public static AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        return new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(connectable)
                .setTimeout(timeoutMillis)
                .build();
    }

    /**
     * iBeacon frame as manufacturer data for company 0x004C: 0x02 0x15, the 16 UUID bytes
     * (most significant first), major and minor (big-endian) and txPower, 23 bytes in all. A
     * receiver reading the UUID big-endian and major and minor high byte first gets back the
     * values given here, which is the layout C2MeCommander.decodeDevice expects.
     */
    public static AdvertiseData createIBeaconAdvertiseData(UUID uuid, short major, short minor, byte txPower) {
        ByteBuffer buffer = ByteBuffer.allocate(23); // big-endian by default
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x15);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        buffer.putShort(major);
        buffer.putShort(minor);
        buffer.put(txPower);

        return new AdvertiseData.Builder()
                .addManufacturerData(APPLE_COMPANY_ID, buffer.array())
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
    }
}
