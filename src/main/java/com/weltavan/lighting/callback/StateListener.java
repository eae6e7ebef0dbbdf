package com.weltavan.lighting.callback;

/**
 * Lifecycle start and stop, plus an int state code in between.
 */
public interface StateListener {

    void onStart();

    void onStateChanged(int state);

    void onStop();
}
