/*
 * Tests two `ConversionUtils` helpers: sorting jobs in place by file name and by start time, and
 * deciding premium access from stored purchase flags. The sort test runs name order and then date
 * order on the same list, so the second sort starts from the first one's result. The access test
 * turns on one purchase flag at a time and clears it before setting the next. Each singleton is
 * reset before every test.
 */
package com.cyvetix.publishertopdf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConversionUtilsTest {

    private Context context;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        TransferState.setInstance(null);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a job carrying only the two fields the sorts compare.
     */
    private static ConversionJob job(String name, long startTime) {
        ConversionJob job = new ConversionJob();
        job.setFileName(name);
        job.setStartTime(startTime);
        return job;
    }

    @Test
    public void sortsByNameDescendingAndByDateAscending() {
        ArrayList<ConversionJob> list = new ArrayList<>();
        list.add(job("beta.pub", 3));
        list.add(job("Alpha.pub", 2));
        list.add(job("gamma.pub", 1));

        // Name order is descending: gamma, beta, Alpha. "Alpha" comes last whether or not case is
        // ignored ('A' is 65 and 'b' is 98), so this check does not settle how case is handled.
        ConversionUtils.sortByName(list);
        assertEquals("gamma.pub", list.get(0).getFileName());
        assertEquals("beta.pub", list.get(1).getFileName());
        assertEquals("Alpha.pub", list.get(2).getFileName());

        // The list now holds start times 1, 3, 2 (gamma, beta, Alpha). Ascending date order puts 1
        // first and 3 last.
        ConversionUtils.sortByDate(list);
        assertEquals(1, list.get(0).getStartTime());
        assertEquals(3, list.get(2).getStartTime());
    }

    @Test
    public void anyPurchaseFlagGivesPremiumAccessNoneDoesNot() {
        AppPreferences prefs = new AppPreferences(context);
        // With no flag stored, there is no premium access.
        assertFalse(ConversionUtils.hasPremiumAccess(context));
        prefs.setBatchConversionsPurchase(true);
        assertTrue(ConversionUtils.hasPremiumAccess(context));
        // Each flag is cleared before the next is set, so each true result comes from that one
        // flag alone.
        prefs.setBatchConversionsPurchase(false);
        prefs.setUserSubscribed(true);
        assertTrue(ConversionUtils.hasPremiumAccess(context));
        prefs.setUserSubscribed(false);
        prefs.setAllConversionsPurchase(true);
        assertTrue(ConversionUtils.hasPremiumAccess(context));
    }
}
