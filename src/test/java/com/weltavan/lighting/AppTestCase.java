package com.weltavan.lighting;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric runs the app's own Application (C2MELighting) for each test; this undoes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void resetParse() {
        ParseTestReset.destroy();
    }
}
