/*
 * Array helpers: cleans string arrays read from resources before adapters show them.
 */
package com.weltavan.lighting.util;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Cleans the array in place: a null entry becomes "" and every other entry is trimmed, so
     * adapters that skip empty entries also skip blank ones.
     */
    public static void normalize(String[] items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i] == null ? "" : items[i].trim();
        }
    }
}
