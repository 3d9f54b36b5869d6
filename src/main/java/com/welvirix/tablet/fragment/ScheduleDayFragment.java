/*
 * Shows one day of a programme schedule in a list. The day offset given to newInstance selects the
 * EPG URL. loadData fetches it with Ion into Programmes, filterShowsOnlyForThisDay trims it to the
 * day window, and the result feeds a ScheduleDayAdapter; when the offset is "0" the list scrolls
 * to the live entry. A failed load swaps the list for a refresh button and retries through the
 * class-wide Handler. onPause and onResume stop and restart that retry and a minute-tick receiver
 * that redraws the list. playVOD is a static helper that looks up a catch-up stream and opens the
 * VOD player.
 */
package com.welvirix.tablet.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.model.LiveShowInfo;
import com.welvirix.model.Programme;
import com.welvirix.model.Programmes;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.VODPlayerActivity;
import com.welvirix.tablet.adapter.ScheduleDayAdapter;
import com.welvirix.util.GsonUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import util.android.util.AndroidUtil;

public class ScheduleDayFragment extends Fragment {
	private static final String LOGTAG = ScheduleDayFragment.class.getSimpleName();

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_DAY_OFFSET = "param2";
	private Programmes programmes;
	private String dayOffset;

	ListView listView;
	/**
	 * Both calendars are static, so every instance shares them; each call to
	 * filterShowsOnlyForThisDay overwrites them before reading them.
	 */
	private static Calendar startDayCalendar = Calendar.getInstance(TimeZone.getDefault());;
	private static Calendar endDayCalendar = Calendar.getInstance(TimeZone.getDefault());;

	ScheduleDayAdapter adapter;
	LinearLayout refreshButton;

	/**
	 * One Handler for the class, while each instance has its own updateRefresh, so removeCallbacks
	 * in onPause cancels only this instance's retry.
	 */
	private final static Handler mHandler = new Handler();
	/**
	 * One time-tick receiver per instance, so each day's list is redrawn. onPause
	 * unregisters it and clears the field.
	 */
	private BroadcastReceiver isLiveReceiver;
	private TextView message;

	/**
	 * Retry path used by the delayed post after a failure and by onResume: it restores the list
	 * and reloads the same day.
	 */
	private Runnable updateRefresh = new Runnable() {
		@Override
		public void run() {
			refreshButton.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			loadData(Integer.parseInt(dayOffset));
		}
	};

