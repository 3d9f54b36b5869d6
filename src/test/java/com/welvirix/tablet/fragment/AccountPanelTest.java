/*
 * Exercises the signed-in account panel of MainActivity3: nested menu navigation and back, the
 * edit-profile page and its outcomes, log out, and the tutorial entry, along with
 * Startup.getParentMenu and SecurePreferences on their own. openAccount writes the customer's
 * name, display name and token into SecurePreferences before the app starts, so the top bar
 * already shows the display name when the panel opens. shown, tap and closed read the menu
 * adapter's items, click entries by title and check whether the overlay container is empty. Page
 * outcomes are simulated by handing URLs to the page's WebViewClient.shouldOverrideUrlLoading.
 */
package com.welvirix.tablet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.AccountMenuAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.android.crypt.SecurePreferences;

/** Job 8: the account panel of a signed-in customer, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountPanelTest extends ShopTest {

    /** Starts the app with Tom signed in and opens the account panel from the top bar. */
    static View openAccount() throws Exception {
        // The store name and both following arguments must match the ones the app reads with; the
        // last test shows a different id argument can't see the entries.
        SecurePreferences sp = new SecurePreferences(RuntimeEnvironment.getApplication(), "isd.sp", "android_id", true);
        sp.put("customer.name", "Tom Reed");
        sp.put("customer.display", "Tom R");
        sp.put("customer.token", "tok-tom-91be44");
        MainActivity3 main = startMain();
        TextView account = main.findViewById(R.id.btnAccount);
        assertEquals("Tom R", account.getText().toString());
        account.performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof AccountManagerFragment);
        View panel = main.getSupportFragmentManager().findFragmentById(R.id.overlay_container).getView();
        assertEquals("Tom R", ((TextView) panel.findViewById(R.id.userNameText)).getText().toString());
        return panel;
    }

    static List<Startup.MenuItem> shown(View panel) {
        // Returns the adapter's own list, so tests can compare menus by identity with assertSame.
        return ((AccountMenuAdapter) ((ListView) panel.findViewById(R.id.listView)).getAdapter()).items;
    }

    static void tap(View panel, String title) {
        // Clicks every entry whose title matches, passing a null view and the position as both
        // position and id.
        ListView menu = panel.findViewById(R.id.listView);
        for (int i = 0; i < menu.getCount(); i++)
            if (shown(panel).get(i).title.equals(title))
                menu.performItemClick(null, i, i);
    }

    static boolean closed() {
        // The panel counts as closed once the overlay container holds no fragment.
        return MainActivity3.mInstance.getSupportFragmentManager().findFragmentById(R.id.overlay_container) == null;
    }

    @Test
    public void submenusEditProfileAndLogOut() throws Exception {
        View panel = openAccount();
        MainActivity3 main = MainActivity3.mInstance;
        List<Startup.MenuItem> top = Startup.getInstance().accountMenu;
        View back = panel.findViewById(R.id.imageButton);
        tap(panel, "Help and information");
        tap(panel, "Contact us");
        assertEquals("Contact details", shown(panel).get(0).title);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Going back twice must return the very same list objects, first the parent submenu and
        // then the top menu, not copies of them.
        back.performClick();
        assertSame(top.get(1).submenu, shown(panel));
        back.performClick();
        assertSame(top, shown(panel));

        tap(panel, "Edit profile");
        WebView page = panel.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(shop.baseUrl() + "/account/edit?token=tok-tom-91be44", shadowOf(page).getLastLoadedUrl());
        ((AccountManagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.overlay_container)).openEditProfile();
        // Opening edit profile again loads the same token-bearing URL.
        assertEquals(shop.baseUrl() + "/account/edit?token=tok-tom-91be44", shadowOf(page).getLastLoadedUrl());
        // The server's reply to the edit is passed to the page client as the next URL, and the
        // client must handle it itself (return true). The finally block posts the old display name
        // back so the server's copy doesn't carry into other tests.
        String updated = SignInTest.post("/account/edit", "token=tok-tom-91be44&DisplayName=Captain+Tom&Name=Tom+Reed");
        try {
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, updated));
        } finally {
            SignInTest.post("/account/edit", "token=tok-tom-91be44&DisplayName=Tom+R&Name=Tom+Reed");
        }
        // Handling that URL closes the panel and renames the top-bar button to the new display
        // name.
        waitFor(AccountPanelTest::closed);
        TextView account = main.findViewById(R.id.btnAccount);
        assertEquals("Captain Tom", account.getText().toString());

        account.performClick();
        waitFor(() -> !closed());
        View again = main.getSupportFragmentManager().findFragmentById(R.id.overlay_container).getView();
        assertEquals("Captain Tom", ((TextView) again.findViewById(R.id.userNameText)).getText().toString());
        // textView2 logs out: the panel closes, the button reads "Sign in", all three keys are
        // removed, and the chat page reloads with an empty token.
        again.findViewById(R.id.textView2).performClick();
        waitFor(AccountPanelTest::closed);
        assertEquals("Sign in", account.getText().toString());
        SecurePreferences sp = new SecurePreferences(main, "isd.sp", "android_id", true);
        assertTrue(!sp.containsKey("customer.name") && !sp.containsKey("customer.display") && !sp.containsKey("customer.token"));
        assertEquals(shop.baseUrl() + "/chat?token=", shadowOf((WebView) main.findViewById(R.id.wvChat)).getLastLoadedUrl());
    }

    @Test
    public void cancelFailureAndTheTutorialEntry() throws Exception {
        View panel = openAccount();
        MainActivity3 main = MainActivity3.mInstance;
        // The chat page starts with the customer's token in its URL.
        assertEquals(shop.baseUrl() + "/chat?token=tok-tom-91be44", shadowOf((WebView) main.findViewById(R.id.wvChat)).getLastLoadedUrl());
        WebView page = panel.findViewById(R.id.webView);
        tap(panel, "Help and information");
        tap(panel, "Returns");
        assertEquals(shop.baseUrl() + "/pages/returns", shadowOf(page).getLastLoadedUrl());
        // The cancel link is handled by the client and resets the panel to the top menu with the
        // page and the back button hidden.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "isdtablet://account/cancel"));
        assertSame(Startup.getInstance().accountMenu, shown(panel));
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.imageButton).getVisibility());

        tap(panel, "View tutorial again");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tutorial_panel).getVisibility());

        tap(panel, "Edit profile");
        // The fail link shows "Account Update Failed"; confirming it closes the panel and leaves
        // the display name unchanged.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "isdtablet://account/fail");
        AlertDialog failed = SignInTest.dialogTitled("Account Update Failed");
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(AccountPanelTest::closed);
        assertEquals("Tom R", ((TextView) main.findViewById(R.id.btnAccount)).getText().toString());
    }

    @Test
    public void parentMenuLookupFollowsTheTreeBySameList() {
        // Gson's fromJson parses leniently, so unquoted names and single-quoted strings are
        // accepted. The tree is A and B, with B holding B1 and B2, and B2 holding B2a.
        Startup s = new Gson().fromJson("{accountMenu:[{title:'A'},{title:'B',submenu:[{title:'B1'},"
                + "{title:'B2',submenu:[{title:'B2a'}]}]}]}", Startup.class);
        List<Startup.MenuItem> top = s.accountMenu, b = top.get(1).submenu, b2 = b.get(1).submenu;
        // The parent is the list holding the entry whose submenu is the same object as the list
        // asked about. The top menu has no parent, and a copy of B2's list with equal contents
        // also gets null, so the lookup compares identity, not equality.
        assertSame(top, s.getParentMenu(top, b));
        assertSame(b, s.getParentMenu(top, b2));
        assertNull(s.getParentMenu(top, top));
        assertNull(s.getParentMenu(top, new ArrayList<>(b2)));
    }

    @Test
    public void securePreferencesAreOnlyReadableThroughThemselves() {
        Context app = RuntimeEnvironment.getApplication();
        // One put leaves exactly one raw entry, whose key is not the plain name and whose value
        // doesn't contain the token. Only the same store name and id argument read it back.
        new SecurePreferences(app, "isd.sp", "android_id", true).put("customer.token", "tok-secret");
        Map<String, ?> raw = app.getSharedPreferences("isd.sp", Context.MODE_PRIVATE).getAll();
        assertEquals(1, raw.size());
        String key = raw.keySet().iterator().next();
        assertNotEquals("customer.token", key);
        assertTrue(!raw.get(key).toString().contains("tok-secret"));
        assertEquals("tok-secret", new SecurePreferences(app, "isd.sp", "android_id", true).getString("customer.token"));
        assertTrue(!new SecurePreferences(app, "isd.sp", "another_id", true).containsKey("customer.token"));

        // With false as the last argument, the raw value under the plain key "customer.name" is
        // still not the plain text, and putting null removes the entry.
        SecurePreferences plainKeys = new SecurePreferences(app, "plain.sp", "android_id", false);
        plainKeys.put("customer.name", "Tom Reed");
        assertNotEquals("Tom Reed", app.getSharedPreferences("plain.sp", Context.MODE_PRIVATE).getString("customer.name", null));
        plainKeys.put("customer.name", null);
        assertTrue(!plainKeys.containsKey("customer.name"));
    }
}
