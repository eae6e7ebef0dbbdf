/*
 * Pair of hooks that mark the start and the finish of a load.
 */
package com.weltavan.lighting.callback;

public interface LoadListener {

    void onLoadFinished();

    void onLoadStarted();
}
