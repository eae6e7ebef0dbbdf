/*
 * Checks how the app turns a Parse push into a system notification. Each test signs up a user with
 * a current location and starts the app before pushing. push() builds the broadcast that Parse's
 * router would send and idles the main looper so the receiver has run. notifications() then reads
 * what the NotificationManager's shadow recorded, and the test checks title, text, ticker and the
 * intent the notification opens.
 */
package com.weltavan.lighting.notification;

import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.idle;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class NotificationReceiverTest extends AppTestCase {

    /** J36: a push, delivered as Parse's push router hands one to the app, shows as a notification that opens the app. */
    @Test
    public void aPushShowsItsNotification() throws Exception {
        ParseUser user = signUp("Ola");
        setCurrentLocation(user, createLocation(user, "Home", "1 Main St"));
        // The started MainActivity supplies the package name that the content intent must target.
        MainActivity main = startApp().get();

        push(new JSONObject().put("title", "Lights").put("alert", "Scene activated"));

        List<Notification> shown = notifications();
        // One broadcast yields exactly one notification.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Lights", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Scene activated", n.extras.getString(Notification.EXTRA_TEXT));
        // The ticker joins title and alert with ": ".
        assertEquals("Lights: Scene activated", n.tickerText.toString());
        // getSavedIntent reads the Intent inside the PendingIntent without firing it.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(main.getPackageName(), opens.getComponent().getPackageName());
    }

    /**
     * Without a title the app's name heads it; an alert longer than 38 characters gets the expanded
     * text; a push with neither a title nor an alert shows nothing.
     */
    @Test
    public void aPushWithoutTitleShowsTheAppNameAndLongTextExpanded() throws Exception {
        ParseUser user = signUp("Pia");
        setCurrentLocation(user, createLocation(user, "Home", "1 Main St"));
        startApp();
        // The alert is 52 characters, over the 38 that switch on the expanded text.
        String alert = "The gateway in Lobby is back online after an outage.";

        // A push carrying only a badge has neither title nor alert, so nothing may be posted.
        push(new JSONObject().put("badge", "1"));
        assertEquals(0, notifications().size());
        push(new JSONObject().put("alert", alert));

        // Since the first push posted nothing, index 0 is the notification of the second push.
        Notification n = notifications().get(0);
        assertEquals("Lighting", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(alert, n.extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    /** What com.parse.PushRouter does with a push: a RECEIVE broadcast to this package with the channel and data. */
    private static void push(JSONObject data) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString("com.parse.Channel", "");
        extras.putString("com.parse.Data", data.toString());
        Intent intent = new Intent("com.parse.push.intent.RECEIVE");
        intent.putExtras(extras);
        // Limiting the broadcast to this package keeps it to the app's own receiver, as a routed
        // push would be.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Without idling, the receiver would not yet have posted anything when the caller reads
        // the notifications.
        idle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists the notifications posted and not cancelled.
        return shadowOf(manager).getAllNotifications();
    }
}
