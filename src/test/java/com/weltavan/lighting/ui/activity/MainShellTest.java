/*
 * Exercises the main activity's shell end to end. Home is the root fragment with the tab bar gone,
 * and start-up asks for camera and fine location. Tapping the current location opens Devices with
 * the tabs shown. A synthetic tap on the second tab opens Groups, and back returns straight to
 * Home. Pausing and letting five minutes of looper time pass finishes the activity. tapTab turns a
 * tab index into a tap at the middle of that tab's third of the bar.
 */
package com.weltavan.lighting.ui.activity;

import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.HomeTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.fragment.device.DevicesFragment;
import com.weltavan.lighting.ui.fragment.group.GroupsFragment;
import com.weltavan.lighting.ui.fragment.home.HomeFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

public class MainShellTest extends AppTestCase {

    /** J10: Home as root, the permission request, the tab bar shown by the tab fragments and hidden on Home, back, the idle exit. */
    @Test
    public void homeOpensTheTabsAndBackReturnsHome() throws Exception {
        ParseUser user = signUp("Ann");
        setCurrentLocation(user, createLocation(user, "Office", "1 Main St"));
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        View tabs = main.findViewById(R.id.tab_bottom);
        TextView locationName = main.findViewById(R.id.txt_location_name);
        // The location name arrives after start-up, so the test polls for "Office" before checking
        // the shell.
        waitUntil("the synced location on Home", () -> "Office".contentEquals(locationName.getText()));

        assertTrue(top(main) instanceof HomeFragment);
        assertEquals(View.GONE, tabs.getVisibility());
        // containsAll lets the same request ask for more permissions than these two.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));

        main.findViewById(R.id.layout_current_location).performClick();
        assertTrue(top(main) instanceof DevicesFragment);
        assertEquals(View.VISIBLE, tabs.getVisibility());

        tapTab(tabs, 1);
        assertTrue(top(main) instanceof GroupsFragment);
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // Back goes from Groups directly to Home, not to Devices, and the tab bar hides again.
        main.onBackPressed();
        assertTrue(top(main) instanceof HomeFragment);
        assertEquals(View.GONE, tabs.getVisibility());

        // The activity must be paused before the five idle minutes for the idle exit to finish it.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(main.isFinishing());
    }

    private static void tapTab(View tabs, int index) {
        // Three equal tabs are assumed; on a 720-pixel bar, index 1 gives 720 * 1.5 / 3 = 360, the
        // bar's centre.
        float x = tabs.getWidth() * (index + 0.5f) / 3;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap; y of 10 lies inside the bar and
        // meta state is 0.
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }
}
