/*
 * Hook that reports a new int position to the registered listener.
 */
package com.weltavan.lighting.callback;

public interface IndexListener {

    void onIndexChanged(int position);
}
