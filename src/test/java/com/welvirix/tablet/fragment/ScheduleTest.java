/*
 * Robolectric tests that drive the main activity's schedule widget, its catch-up grid and the
 * video player against the local shop HTTP server. The expected values are fetched as JSON
 * straight from that server. Each test starts the main screen, finds the ScheduleWidget by walking
 * the view tree, and waits with waitFor for asynchronous loads. It then idles the main looper so
 * that posted UI work runs before anything is asserted. Expected show ids come from
 * ids(JsonObject, Predicate) over fetch results, and actual ids come from ids(AdapterView) over
 * the view's adapter. Player tests build and prepare the MediaPlayer themselves in prepare and
 * pass it to the view's prepared listener, so they control when the stream becomes ready.
 */
package com.welvirix.tablet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.model.Programme;
import com.welvirix.model.Programmes;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.activity.MainScreenTest;
import com.welvirix.tablet.activity.VODPlayerActivity;
import com.welvirix.util.GsonUtils;
import com.welvirix.widget.ScheduleWidget;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import shop.ShopServer;
import util.android.util.DateUtils;

/** Jobs 9, 10 and 11: the TV schedule card, its catch-up grid and the video player. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends ShopTest {

    /** Job 9: the card opens on today with the show on air selected; the arrows turn the days. */
    @Test
    public void scheduleOpensOnTodayWithTheShowOnAirSelected() throws Exception {
        // schedule returns the first ScheduleWidget found depth-first in the decor view. The
        // pager's pages are tagged with their day offset, so today is tag 0.
        ScheduleWidget w = schedule(startMain());
        ViewPager pager = w.findViewById(R.id.pager);
        assertEquals("Today", selectedTab(w));
        ListView today = dayList(pager, 0);
        // A predicate that keeps everything compares the whole day in the order the server sends
        // it.
        assertEquals(ids(fetch("/epg/0"), p -> true), ids(today));
        String onAir = fetch("/live").get("showId").getAsString();
        // The selected row must be the show that the /live endpoint reports as on air.
        assertEquals(onAir, ((Programme) today.getSelectedItem()).showId);
        assertEquals(View.VISIBLE, today.getSelectedView().findViewById(R.id.tvLive).getVisibility());
        // The minute's tick redraws every day page's list, so the live mark moves on.
        int[] redrawn = new int[3];
        for (int d = -1; d <= 1; d++) {
            int k = d + 1;
            // dayList has already waited for each of these pages to get an adapter, so an observer
            // can be registered on yesterday's, today's and tomorrow's page.
            dayList(pager, d).getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    redrawn[k]++;
                }
            });
        }
        MainActivity3.mInstance.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Idling lets the tick receiver's work and the adapters' change notifications run before
        // the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(redrawn[0] > 0 && redrawn[1] > 0 && redrawn[2] > 0);

        // A tap on the last tab jumps a week ahead; one on Today comes back.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) w.findViewById(R.id.indicator)).getChildAt(0);
        tabs.getChildAt(14).performClick();
        assertEquals(ids(fetch("/epg/7"), p -> true), ids(dayList(pager, 7)));
        tabs.getChildAt(7).performClick();
        assertEquals("Today", selectedTab(w));

        // Each arrow moves one day. Two lefts from offset 1 reach offset -1, whose tab reads
        // "Yesterday".
        w.findViewById(R.id.pageRight).performClick();
        assertEquals(DateUtils.formatDateName(DateUtils.getTodayPlus(1)), selectedTab(w));
        assertEquals(ids(fetch("/epg/1"), p -> true), ids(dayList(pager, 1)));
        w.findViewById(R.id.pageLeft).performClick();
        w.findViewById(R.id.pageLeft).performClick();
        assertEquals("Yesterday", selectedTab(w));
        assertEquals(ids(fetch("/epg/-1"), p -> true), ids(dayList(pager, -1)));

        // Quick taps: the pages let go on the way still get their days' answers.
        w.findViewById(R.id.pageRight).performClick();
        // Starting from offset -1, one right and seven lefts land on offset -7. Every page passed
        // on the way is released while its request may still be running.
        for (int i = 0; i < 7; i++)
            w.findViewById(R.id.pageLeft).performClick();
        assertEquals(DateUtils.formatDateName(DateUtils.getTodayPlus(-7)), selectedTab(w));
        assertEquals(ids(fetch("/epg/-7"), p -> true), ids(dayList(pager, -7)));
        MainScreenTest.settle();
    }

    /** Job 10: the catch-up tab lists the past shows; the presenter and date filters narrow it. */
    @Test
    public void catchUpListsThePastShowsAndTheFiltersNarrowThem() throws Exception {
        ScheduleWidget w = schedule(startMain());
        // catchUp clicks the catch-up tab and waits until the grid has items and the date spinner
        // has entries.
        GridView grid = catchUp(w);
        // The day pages are made INVISIBLE rather than GONE while the catch-up view is showing.
        assertEquals(View.INVISIBLE, w.findViewById(R.id.rlScheduleStuff).getVisibility());
        JsonObject vod = fetch("/vod");
        assertEquals(ids(vod, p -> true), ids(grid));
        select(w.findViewById(R.id.sCategory), "Lily Chen");
        // The match runs on the JSON text of the presenters array with the quotes included, so the
        // name must be a whole element and not part of a longer name.
        assertEquals(ids(vod, p -> p.get("presenters").toString().contains("\"Lily Chen\"")), ids(grid));
        select(w.findViewById(R.id.sDate), "Yesterday");
        // The date filter adds to the presenter filter: only Lily Chen's shows whose start falls
        // on yesterday's local date are left.
        assertEquals(ids(vod, p -> p.get("presenters").toString().contains("\"Lily Chen\"") && daysAgo(p) == 1), ids(grid));
        // This shows the filters actually removed shows, so the equalities above do not hold just
        // because every show matched.
        assertTrue(grid.getCount() < vod.getAsJsonArray("vod").size());
        // The top bar's schedule button brings the day pages back.
        MainActivity3.mInstance.findViewById(R.id.btnSchedule).performClick();
        assertEquals(View.VISIBLE, w.findViewById(R.id.rlScheduleStuff).getVisibility());
    }

    /** Job 10: "All Presenters" stays first above a name sorted before it; a show answered with nothing says so. */
    @Test
    public void catchUpStartsOnAllPresentersAndAnEmptyShowAnswerSaysSo() throws Exception {
        // The data is copied with one presenter renamed so that "Alex Porter" sorts before "All
        // Presenters". The temporary file is deleted once the server has started.
        Path data = Files.createTempFile("shop", ".json");
        Files.writeString(data, Files.readString(Paths.get("stubs/shop/shop-data.json")).replace("Sam Porter", "Alex Porter"));
        ShopServer alex = ShopServer.start(0, data);
        Files.delete(data);
        // This second server listens on an ephemeral loopback port. It answers every path with 200
        // and no body, because a response length of -1 means no body follows.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        try {
            // The startup hook points the catch-up list at the renamed data and the show details
            // at the empty server. The %s in the show URL takes the show id.
            ScheduleWidget w = schedule(startMain(s -> {
                s.vodURL = alex.baseUrl() + "/vod";
                s.vodShowURL = "http://127.0.0.1:" + empty.getAddress().getPort() + "/vod/show/%s";
            }));
            GridView grid = catchUp(w);
            // "All Presenters" stays the default first entry even though the renamed presenter
            // sorts ahead of it.
            assertEquals("All Presenters", ((Spinner) w.findViewById(R.id.sCategory)).getSelectedItem());
            assertEquals("Alex Porter", ((Spinner) w.findViewById(R.id.sCategory)).getItemAtPosition(1));
            // The expected ids come from the unmodified shop. The rename only changes a presenter,
            // so the show ids still match.
            assertEquals(ids(fetch("/vod"), p -> true), ids(grid));

            // The show request hits the empty server, and the empty answer must end in the toast
            // with the progress dialog closed.
            grid.getChildAt(0).findViewById(R.id.ivVODThumbnail).performClick();
            waitFor(() -> "Video currently unavailable. Try to reconnect to the internet.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        } finally {
            alex.stop();
            empty.stop(0);
        }
    }

    /** Job 11: a past show plays its stream; the carousel lists its products, the one on air first. */
    @Test
    public void aPastShowPlaysWithTheProductOnAirFirst() throws Exception {
        MainActivity3 main = startMain();
        GridView grid = catchUp(schedule(main));
        // The loop walks the grid from the top, fetching each show's details, until one show has
        // at least two items whose stockstatus is non-zero. When it stops, row is one past that
        // show.
        int row = 0;
        JsonObject show;
        List<String> inStock;
        do {
            show = fetch("/vod/show/" + ((Programme) grid.getItemAtPosition(row++)).showId);
            inStock = new ArrayList<>();
            for (JsonElement e : show.getAsJsonArray("items"))
                if (e.getAsJsonObject().get("stockstatus").getAsInt() != 0)
                    inStock.add(e.getAsJsonObject().get("itemcode").getAsString());
        } while (inStock.size() < 2);
        // This relies on the chosen row being among the grid's laid-out children.
        grid.getChildAt(row - 1).findViewById(R.id.ivVODThumbnail).performClick();
        // The player is started asynchronously after the tap. peek leaves the intent queued, and
        // getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VODPlayerActivity.class.getName(), play.getComponent().getClassName());

        // setup takes the player activity built from the captured intent through create, start and
        // resume.
        VODPlayerActivity player = Robolectric.buildActivity(VODPlayerActivity.class, play).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        String stream = show.getAsJsonObject("streamurl").get("http_m3u").getAsString();
        assertEquals(stream, shadowOf(video).getVideoURIString());
        ViewGroup carousel = (ViewGroup) ((ViewGroup) player.findViewById(R.id.boxes_carousel)).getChildAt(0);
        // The carousel shows only the in-stock items, in the order the show lists them.
        assertEquals(inStock, codes(carousel));

        // The player is prepared, and the seek bar moves into the last product's air time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3 * 3600000, 0));
        MediaPlayer mp = prepare(video);
        String last = inStock.get(inStock.size() - 1);
        // start and airs are Unix seconds. airs becomes the first airtime of the last in-stock
        // product.
        long start = show.get("showstarttime").getAsLong(), airs = 0;
        for (JsonElement e : show.getAsJsonArray("items"))
            if (e.getAsJsonObject().get("itemcode").getAsString().equals(last))
                airs = e.getAsJsonObject().getAsJsonArray("airtimes").get(0).getAsJsonObject().get("startseconds").getAsLong();
        SeekBar seek = player.findViewById(R.id.seekBar);
        // The progress value is in milliseconds from the show's start, placed one minute into the
        // product's slot. For example, airs 1,800 s after start gives 1,800,000 + 60,000 =
        // 1,860,000.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, (int) ((airs - start) * 1000 + 60000), true);
        // The main looper is advanced five seconds so the carousel reorder posted after the seek
        // can run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(last, codes(carousel).get(0));
        // Reordering only moves the product on air to the front. No product is dropped.
        assertEquals(inStock.size(), carousel.getChildCount());
        // Back at the start no product is on air yet, and the carousel is in the show's order again.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 0, true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(inStock, codes(carousel));

        // Play and pause; the controls hide after the start and a tap on the picture brings them back.
        player.findViewById(R.id.toggle_play).performClick();
        assertFalse(mp.isPlaying());
        player.findViewById(R.id.toggle_play).performClick();
        assertTrue(mp.isPlaying());
        View controls = player.findViewById(R.id.fullscreen_content_controls);
        assertEquals(View.GONE, controls.getVisibility());
        player.findViewById(R.id.parent_frame).performClick();
        // The looper is advanced one second so the work posted by the tap runs before visibility
        // is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /** Job 11: muted before its stream is ready, paused, left and come back to, the player stays muted; times in any zone. */
    @Test
    public void thePlayerStaysMutedAcrossALeaveAndShowsTimesInAnyZone() throws Exception {
        ActivityController<VODPlayerActivity> c = player(startMain());
        VODPlayerActivity player = c.get();
        VideoView video = player.findViewById(R.id.videoView);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(video).getVideoURIString()), new ShadowMediaPlayer.MediaInfo(3 * 3600000, 0));
        // Mute is pressed before any player exists. prepare sets full volume, so any later zero
        // volume must come from the app applying the mute itself.
        player.findViewById(R.id.toggle_mute).performClick();
        MediaPlayer mp = prepare(video);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one with a negative UTC offset to show that the label is
        // elapsed time and not a clock time. The finally block restores the zone so other tests
        // keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            shadowOf(video).setDuration(3 * 3600000);
            video.seekTo(61000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // A position of 61,000 ms reads as 00:01:01, and a duration of 10,800,000 ms reads as
            // 03:00:00.
            assertEquals("00:01:01/03:00:00", ((TextView) player.findViewById(R.id.tvTimeLeft)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
        player.findViewById(R.id.toggle_play).performClick();
        // Pausing then resuming the activity stands for leaving the player and coming back to it.
        c.pause().resume();
        mp.release();   // the reopened video view lets its old player go
        // Play before the reopened stream is ready does nothing; the new player comes muted.
        player.findViewById(R.id.toggle_play).performClick();
        // prepare sets the volume to 1 before handing the player over, so a left volume of 0 means
        // the app muted the new player when it became prepared.
        assertEquals(0f, shadowOf(prepare(video)).getLeftVolume(), 0f);
    }

    /** Job 11: a stream stalled for over 20 s is reopened once, and the reopened stream is given its own 20 s. */
    @Test
    public void aStalledStreamIsReopenedOnceAndTheNewOneGetsItsOwnTime() throws Exception {
        VODPlayerActivity player = player(startMain()).get();
        VideoView video = player.findViewById(R.id.videoView);
        // The stream stalls at 1 s for 30 s, and again at 5 s for a minute.
        ShadowMediaPlayer.MediaInfo stalls = new ShadowMediaPlayer.MediaInfo(3 * 3600000, 0);
        stalls.scheduleBufferUnderrunAtOffset(1000, 30000);
        stalls.scheduleBufferUnderrunAtOffset(5000, 60000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(video).getVideoURIString()), stalls);
        prepare(video);
        // After 23 s the stream has played 1 s and then stalled for about 22 s, which is past the
        // 20 s limit, so the view is stopped.
        ShadowLooper.idleMainLooper(23, TimeUnit.SECONDS);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // The new player seeks to the view's current position, so the reopened stream continues
        // from 1 s.
        prepare(video);
        // After 18 s the stream has played about 4 s to reach 5 s and stalled for about 14 s,
        // which is under the limit.
        ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
        // The reopened stream went on from 1 s and has stalled at 5 s for some 14 s: the bar shows, no reopening yet.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pbLoadingBar).getVisibility());
        // Ten more seconds bring the stall to about 24 s. The stop shows that the 20 s count
        // restarted with the new stream.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    /** ScheduleDayFragment keeps a day's shows strictly inside its window; GsonUtils reads Unix seconds. */
    @Test
    public void dayWindowKeepsOnlyTheShowsInsideIt() throws Exception {
        // date is today's UTC midnight as Unix seconds, in the same form as the answer's date
        // field.
        long date = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        // The calendar uses the default zone at that instant. Setting HOUR_OF_DAY to 23 keeps the
        // minutes of the local time at UTC midnight, which are 0 in whole-hour zones.
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(date * 1000);
        from.set(Calendar.HOUR_OF_DAY, 23);
        Calendar to = (Calendar) from.clone();
        to.set(Calendar.MINUTE, 59);
        // In zones at or east of UTC the window runs from 23:00 of the previous local day to 23:59
        // of this one. West of UTC it runs from 23:00 today to 23:59 tomorrow.
        if (from.get(Calendar.ZONE_OFFSET) >= 0)
            from.add(Calendar.DATE, -1);
        else
            to.add(Calendar.DATE, 1);
        long a = from.getTimeInMillis() / 1000, b = to.getTimeInMillis() / 1000;
        // Five one-minute shows: one exactly at a, one a minute after a, one a minute before b,
        // one exactly at b, and one a day past b. Only the two strictly inside the window are
        // expected to be kept.
        String json = "{\"success\":true,\"date\":" + date + ",\"programmes\":["
                + show("atStart", a) + "," + show("after", a + 60) + "," + show("before", b - 60) + "," + show("atEnd", b) + ","
                + show("nextDay", b + 86400) + "]}";
        Programmes day = GsonUtils.Gson().fromJson(json, Programmes.class);
        // GsonUtils must read the date field as Unix seconds, so the parsed Date holds date * 1000
        // milliseconds.
        assertEquals(date * 1000, day.getDate().getTime());
        // The filter is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method filter = ScheduleDayFragment.class.getDeclaredMethod("filterShowsOnlyForThisDay", Programmes.class);
        filter.setAccessible(true);
        List<String> kept = new ArrayList<>();
        for (Programme p : ((Programmes) filter.invoke(null, day)).programmes)
            kept.add(p.showId);
        assertEquals(List.of("after", "before"), kept);
    }

    /** A day that fails to load offers refresh: a tap loads it again, and so does the retry 10 s on. */
    @Test
    public void aFailedDayOffersRefreshAndRetries() throws Exception {
        ScheduleWidget w = schedule(startMain());
        ViewPager pager = w.findViewById(R.id.pager);
        // Today's page is loaded first, so only the pages opened after the stop fail.
        dayList(pager, 0);
        // The port is remembered so the restarted server answers on the same base URL the app was
        // configured with.
        int port = shop.port();
        shop.stop();
        View twoOn, threeOn;
        try {
            // Two rights show offset 2. The pager also builds offset 3 as the neighbouring page.
            w.findViewById(R.id.pageRight).performClick();
            w.findViewById(R.id.pageRight).performClick();
            twoOn = pager.findViewWithTag(2);
            threeOn = pager.findViewWithTag(3);
            // Page 2 is on screen, so isShown holds for it. Page 3 is off screen, so only its own
            // visibility is checked.
            waitFor(() -> twoOn.findViewById(R.id.llRefresh).isShown() && threeOn.findViewById(R.id.llRefresh).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, twoOn.findViewById(R.id.lvScheduleList).getVisibility());
        } finally {
            // The server is restarted in finally, so later steps and tests have a server even if
            // the wait fails.
            shop = ShopServer.start(port);
        }
        // A tap on refresh reloads page 2 at once.
        twoOn.findViewById(R.id.llRefresh).performClick();
        assertEquals(ids(fetch("/epg/2"), p -> true), ids(dayList(pager, 2)));
        assertTrue(twoOn.findViewById(R.id.lvScheduleList).isShown());
        assertEquals(View.GONE, twoOn.findViewById(R.id.llRefresh).getVisibility());
        // Page 3 gets no tap. Only its automatic retry ten seconds after the failure can load it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(ids(fetch("/epg/3"), p -> true), ids(dayList(pager, 3)));
        assertEquals(View.VISIBLE, threeOn.findViewById(R.id.lvScheduleList).getVisibility());

        // Pages let go before their failures arrive post no retry (it would run with no activity).
        shop.stop();
        try {
            // Five rights move from offset 2 to 7, releasing pages whose requests are still
            // failing.
            for (int i = 0; i < 5; i++)
                w.findViewById(R.id.pageRight).performClick();
            waitFor(() -> pager.findViewWithTag(7) != null && pager.findViewWithTag(7).findViewById(R.id.llRefresh).getVisibility() == View.VISIBLE);
        } finally {
            shop = ShopServer.start(port);
        }
        // Page 7's retry fires ten seconds on, once the server is back.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(ids(fetch("/epg/7"), p -> true), ids(dayList(pager, 7)));
    }

    /** The catch-up date labels: All Dates is every show, Today today's, the dated one two days ago's. */
    @Test
    public void catchUpDateLabelsPickTheirDays() throws Exception {
        ScheduleWidget w = schedule(startMain());
        GridView grid = catchUp(w);
        JsonObject vod = fetch("/vod");
        Spinner date = w.findViewById(R.id.sDate);
        select(date, "Today");
        assertEquals(ids(vod, p -> daysAgo(p) == 0), ids(grid));
        // The label for two days ago is built with the same formatting the widget uses.
        select(date, DateUtils.formatDateName(DateUtils.getTodayPlus(-2)));
        assertEquals(ids(vod, p -> daysAgo(p) == 2), ids(grid));
        select(date, "All Dates");
        assertEquals(ids(vod, p -> true), ids(grid));
    }

    // ---- helpers ----

    /** Opens the player on the first catch-up show. */
    private static ActivityController<VODPlayerActivity> player(MainActivity3 main) throws Exception {
        // This relies on the first show being laid out as the grid's first child.
        catchUp(schedule(main)).getChildAt(0).findViewById(R.id.ivVODThumbnail).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(VODPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Prepares a player for the view's stream and hands it over, as the view does on a device: a new
     * player at full volume, at the view's position, that plays with the view and fails as on a device.
     */
    private static MediaPlayer prepare(VideoView video) throws Exception {
        MediaPlayer mp = new MediaPlayer();
        // With EMULATE, calls made in a wrong state behave as on a device instead of throwing in
        // the test.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        mp.setDataSource(shadowOf(video).getVideoURIString());
        mp.prepare();
        mp.setVolume(1, 1);
        // Seeking to the view's position lets a reopened stream carry on where the old one
        // stopped, for example at 1,000 ms in the stall test.
        mp.seekTo(video.getCurrentPosition());
        // The view's prepared listener belongs to the app, so the app sees the player exactly as
        // it would after a real prepare.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        video.start();
        return mp;
    }

    public static ScheduleWidget schedule(MainActivity3 main) {
        return find(main.getWindow().getDecorView(), ScheduleWidget.class);
    }

    /**
     * A depth-first pre-order search that returns the first view of the type, or null. Non-group
     * views end the recursion through the loop condition.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    /** The list of the page for a day offset, once its programmes have loaded. */
    public static ListView dayList(ViewPager pager, int offset) throws Exception {
        // A page counts as loaded once the page with that tag exists and its list has an adapter.
        // The idle then delivers any pending layout work.
        waitFor(() -> pager.findViewWithTag(offset) != null
                && ((ListView) pager.findViewWithTag(offset).findViewById(R.id.lvScheduleList)).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return pager.findViewWithTag(offset).findViewById(R.id.lvScheduleList);
    }

    private static String selectedTab(ScheduleWidget w) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) w.findViewById(R.id.indicator)).getChildAt(0);
        // Returns the text of the first selected tab, or null if no tab is selected.
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (tabs.getChildAt(i).isSelected())
                return ((TextView) tabs.getChildAt(i)).getText().toString();
        return null;
    }

    private static GridView catchUp(ScheduleWidget w) throws Exception {
        w.findViewById(R.id.tvVODTab).performClick();
        View vod = w.findViewById(R.id.cvpVODPager);
        assertEquals(View.VISIBLE, vod.getVisibility());
        GridView grid = vod.findViewById(R.id.gvVODContainer);
        waitFor(() -> grid.getAdapter() != null && grid.getCount() > 0 && ((Spinner) vod.findViewById(R.id.sDate)).getCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    private static void select(Spinner spinner, String label) {
        // If the label appears more than once, the last match wins. A missing label fails the
        // final assert, and the idle lets the selection listener run first.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(label))
                spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, spinner.getSelectedItem());
    }

    private static List<String> ids(AdapterView<?> list) {
        Adapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        // Every adapter item is cast to Programme, so this helper only fits lists whose items are
        // Programme.
        for (int i = 0; i < a.getCount(); i++)
            out.add(((Programme) a.getItem(i)).showId);
        return out;
    }

    /** Show ids of the stand-in's programme or catch-up list that match. */
    private static List<String> ids(JsonObject answer, Predicate<JsonObject> keep) {
        // Catch-up answers carry a "vod" array, and schedule answers carry "programmes".
        JsonArray list = answer.getAsJsonArray(answer.has("vod") ? "vod" : "programmes");
        List<String> out = new ArrayList<>();
        for (JsonElement e : list)
            if (keep.test(e.getAsJsonObject()))
                out.add(e.getAsJsonObject().get("showId").getAsString());
        return out;
    }

    private static long daysAgo(JsonObject programme) {
        // The start is converted to the system default zone, so a show near midnight counts by
        // local date. For example, 0 days means today's date.
        LocalDate day = Instant.ofEpochSecond(programme.get("showstarttime").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate();
        return ChronoUnit.DAYS.between(day, LocalDate.now());
    }

    private static List<String> codes(ViewGroup carousel) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < carousel.getChildCount(); i++)
            out.add(((TextView) carousel.getChildAt(i).findViewById(R.id.id)).getText().toString());
        return out;
    }

    private static String show(String id, long start) {
        // Each built show lasts exactly 60 seconds past its start.
        return "{\"showId\":\"" + id + "\",\"title\":\"" + id + "\",\"showstarttime\":" + start + ",\"showendtime\":" + (start + 60) + "}";
    }

    private static JsonObject fetch(String path) throws Exception {
        // A plain GET on the shop server. The reader is closed by try-with-resources.
        try (Reader r = new InputStreamReader(new URL(shop.baseUrl() + path).openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
