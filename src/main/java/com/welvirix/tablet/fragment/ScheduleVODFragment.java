/*
 * Shows a grid of catch-up programmes filtered by two spinners, one for presenter and one for
 * date. getResults fetches the whole list from vodURL with Ion, fills or refills the grid adapter,
 * and rebuilds both spinners from the new data. Picking a spinner entry runs searchVOD, which
 * narrows programmes.vod by date and then by presenter and puts the result into the adapter. A
 * failed load shows a refresh button and retries after 10 seconds through a class-wide Handler.
 * While data is shown, onResume schedules a full reload after 100 minutes, and onPause cancels any
 * pending run.
 */
package com.welvirix.tablet.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.model.Programme;
import com.welvirix.model.Startup;
import com.welvirix.model.VodProgrammes;
import com.welvirix.tablet.adapter.ScheduleVODAdapter;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import uk.co.androidalliance.edgeeffectoverride.EdgeEffectGridView;

public class ScheduleVODFragment extends Fragment {
    private static final String LOGTAG = ScheduleVODAdapter.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;

    /**
     * The last fetched list; every search starts from it rather than from what the grid currently
     * shows.
     */
    private VodProgrammes programmes;

    /**
     * Mirrors the adapter's current contents; setAdapter creates it and resetAdapter refills it.
     */
    private List<Programme> lastSearch;

    /**
     * Kept between loads: buildPresenters clears and refills it, then hands it to the presenter
     * spinner's adapter.
     */
    private ArrayList<String> currPresenters;

    ScheduleVODAdapter adapter;
    private EdgeEffectGridView grid;
    private TextView noContent;
    private Spinner presenters;
    private Spinner date;
    /**
     * The last selections acted on; the selection listener compares against them to skip repeat
     * searches.
     */
    private String sPresenter;
    private String sDate;

    private final static Handler mHandler = new Handler();
    LinearLayout refreshButton;

    /**
     * Hides the refresh button, shows the grid and fetches the whole list again.
     */
    private Runnable updateRefresh = new Runnable() {
        @Override
        public void run() {
            refreshButton.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            getResults();
        }
    };

