/*
 * Checks that the application class, already running when the test starts, turns push on and holds
 * a channel id, and that the push receiver reacts to its registration event and to a push
 * broadcast. The receiver's reactions are checked only through the log lines it writes under the
 * tag UAReceiver. Each check first idles the main looper so that queued broadcasts are delivered
 * before the log is read.
 */
package com.welvirix.receiver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.welvirix.ua.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 14: the app registers with the push service at start, and the receiver handles its events. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Looks through the log captured under tag UAReceiver for an entry whose message equals the
     * given text exactly, and gives false when there is none.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UAReceiver"))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    @Test
    public void appStartEnablesPushAndTheReceiverGetsRegistrationAndPushes() {
        Application app = RuntimeEnvironment.getApplication();
        // RuntimeEnvironment's application is the manifest's application class, so its startup,
        // push setup included, has run before this line.
        assertTrue(app instanceof MyApplication);
        assertTrue(UAirship.shared().getPushManager().isPushEnabled());
        assertNotNull(UAirship.shared().getPushManager().getChannelId());
        // The registration event reaches the receiver through the main looper, so it has to be
        // idled before the log can hold the success line.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("I DO SOMETHING ON SUCCESS"));

        // setPackage keeps the broadcast to this app's own receivers.
        Intent push = new Intent(BaseIntentReceiver.ACTION_PUSH_RECEIVED).setPackage(app.getPackageName())
                .putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, 7);
        app.sendBroadcast(push);
        // Idling again delivers the broadcast sent just before to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("LOLS I AMS WORKING!"));
    }
}
