package com.weltavan.lighting.notification;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.weltavan.lighting.ui.activity.MainActivity;
import com.parse.ManifestInfo;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Custom {@link ParsePushBroadcastReceiver} to help handle notifications.
 */
public class NotificationReceiver extends ParsePushBroadcastReceiver {

    /**
     * Gets the intent that, upon launching, opens the main screen of the app.
     */
    protected Intent createLauncherIntent(Context context) {
        Intent launcherIntent = new Intent(context, MainActivity.class);
        launcherIntent.setAction(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launcherIntent;
    }

    /**
     * Parse builds the notification that getNotification returns without a null check, so a push
     * with neither a title nor an alert goes no further.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JSONObject pushData = getPushData(intent);
        if (pushData != null && (pushData.has("alert") || pushData.has("title"))) {
            super.onPushReceive(context, intent);
        }
    }

    /**
     * Returns a notification builder to display to represent a push message, or null if the push
     * data has neither a title nor an alert.
     *
     * @param context The {@link Context} your receiver is running in.
     * @param intent  The {@link Intent} containing the push message. The intent will contain values
     *                for the notification title and notification text in the extra data using the
     *                keys {@code "title"} and {@code "alert"}, respectively.
     * @return A builder for the notification to display to the user, or null.
     */
    @Override
    protected NotificationCompat.Builder getNotification(Context context, Intent intent) {
        JSONObject pushData = getPushData(intent);

        // Push data with neither key yields no notification at all; a missing title falls back to
        // the app's display name, a missing alert to a fixed text.
        if (pushData == null || (!pushData.has("alert") && !pushData.has("title"))) {
            return null;
        }

        String notificationTitle = pushData.optString("title", ManifestInfo.getDisplayName(context));
        String notificationText = pushData.optString("alert", "Notification received.");
        // Ticker reads "title: alert", for example "Lights: Scene activated".
        String tickerText = String.format(Locale.getDefault(), "%s: %s", notificationTitle, notificationText);
        Bundle extras = intent.getExtras();

        // Create random number generator
        Random random = new Random();

        // Create random intent IDs for both launcher and cancellation intents
        int contentIntentRequestCode = random.nextInt();
        // Separate random request codes keep each notification's PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another notification still on
        // screen.
        int cancelIntentRequestCode = random.nextInt();

        String packageName = context.getPackageName();
        Intent launcherIntent = createLauncherIntent(context);

        // Build the notification
        Intent intentCancel = getDeleteIntent(extras, packageName);
        PendingIntent contentIntent = PendingIntent.getActivity(context, contentIntentRequestCode, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancelledIntent = PendingIntent.getBroadcast(context, cancelIntentRequestCode, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = null;
        // From Android O on, a channel must exist before posting; below O channelId stays null and
        // the builder ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = getNotificationChannel(context, intent);
            createNotificationChannel(context, mChannel);
            channelId = mChannel.getId();
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setTicker(tickerText)
                .setSmallIcon(getSmallIconId(context, intent))
                .setLargeIcon(getLargeIcon(context, intent))
                .setContentIntent(contentIntent)
                .setDeleteIntent(cancelledIntent)
                .setAutoCancel(true)
                .setDefaults(-1);

        // Text longer than 38 characters switches to the expanded big-text style so the whole
        // alert can be read.
        if (notificationText != null && notificationText.length() > 38) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
        }

        return mBuilder;
    }
}
