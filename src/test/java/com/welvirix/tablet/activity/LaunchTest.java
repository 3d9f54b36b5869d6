/*
 * Runs the launch path: Splash with and without a network, and with a config answer that is not
 * 200. A shop server on the port from ShopTest answers the app's requests; one test swaps in its
 * own server on that port and puts the shop back afterwards. The test that opens the main screen
 * also prints every visible non-empty text on it, through the recursive walk in print.
 */
package com.welvirix.tablet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvirix.ShopTest;
import com.welvirix.model.Startup;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: launch. Also the start command: it prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ShopTest {

    /** Launched again without a network, after a launch that loaded the config: only the dialog, until OK. */
    @Test
    public void withoutNetworkTheDialogsOkClosesTheApp() throws Exception {
        // A first launch loads the config, so Startup already holds a config when the offline
        // launch begins.
        startMain();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network info makes the launch below see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle());
        // Eight seconds of looper time is longer than the 6.5 s startMain waits for Splash to move
        // on, so no started activity here means Splash stayed on its dialog.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // The dialog's negative button is the one this test treats as OK.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void withNetworkSplashOpensTheMainScreen() throws Exception {
        MainActivity3 main = startMain();
        assertNotNull(Startup.getInstance().productURL);
        // The product card on the board is filled in after the screen opens, so the test waits for
        // it.
        waitFor(() -> MainActivity3.board.productWidget != null);
        StringBuilder shown = new StringBuilder();
        print(main.findViewById(com.welvirix.R.id.rlMainRootView), shown);
        System.out.println("Main screen shows:\n" + shown);
        assertTrue(shown.toString().contains("TV Schedule"));
    }

    @Test
    public void aConfigAnswerOtherThan200LeavesStartupUnsetAndSplashWaiting() throws Exception {
        // The shop is stopped and cleared so its port is free for the failing server and startShop
        // will start it again later.
        int port = shop.port();
        shop.stop();
        shop = null;
        AtomicInteger answered = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        failing.createContext("/", ex -> {
            // The body is a usable config but the status is 503, so the checks below show the
            // status decides, not the body.
            byte[] body = "{\"productURL\":\"http://127.0.0.1/\"}".getBytes();
            ex.sendResponseHeaders(503, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            answered.incrementAndGet();
        });
        failing.start();
        try {
            // The private static config instance is cleared through reflection, so a config left
            // by an earlier test can't satisfy the null check.
            Field instance = Startup.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
            waitFor(() -> answered.get() > 0);
            // After the first answer arrives, a further second of real time with the looper
            // turning lets the app finish handling it.
            long end = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > end);
            // 7.5 s of looper time goes past the 6.5 s after which startMain expects Splash to
            // open the main screen.
            ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
            assertNull(Startup.getInstance());
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
            assertFalse(splash.get().isFinishing());
        } finally {
            // The finally block frees the port and starts a new shop, since later tests use the
            // static shop field.
            failing.stop(0);
            startShop();
        }
    }

    /**
     * Walks the view tree depth first, skipping a view and all its children unless it is VISIBLE,
     * and adds each non-empty TextView text as its own line indented by two spaces.
     */
    private static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), out);
    }
}
