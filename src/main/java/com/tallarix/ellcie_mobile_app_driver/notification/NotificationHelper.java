/*
 * Builds and posts the app's notifications through NotificationCompat. createNotificationBuilder
 * is the shared core: it sets the icons and text, a tap intent that opens the given activity
 * class, a channel, and a vibration chosen from the priority passed in. The foreground-service
 * path builds a minimum-priority notification with an extra close action and returns it without
 * posting it. The public sendNotification overloads build at high priority and post through the
 * NotificationManager. The battery-low helper formats its message and opens HomeActivity on tap.
 */
package com.tallarix.ellcie_mobile_app_driver.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    private static final int NOTIFICATION_BATTERY_LEVEL_ID = 1;

    private static final int TIME_LIGHT_ON = 3000;
    private static final int TIME_LIGHT_OFF = 3000;
    private static final int NOTIFICATION_LIGHT = Color.RED;
    /**
     * The pattern reads as delay, on, off, on in milliseconds: start at once, vibrate 1 s, pause
     * 0.5 s, vibrate 1 s.
     */
    private static final long[] VIBRATION_PATERN = {0, 1000, 500, 1000};

    /**
     * Create an Android Notification for a foreground service
     *
     * Build a custom Notification with specific content and an action to close the app
     */
    public static Notification createNotificationForForegroundService(Context context, String title, String text, Class clazz) {

        NotificationCompat.Builder notificationBuilder = createNotificationBuilder(context, title, text, clazz, NotificationCompat.PRIORITY_MIN);

        // Add the kill all action
        final Intent sendBroadcastIntent = new Intent("EH_KILL_ALL");
        // Tapping the action broadcasts the EH_KILL_ALL action. Request code 456 with
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same code, so only the
        // latest one stays live.
        final PendingIntent killAllAppPendingIntent = PendingIntent.getBroadcast(context, 456, sendBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.addAction(0, context.getString(R.string.close_ellcie_app_text), killAllAppPendingIntent);

        return notificationBuilder.build();
    }

    /**
     * Create the notification builder with all the wanted content
     */
    private static NotificationCompat.Builder createNotificationBuilder(Context context, String title, String text, Class clazz, int importance) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        Intent resultIntent = new Intent(context, clazz);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the current time cast to int, so calls made at different times get
        // separate pending intents instead of updating a shared one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId;
        // The high-importance channel is picked only when the priority is at least PRIORITY_HIGH
        // and the device runs Android O or later. For example, PRIORITY_MIN from the
        // foreground-service path always lands on the default channel.
        if ((importance >= NotificationCompat.PRIORITY_HIGH) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "Notification_Ellcie_High_Importance";
        } else {
            channelId = "Notification_Ellcie_Default_Importance";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_logo_tallarix)
                .setLargeIcon(icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentTitle(title)
                .setContentText(text)
                .setLights(NOTIFICATION_LIGHT, TIME_LIGHT_ON, TIME_LIGHT_OFF)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setPriority(importance);

        if (importance >= NotificationCompat.PRIORITY_HIGH) {
            notificationBuilder.setVibrate(VIBRATION_PATERN);
        } else {
            // A single zero entry is only a start delay with no on segment, so lower priorities
            // get no vibration.
            notificationBuilder.setVibrate(new long[]{0});
        }

        return notificationBuilder;
    }

    private static void sendNotification(Context context, NotificationCompat.Builder notificationBuilder) {

        Logger.v(TAG, "SEND NOTIFICATION");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Every notification posted here uses id 0, so each one replaces the previous one from
            // this method. A null manager means nothing is posted.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    public static void sendNotification(Context context, String title, String text, Class clazz) {
        sendNotification(context, createNotificationBuilder(context, title, text, clazz, NotificationCompat.PRIORITY_HIGH));
    }

    public static void sendNotificationBatteryLow(final Context context, int batteryLevel) {

        Logger.d(TAG, "sendNotificationBatteryLow");

        String title = context.getString(R.string.title_notification_battery_low);
        // The battery level fills the placeholder in the string resource.
        String message = context.getString(R.string.notification_battery_level_low, batteryLevel);
        sendNotification(context, title, message, HomeActivity.class);
    }

}
