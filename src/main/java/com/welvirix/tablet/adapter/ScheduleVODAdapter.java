/*
 * Shows Programme rows with a thumbnail, a title, and the date and time the show starts. Each bind
 * starts an asynchronous bitmap load. The load's callback checks a keyed tag on the image view and
 * drops results meant for a programme the row no longer shows. Tapping the thumbnail reads the
 * position from the view's plain tag. A programme with a showId is handed to
 * ScheduleDayFragment.playVOD. Otherwise a LiveShowInfo is built, serialised with Gson into a
 * "data" extra, and VODPlayerActivity is opened with it.
 */
package com.welvirix.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.model.LiveShowInfo;
import com.welvirix.model.Programme;
import com.welvirix.tablet.activity.VODPlayerActivity;
import com.welvirix.tablet.fragment.ScheduleDayFragment;
import com.welvirix.util.TimezoneUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import util.android.util.AndroidUtil;

public class ScheduleVODAdapter extends BaseAdapter {
    private static final String LOGTAG = ScheduleVODAdapter.class.getSimpleName();
    private List<Programme> programmes;
    private Context context;

    /**
     * textViewResourceId is not used.
     */
    public ScheduleVODAdapter(Context context, int textViewResourceId, List<Programme> objects) {
        this.programmes = objects;
        this.context = context;
    }

    /**
     * Times are in seconds and are scaled to milliseconds, so 3600 becomes 3600000. The result is
     * 24-hour hours and minutes.
     */
    private static String getTime(long time) {
    	Calendar theTime = TimezoneUtils.getCalendar();
    	theTime.setTimeInMillis(time * 1000);
    	SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    	return format.format(theTime.getTime());
    }

    /**
     * Same seconds-to-milliseconds scaling, formatted as a two-digit day and an abbreviated month
     * name.
     */
    private static String getDate(long time) {
    	Calendar theTime = TimezoneUtils.getCalendar();
    	theTime.setTimeInMillis(time * 1000);
    	SimpleDateFormat format = new SimpleDateFormat("dd MMM");
    	return format.format(theTime.getTime());
    }

    
    /**
     * Adds only a debug log to the normal notification.
     */
    @Override
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    	Log.d(LOGTAG, "notifydatasetchanged()");
    }
    
    @Override
    public int getCount() {
        return programmes != null ? programmes.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // No bounds check; a position past the end throws.
        return programmes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * clear and addAll do not notify; the caller must call notifyDataSetChanged afterwards.
     */
    public void clear() {
    	this.programmes.clear();
    }
    
    public void addAll(Collection collection) {
    	this.programmes.addAll(collection);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the view
        if (convertView == null) {
            // There is no ViewHolder here; the views are looked up again on every bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_schedule_vod, parent, false);
        }

        // fetch the programme
        final Programme programme = (Programme) getItem(position);
       		
		final ImageView imageThumb = (ImageView) convertView.findViewById(R.id.ivVODThumbnail);
        final TextView title = (TextView) convertView.findViewById(R.id.tvVODTitle);
        final TextView date = (TextView) convertView.findViewById(R.id.tvVODDate);
        final TextView time = (TextView) convertView.findViewById(R.id.tvVODTime);
  
        // The keyed tag holds the programme this row currently shows, and the callback compares
        // against it by identity.
        imageThumb.setTag(R.id.ivVODThumbnail, programme);
        Ion.getDefault(context).build(context).load(programme.imageThumbnail).asBitmap()
        .setCallback(new FutureCallback<Bitmap>() {
			@Override
			public void onCompleted(Exception e, Bitmap result) {
				
				// The row was bound to another programme meanwhile: its own load sets the image.
				if (imageThumb.getTag(R.id.ivVODThumbnail) != programme) return;
		        // A failed load, or a null bitmap, shows logo_account instead.
		        if(e == null && (result != null)) 
		        	imageThumb.setImageBitmap(result);
		        else 
		        	imageThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_account));
			}
		});
        title.setText(programme.title);
        // A start time of 0 or below hides date and time as GONE, so they take no space.
        if (programme.showStartTime > 0) {
        	date.setText(getDate(programme.showStartTime));
        	time.setText(getTime(programme.showStartTime));
	        date.setVisibility(View.VISIBLE);
	        time.setVisibility(View.VISIBLE);
        } else {
	        date.setVisibility(View.GONE);	        
	        time.setVisibility(View.GONE);	        
        }
        // This plain tag is separate from the keyed tag above; the click listener reads only this
        // one.
        imageThumb.setTag(position);
        imageThumb.setOnClickListener(playVODListener);

        return convertView;
    }

    /**
     * One listener is shared by every row; it finds the programme from the tapped view's position
     * tag at click time.
     */
    private final View.OnClickListener playVODListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pos = (Integer)view.getTag();
            Programme programme = (Programme)getItem(pos);
            if (programme.showId != null) {
            	ScheduleDayFragment.playVOD(context, programme.showId, programme.showStartTime, programme.showEndTime); 
            } else { // No show id: open the player with the programme's stream
		        LiveShowInfo lsi = new LiveShowInfo();
		        lsi.title = programme.title;
		        // Only title, thumbnail, start and end times and the m3u stream URL are carried
		        // over; the description is left empty.
		        lsi.description = "";
		        lsi.imagethumbnail = programme.imageThumbnail;
		        lsi.showstarttime = programme.showStartTime;
		        lsi.showendtime = programme.showEndTime;
		        lsi.streamurl.http_m3u = programme.streamUrl.http_m3u;
		
		        Bundle b = new Bundle();
		        Gson gson = new Gson();
		        // The player receives the info as JSON under the "data" key.
		        b.putString("data", gson.toJson(lsi, LiveShowInfo.class));
		        AndroidUtil.openActivity(context, VODPlayerActivity.class, b);
           
            }
        }
    };
}
