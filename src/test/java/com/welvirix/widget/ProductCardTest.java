/*
 * Robolectric tests for the product card on the main screen. Each test starts the main activity,
 * takes the board's ProductWidget and feeds it products through MainActivity3.board.setProduct,
 * then waits on view state because the card loads its answers asynchronously. The static helpers
 * are shared: select opens a code and waits for it to show, and served fetches the shop's JSON for
 * a code over HTTP, edits it and turns it into a FullProduct with Gson, so tests can present
 * answers the shop does not serve. Assertions read view text and visibility, dialogs, toasts, sent
 * analytics hits and the URLs loaded into WebViews.
 */
package com.welvirix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.welvirix.tablet.activity.MainScreenTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Product;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.activity.MainScreenTest;
import com.welvirix.tablet.adapter.FullDescriptionAdapter;
import com.welvirix.tablet.fragment.LoginFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the product card. */
@RunWith(RobolectricTestRunner.class)
public class ProductCardTest extends ShopTest {

    @Test
    public void aProductSelectedOnTheBoardShowsItsPricesAndStock() throws Exception {
        startMain();
        // Clicking the promotion is the path a shopper takes; the card then fills from the shop's
        // answer.
        MainScreenTest.promotion("Copper pan deal").performClick();
        ProductWidget card = MainActivity3.board.productWidget;
        waitFor(() -> "In stock".equals(text(card, R.id.Stock)));
        assertEquals("Copper Non-Stick Pan Set (5 piece)", text(card, R.id.detail));
        assertEquals("318740", text(card, R.id.tvProductNumber));
        assertEquals("£89.99", text(card, R.id.textView3));
        assertEquals("Was £129.99", text(card, R.id.tvWasPrice));
        // The expected figure agrees with (129.99 − 89.99) / 129.99 ≈ 30.8%, to the nearest whole
        // percent.
        assertEquals("Save 31%", text(card, R.id.tvSavePrice));
        assertEquals("£6.95 P&P", text(card, R.id.tvPaP));
        assertEquals(View.VISIBLE, card.findViewById(R.id.AddToBasket).getVisibility());
        // Opening a product sends an analytics hit whose label is the item code.
        Map<String, String> hit = lastHit();
        assertEquals("View Product Details", hit.get("action"));
        assertEquals("318740", hit.get("label"));

        // A product out of stock, chosen as a featured product would be.
        select(card, 702288);
        assertEquals("Out of stock", text(card, R.id.Stock));
        assertEquals(View.GONE, card.findViewById(R.id.AddToBasket).getVisibility());
        // With no earlier price, the was-price line is hidden, not left showing the pan set's.
        assertEquals(View.GONE, card.findViewById(R.id.tvWasPrice).getVisibility());
        assertEquals("702288", lastHit().get("label"));

        // The card's product, put in an intent as the basket update does, comes back from a parcel.
        Parcel parcel = Parcel.obtain();
        // Writes the intent, with the card's FullProduct as an extra, into the parcel.
        new Intent().putExtra("product", card.lastResult).writeToParcel(parcel, 0);
        // Rewinds to the start, since reading would otherwise begin at the end of the written
        // data.
        parcel.setDataPosition(0);
        FullProduct back = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("product");
        // The equality check depends on FullProduct's equals. Name is compared separately so a
        // field that equals ignores still has to survive the parcel.
        assertEquals(card.lastResult, back);
        assertEquals(card.lastResult.Name, back.Name);
    }

    @Test
    public void quantityStaysWithinTheProductsLimits() throws Exception {
        startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        select(card, 826604);   // 2 to 20
        assertEquals("2", text(card, R.id.NumberOfItems));
        card.findViewById(R.id.minusButton).performClick();
        assertEquals("2", text(card, R.id.NumberOfItems));
        // Eighteen presses from 2 reach exactly 20 without a toast. The next press is refused and
        // shows max_item.
        for (int i = 0; i < 18; i++)
            card.findViewById(R.id.plusButton).performClick();
        assertEquals("20", text(card, R.id.NumberOfItems));
        String max = card.getContext().getString(R.string.max_item);
        assertFalse(ShadowToast.showedToast(max));
        card.findViewById(R.id.plusButton).performClick();
        assertEquals("20", text(card, R.id.NumberOfItems));
        assertTrue(ShadowToast.showedToast(max));
        card.findViewById(R.id.minusButton).performClick();
        assertEquals("19", text(card, R.id.NumberOfItems));
    }

