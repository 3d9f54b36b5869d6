/*
 * Turns an alarm broadcast into a custom reminder notification, then schedules the next alarm.
 * onReceive builds a notification only when the intent has a showId extra. It reads the title,
 * message, image URL and a time string in epoch milliseconds from the intent. Either way it then
 * calls AlarmSchedule.setAlarm. The notification uses a RemoteViews layout with a thumbnail loaded
 * through Ion, and tapping it opens MainActivity3.
 */
package com.welvirix.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.welvirix.R;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.ScheduleDayAdapter;
import com.koushikdutta.ion.Ion;

import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import util.android.util.DateUtils;

public class AlarmReceiver extends BroadcastReceiver {
    private final static String LOGTAG = AlarmReceiver.class.getSimpleName();

    /**
     * Notification id shared by all reminders. It is paired with the title as tag, so a reminder
     * with the same title replaces the earlier one, while different titles appear side by side.
     */
    private final static int CODE_REMINDER = 1900;


    @SuppressLint("InlinedApi")
    public static void fireReminder(Context context, Intent intent) {

        Intent notificationIntent = new Intent(context, MainActivity3.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one PendingIntent,
        // which is updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        // The time extra must be a decimal string; a missing or non-numeric value throws
        // NumberFormatException before anything is shown.
        long time = Long.parseLong(intent.getStringExtra("time"));

        int smallIcon = android.R.drawable.ic_lock_idle_alarm;

        contentView.setTextViewText(R.id.notification_title, intent.getStringExtra("title"));
        contentView.setTextViewText(R.id.notification_text, intent.getStringExtra("message"));
        contentView.setTextViewText(R.id.notification_date, DateUtils.getDateAsString(new Date(time)));
        contentView.setTextViewText(R.id.notification_time, DateUtils.formatTime(new Date(time), 2));

        Resources resources = context.getResources();

        // waits at most 5 s for the image; falls back to the default logo on failure
        Future<Bitmap> bitmapFuture = Ion.with(context).load(intent.getStringExtra("image")).asBitmap();

        // get() holds the receiver thread until the image arrives or 5 s pass, well inside the
        // broadcast's time limit. Any exception from loading or scaling, or the wait running out,
        // falls back to the logo, scaled the same way to 60x60.
        try {

            // The loaded bitmap passes through getCircleBitmap before scaling. The fallback logo
            // skips that step and is only converted from its drawable.
            contentView.setImageViewBitmap(R.id.notification_thumb, ScheduleDayAdapter.scaleImage(context,
                    MainActivity3.getCircleBitmap(context, bitmapFuture.get(5, TimeUnit.SECONDS)), 60, 60, 2));
        } catch (Exception e) {
            contentView.setImageViewBitmap(R.id.notification_thumb, ScheduleDayAdapter.scaleImage(context,
                    ScheduleDayAdapter.drawableToBitmap(resources.getDrawable(R.drawable.logo_account)), 60, 60, 2));
        }

        // setWhen shows the reminder's own time as the timestamp. The green light is on for 1000
        // ms and off for 800 ms, and setAutoCancel removes the notification once it is tapped.
        builder.setWhen(time)
                .setContent(contentView)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentIntent(contentIntent)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                .setLights(Color.GREEN, 1000, 800);

        // Build the notification and issues it with notification manager.
        getNotificationManager(context).notify(intent.getStringExtra("title"), CODE_REMINDER, builder.build());
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without showId shows nothing but still schedules the next alarm, so the chain
        // of alarms continues.
        if (intent.hasExtra("showId")) {
            fireReminder(context, intent);
        }

        //  auto set the nextalarm
        MainActivity3.AlarmSchedule.setAlarm(context);
    }
}