	/**
	 * The offset is stored as a string under ARG_DAY_OFFSET. onCreate reads it back and later code
	 * parses it with Integer.parseInt, so the argument has to be set this way.
	 */
	public static ScheduleDayFragment newInstance(int dayOffset) {
		ScheduleDayFragment fragment = new ScheduleDayFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DAY_OFFSET, Integer.toString(dayOffset));
		fragment.setArguments(args);
		return fragment;
	}

	public ScheduleDayFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			dayOffset = getArguments().getString(ARG_DAY_OFFSET);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_schedule_day, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The tag lets code holding this view find its day offset as an Integer.
		view.setTag(Integer.valueOf(dayOffset));
		listView = (ListView) view.findViewById(R.id.lvScheduleList);
		refreshButton = (LinearLayout)view.findViewById(R.id.llRefresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshButton.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				loadData(Integer.parseInt(dayOffset));
			}

		});
		// Built only for the log line; loadData formats the URL again itself.
		String jsonSrc = String.format(Startup.getInstance().epgURL,
				Integer.parseInt(dayOffset));
		Log.d(LOGTAG, jsonSrc);

		// Any exception from parsing the offset or starting the load is logged, so view creation
		// carries on with an empty list.
		try{
			loadData(Integer.parseInt(dayOffset));}
		catch(Exception e){
			Log.e(LOGTAG, e.getMessage() + " onViewCreated()");
		}

	}

	private void loadData(int dayOffset) {

		Log.d(LOGTAG, String.format("offset day %d", dayOffset));

		// epgURL is a format string that takes the day offset as its integer argument.
		final String jsonSrc = String.format(Startup.getInstance().epgURL,
				dayOffset);

		if (jsonSrc != null) {
			// The default Ion instance gets the app's Gson before the request, so Programmes is
			// parsed with those settings.
			Ion.getDefault(getActivity()).configure().setGson(GsonUtils.Gson());
			Ion.with(getActivity())
					.load(jsonSrc)
					.as(Programmes.class)
					.setCallback(new FutureCallback<Programmes>() {
						@Override
						public void onCompleted(Exception e, Programmes result) {
							// Success needs no exception, a parsed body and the server's success
							// flag; anything else goes to the error branch.
							if (e == null && result!= null && result.success) {
								programmes = result;
								
								Log.d(LOGTAG, new Gson().toJson(programmes, Programmes.class));
								if(programmes.programmes != null)
								{
									// Replaces the list with only the shows inside this day's
									// window; the same Programmes object is kept.
									programmes = ScheduleDayFragment.filterShowsOnlyForThisDay(programmes);
									

									adapter = ScheduleDayAdapter.getInstance(
											getActivity(),
											R.layout.list_item_schedule_programme,
											programmes.programmes);
									// The adapter is set on the list only when getInstance returns
									// one; otherwise the list keeps whatever adapter it had.
									if (adapter != null) {
										adapter.setNotifyOnChange(false);
										try {
											listView.setAdapter(adapter);
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}
								}
								listView.setClickable(false);
								listView.setLongClickable(false);
								
								scrollToLive();
							} else { // error case
								// Leaves programmes holding an empty list rather than the failed
								// result.
								programmes = new Programmes();
								programmes.programmes = new ArrayList<Programme>();
								listView.setVisibility(View.GONE);
								refreshButton.setVisibility(View.VISIBLE);
								// Retry in 10 seconds while resumed; onPause removes the pending retry,
								// and onResume retries at once.
								if (isResumed()) mHandler.postDelayed(updateRefresh, 10000);
								return;
							}		
						}
					});
		}
	}

	/**
	 * Keeps shows whose start lies strictly between two bounds: 23:00 and 23:59 on the schedule
	 * date, with the window widened by a day toward the device zone's side of UTC. For a date of 5
	 * March 00:00 in a UTC+1 zone, start becomes 4 March 23:00 and end 5 March 23:59, so a show at
	 * 4 March 23:30 is kept. In a UTC-5 zone the window runs from 5 March 23:00 to 6 March 23:59.
	 * The Programmes passed in is changed and returned.
	 */
	private static Programmes filterShowsOnlyForThisDay(Programmes schedule) {
		startDayCalendar.setTimeInMillis(schedule.getDate().getTime());
		startDayCalendar.set(Calendar.HOUR_OF_DAY, 23);

		endDayCalendar.setTimeInMillis(schedule.getDate().getTime());
		endDayCalendar.set(Calendar.HOUR_OF_DAY, 23);
		endDayCalendar.set(Calendar.MINUTE, 59);

		// shift day range to take into account the timezone offset
		// so that the show occur over the current days boundary appears under the
		// correct day
		int timeOffset = startDayCalendar.get(Calendar.ZONE_OFFSET);
		// ZONE_OFFSET is the raw offset in milliseconds, without daylight saving, and an offset of
		// zero is treated like a zone east of UTC.
		if (timeOffset >= 0) {
			startDayCalendar.add(Calendar.DATE, -1);
		} else {
			endDayCalendar.add(Calendar.DATE, 1);
		}


		Calendar showCal = Calendar.getInstance(TimeZone.getDefault());

		Log.d(ScheduleDayFragment.class.getName(),
				String.format(" start-day %s %s %s - %s:%s",
						startDayCalendar.get(Calendar.DATE),
						startDayCalendar.get(Calendar.MONTH),
						startDayCalendar.get(Calendar.YEAR),
						startDayCalendar.get(Calendar.HOUR_OF_DAY),
						startDayCalendar.get(Calendar.MINUTE)));
		Log.d(ScheduleDayFragment.class.getName(),
				String.format(" end-day %s %s %s - %s:%s",
						endDayCalendar.get(Calendar.DATE),
						endDayCalendar.get(Calendar.MONTH),
						endDayCalendar.get(Calendar.YEAR),
						endDayCalendar.get(Calendar.HOUR_OF_DAY),
						endDayCalendar.get(Calendar.MINUTE)));
		ArrayList<Programme> daysWorthShow = new ArrayList<Programme>();
		// keep only the shows that fall within the day range
		for (Programme currentshow : schedule.programmes) {
			// The bounds are exclusive, so a show starting exactly on a bound is dropped.
			showCal.setTimeInMillis(currentshow.getTimesInMillis());
			if (showCal.getTimeInMillis() > startDayCalendar.getTimeInMillis()
					&& showCal.getTimeInMillis() < endDayCalendar.getTimeInMillis()) {
				daysWorthShow.add(currentshow);
			}
		}
		schedule.programmes = daysWorthShow;

		return schedule;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows that were already loaded, because the list may have gone stale while the
		// fragment was paused.
		if (adapter != null) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		// A visible refresh button means the last load failed, so the retry runs at once instead
		// of waiting.
		if(refreshButton.getVisibility() == View.VISIBLE){
			mHandler.post(updateRefresh);
		}

		// The null check keeps to one registration per resume; onPause clears the field.
		if (isLiveReceiver == null) {
			isLiveReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// ACTION_TIME_TICK arrives once a minute, so the list is redrawn every minute
					// while the fragment is resumed.
					if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
						if (adapter != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				}
			};
			getActivity().registerReceiver(isLiveReceiver,
					new IntentFilter(Intent.ACTION_TIME_TICK));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops a pending retry from loading while the fragment is not resumed.
		mHandler.removeCallbacks(updateRefresh);
		try {
			if (isLiveReceiver != null) {
				getActivity().unregisterReceiver(isLiveReceiver);
				isLiveReceiver = null;
			}
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage());
		}
	}

	public void scrollToLive() {
		Log.d(LOGTAG, "scrollToLive() :: dayOffset " + dayOffset);
		// Only offset "0" scrolls; other days stay at the top.
		if (dayOffset != null) {
			if (!dayOffset.equals("0"))
				Log.d(LOGTAG, "dayOffset " + dayOffset + " is not today");
			else {
				Log.d(LOGTAG, "dayOffset " + dayOffset + " is today");
				try {
					final int livePosition = adapter.getLive();

					Log.i(LOGTAG, "Live dayOffset is " + livePosition);

					// Posted to the list so the selection runs on a later pass of the UI thread,
					// after setAdapter has taken effect. Any exception from getLive is logged and
					// no scroll happens.
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelectionFromTop(livePosition, 0);
							listView.setSelection(livePosition);
						}
					});
				} catch (Exception e) {
					Log.e(LOGTAG, e.getMessage());
				}
			}
		}
	}
	/**
	 * Shows a progress dialog and fetches the show's stream details from vodShowURL formatted with
	 * vodID. It opens VODPlayerActivity only when an HTTP m3u URL is present and not empty. The
	 * caller's start and end times replace the ones returned, and the whole object goes to the
	 * player as JSON under "data". On any failure the dialog is cancelled and a toast is shown.
	 */
	public static void playVOD(final Context context, String vodID, final long showStartTime, final long showEndTime){
		// Indeterminate and not cancelable by the user, so it stays up until a callback outcome
		// closes it.
		final ProgressDialog pd = ProgressDialog.show(context, "", "Loading video...", true, false);
	    pd.show();
	    Log.d(LOGTAG, "vod query: " + String.format(Startup.getInstance().vodShowURL, vodID));
	    Ion.with(context)
	    .load(String.format(Startup.getInstance().vodShowURL, vodID))
	    .setLogging("VOD Loader", Log.VERBOSE)
	    .as(LiveShowInfo.class)
	    .setCallback(new FutureCallback<LiveShowInfo>() {
	        @Override
	        public void onCompleted(Exception e,LiveShowInfo result) {
	            if(result!=null && e==null){
	                if(result.streamurl != null && result.streamurl.http_m3u != null && !result.streamurl.http_m3u.equals("")) {

	                    if (pd != null && pd.isShowing()) {
	                        pd.dismiss();
	                    }

	                    Log.d(LOGTAG, "Checking start time: " + result.showstarttime);
	                    result.showstarttime=showStartTime;
	                    result.showendtime=showEndTime;
	                    
	                    Bundle b = new Bundle();
	                    Gson gson = new Gson();
	                    String json = gson.toJson(result, LiveShowInfo.class);
	                    Log.i("IDS[VoD]", json);
	                    b.putString("data",json);

	                    AndroidUtil.openActivity(context, VODPlayerActivity.class, b);
	                }
	                else{
	                    // Reached when the response has no usable stream URL.
	                    pd.cancel();
	                    Toast.makeText(context, "Video currently unavailable. Try again later.", Toast.LENGTH_SHORT).show();;
	                }
	            }else{
	                // Reached on a network or parse error, or when no result was returned.
	                if (e != null) e.printStackTrace();
	                pd.cancel();
	                Toast.makeText(context, "Video currently unavailable. Try to reconnect to the internet.", Toast.LENGTH_SHORT).show();;
	            }
	        }
	    });
	}
}
