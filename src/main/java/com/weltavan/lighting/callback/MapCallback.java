/*
 * Hook that hands back a result as a map from String keys to values.
 */
package com.weltavan.lighting.callback;

import java.util.Map;

public interface MapCallback {

    void onResult(Map<String, Object> result);
}