    @Test
    public void optionSpinnersOfferTheAvailableSizesAndTheirColours() throws Exception {
        startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        Spinner sizes = (Spinner) card.findViewById(R.id.SpinnerOption1), colours = (Spinner) card.findViewById(R.id.SpinnerOption2);
        select(card, 204512);   // XL in Berry is sold out
        // The first entry, Select, is a prompt ahead of the real sizes.
        assertEquals(Arrays.asList("Select", "S", "M", "L", "XL"), items(sizes));
        assertEquals(View.VISIBLE, sizes.getVisibility());
        // Colours stay invisible until a size is chosen.
        assertEquals(View.INVISIBLE, colours.getVisibility());
        // Index 4 is XL, and Berry drops out because it is sold out in that size.
        sizes.setSelection(4);
        waitFor(() -> items(colours).size() == 3);
        assertEquals(Arrays.asList("Select", "Oatmeal", "Navy"), items(colours));
        assertEquals(View.VISIBLE, colours.getVisibility());
        // A drop-down row that showed Oatmeal's swatch, bound again to "Select", shows none.
        View row = colours.getAdapter().getDropDownView(1, null, colours);
        ImageView swatch = (ImageView) row.findViewById(R.id.ImageView1);
        Callable<Boolean> shown = () -> swatch.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) swatch.getDrawable()).getBitmap() != null;
        waitFor(shown);
        // Binds the same row to position 0, as a recycled drop-down row would be. Idling the
        // looper lets any pending image work finish before the check.
        colours.getAdapter().getDropDownView(0, row, colours);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.call());
        // Size S, at index 1, offers three colours plus Select.
        sizes.setSelection(1);
        waitFor(() -> items(colours).size() == 4);

        select(card, 527031);   // colours only
        // A product with colours only hides the size spinner and moves its choices into the colour
        // spinner.
        assertEquals(View.GONE, sizes.getVisibility());
        assertEquals(Arrays.asList("Select", "Silver", "Rose Gold"), items(colours));
        assertEquals(View.VISIBLE, colours.getVisibility());

        select(card, 318740);   // No Size, No Colour
        assertEquals(View.GONE, sizes.getVisibility());
        assertEquals(View.GONE, colours.getVisibility());
    }

    @Test
    public void flexiPayTheReplacementPlanAndTheDescription() throws Exception {
        startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        select(card, 318740);
        assertEquals("Flexi-pay: spread the cost", text(card, R.id.FlexiPayInfo));
        card.findViewById(R.id.rlFlexiPayTab).performClick();
        String plans = texts(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.container));
        // texts joins every TextView in the dialog with "|", so the plan lines can be compared as
        // one string.
        assertTrue(plans.endsWith("|3 monthly payments of £30.00|5 monthly payments of £18.00|Choose your plan at checkout|"));
        // A plan listed twice in the answer is shown once.
        MainActivity3.board.setProduct(served(318740, p -> p.getAsJsonObject("FlexiPayModel").getAsJsonArray("FlexiPayPlans").add("3 monthly payments of £30.00")));
        card.findViewById(R.id.rlFlexiPayTab).performClick();
        assertEquals(plans, texts(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.container)));

        assertEquals("Add an extra 3 years guarantee product replacement plan for £14.99 per item", text(card, R.id.GuaranteeText));
        View tick = card.findViewById(R.id.tickImage);
        tick.performClick();
        // getCreatedFromResId tells which drawable resource the tick now shows, so each press
        // toggles between the two.
        assertEquals(R.drawable.ic_tick_selected, shadowOf(((ImageView) tick).getDrawable()).getCreatedFromResId());
        tick.performClick();
        assertEquals(R.drawable.ic_tick, shadowOf(((ImageView) tick).getDrawable()).getCreatedFromResId());

        card.findViewById(R.id.GuaranteeInfo).performClick();
        // The guarantee dialog's content view holds a ListView of description tabs as its first
        // child.
        ListView info = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        FullProduct.Tab tab = (FullProduct.Tab) info.getAdapter().getItem(0);
        assertEquals("<h3>Product replacement plan</h3>", tab.Header);
        FullProduct.Tab description = (FullProduct.Tab) ((ListView) card.findViewById(R.id.lvDescription)).getAdapter().getItem(0);
        assertTrue(description.ContentMarkup.startsWith("<h3>Description</h3><p>Five copper-coloured"));
    }

    /** Description rows: a tab without a header shows none; a link that no app opens stays on the tab. */
    @Test
    public void descriptionRowsShowTheirOwnHeaderAndKeepLinksNoAppOpens() throws Exception {
        startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        select(card, 318740);
        ListView list = (ListView) card.findViewById(R.id.lvDescription);
        FullDescriptionAdapter tabs = (FullDescriptionAdapter) list.getAdapter();
        FullProduct.Tab care = new FullProduct.Tab();
        care.Header = "Care";
        care.ContentMarkup = "<p><a href=\"mailto:care@example.com\">Write to us</a></p>";
        // The tab is added straight into the adapter's list, and getView binds it without a
        // notifyDataSetChanged.
        tabs.products.add(care);
        View row = tabs.getView(1, null, list);
        assertEquals("Care", text(row, R.id.tvHeader));
        // The card's own description tab has no header.
        tabs.getView(0, row, list);
        // Position 0 is bound into the row that showed "Care", so its header must be cleared, not
        // left over.
        assertEquals("", text(row, R.id.tvHeader));
        WebView content = (WebView) row.findViewById(R.id.tvContent);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves. A true return means the client caught that case and the WebView
        // stays on the tab.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "mailto:care@example.com"));
    }

    @Test
    public void theRatingsPagesLoginLinkSignsInAndOpensTheReviewPage() throws Exception {
        MainActivity3 main = startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        select(card, 318740);
        WebView ratings = (WebView) card.findViewById(R.id.wvProductRatings);
        // Before sign-in, the reviews page is requested with loggedIn=false.
        String page = shop.baseUrl() + "/tabletreviews/318740?loggedIn=false";
        assertEquals(page, shadowOf(ratings).getLastLoadedUrl());

        // The page fails to load, then the retry text reloads it.
        WebViewClient client = shadowOf(ratings).getWebViewClient();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, reported for the page's own URL so the card shows
        // its retry text.
        client.onReceivedError(ratings, -2, "net::ERR_FAILED", page);
        TextView retry = (TextView) card.findViewById(R.id.FailLoadRating);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());

        // The sign-in link is read from the served page. Its &amp; entities are unescaped before
        // the link is handed to the client.
        Matcher link = Pattern.compile("href=\"(isdtablet://section/login[^\"]*)\"").matcher(get(page));
        assertTrue(link.find());
        // The client claims the app-scheme link and opens the sign-in panel in the overlay
        // container.
        assertTrue(client.shouldOverrideUrlLoading(ratings, link.group(1).replace("&amp;", "&")));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof LoginFragment);
        LoginFragment login = (LoginFragment) main.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
        ((EditText) login.getView().findViewById(R.id.editText)).setText("anna.baker@example.com");
        ((EditText) login.getView().findViewById(R.id.editText2)).setText("Sunflower42");
        login.getView().findViewById(R.id.button2).performClick();
        // After sign-in, the ratings view moves to the review page with the account's token.
        String review = shop.baseUrl() + "/addtabletreviews?loggedIn=true&accessToken=tok-anna-7f3c2a?bvauthenticateuser=false&productId=318740";
        waitFor(() -> review.equals(shadowOf(ratings).getLastLoadedUrl()));
        assertTrue(get(review).contains("Review Copper Non-Stick Pan Set"));

        // Signed in, the next product's ratings page carries the token.
        select(card, 204512);
        // The token now stays in the ratings URL for each product opened.
        assertEquals(shop.baseUrl() + "/tabletreviews/204512?loggedIn=true&accessToken=tok-anna-7f3c2a", shadowOf(ratings).getLastLoadedUrl());
    }

    @Test
    public void aProductThatFailsToLoadShowsTheNoProductView() throws Exception {
        startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        View noProduct = card.findViewById(R.id.noProd);
        // A code the shop has no product for.
        MainActivity3.board.setProduct(product(999999));
        // Right after setProduct the no-product view is still hidden. It appears only once the
        // failed answer comes back.
        assertEquals(View.GONE, noProduct.getVisibility());
        waitFor(() -> noProduct.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card.findViewById(R.id.ItemsStockTab).getVisibility());
        // Nothing covers it.
        ViewGroup frame = (ViewGroup) noProduct.getParent();
        // Later siblings in a frame draw on top, so each one after noProduct must be GONE.
        for (int i = frame.indexOfChild(noProduct) + 1; i < frame.getChildCount(); i++)
            assertEquals(View.GONE, frame.getChildAt(i).getVisibility());
    }

    @Test
    public void productsWithoutAnImageListOrWithAMissingImageShowTheCard() throws Exception {
        startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        View loading = card.findViewById(R.id.loadingProduct);
        // The card's first product has no image list: the card shows once the wait for it ends.
        MainActivity3.board.setProduct(served(641205, p -> p.remove("ProductImages")));
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) card.findViewById(R.id.listImageView)).getChildCount());

        // The first image's big version can't be fetched: once its load fails, a placeholder shows.
        MainActivity3.board.setProduct(served(527031, p -> p.getAsJsonArray("ProductImages").get(0).getAsJsonObject()
                .addProperty("StandardImageUrl", "//127.0.0.1:1/img/product/527031-1.png")));
        ImageView image = (ImageView) card.findViewById(R.id.imageView2);
        // The image gets its click listener once its load has ended. A placeholder bitmap is then
        // expected.
        waitFor(image::hasOnClickListeners);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** The shop's answer for the product, changed, as the pick of the day gives it to the card. */
    public static FullProduct served(int code, Consumer<JsonObject> change) throws Exception {
        // The shop's JSON is parsed to a tree so change can edit it before Gson maps it to
        // FullProduct.
        JsonObject product = JsonParser.parseString(get(shop.baseUrl() + "/product/" + code)).getAsJsonObject();
        change.accept(product);
        return new Gson().fromJson(product, FullProduct.class);
    }

    /** Opens the product in the card as a tap on a featured product does, and waits until it shows. */
    public static void select(ProductWidget card, int code) throws Exception {
        MainActivity3.board.setProduct(product(code));
        // Waits for the new code in lastResult and a visible stock tab, so the previous product's
        // state cannot satisfy the wait.
        waitFor(() -> card.lastResult != null && String.valueOf(code).equals(card.lastResult.IsisStyleCode)
                && card.findViewById(R.id.ItemsStockTab).getVisibility() == View.VISIBLE);
    }

    static Product product(int code) {
        // Gson leaves every field except itemcode at its default, as a bare featured-product entry
        // would.
        return new Gson().fromJson("{\"itemcode\":" + code + "}", Product.class);
    }

    static Map<String, String> lastHit() {
        List<Map<String, String>> hits = EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
        // The last entry is the newest hit. An empty list throws IndexOutOfBoundsException.
        return hits.get(hits.size() - 1);
    }

    static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            out.add((String) spinner.getAdapter().getItem(i));
        return out;
    }

    static String texts(View v) {
        // A TextView adds its text plus "|". Groups recurse depth-first and other views add
        // nothing, so rows "a", "b" inside nested layouts give "a|b|".
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    static String get(String url) throws Exception {
        // Reads the whole body as UTF-8. Any connection or HTTP failure throws and fails the test.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