    public static ScheduleVODFragment newInstance(String param1, String param2) {
        ScheduleVODFragment fragment = new ScheduleVODFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ScheduleVODFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_vod, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        grid = (EdgeEffectGridView) view.findViewById(R.id.gvVODContainer);
        presenters = (Spinner)view.findViewById(R.id.sCategory);
        date = (Spinner)view.findViewById(R.id.sDate);
        // Read before buildPresenters and buildDate fill the spinners.
        sPresenter = (String) presenters.getSelectedItem();
        sDate = (String) date.getSelectedItem();


        date.setOnItemSelectedListener(searchValueListener);
        presenters.setOnItemSelectedListener(searchValueListener);
        refreshButton = (LinearLayout)view.findViewById(R.id.llRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshButton.setVisibility(View.GONE);
                grid.setVisibility(View.VISIBLE);
                getResults();
            }

        });

        noContent = (TextView)view.findViewById(R.id.noContent);
        // First fetch; the spinners are only filled once it completes.
        getResults();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A visible refresh button means the last fetch failed, so the retry runs now; otherwise a
        // reload is scheduled after 1000*60*100 = 6,000,000 ms, which is 100 minutes.
        if(refreshButton.getVisibility() == View.VISIBLE){
            mHandler.post(updateRefresh);
        }
        else{
            mHandler.postDelayed(updateRefresh, 1000*60*100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending retry or timed reload, so nothing fetches while the fragment is
        // paused.
        mHandler.removeCallbacks(updateRefresh);
    }

    /**
     * Builds the first adapter once the grid exists and the data has a vod list. lastSearch and
     * the adapter each get their own copy of programmes.vod, so clearing them later in
     * resetAdapter leaves the fetched list whole. An empty list shows the no-content text instead
     * of the grid.
     */
    private void setAdapter(){
        if(grid!= null && programmes != null && programmes.vod != null){
            lastSearch = new ArrayList<Programme>(programmes.vod);
            adapter = new ScheduleVODAdapter(getActivity(),
                    R.layout.list_item_schedule_vod, new ArrayList<Programme>(programmes.vod));
            grid.setAdapter(adapter);
            grid.setClickable(false);
            grid.setLongClickable(false);

            if (adapter.getCount() == 0){
                noContent.setVisibility(View.VISIBLE);
                grid.setVisibility(View.GONE);
            }
            else{
                noContent.setVisibility(View.GONE);
                grid.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Replaces the adapter's contents and lastSearch with the given list, so setAdapter must have
     * run first to create both. The argument must not be lastSearch itself, because that list is
     * cleared before it is copied from.
     */
    private void resetAdapter(List<Programme> programmes){
        Log.d(LOGTAG, "resetAdapter()");
        lastSearch.clear();
        adapter.clear();
        adapter.addAll(programmes);
        lastSearch.addAll(programmes);
        if (programmes.size() == 0){
            noContent.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        }
        else{
            noContent.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }


    public void getResults() {

        Ion.with(getActivity())
                .load(Startup.getInstance().vodURL)
                .as(VodProgrammes.class)
                .setCallback(new FutureCallback<VodProgrammes>() {
                    @Override
                    public void onCompleted(Exception e, VodProgrammes result) {
                        // Any parsed body counts as success here; no success flag is checked.
                        if (e == null && result != null) {
                            programmes = result;

                            Log.d(LOGTAG, new Gson().toJson(programmes, VodProgrammes.class));

                        } else { // error case
                            grid.setVisibility(View.GONE);
                            refreshButton.setVisibility(View.VISIBLE);
                            programmes = new VodProgrammes();
                            programmes.vod = new ArrayList<Programme>();
                            // Removing before posting keeps a single pending retry, 10 seconds
                            // out, even after repeated failures; none while paused, as onResume
                            // retries.
                            mHandler.removeCallbacks(updateRefresh);
                            if (isResumed()) mHandler.postDelayed(updateRefresh, 10000);
                        }

                        // Once an adapter exists it is refilled in place; until then setAdapter
                        // builds one. After a failure, the empty list also brings up the
                        // no-content text.
                        if(adapter != null && programmes.vod!=null){
                            resetAdapter(programmes.vod);
                        }
                        else{
                            setAdapter();
                        }

                        // Both spinners are rebuilt after every fetch, whether it succeeded or
                        // not, so their entries match the current data.
                        buildPresenters();
                        buildDate();
                    }
                });

    }

    private List<Programme> getCategoryResults(List<Programme>programmes, String category){
        List<Programme> toReturn = new ArrayList<Programme>();
        // A null category or the all-presenters label from buildPresenters keeps everything.
        // Otherwise each programme with a matching presenter is added once, because the break
        // stops at the first match. A new list is always returned.
        if (category == null || category.equals(getString(R.string.catch_up_presenter))) {
            toReturn.addAll(programmes);
        } else {
            for (Programme p : programmes) {
                for (String presenter : p.presenters) {
                    if (presenter.equals(category)) {
                        toReturn.add(p);
                        break;
                    }
                }
            }
        }
        return toReturn;
    }

    private List<Programme> getDateResults(List<Programme>programmes, String date){
        List<Programme> toReturn;
        // For "All Dates" or null the input list itself is returned, not a copy; searchVOD then
        // copies it through getCategoryResults.
        if (date == null || date.equals("All Dates")) {
            toReturn = programmes;
        } else {
            toReturn = new ArrayList<Programme>();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            Calendar desiredTime = Calendar.getInstance();
            Calendar programTime = Calendar.getInstance();
            // Any label other than "Today" and "Yesterday" means two days back, which matches the
            // formatted date buildDate adds as its fourth entry. For example, on 10 March
            // "Yesterday" keeps shows that start on 9 March in local time.
            if (date.equals("Yesterday")){
                desiredTime.add(Calendar.DATE, -1);
            }
            else if (date.equals("Today")){

            }
            else{
                desiredTime.add(Calendar.DATE, -2);
            }
            for(Programme programme : programmes) {
                // showStartTime is in seconds; the 1000L keeps the millisecond product a long.
                programTime.setTimeInMillis(programme.showStartTime * 1000L);
                // Matching on the yyyyMMdd string compares calendar days in the device zone and
                // ignores the time of day.
                if(format.format(programTime.getTime()).equals(format.format(desiredTime.getTime()))){
                    toReturn.add(programme);
                }
            }
        }
        return toReturn;
    }

    /**
     * The date filter runs first, then the presenter filter; programmes must already have been set
     * by a fetch.
     */
    public void searchVOD(String category, String dateLabel){
        Log.d(LOGTAG, "searchVod - " + category + " " + dateLabel);
        List<Programme> toReturn = getDateResults(programmes.vod, dateLabel);
        toReturn = getCategoryResults(toReturn ,category);
        resetAdapter(toReturn);
    }


    private void buildPresenters(){
        if (currPresenters != null){
            currPresenters.clear();
        }
        else{
            currPresenters = new ArrayList<String>();
        }
        // This entry stays first in the spinner, so the grid starts with every presenter; only
        // the names added after it are sorted.
        currPresenters.add(getString(R.string.catch_up_presenter));
        if (programmes != null && programmes.vod != null){
            for (Programme p : programmes.vod){
                for (String presenter : p.presenters) {
                    if (!currPresenters.contains(presenter)) {
                        currPresenters.add(presenter);
                    }
                }
            }
        }

        // subList is a view, so sorting it reorders currPresenters in place and leaves the first
        // label at index 0.
        Collections.sort(currPresenters.subList(1, currPresenters.size()));

        // Each rebuild sets a fresh ArrayAdapter over the same currPresenters list.
        presenters.setAdapter(new ArrayAdapter<String>(getActivity().
                getApplicationContext(),
                R.layout.spinner_layout_head,
                currPresenters));

        ((ArrayAdapter<String>) presenters.
                getAdapter())
                .setDropDownViewResource(R.layout.spinner_layout);

    }

    private void buildDate(){
        ArrayAdapter<String> adapt;
        // After the first call the date spinner's adapter is reused and cleared, so the four
        // labels are not appended a second time.
        if(date.getAdapter()!= null){
            adapt =  (ArrayAdapter<String>) date.getAdapter();
            adapt.clear();
        }
        else{
            adapt = new ArrayAdapter<String>(getActivity().
                    getApplicationContext(),
                    R.layout.spinner_layout_head,
                    new ArrayList<String>());

            adapt.setDropDownViewResource(R.layout.spinner_layout);
            date.setAdapter(adapt);
        }

        adapt.add("All Dates");
        adapt.add("Today");
        adapt.add("Yesterday");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -2);
        SimpleDateFormat format = new SimpleDateFormat("E, d MMM");
        // The fourth label is the date two days back in a form like "Mon, 8 Mar"; getDateResults
        // treats it as that day.
        adapt.add(format.format(cal.getTime()));

    }
    private final AdapterView.OnItemSelectedListener
            searchValueListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            Log.d(LOGTAG, "searchValueListener - something selected");
            // Reads programmes, so a fetch must already have completed.
            if (programmes.vod != null) {
                Log.d(LOGTAG, "Programmes: " + programmes.vod.size());

                // Compares with != on references, so a search runs whenever either spinner's
                // selected object is a different instance from the one stored.
                if (sPresenter != (String) presenters.getSelectedItem() ||
                        sDate != (String) date.getSelectedItem()){
                    sPresenter = (String) presenters.getSelectedItem();
                    sDate = (String) date.getSelectedItem();
                    searchVOD(sPresenter, sDate);
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Log.d(LOGTAG, "Nothing selected");
        }
    };

}
