/*
 * Opens PurchasesActivity under Robolectric and expects both offers, fast conversions and the
 * all-conversions pack, to be visible. Tapping each offer must raise the service_unavailable
 * toast. Afterwards the stored preferences must report neither a subscription nor the
 * all-conversions purchase, and ConversionUtils must deny premium access. A purchase that cannot
 * go through therefore unlocks nothing.
 */
package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchasesActivityTest {

    @Test
    public void refusedPurchasesLeaveEveryGateClosed() {
        PurchasesActivity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().visible().get();
        // Runs queued main-thread work so the offers reach their final visibility before it is
        // checked.
        ShadowLooper.idleMainLooper();
        View fastConversions = activity.findViewById(R.id.fast_conversions_offer);
        View allConversions = activity.findViewById(R.id.all_conversions_pack_offer);
        assertEquals(View.VISIBLE, fastConversions.getVisibility());
        assertEquals(View.VISIBLE, allConversions.getVisibility());

        for (View offer : new View[]{fastConversions, allConversions}) {
            // Clearing the recorded toasts before each click makes the assertion see the toast
            // this click raised, not the one from the previous offer.
            ShadowToast.reset();
            offer.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast());
        }

        // Reads the purchase flags through a new AppPreferences on the activity, after both failed
        // attempts.
        AppPreferences settings = new AppPreferences(activity);
        assertFalse(settings.isUserSubscribed());
        assertFalse(settings.isAllConversionsPurchase());
        assertFalse(ConversionUtils.hasPremiumAccess(activity));
    }
}
