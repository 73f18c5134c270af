/*
 * Reads the "send_push" switch and the stored design JSON through AppUtils, parses the JSON with
 * Gson into an ImageData, then builds an activity intent that carries the text, a 256-pixel image
 * URL and the store link. It wraps that intent in a PendingIntent, makes sure the channel exists
 * and posts the notification. Any exception along the way is logged and swallowed, so a bad stored
 * value or a missing service never makes the broadcast fail.
 */
package com.syneno.tattoodesigns.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.android.objects.ImageData;
import com.google.gson.Gson;
import com.syneno.tattoodesigns.MyAlertDialogActivity;
import com.syneno.tattoodesigns.api.UrlBuilder;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

/**
 * Fired by the alarm of AppUtils.updateNotificationSchedule. Posts a notification about the design
 * stored in "APP_NOTIFY_DATA"; tapping it opens MyAlertDialogActivity with "notify_open", "title",
 * "message", "icon_url" and "app_url" (this app's store link). Nothing is posted with "send_push"
 * off or no design stored.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "designs";
    /**
     * Serves as both the PendingIntent request code and the notification id, so each post replaces
     * the one already showing instead of stacking.
     */
    private static final int NOTIFICATION_ID = 7002;
    private String logTag = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The default is true, so with no stored value the notification is sent.
            if (!AppUtils.getBoolean(context, "send_push", true)) {
                return;
            }
            String json = AppUtils.getString(context, "APP_NOTIFY_DATA", "");
            // An empty string means nothing is stored, and Gson is then not called at all.
            ImageData data = json.length() != 0 ? new Gson().fromJson(json, ImageData.class) : null;
            if (data == null) {
                Logger.log(logTag, "no design to notify");
                return;
            }
            String title = context.getString(R.string.app_name);
            String message = context.getString(R.string.core_notification_message, data.name);

            Intent open = new Intent(context, MyAlertDialogActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra("notify_open", true);
            open.putExtra("title", title);
            open.putExtra("message", message);
            open.putExtra("icon_url", UrlBuilder.getImageUrl(context, data, 256));
            open.putExtra("app_url", AdTestDevices.storeLink(context));
            // FLAG_IMMUTABLE exists only from API 23, so older devices pass 0 here.
            int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            // FLAG_UPDATE_CURRENT with the fixed request code overwrites the extras of an earlier
            // pending intent, so a tap opens the newest message.
            PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are required from API 26. Creating one with an id that already exists
                // does not make a second channel.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            }
            // An application that declares no icon reports 0, which falls back to a system icon.
            int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
            manager.notify(NOTIFICATION_ID, builder.build());
            Logger.log(logTag, "notified: " + message);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
