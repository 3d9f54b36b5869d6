/*
 * Builds the rows for one day of the schedule from Programme items. For each row, the current time
 * decides which of the live marker, the replay button and the reminder toggle show. Start and end
 * times are multiplied by 1000 before they are compared with System.currentTimeMillis. Reminders
 * go through MainActivity3.AlarmSchedule: each row reads the stored list to set its toggle, and a
 * tap edits the list, saves it and arms the next reminder. Static helpers scale bitmaps and turn
 * drawables into bitmaps.
 */
package com.welvirix.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.Alarm;
import com.welvirix.model.Alarms;
import com.welvirix.model.Programme;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.fragment.ScheduleDayFragment;
import com.koushikdutta.ion.Ion;

import java.util.Date;
import java.util.List;

import util.android.util.DateUtils;

/**
 * Rows of one day's programmes. A past programme can be played, the one on air is marked, and a
 * future one takes a reminder.
 */
public class ScheduleDayAdapter extends ArrayAdapter<Programme> {
    private Context context;
    private int resource;

    /**
     * Private, so instances come only from getInstance.
     */
    private ScheduleDayAdapter(Context context, int resource, List<Programme> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
    }

    /**
     * Null without a context, as for a day page already let go when its answer arrives.
     */
    public static ScheduleDayAdapter getInstance(Context context, int resource, List<Programme> objects) {
        return context == null ? null : new ScheduleDayAdapter(context, resource, objects);
    }

    private static boolean isLive(Programme programme, long now) {
        // The start is inclusive and the end exclusive. Example: with start 1000, end 1800 and now
        // 1800000 ms, the programme is no longer live, and this is the first moment its replay
        // button shows.
        return programme.showStartTime * 1000 <= now && now < programme.showEndTime * 1000;
    }

    /**
     * Position of the programme on air, or 0 when none is.
     */
    public int getLive() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < getCount(); i++) {
            if (isLive(getItem(i), now))
                return i;
        }
        return 0;
    }

    /**
     * The bitmap scaled into a width by height dp square, inset by padding dp on each side.
     */
    public static Bitmap scaleImage(Context context, Bitmap bitmap, int width, int height, int padding) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2, a 40x40 dp square with 4 dp padding gives an 80x80 px bitmap, and
        // the image is drawn into (8,8)-(72,72).
        int w = Math.round(width * density), h = Math.round(height * density), p = Math.round(padding * density);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A null source rect takes the whole bitmap, and it is stretched to fill the inset rect
        // without keeping its aspect ratio.
        new Canvas(output).drawBitmap(bitmap, null, new Rect(p, p, w - p, h - p), null);
        return output;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned, not a copy.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size, such as colors, report -1. Clamping to 1 keeps
        // createBitmap from failing on a zero or negative size.
        int w = Math.max(drawable.getIntrinsicWidth(), 1), h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Builds the value that contains and remove below match against stored reminders through
     * Alarm.equals.
     */
    private Alarm toAlarm(Programme programme) {
        Alarm alarm = new Alarm();
        alarm.showId = programme.showId;
        alarm.title = programme.title;
        alarm.imageThumbnail = programme.imageThumbnail;
        alarm.showTime = programme.getTimesInMillis();
        return alarm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        final Programme programme = getItem(position);
        long now = System.currentTimeMillis();

        ((TextView) convertView.findViewById(R.id.tvTime)).setText(DateUtils.formatTime(new Date(programme.getTimesInMillis()), 2));
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(programme.title);
        ((TextView) convertView.findViewById(R.id.tvDescription)).setText(programme.description);
        // The placeholder shows until the thumbnail loads.
        Ion.with((ImageView) convertView.findViewById(R.id.ivThumbnail)).placeholder(R.drawable.logo_account).load(programme.imageThumbnail);
        convertView.findViewById(R.id.tvLive).setVisibility(isLive(programme, now) ? View.VISIBLE : View.GONE);

        View play = convertView.findViewById(R.id.ibPlay);
        // Replay is offered only once the programme has ended.
        play.setVisibility(programme.showEndTime * 1000 <= now ? View.VISIBLE : View.GONE);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleDayFragment.playVOD(context, programme.showId, programme.showStartTime, programme.showEndTime);
            }
        });

        final View reminder = convertView.findViewById(R.id.ibReminder);
        // A reminder is offered only for a programme that has not yet started.
        reminder.setVisibility(programme.getTimesInMillis() > now ? View.VISIBLE : View.GONE);
        // Reads the stored reminders each time a row is bound.
        reminder.setSelected(MainActivity3.AlarmSchedule.getAlarms(context).alarms.contains(toAlarm(programme)));
        reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the reminder, or clears it when already set, then schedules the next one.
                Alarms alarms = MainActivity3.AlarmSchedule.getAlarms(context);
                Alarm alarm = toAlarm(programme);
                // remove returns false when no equal reminder was stored, and then the tap adds
                // it. Two taps leave the list as it was.
                if (!alarms.alarms.remove(alarm))
                    alarms.alarms.add(alarm);
                MainActivity3.AlarmSchedule.saveAlarms(context, alarms);
                // setAlarm reloads what was just saved, drops past reminders and arms the earliest
                // one.
                MainActivity3.AlarmSchedule.setAlarm(context);
                // The toggle follows this local list and does not wait for the pruning in
                // setAlarm.
                reminder.setSelected(alarms.alarms.contains(alarm));
            }
        });
        return convertView;
    }
}
