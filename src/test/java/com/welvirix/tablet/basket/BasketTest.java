/*
 * Drives the tablet basket panel, the product card's add button and checkout through
 * MainActivity3, then checks each outcome by reading the shop server's basket over plain HTTP
 * rather than trusting what the panel draws. http, shopBasket and shopItem give the server's view.
 * openPanelWith starts the app, waits for the start-up refresh, adds an item away from the UI,
 * broadcasts "basket-update" and opens the panel. choose and remove act on rows as a user would.
 * Failures are forced by pointing Startup's shared URLs at a port that refuses connections, and
 * each test restores them before it ends. Most checks poll with waitFor because basket calls
 * answer asynchronously.
 */
package com.welvirix.tablet.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.interfaces.WebCheckoutInterface;
import com.welvirix.model.Basket;
import com.welvirix.model.BasketService;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.BasketWrapperUndoAdapter;
import com.welvirix.widget.ProductCardTest;
import com.welvirix.widget.ProductWidget;
import com.welvirix.widget.ToolbarButton;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: the basket panel and checkout, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest extends ShopTest {

    /**
     * Sends one request and returns the whole response body; the "\\A" delimiter makes Scanner
     * return everything up to end of input as one token, so an empty body would make next() throw.
     * A non-null form becomes the UTF-8 request body, which needs setDoOutput before the output
     * stream is opened. getInputStream throws on an HTTP error status, so a rejected request fails
     * the test instead of yielding a body.
     */
    static String http(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shop.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getInputStream()) { return new Scanner(in, "UTF-8").useDelimiter("\\A").next(); }
    }

    /**
     * Reads the basket stored under whatever id the app's BasketService holds right now, so a
     * stale or "0" id reads a different basket than the one the panel shows.
     */
    static JsonObject shopBasket() throws Exception {
        return JsonParser.parseString(http("GET", "/basket/" + MainActivity3.basketService.BasketId, null)).getAsJsonObject();
    }

    /**
     * Picks items by position, so callers depend on the server listing items in the order they
     * were added, e.g. index 2 is the third successful add.
     */
    static JsonObject shopItem(int i) throws Exception {
        return shopBasket().getAsJsonArray("BasketItems").get(i).getAsJsonObject();
    }

    /** Starts the app with the product in the stand-in's basket, as the product card adds it, and opens the panel. */
    static ListView openPanelWith(String code, String size, String colour, int quantity) throws Exception {
        // Defaults details to true, so the wait also covers the first row's option spinner getting
        // its adapter.
        return openPanelWith(code, size, colour, quantity, true);
    }

    /** As above; without details, the product's details can't be had while the panel opens. */
    static ListView openPanelWith(String code, String size, String colour, int quantity, boolean details) throws Exception {
        // Each call starts a fresh MainActivity3, so the add below lands in the basket that
        // activity's service created.
        MainActivity3 main = startMain();
        ListView list = main.findViewById(R.id.lvBasket);
        // The start's own refresh has answered (an empty basket) before the product is added.
        waitFor(() -> MainActivity3.basketService.BasketId != null
                && ((BasketWrapperUndoAdapter) list.getAdapter()).getBasketAdapter().basket != null);
        // Adding before that refresh has answered could let the empty basket it returns arrive
        // after the item and be drawn instead. HasAdded must be true, meaning the server accepted
        // the item.
        assertTrue(offMain(() -> MainActivity3.basketService.addToBasket(code, size, colour, quantity, false, "")).HasAdded);
        // Points product lookups at a port that refuses connections, so rows are drawn without
        // details; productURL is not restored here, and callers that need details later set it
        // back themselves.
        if (!details)
            Startup.getInstance().productURL = "http://127.0.0.1:1/product/%s";
        // The add bypassed the UI, so the panel is only told to reload through the same local
        // broadcast the app listens for.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("basket-update"));
        main.findViewById(R.id.btnBasket).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.basket_panel).getVisibility());
        // With details, the first row's Option1 spinner must also have an adapter, which marks its
        // product details as loaded. Without details, any drawn row is enough.
        waitFor(() -> list.getChildCount() > 0 && (!details || ((Spinner) list.getChildAt(0).findViewById(R.id.Option1)).getAdapter() != null));
        return list;
    }

    /** Picks the option in a row's spinner, as a user does. */
    static void choose(Spinner options, String option) {
        // Selects each position whose label equals option, so with duplicate labels the last one
        // wins, and with no match the spinner keeps its current choice.
        for (int i = 0; i < options.getCount(); i++)
            if (option.equals(options.getItemAtPosition(i)))
                options.setSelection(i);
    }

    /** Removes a row through its bin and waits for the row's undo entry in its place. */
    static void remove(ListView list, int row, String name) throws Exception {
        // Confirms the delete dialog, then waits for an undo entry at the same position reading
        // "1x " plus the name, e.g. "1x Rose Gold Crystal Pendant". The helper therefore only fits
        // rows with a quantity of 1.
        list.getChildAt(row).findViewById(R.id.DeleteButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildAt(row) != null && list.getChildAt(row).findViewById(R.id.undo_name) != null
                && ("1x " + name).equals(((TextView) list.getChildAt(row).findViewById(R.id.undo_name)).getText().toString()));
    }

    @Test
    public void addFromTheProductCardFillsTheBasketAndTheBadge() throws Exception {
        // Tests the add made by the card itself, not by the service.
        MainActivity3 main = startMain();
        ProductWidget card = MainActivity3.board.productWidget;
        // Colours and no sizes: the colour chosen is the one added.
        ProductCardTest.select(card, 527031);
        Spinner colours = card.findViewById(R.id.SpinnerOption2);
        // Position 2 of the colour spinner is "Rose Gold" for this product. The server item must
        // carry that colour, proving the card sends the selected colour and not the first one.
        colours.setSelection(2);
        assertEquals("Rose Gold", colours.getSelectedItem());
        card.findViewById(R.id.AddToBasket).performClick();
        // "0" is the id the service holds when it has no live basket, as the checkout and
        // stored-id tests show, so the wait requires a real basket to have been created.
        waitFor(() -> MainActivity3.basketService.BasketId != null && !"0".equals(MainActivity3.basketService.BasketId));
        assertEquals("Rose Gold", shopItem(0).get("ProductVariant2Description").getAsString());
        ToolbarButton badge = main.findViewById(R.id.btnBasket);
        // One item of quantity 1 gives the badge text "1", and the badge must also be visible.
        waitFor(() -> "1".equals(badge.getNotificationText()) && badge.isNotificationVisible());
    }

    @Test
    public void addTwiceFromTheCardAProductWithoutOptionsOrReplacementPlan() throws Exception {
        startMain();
        waitFor(() -> MainActivity3.basketService.BasketId != null);
        // The answer lists neither, as the pick of the day may give it.
        MainActivity3.board.setProduct(ProductCardTest.served(318740, p -> { p.remove("AvailableVariants"); p.remove("ProductReplacementPlan"); }));
        View add = MainActivity3.board.productWidget.findViewById(R.id.AddToBasket);
        // Click n should leave quantity n on the server, e.g. 1 then 2, showing that a second add
        // raises the quantity rather than adding a new row. quantity is copied because lambdas
        // capture only effectively final locals. The dialog check keeps the next click from
        // landing while the previous add's dialog is still showing.
        for (int n = 1; n <= 2; n++) {
            int quantity = n;
            add.performClick();
            waitFor(() -> !"0".equals(MainActivity3.basketService.BasketId) && shopItem(0).get("Quantity").getAsInt() == quantity
                    && !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void changeTheQuantityAndApply() throws Exception {
        ListView list = openPanelWith("318740", null, null, 1);
        View row = list.getChildAt(0);
        // Plus changes only the row's displayed count from 1 to 2; nothing reaches the server
        // until Apply.
        row.findViewById(R.id.plusButton).performClick();
        assertEquals("2", ((TextView) row.findViewById(R.id.NumberOfItems)).getText().toString());
        row.findViewById(R.id.Apply).performClick();
        waitFor(() -> shopItem(0).get("Quantity").getAsInt() == 2);
        ToolbarButton badge = list.getRootView().findViewById(R.id.btnBasket);
        // The badge follows the total quantity on the server after the apply, so it reads "2".
        waitFor(() -> "2".equals(badge.getNotificationText()));
    }

    @Test
    public void removeARowThenUndo() throws Exception {
        ListView list = openPanelWith("527031", null, "Rose Gold", 1);
        // Deleting swaps the row for a single undo entry while the server basket empties at once.
        // Undo then re-adds the item with its Rose Gold variant, and a normal row with a delete
        // button comes back.
        list.getChildAt(0).findViewById(R.id.DeleteButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.undo_button) != null);
        assertEquals(0, shopBasket().getAsJsonArray("BasketItems").size());
        assertEquals("1x Rose Gold Crystal Pendant", ((TextView) list.getChildAt(0).findViewById(R.id.undo_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.undo_button).performClick();
        waitFor(() -> shopBasket().getAsJsonArray("BasketItems").size() == 1);
        assertEquals("Rose Gold", shopItem(0).get("ProductVariant2Description").getAsString());
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.DeleteButton) != null);
    }

    @Test
    public void checkoutCompleteEmptiesTheBasket() throws Exception {
        // Adds quantity 2 in size King and keeps the basket id, because checkout must load the
        // checkout page for that exact id.
        ListView list = openPanelWith("641205", "King", null, 2);
        MainActivity3 main = MainActivity3.mInstance;
        String id = MainActivity3.basketService.BasketId;
        main.findViewById(R.id.btnCheckout).performClick();
        View checkout = main.findViewById(R.id.checkoutWebview);
        assertEquals(View.VISIBLE, checkout.getVisibility());
        assertEquals(shop.baseUrl() + "/checkout/" + id, shadowOf((android.webkit.WebView) checkout).getLastLoadedUrl());
        // The page places the order, then reports it through the bridge.
        assertTrue(http("POST", "/checkout/" + id, "Name=Ann&Address=1+High+St").contains("checkoutComplete()"));
        ((WebCheckoutInterface) shadowOf((android.webkit.WebView) checkout).getJavascriptInterface("WebCheckoutInterface")).checkoutComplete();
        // Completing checkout through the page's JavaScript bridge drops the id to "0", empties
        // the list and sets the badge to "0" with the badge hidden.
        ToolbarButton badge = main.findViewById(R.id.btnBasket);
        waitFor(() -> "0".equals(MainActivity3.basketService.BasketId) && list.getAdapter().getCount() == 0
                && "0".equals(badge.getNotificationText()));
        assertTrue(!badge.isNotificationVisible());
    }

    @Test
    public void variantMatchingOfAddToBasket() throws Exception {
        // Variant rules of addToBasket: both options null picks the first variant, "S / Oatmeal"
        // here. A lone size or a lone colour only matches a variant whose other side is "No
        // Colour" or "No Size".
        startMain();
        waitFor(() -> MainActivity3.basketService.BasketId != null);
        BasketService service = MainActivity3.basketService;
        // Both options null: the first variant.
        assertTrue(offMain(() -> service.addToBasket("204512", null, null, 1, false, "")).HasAdded);
        assertEquals("S / Oatmeal", shopItem(0).get("VariantCombinedDescription").getAsString());
        // A size with no colour matches "No Colour" only; the cardigan has none, so no variant is sent.
        Basket.AddToBasket.AddToBasketReceiveModel none = offMain(() -> service.addToBasket("204512", "M", null, 1, false, ""));
        assertTrue(!none.HasAdded);
        assertEquals("Please choose a size and colour.", none.Message);
        // A colour with no size matches "No Size"; a size with no colour matches "No Colour".
        assertTrue(offMain(() -> service.addToBasket("527031", null, "Silver", 1, false, "")).HasAdded);
        assertTrue(offMain(() -> service.addToBasket("641205", "Standard", null, 1, false, "")).HasAdded);
        // Indices 1 and 2 follow from add order, because the failed add in between put nothing in
        // the basket.
        assertEquals("Silver", shopItem(1).get("VariantCombinedDescription").getAsString());
        assertEquals("Standard", shopItem(2).get("VariantCombinedDescription").getAsString());
    }

    @Test
    public void storedBasketIdsAndFailedRequests() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With a stored id of "424242", the start ends with BasketId "0" instead of adopting it,
        // so the first add below has to create a new basket.
        prefs.edit().putString("Basket_Id", "424242").apply();
        MainActivity3 main = startMain();
        waitFor(() -> "0".equals(MainActivity3.basketService.BasketId));

        BasketService service = MainActivity3.basketService;
        assertTrue(offMain(() -> service.addToBasket("833917", null, null, 1, false, "")).HasAdded);
        String id = service.BasketId;
        // A product whose details can't be had is not added.
        assertNull(offMain(() -> service.addToBasket("999999", null, null, 1, false, "")));
        String basketURL = Startup.getInstance().basketURL;
        // With basket calls refused, the add and getBasket return null and the remove returns
        // false. None of them may clear or replace the held BasketId. basketURL lives on the
        // shared Startup instance, hence the restore in finally.
        Startup.getInstance().basketURL = "http://127.0.0.1:1/basket/%s";
        try {
            assertNull(offMain(() -> service.addToBasket("833917", null, null, 1, false, "")));
            assertNull(offMain(service::getBasket));
            assertTrue(!offMain(() -> service.removeFromBasket("833917.01")));
            assertEquals(id, service.BasketId);
        } finally {
            Startup.getInstance().basketURL = basketURL;
        }
        prefs.edit().putString("Basket_Id", id).apply();
        // A new BasketService reads the stored Basket_Id when it is built and loads that basket
        // asynchronously, so the test waits for Basket before checking that the stored id was
        // kept.
        BasketService resumed = new BasketService(main);
        waitFor(() -> resumed.Basket != null);
        assertEquals(id, resumed.BasketId);
    }

    @Test
    public void applyingAnOptionChangeRemovesAndAddsAgain() throws Exception {
        ListView list = openPanelWith("204512", "S", "Oatmeal", 1);
        View row = list.getChildAt(0);
        // Apply shows only after an option changes. Applying must leave exactly one item, "S /
        // Navy", so the old variant is removed and the new one added rather than both being kept.
        choose(row.findViewById(R.id.Option2), "Navy");
        waitFor(() -> row.findViewById(R.id.Apply).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.Apply).performClick();
        waitFor(() -> {
            JsonArray items = shopBasket().getAsJsonArray("BasketItems");
            return items.size() == 1 && "S / Navy".equals(items.get(0).getAsJsonObject().get("VariantCombinedDescription").getAsString());
        });
    }

    /** The badge shows the text, visibility and colour that its layout attributes give; the setters apply theirs. */
    @Test
    public void theBadgeShowsItsAttributesAndSetters() {
        // Builds the badge straight from an attribute set, with no activity. The colour string
        // "#FFFFEB3B" must arrive as the ARGB int 0xFFFFEB3B on the label.
        ToolbarButton badge = new ToolbarButton(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.notificationText, "3").addAttribute(R.attr.notificationVisible, "true")
                .addAttribute(R.attr.labelColour, "#FFFFEB3B").build());
        TextView label = badge.findViewById(R.id.button_label);
        assertEquals("3", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(0xFFFFEB3B, label.getCurrentTextColor());
        badge.setLabelColour(Color.BLACK);
        assertEquals(Color.BLACK, label.getCurrentTextColor());
        // Hiding with false as the second argument leaves the label GONE with no animation set.
        badge.setNotificationVisible(false, false);
        assertEquals(View.GONE, label.getVisibility());
        assertNull("hidden without an animation", label.getAnimation());
    }

    @Test
    public void rowsRemovedInAnyOrderKeepTheirUndoRows() throws Exception {
        ListView list = openPanelWith("318740", null, null, 1);
        // Two more items are added behind the UI, so the panel is reloaded by broadcast to show
        // all three rows.
        assertTrue(offMain(() -> MainActivity3.basketService.addToBasket("527031", null, "Rose Gold", 1, false, "")).HasAdded);
        assertTrue(offMain(() -> MainActivity3.basketService.addToBasket("641205", "King", null, 1, false, "")).HasAdded);
        LocalBroadcastManager.getInstance(list.getContext()).sendBroadcast(new Intent("basket-update"));
        waitFor(() -> list.getChildCount() == 3);
        // Each removal puts an undo entry at the removed row's position, so positions stay fixed.
        // After rows 1 and 0 go, the pillow row is still at position 2, below both undo entries.
        remove(list, 1, "Rose Gold Crystal Pendant");
        remove(list, 0, "Copper Non-Stick Pan Set (5 piece)");
        // The last base row sits below both undo rows.
        remove(list, 2, "Memory Foam Pillow Pair");
        assertEquals(0, shopBasket().getAsJsonArray("BasketItems").size());
    }

    @Test
    public void removeARowBeforeItsDetailsLoad() throws Exception {
        ListView list = openPanelWith("527031", null, "Rose Gold", 1, false);
        // productURL is restored only after the row was drawn without details. The removal must
        // still work for a row whose product details never loaded.
        Startup.getInstance().productURL = shop.baseUrl() + "/product/%s";
        remove(list, 0, "Rose Gold Crystal Pendant");
        assertEquals(0, shopBasket().getAsJsonArray("BasketItems").size());
    }

    @Test
    public void applyBeforeTheDetailsLoadAsksForTheOptions() throws Exception {
        ListView list = openPanelWith("318740", null, null, 1, false);
        View row = list.getChildAt(0);
        row.findViewById(R.id.plusButton).performClick();
        // Without details, Apply shows the "please select" toast and sends nothing, so the server
        // quantity stays 1 despite the plus.
        row.findViewById(R.id.Apply).performClick();
        assertEquals(row.getContext().getString(R.string.please_select_item_colour), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shopItem(0).get("Quantity").getAsInt());
        // Redrawn once the details can be had, the row asks for none: the pans have no size or colour.
        Startup.getInstance().productURL = shop.baseUrl() + "/product/%s";
        ((BasketWrapperUndoAdapter) list.getAdapter()).notifyDataSetChanged();
        waitFor(() -> list.getChildAt(0).findViewById(R.id.Option1).getVisibility() == View.GONE
                && list.getChildAt(0).findViewById(R.id.Option2).getVisibility() == View.GONE);
    }

    @Test
    public void aChangeThatCannotBeAddedKeepsTheItem() throws Exception {
        // XL comes in no Berry, so the changed item can't be added.
        View row = openPanelWith("204512", "S", "Berry", 1).getChildAt(0);
        // Changing S to XL while keeping Berry asks for a variant that doesn't exist. The apply
        // must toast "Failed to update." and leave the original S / Berry item in the basket, so
        // the old item is not lost when the new one can't be added.
        choose(row.findViewById(R.id.Option1), "XL");
        waitFor(() -> row.findViewById(R.id.Apply).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.Apply).performClick();
        waitFor(() -> "Failed to update.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("S / Berry", shopItem(0).get("VariantCombinedDescription").getAsString());
    }
}
