/*
 * Runs `DiscountJob` in Robolectric and checks the promotional notification it posts, or that it
 * posts none. `runDiscountJob` starts the job, waits until it reports finished, then drains the
 * main looper so queued main-thread work has run. The first test reads the posted notification,
 * its channel, its text, and the intent behind its tap action. The second test registers a
 * receiver for the discount broadcast that cancels the result, then checks that no notification
 * was posted.
 */
package com.cyvetix.publishertopdf.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvetix.publishertopdf.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DiscountJobTest {

    /**
     * Both fields are refreshed before each test; `manager` is the system notification service,
     * and its Robolectric shadow records what gets posted.
     */
    private Application context;
    private NotificationManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shared driver for both tests. It blocks until the job reports finished and only then idles
     * the main looper.
     */
    private void runDiscountJob() throws Exception {
        DiscountJob job = Robolectric.setupService(DiscountJob.class);
        // The job is started with null parameters. It must return true, meaning its work goes on
        // off the calling thread; that is why the wait below is needed.
        assertTrue(job.onStartJob(null));
        while (!shadowOf(job).getIsJobFinished()) Thread.sleep(20);
        // The test receiver below was registered with a null handler, so its callback runs on the
        // main looper. Idling the looper here lets that callback and any posted main-thread work
        // run before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void offerIsPostedAndOpensTheMainScreenWithTheDiscount() throws Exception {
        runDiscountJob();

        // The offer is expected under notification id 0.
        Notification offer = shadowOf(manager).getNotification(0);
        assertNotNull(offer);
        assertEquals("Promotions", offer.getChannelId());
        assertNotNull(manager.getNotificationChannel("Promotions"));
        assertEquals("Today's special offer", offer.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Have more work to do? Then check out our offer.", offer.extras.getString(Notification.EXTRA_TEXT));
        // `getSavedIntent` exposes the intent wrapped inside the notification's PendingIntent, so
        // the target activity and extras can be checked without tapping.
        Intent opened = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("discount_notification", false));
        assertEquals("BE", opened.getStringExtra("discount_type"));
    }

    /** A visible screen takes the offer itself (MainActivity's discountReceiver), so nothing is posted. */
    @Test
    public void offerTakenByAVisibleScreenIsNotPosted() throws Exception {
        // Same action string the job broadcasts; the receiver only sees it if the job sends on
        // this action.
        IntentFilter filter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_DISCOUNT_NOTIFICATION");
        filter.setPriority(1);  // Robolectric reads no priority from the manifest (there -1, below a screen's 0)
        // The receiver sets the ordered broadcast's result to `RESULT_CANCELED` and nothing else.
        // After that the job posts nothing, as the final assertion checks.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                setResultCode(Activity.RESULT_CANCELED);
            }
        }, filter, "com.cyvetix.publishertopdf.PRIVATE", null);

        runDiscountJob();

        assertEquals(0, shadowOf(manager).size());
    }
}
