package com.welvirix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.activity.Splash;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import shop.ShopServer;

/**
 * Base of the tests that run the app against the shop stand-in, on the port R.string.startup names.
 */
public abstract class ShopTest {
    protected static ShopServer shop;

    @BeforeClass
    public static void startShop() throws Exception {
        if (shop == null)
            shop = ShopServer.start(Integer.getInteger("shop.port", 8089));
    }

    /** Runs the main looper until the condition holds, while Ion's answers arrive. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Launches Splash and follows it to the main screen. */
    protected static MainActivity3 startMain() throws Exception {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        waitFor(() -> Startup.getInstance() != null);
        ShadowLooper.idleMainLooper(6500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null)
            fail("Splash did not open the main screen");
        return Robolectric.buildActivity(MainActivity3.class, next).setup().get();
    }
}
