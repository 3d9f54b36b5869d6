package com.welvirix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.koushikdutta.ion.Ion;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.activity.Splash;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import shop.ShopServer;

/**
 * Base of the tests that run the app against the shop stand-in, on the port R.string.startup names.
 */
public abstract class ShopTest {
    protected static ShopServer shop;
    private static ActivityController<MainActivity3> started;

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

    /** Runs a blocking call off the main thread, as the app does, while Ion's answers arrive. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /** Launches Splash and follows it to the main screen. */
    protected static MainActivity3 startMain() throws Exception {
        return startMain(null);
    }

    /**
     * As startMain(), with a change made to this launch's config before the main screen reads it.
     * Waits for this launch's own config, so an earlier one arriving late can't replace it.
     */
    protected static MainActivity3 startMain(Consumer<Startup> change) throws Exception {
        Startup earlier = Startup.getInstance();
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        waitFor(() -> Startup.getInstance() != null && Startup.getInstance() != earlier);
        if (change != null)
            change.accept(Startup.getInstance());
        ShadowLooper.idleMainLooper(6500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null)
            fail("Splash did not open the main screen");
        started = Robolectric.buildActivity(MainActivity3.class, next).setup();
        return started.get();
    }

    /**
     * Closes the main screen that startMain opened, so its receivers miss the next test's broadcasts,
     * and cancels the requests still on their way, so their answers miss the next test too.
     */
    @After
    public void closeMain() {
        if (started != null && !started.get().isDestroyed())
            started.pause().stop().destroy();
        started = null;
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
    }
}
