/*
 * Opens the main screen, pages the schedule to tomorrow and toggles show reminders with each row's
 * reminder button, then checks the system services' shadows. The tests check that only the
 * earliest reminder is ever scheduled as an alarm, that a fired alarm posts a notification for its
 * show and schedules the next reminder, and that cleared reminders drop out. The alarm receiver
 * runs on its own thread while waitFor turns the main looper, because it blocks until its image
 * loads.
 */
package com.welvirix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.model.Alarm;
import com.welvirix.model.Alarms;
import com.welvirix.model.Programme;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.fragment.ScheduleTest;
import com.welvirix.widget.ScheduleWidget;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import util.android.util.DateUtils;

/** Job 12: show reminders, set from tomorrow's schedule page. */
@RunWith(RobolectricTestRunner.class)
public class ShowReminderTest extends ShopTest {
    /**
     * The alarm and notification shadows below are taken from this application, so every check
     * sees what the app did.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Two reminders: the earlier is scheduled; when it goes off it notifies and the later follows. */
    @Test
    public void aReminderNotifiesAtItsTimeAndTheNextIsScheduled() throws Exception {
        ListView tomorrow = tomorrow();
        // The alarm checks below rely on the show at position 1 airing before the one at position
        // 2.
        Programme first = (Programme) tomorrow.getItemAtPosition(1), second = (Programme) tomorrow.getItemAtPosition(2);
        // The later show is reminded first, so the single scheduled alarm shows that the earliest
        // time wins, not the most recently added reminder.
        remind(tomorrow, 2);
        remind(tomorrow, 1);
        assertTrue(tomorrow.getChildAt(1).findViewById(R.id.ibReminder).isSelected());
        // Two reminders are set, but only one alarm is pending.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(first.getTimesInMillis(), alarm.triggerAtTime);
        // getSavedIntent gives the intent held inside the PendingIntent, so receive can hand it
        // straight to the receiver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(first.showId, fired.getStringExtra("showId"));

        // The app reads the real clock, which a test cannot move on: the stored reminder's time is
        // put just behind now, as it is when its alarm goes off.
        Alarms stored = MainActivity3.AlarmSchedule.getAlarms(app);
        for (Alarm a : stored.alarms)
            if (a.showId.equals(first.showId))
                a.showTime = System.currentTimeMillis() - 1;
        MainActivity3.AlarmSchedule.saveAlarms(app, stored);
        receive(fired);

        Notification n = notifications.getAllNotifications().get(0);
        // contentView holds RemoteViews; apply inflates them into real views so their texts can be
        // read.
        View shown = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(first.title, text(shown, R.id.notification_title));
        assertEquals("Starting now", text(shown, R.id.notification_text));
        Date time = new Date(first.getTimesInMillis());
        assertEquals(DateUtils.getDateAsString(time), text(shown, R.id.notification_date));
        // Two fields gives hours and minutes, such as "15:30".
        assertEquals(DateUtils.formatTime(time, 2), text(shown, R.id.notification_time));
        assertEquals(MainActivity3.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing the first reminder has scheduled the second in its place.
        assertEquals(second.showId, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("showId"));
        assertEquals(second.getTimesInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    /** A cleared reminder is no longer scheduled; an alarm without showId posts nothing but schedules the next. */
    @Test
    public void aClearedReminderIsDroppedAndAnAlarmWithoutShowOnlySchedules() throws Exception {
        ListView tomorrow = tomorrow();
        Programme first = (Programme) tomorrow.getItemAtPosition(1), second = (Programme) tomorrow.getItemAtPosition(2);
        remind(tomorrow, 1);
        remind(tomorrow, 2);
        // A second click on row 1 clears its reminder.
        remind(tomorrow, 1);
        assertFalse(tomorrow.getChildAt(1).findViewById(R.id.ibReminder).isSelected());
        // With the first reminder cleared, the second show's time is the one scheduled.
        assertEquals(second.getTimesInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        remind(tomorrow, 2);
        // With both cleared, no alarm is left.
        assertNull(alarms.peekNextScheduledAlarm());

        remind(tomorrow, 1);
        // The pending alarm is cancelled first, so the one checked afterwards can only have been
        // scheduled by the receiver.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        // This intent carries no showId extra.
        receive(new Intent(app, AlarmReceiver.class));
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(first.getTimesInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    private static ListView tomorrow() throws Exception {
        ScheduleWidget w = ScheduleTest.schedule(startMain());
        w.findViewById(R.id.pageRight).performClick();
        return ScheduleTest.dayList((ViewPager) w.findViewById(R.id.pager), 1);
    }

    private static void remind(ListView day, int row) {
        // ListView children cover only the visible rows, so the child index is the adapter
        // position minus the first visible position.
        View button = day.getChildAt(row - day.getFirstVisiblePosition()).findViewById(R.id.ibReminder);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    /** AlarmReceiver blocks until the thumbnail loads, so it runs on its own thread while the main looper turns. */
    private void receive(Intent intent) throws Exception {
        Thread t = new Thread(() -> new AlarmReceiver().onReceive(app, intent));
        t.start();
        // waitFor idles the main looper every 20 ms while the receiver thread runs, and fails
        // after 20 seconds.
        waitFor(() -> !t.isAlive());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
