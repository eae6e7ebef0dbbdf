package net.weltavan.ble.util;

import net.weltavan.beacon.C2MeCommander;

/**
 * Byte helpers of the SDK.
 */
public class BLEByteUtil {

    private BLEByteUtil() {
    }

    /**
     * Value 0..255 of the first hex pair of s, for example "A1" gives 161.
     */
    public static int stringToInt(String s) {
        return C2MeCommander.stringToInt(s);
    }
}
