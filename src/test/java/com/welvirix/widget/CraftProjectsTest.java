/*
 * Robolectric tests that drive the craft project gallery on the landscape main screen. Each test
 * first calls openGallery, which builds the gallery under a context reporting the craft package
 * name, adds it to the board's grid and records it on the board. The helpers work only through
 * views and adapters: tap clicks a laid-out row, openProject waits for a project's detail and
 * product rows, and get fetches shop pages and basket contents over HTTP to check what the app
 * sent. Board state lives in the static MainActivity3.board and basketService, and the fields
 * main, gallery and grid stay null until openGallery runs.
 */
package com.welvirix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.model.Product;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.MiniBasketAdapter;
import com.welvirix.tablet.adapter.ProjectAdapter;
import com.welvirix.tablet.fragment.LoginFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import util.android.crypt.SecurePreferences;

/**
 * Job 15: the craft project gallery. It is shown only under the craft package name, so the tests
 * create CraftProjectsView (and ProductWidget) on the main screen under a context that answers it,
 * put the gallery in the board as the board does, and drive its views against the shop stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CraftProjectsTest extends ShopTest {
    /**
     * The running main activity, used to find the overlay fragment, the next started activity and
     * string resources.
     */
    private MainActivity3 main;
    private CraftProjectsView gallery;
    /**
     * The gallery's project grid. openGallery waits until it has laid out four rows, so later taps
     * by position find a child.
     */
    private AdapterView<?> grid;

    /** The main screen, with the gallery made under the craft package name and placed on the board. */
    private void openGallery() throws Exception {
        // startMain and waitFor come from ShopTest. The wait makes sure the board has built its
        // product card before the gallery goes in, because later checks scroll back to that card.
        main = startMain();
        waitFor(() -> MainActivity3.board.productWidget != null);
        // The anonymous wrapper overrides only getPackageName, so the view sees the craft package
        // name while resources still come from main. A gallery or card built later from
        // gallery.getContext() inherits the same name.
        gallery = new CraftProjectsView(new ContextWrapper(main) {
            @Override
            public String getPackageName() {
                return "com.welvirix.createandcraft.us";
            }
        });
        gallery.setSize(4);
        gallery.setTitle("Craft Projects");
        // Both steps are needed. Adding the view puts it in the board's scrolling layout, so
        // onScreen reflects the board's scroll. The field assignment lets board code that reaches
        // the gallery through projectGallery find this instance.
        board().addView(gallery);
        MainActivity3.board.projectGallery = gallery;
        grid = gallery.findViewById(R.id.gridView);
        // Four laid-out children means the server's whole project list has arrived and been bound
        // before any test taps.
        waitFor(() -> grid.getChildCount() == 4);
    }

    /**
     * The board fragment's ViewGroup with id grid. The gallery, and in one test a second product
     * card, are added to it as children.
     */
    private ViewGroup board() {
        return MainActivity3.board.getView().findViewById(R.id.grid);
    }

    /**
     * getGlobalVisibleRect returns false when no part of the view lies inside the visible window.
     * After the board scrolls, this tells whether a view was scrolled into or out of sight.
     */
    private static boolean onScreen(View v) {
        return v.getGlobalVisibleRect(new Rect());
    }

    /**
     * Reads every adapter item, not only laid-out rows, so it reports the full filtered list. The
     * cast means it works only for lists backed by ProjectAdapter.
     */
    private List<String> titles(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((ProjectAdapter) list.getAdapter()).getItem(i).projectName);
        return out;
    }

    /** Taps a laid-out row of a grid or list, as a finger would. */
    private static void tap(AdapterView<?> list, int position) throws Exception {
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position. Waiting first avoids a null row while layout catches up.
        waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // performClick returns false when the row has no click listener of its own. In that case
        // the tap goes to the AdapterView's item listener instead, so rows handled either way
        // respond.
        if (!row.performClick())
            list.performItemClick(row, position, 0);
    }

    private void click(int id) {
        gallery.findViewById(id).performClick();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE, so tests compare it with those constants.
     */
    private int shown(int id) {
        return gallery.findViewById(id).getVisibility();
    }

    private AdapterView<?> products() {
        return gallery.findViewById(R.id.project_gallery_products_list);
    }

    /** Taps a project in the grid and waits for its detail and its products. */
    private void openProject(int position, String name) throws Exception {
        tap(grid, position);
        // All three conditions are needed. The title alone changes before the products arrive, and
        // the tests read the row at index 2, so more than two children must be laid out and the
        // loading indicator gone.
        waitFor(() -> ((TextView) gallery.findViewById(R.id.title)).getText().toString().equals(name)
                && products().getChildCount() > 2 && shown(R.id.loadingProduct) != View.VISIBLE);
    }

    /**
     * Reads the whole body as UTF-8. Any connection or HTTP failure throws and fails the test.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void gridFilterDetailBasketSignInShareAndBack() throws Exception {
        openGallery();
        // The grid's order as the server lists the projects.
        assertEquals(Arrays.asList("Paper Star Garland", "Beaded Charm Bracelet", "Festive Pop-up Card",
                "Chunky Knit Cushion Cover"), titles(grid));

        click(R.id.filter);
        assertEquals(View.VISIBLE, shown(R.id.project_filter));
        // The first craft choice, applied, narrows the grid from four projects to two.
        tap(gallery.findViewById(R.id.filter_list_craft), 0);
        click(R.id.filter_apply);
        assertEquals(View.GONE, shown(R.id.project_filter));
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Paper Star Garland", "Festive Pop-up Card"), titles(grid));

        assertFalse(onScreen(gallery));
        openProject(1, "Festive Pop-up Card");
        assertEquals(View.VISIBLE, shown(R.id.project_details));
        assertEquals(View.INVISIBLE, shown(R.id.gridView));
        assertTrue("the board scrolls to the gallery", onScreen(gallery.shareButton));
        // The product list wraps its adapter with header views, so the wrapped MiniBasketAdapter
        // is unwrapped to read items. Item 1 is the glitter card pack.
        MiniBasketAdapter items = (MiniBasketAdapter) ((HeaderViewListAdapter) products().getAdapter()).getWrappedAdapter();
        assertEquals("826604", items.getItem(1).IsisStyleCode);

        // The glitter card pack (min 2) goes into the stand-in's basket at its minimum quantity.
        View row = products().getChildAt(2);
        assertEquals("2", ((TextView) row.findViewById(R.id.mini_basket_count)).getText().toString());
        row.findViewById(R.id.mini_basket_add).performClick();
        waitFor(() -> "Glitter Cardstock Pack (A4, 40 sheets) has been added to your basket.".equals(ShadowToast.getTextOfLatestToast()));
        // basketURL is a format string whose one placeholder takes the current basket id.
        String basket = get(String.format(Startup.getInstance().basketURL, MainActivity3.basketService.BasketId));
        // The basket body is passed as the failure message, so a mismatch prints what the basket
        // holds.
        assertTrue(basket, basket.contains("\"StyleId\":826604") && basket.contains("\"Quantity\":2"));

        // Signed out: the steps page gets no token and the sign-in prompt opens the sign-in panel.
        WebView steps = gallery.findViewById(R.id.project_gallery_steps);
        // Signed out, the token parameter is present but empty.
        assertTrue(shadowOf(steps).getLastLoadedUrl().endsWith("/projects/steps/Festive-Pop-up-Card?token="));
        assertEquals(View.VISIBLE, shown(R.id.project_gallery_logged_container));
        click(R.id.project_gallery_login);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof LoginFragment);

        click(R.id.project_gallery_share);
        // Share starts a chooser. Its EXTRA_INTENT holds the send intent, whose text has the form
        // "name - link".
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The page link encodes the spaces in the project name as %20.
        assertTrue(text, text.startsWith("Festive Pop-up Card - ") && text.endsWith("/projects/page/Festive%20Pop-up%20Card"));
        // Cutting the text at "http" leaves only the link, which must serve a page naming the
        // project.
        assertTrue(get(text.substring(text.indexOf("http"))).contains("Festive Pop-up Card"));

        click(R.id.project_gallery_back);
        assertEquals(View.VISIBLE, shown(R.id.gridView));
        assertEquals(View.INVISIBLE, shown(R.id.project_details));
        assertEquals("Craft Projects", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        // Going back also scrolls the board up to the product card, so the gallery leaves the
        // screen.
        assertTrue("the board scrolls back to the product card", onScreen(MainActivity3.board.productWidget));
        assertFalse(onScreen(gallery));

        // Without the filter, a second project lists its own products, and its add sends its own.
        click(R.id.filter);
        // The same craft choice, tapped again and applied, clears the filter, so all four projects
        // return.
        tap(gallery.findViewById(R.id.filter_list_craft), 0);
        click(R.id.filter_apply);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        openProject(1, "Beaded Charm Bracelet");
        // In this project's list, the row at index 2 is the pendant rather than the card pack.
        View pendant = products().getChildAt(2);
        assertEquals("527031", ((TextView) pendant.findViewById(R.id.mini_basket_itemcode)).getText().toString());
        pendant.findViewById(R.id.mini_basket_add).performClick();
        waitFor(() -> "Rose Gold Crystal Pendant has been added to your basket.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(get(String.format(Startup.getInstance().basketURL, MainActivity3.basketService.BasketId)).contains("\"StyleId\":527031"));
    }

    @Test
    public void productCardUnderCraftListsItsProjectsAndBackReturnsToIt() throws Exception {
        openGallery();
        // Built from the gallery's wrapper context, so the card also sees the craft package name.
        ProductWidget card = new ProductWidget(gallery.getContext());
        card.setSize(6);
        // Index 0 places the card above the gallery in the board.
        board().addView(card, 0);
        MainActivity3.board.productWidget = card;
        Product glitter = new Product();
        glitter.itemcode = 826604;
        glitter.description = "Glitter Cardstock Pack";
        glitter.price = "6.99";
        // The product carries only code, description and price. The card fetches the rest and
        // looks up the projects that use it.
        MainActivity3.board.setProduct(glitter);

        AdapterView<?> others = card.findViewById(R.id.other_list);
        // The card lists only the two projects that use the card pack.
        waitFor(() -> others.getAdapter() != null && others.getChildCount() == 2);
        assertEquals(Arrays.asList("Paper Star Garland", "Festive Pop-up Card"), titles(others));
        assertEquals(View.VISIBLE, card.findViewById(R.id.other_projects_container).getVisibility());
        // recommendedProjects holds all four projects, unlike the filtered other_list.
        assertEquals(4, card.recommendedProjects.getAdapter().getCount());

        // Scrolling to the card takes the gallery off screen, so the tap below must bring it back
        // into view.
        MainActivity3.board.scrollToProduct();
        assertFalse(onScreen(gallery));
        tap(others, 1);
        waitFor(() -> ((TextView) gallery.findViewById(R.id.title)).getText().toString().equals("Festive Pop-up Card"));
        assertTrue(onScreen(gallery.shareButton));
        click(R.id.project_gallery_back);
        assertTrue(onScreen(card));
        assertFalse(onScreen(gallery));

        // A product in no project hides the list of its projects.
        Product pans = new Product();
        // A code in no project, so the card's project lookup comes back empty.
        pans.itemcode = 318740;
        pans.price = "89.99";
        MainActivity3.board.setProduct(pans);
        waitFor(() -> card.findViewById(R.id.other_projects_container).getVisibility() == View.GONE);
        assertEquals(0, others.getAdapter().getCount());
    }

    @Test
    public void filtersCombineDropEmptyChoicesAndToggleOff() throws Exception {
        openGallery();
        click(R.id.filter);
        AdapterView<?> crafts = gallery.findViewById(R.id.filter_list_craft);
        AdapterView<?> skills = gallery.findViewById(R.id.filter_list_difficulty);
        // Three craft choices and three skill levels before anything is chosen.
        assertEquals(3, crafts.getAdapter().getCount());
        assertEquals(3, skills.getAdapter().getCount());

        // Papercraft: its two projects; the skill list keeps only the levels those projects have.
        tap(crafts, 0);
        // A choice narrows the grid and the other list together: two papercraft projects, covering
        // two skill levels.
        waitFor(() -> grid.getAdapter().getCount() == 2 && skills.getAdapter().getCount() == 2);
        waitFor(() -> crafts.getChildCount() == 3);
        assertEquals(View.VISIBLE, crafts.getChildAt(0).findViewById(R.id.filter_item_tick).getVisibility());
        // The count next to a choice is zero-padded to two digits, so two projects read "(02)".
        assertEquals("(02)", ((TextView) crafts.getChildAt(0).findViewById(R.id.filter_item_count)).getText().toString());

        // With Intermediate too, both choices apply at once.
        tap(skills, 1);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Festive Pop-up Card"), titles(grid));

        // Tapping the chosen craft again drops it: every Intermediate project, and no knitting.
        tap(crafts, 0);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Beaded Charm Bracelet", "Festive Pop-up Card"), titles(grid));
        assertEquals(2, crafts.getAdapter().getCount());

        click(R.id.filter_close);
        assertEquals(View.GONE, shown(R.id.project_filter));
    }

    @Test
    public void signInBringsTheStepsAndQuantityKeepsToTheProductsLimits() throws Exception {
        openGallery();
        openProject(0, "Paper Star Garland");
        WebView steps = gallery.findViewById(R.id.project_gallery_steps);
        // Signed out, the steps page serves only its members-only block.
        assertTrue(get(shadowOf(steps).getLastLoadedUrl()).contains("id=\"members-only\""));

        // Signed in (stored as LoginFragment stores it), the board reopens the project with the token.
        SecurePreferences sp = new SecurePreferences(main, "isd.sp", "android_id", true);
        sp.put("customer.name", "Anna Baker");
        sp.put("customer.display", "Anna");
        sp.put("customer.token", "tok-anna-7f3c2a");
        gallery.loginProjectGallery(); // what BoardFragment.loginProjectGallery calls under the craft name
        waitFor(() -> shown(R.id.project_gallery_logged_container) == View.GONE);
        // The stored token is appended to the steps URL, and the page then serves the steps block.
        assertTrue(shadowOf(steps).getLastLoadedUrl().endsWith("/projects/steps/Paper-Star-Garland?token=tok-anna-7f3c2a"));
        assertTrue(get(shadowOf(steps).getLastLoadedUrl()).contains("id=\"steps\""));

        // The glitter card pack: min 2, max 20.
        View row = products().getChildAt(2);
        TextView count = row.findViewById(R.id.mini_basket_count);
        // Minus at the minimum of 2 leaves the count at 2.
        row.findViewById(R.id.mini_basket_minus).performClick();
        assertEquals("2", count.getText().toString());
        // Nineteen presses from 2 would reach 21. The count stops at the maximum of 20, and the
        // refused press shows the max_item toast.
        for (int i = 0; i < 19; i++)
            row.findViewById(R.id.mini_basket_plus).performClick();
        assertEquals("20", count.getText().toString());
        assertEquals(main.getString(R.string.max_item), ShadowToast.getTextOfLatestToast());
        // Minus works again once the count is below the maximum.
        row.findViewById(R.id.mini_basket_minus).performClick();
        assertEquals("19", count.getText().toString());

        // The same row for another project's product starts at that product's minimum.
        click(R.id.project_gallery_back);
        openProject(1, "Beaded Charm Bracelet");
        // The pendant's minimum is 1, so the row starts at 1 rather than keeping 19 from the
        // previous project.
        assertEquals("1", ((TextView) products().getChildAt(2).findViewById(R.id.mini_basket_count)).getText().toString());
    }

    @Test
    public void shareApplyAndFilterBeforeTheAnswersArrive() throws Exception {
        openGallery();
        // Share while the first project's detail is on its way does nothing.
        gallery.loadProjectDetail("Paper Star Garland");
        click(R.id.project_gallery_share);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Back in the grid, the first tap on the filter button opens the panel.
        click(R.id.project_gallery_back);
        click(R.id.filter);
        assertEquals(View.VISIBLE, shown(R.id.project_filter));

        // Apply before a new gallery's first answer only closes the panel; the answer fills the grid.
        CraftProjectsView fresh = new CraftProjectsView(gallery.getContext());
        fresh.findViewById(R.id.filter).performClick();
        fresh.findViewById(R.id.filter_apply).performClick();
        assertEquals(View.GONE, fresh.findViewById(R.id.project_filter).getVisibility());
        AdapterView<?> freshGrid = fresh.findViewById(R.id.gridView);
        // The list that arrives later still fills the grid, so an early apply leaves no filter
        // behind.
        waitFor(() -> freshGrid.getAdapter() != null && freshGrid.getAdapter().getCount() == 4);
    }

    /** On a screen too short for the whole product list, scrolled: a tap on its header's title reaches the title. */
    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void aTapOnTheHeaderOfTheScrolledProductListReachesWhatIsUnderIt() throws Exception {
        openGallery();
        openProject(0, "Paper Star Garland");
        // On the 600dp-high screen, the product list with its header is taller than its space, so
        // it can scroll.
        ListView list = (ListView) products();
        View title = gallery.findViewById(R.id.project_gallery_products_title);
        boolean[] tapped = new boolean[1];
        title.setOnClickListener(v -> tapped[0] = true);
        // Scrolls 100 pixels, leaving the header title partly above the list's top.
        list.scrollListBy(100);
        int[] at = new int[2], origin = new int[2];
        title.getLocationOnScreen(at);
        list.getLocationOnScreen(origin);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Aims at the title's centre in screen coordinates. The offset that follows subtracts
            // the list's screen origin, giving the list-local coordinates that dispatchTouchEvent
            // expects from a parent.
            MotionEvent ev = MotionEvent.obtain(0, 0, action, at[0] + title.getWidth() / 2, at[1] + title.getHeight() / 2, 0);
            ev.offsetLocation(-origin[0], -origin[1]);
            list.dispatchTouchEvent(ev);
        }
        // A View's onTouchEvent posts its click rather than running it, so the main looper must
        // run once before the flag is checked.
        waitFor(() -> true);
        assertTrue(tapped[0]);
    }
}
