/*
 * Single-method hook that a caller invokes once some work has finished.
 */
package com.weltavan.lighting.callback;

public interface Callback {

    void onDone();
}
