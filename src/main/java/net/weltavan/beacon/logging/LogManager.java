package net.weltavan.beacon.logging;

import android.util.Log;

/**
 * Thin logging front end: formats the message with String.format and hands it to android.util.Log.
 * With no arguments the format string is logged as is, so a message that contains '%' but has no
 * arguments is not reformatted.
 */
public class LogManager {

    private LogManager() {
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        return String.format(fmt, args);
    }
}
