package net.weltavan.ble.util;

import java.text.ParseException;

import net.weltavan.beacon.C2MeCommander;

/**
 * Time helpers of the SDK.
 */
public class BLEUtils {

    private BLEUtils() {
    }

    /**
     * Whole seconds since 30/8/2016 00:00 GMT, the time base the devices use. Returns 0 if the base
     * date cannot be parsed, as the command helper's own callers do.
     */
    public static int getTimeCount() {
        try {
            return C2MeCommander.calculatetmdft();
        } catch (ParseException e) {
            return 0;
        }
    }
}
