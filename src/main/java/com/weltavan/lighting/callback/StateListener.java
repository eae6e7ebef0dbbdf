package com.weltavan.lighting.callback;

/**
 * Show and hide the tab bar, plus an int state code in between.
 */
public interface StateListener {

    void showTabBar();

    void onStateChanged(int state);

    void hideTabBar();
}
