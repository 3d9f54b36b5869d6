/*
 * Drives the main screen's board against the shop server: promotions opening their link in the web
 * panel or their product in the product card, the live show's video and products, the pick of the
 * day, the video panel sizes and a reminder card's resize. Each test opens the screen with
 * startMain, then waits with waitFor or promotion for cards filled by answers that arrive later,
 * turning the main looper while it waits. The helpers reach the board through the static
 * MainActivity3.board, so they work only once a main screen is up. json fetches the same endpoints
 * the app reads, so expected values come from the server's answers rather than copies in the test.
 */
package com.welvirix.tablet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Product;
import com.welvirix.widget.BoardItemView;
import com.welvirix.widget.BoardShowReminderView;
import com.welvirix.widget.BoardWidget;
import com.welvirix.widget.FeaturedProductView;
import com.welvirix.widget.PODView;
import com.welvirix.widget.ProductWidget;
import com.welvirix.widget.ScheduleWidget;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 and 3: the main screen's board, its promotions and web panel, the live show and the pick of the day. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ShopTest {

    @Test
    public void promotionsOpenTheirLinkInTheWebPanelOrTheirProductInTheCard() throws Exception {
        MainActivity3 main = startMain();
        // promotion waits until a card with that title is on the board, so both promotion answers
        // have arrived after this line.
        BoardItemView link = promotion("Free delivery weekend"), offer = promotion("Copper pan deal");
        assertEquals("Free P&P on every order over £50 until Sunday.", text(link, R.id.detail));

        link.performClick();
        View panel = main.findViewById(R.id.web_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The link is loaded as the shop's base URL plus the promotion's path.
        assertEquals(shop.baseUrl() + "/pages/free-delivery", shadowOf((WebView) main.findViewById(R.id.wvWebPanel)).getLastLoadedUrl());
        main.findViewById(R.id.btnWebClose).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        offer.performClick();
        ProductWidget card = MainActivity3.board.productWidget;
        // The product's details load after the click, so the test waits for the description before
        // checking the price.
        waitFor(() -> "Copper Non-Stick Pan Set (5 piece)".equals(text(card, R.id.detail)));
        assertEquals("£89.99", text(card, R.id.textView3));

        // The top bar's schedule button brings the schedule card to the board's leading edge.
        main.findViewById(R.id.btnSchedule).performClick();
        // The card's left edge minus the horizontal scroll offset gives its position on screen; it
        // equals the grid's left padding when the card sits at the leading edge.
        assertEquals(grid().getPaddingLeft(), widget(ScheduleWidget.class).getLeft() - MainActivity3.board.getView().findViewById(R.id.horiz_scroll).getScrollX());
    }

    @Test
    public void theShowOnAirPlaysAndItsProductsAndThePickOfTheDayOpenInTheCard() throws Exception {
        MainActivity3 main = startMain();
        FeaturedProductView featured = widget(FeaturedProductView.class);
        GridView products = (GridView) featured.findViewById(R.id.gridView);
        // The featured widget turns visible and its grid gets an adapter only after the live
        // show's answer is handled.
        waitFor(() -> featured.getVisibility() == View.VISIBLE && products.getAdapter() != null);
        JsonObject live = json("/live"), pick = json("/pick");
        assertEquals(live.getAsJsonObject("streamurl").get("http_m3u").getAsString(),
                shadowOf((VideoView) main.findViewById(R.id.surfaceView2)).getVideoURIString());
        // Only items whose stockstatus is not 0 are expected in the grid, and in the order the
        // live answer lists them.
        List<Integer> inStock = new ArrayList<>(), shown = new ArrayList<>();
        for (JsonElement e : live.getAsJsonArray("items"))
            if (e.getAsJsonObject().get("stockstatus").getAsInt() != 0)
                inStock.add(e.getAsJsonObject().get("itemcode").getAsInt());
        for (int i = 0; i < products.getAdapter().getCount(); i++)
            shown.add(((Product) products.getAdapter().getItem(i)).itemcode);
        assertEquals(inStock, shown);

        ProductWidget card = MainActivity3.board.productWidget;
        Product first = (Product) products.getAdapter().getItem(0);
        // Clicks the first grid item at position 0, with row id 0.
        products.performItemClick(products.getChildAt(0), 0, 0);
        assertEquals(first.description, text(card, R.id.detail));
        // The stock text arrives after the description, so it is waited for separately.
        waitFor(() -> "In stock".equals(text(card, R.id.Stock)));
        assertEquals(String.valueOf(first.itemcode), text(card, R.id.tvProductNumber));

        PODView pod = widget(PODView.class);
        String name = pick.get("Name").getAsString();
        waitFor(() -> name.equals(text(pod, R.id.PODTitle)));
        // The price is shown with a pound sign and two decimals: a Price of 10 gives "£10.00".
        assertEquals(String.format("£%.2f", pick.getAsJsonObject("PricingModel").get("Price").getAsDouble()), text(pod, R.id.PODPrice));
        ((ViewGroup) pod).getChildAt(0).performClick();
        assertEquals(name, text(card, R.id.detail));
    }

    @Test
    public void theVideoPanelsSizeControlsSwitchItsState() throws Exception {
        MainActivity3 main = startMain();
        View panel = main.findViewById(R.id.video_panel);
        main.findViewById(R.id.btnVideoSmall).performClick();
        assertEquals(MainActivity3.VideoState.SMALL, MainActivity3.mVideoState);
        // Small gives a panel 320 wide and medium gives 480.
        assertEquals(320, panel.getLayoutParams().width);
        // Closing hides the panel; choosing medium afterwards shows it again.
        main.findViewById(R.id.btnVideoClose).performClick();
        assertEquals(MainActivity3.VideoState.CLOSED, MainActivity3.mVideoState);
        assertEquals(View.GONE, panel.getVisibility());
        main.findViewById(R.id.btnVideoMedium).performClick();
        assertEquals(MainActivity3.VideoState.MEDIUM, MainActivity3.mVideoState);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(480, panel.getLayoutParams().width);
    }

    @Test
    public void aFailingPromotionLeavesItsCardEmptyAndNoShowOnAirHidesTheFeaturedWidgets() throws Exception {
        // The config names a promotion the shop doesn't have, and for the live show a show that is
        // yet to start, which the shop answers with success false.
        String later = LocalDate.now().plusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE) + "-0000";
        // startMain applies this change to the fresh config before the main screen reads it: an
        // unknown promotion number and a live show dated two days ahead.
        MainActivity3 main = startMain(s -> {
            s.specialOfferWidget1URL = shop.baseUrl() + "/promo/9";
            s.liveShowURL = shop.baseUrl() + "/vod/show/" + later;
        });
        BoardItemView offer = promotion("Copper pan deal");
        PODView pod = widget(PODView.class);
        // Waiting for the pick's title, then settling, lets the failing promotion and live show
        // answers arrive before the checks.
        waitFor(() -> text(pod, R.id.PODTitle).length() > 0);
        settle();

        // The failed card is any visible board card other than the copper pan offer; if more than
        // one matches, the last one is kept.
        BoardItemView failed = null;
        for (int i = 0; i < grid().getChildCount(); i++)
            if (grid().getChildAt(i) instanceof BoardItemView && grid().getChildAt(i).getVisibility() == View.VISIBLE && grid().getChildAt(i) != offer)
                failed = (BoardItemView) grid().getChildAt(i);
        assertEquals("", text(failed, R.id.title));
        // Clicking the failed card opens neither the web panel nor a product: the product card
        // shows its no-product view.
        failed.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.web_panel).getVisibility());
        assertEquals(View.VISIBLE, MainActivity3.board.productWidget.findViewById(R.id.noProd).getVisibility());

        // With no show on air, the featured products and the pick are hidden, the grid has no
        // adapter and the video gets no URI.
        assertEquals(View.GONE, widget(FeaturedProductView.class).getVisibility());
        assertEquals(View.GONE, pod.getVisibility());
        assertNull(((GridView) widget(FeaturedProductView.class).findViewById(R.id.gridView)).getAdapter());
        assertNull(shadowOf((VideoView) main.findViewById(R.id.surfaceView2)).getVideoURIString());
    }

    /** A pick with an empty image list shows; a failed pick after it shows no price. */
    @Test
    public void aPickWithoutImagesThenAFailedPickKeepNoStalePrice() throws Exception {
        startMain();
        PODView pod = widget(PODView.class);
        // Waiting until a real pick has set a price makes the later empty price a sign that it was
        // cleared.
        waitFor(() -> text(pod, R.id.PODPrice).length() > 0);
        // The pick is set with an empty image list and a price of 10.
        MainActivity3.board.setPickOfTheDay(new Gson().fromJson("{\"Name\":\"Gift card\",\"Images\":[],\"PricingModel\":{\"Price\":10}}", FullProduct.class));
        assertEquals("£10.00", text(pod, R.id.PODPrice));
        MainActivity3.board.setPickOfTheDay(null); // what a failed pick answer gives
        assertEquals("Unable to load Pick of the Day", text(pod, R.id.PODTitle));
        // The failed pick leaves the price empty rather than keeping the gift card's "£10.00".
        assertEquals("", text(pod, R.id.PODPrice));
    }

    @Test
    public void aReminderCardKeepsItsImageWhenResized() {
        // The card is built on its own from the application context, with no screen started.
        BoardShowReminderView card = new BoardShowReminderView(RuntimeEnvironment.getApplication());
        card.setImageResource(R.drawable.logo_account);
        card.setMode(BoardWidget.MODE_EDIT);
        // In edit mode, the rzA control sets the card to the large size.
        card.findViewById(R.id.rzA).performClick();
        assertEquals(BoardWidget.CARD_SIZE_LARGE, card.getSize());
        assertNotNull(((ImageView) card.findViewById(R.id.imageView2)).getDrawable());
    }

    @Test
    public void leavingTheScreenWhileTappedProductsLoadCrashesNothing() throws Exception {
        // A thread-safe list, as the handler may be called from background threads.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread land in the list instead of going to the previous default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            startMain();
            BoardItemView offer = promotion("Copper pan deal");
            PODView pod = widget(PODView.class);
            waitFor(() -> text(pod, R.id.PODTitle).length() > 0);
            ((ViewGroup) pod).getChildAt(0).performClick();
            offer.performClick();
            closeMain();
            // The card waits at most 5 s for the pick's images.
            long until = System.currentTimeMillis() + 6000;
            waitFor(() -> System.currentTimeMillis() > until);
            // Comparing with an empty list makes a failure print the crashes that were caught.
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Restores the previous handler even when the test fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    static GridLayout grid() {
        return (GridLayout) MainActivity3.board.getView().findViewById(R.id.grid);
    }

    /**
     * Gives the first grid child of the given type, and throws AssertionError when the board has
     * none.
     */
    static <T extends View> T widget(Class<T> type) {
        GridLayout grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (type.isInstance(grid.getChildAt(i)))
                return type.cast(grid.getChildAt(i));
        throw new AssertionError("no " + type.getSimpleName() + " on the board");
    }

    /** The board's special offer card once it shows that title. */
    public static BoardItemView promotion(String title) throws Exception {
        // A one-element array holds the result, as the lambda can only capture effectively final
        // locals.
        BoardItemView[] found = new BoardItemView[1];
        waitFor(() -> {
            GridLayout grid = grid();
            for (int i = 0; i < grid.getChildCount(); i++)
                if (grid.getChildAt(i) instanceof BoardItemView && title.equals(text(grid.getChildAt(i), R.id.title)))
                    found[0] = (BoardItemView) grid.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets answers still on their way arrive. */
    public static void settle() throws Exception {
        // Half a second of real time with the main looper turning.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /**
     * The view found under id must be a TextView, or the cast throws.
     */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static JsonObject json(String path) throws Exception {
        // Reads the server's answer directly, and try-with-resources closes the stream after
        // parsing.
        try (InputStreamReader in = new InputStreamReader(new URL(shop.baseUrl() + path).openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
