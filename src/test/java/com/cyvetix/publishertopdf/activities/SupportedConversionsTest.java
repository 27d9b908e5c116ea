/*
 * Builds the supported-conversions screen for three kinds of user and checks what each one is
 * shown. The kinds are a free user, a subscriber, and a subscriber who also bought the
 * all-conversions pack. Each test writes the user's purchase state, or a known price, before the
 * activity is built. This order matters because the screen reads that state while it is being set
 * up. Assertions look only at view visibility and text. The free-user test also checks the
 * activity that a click starts.
 */
package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.TransferState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportedConversionsTest {

    @Before
    public void setUp() {
        // `TransferState` is a static singleton that outlives a single test. Clearing it stops a
        // price set in one test from showing in another.
        TransferState.setInstance(null);
    }

    /**
     * Shorthand used by every assertion; the view must exist in the layout, or `findViewById`
     * yields null and this throws.
     */
    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void freeUserSeesTheLockAndTheFastConversionsOfferThatOpensPurchases() {
        // The price is stored before the activity is built, so the offer row can show "4,99 €" as
        // soon as setup has run.
        TransferState.getInstance(RuntimeEnvironment.getApplication()).setPdfToWordPrice("4,99 €");
        SupportedConversions activity = Robolectric.buildActivity(SupportedConversions.class).setup().get();

        assertEquals(activity.getString(R.string.locked_conversion),
                ((TextView) activity.findViewById(R.id.pdf_to_word_conversion_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.pdf_to_word_conversion_lock));
        assertEquals(View.GONE, visibility(activity, R.id.pdf_to_word_conversion_check));
        // For a free user neither the pack offer nor the pack's labels appear; only the
        // single-conversion offer is shown.
        assertEquals(View.GONE, visibility(activity, R.id.all_conversinos_pack_offer));
        assertEquals(View.GONE, visibility(activity, R.id.all_conversions_labels));
        assertEquals("4,99 €", ((TextView) activity.findViewById(R.id.pdf_to_word_offer_price)).getText().toString());

        // Robolectric records the intent the click starts instead of launching it;
        // `getNextStartedActivity` returns that recorded intent.
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        assertEquals(PurchasesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscriberSeesTheFastConversionsUnlockedAndTheAllConversionsOffer() {
        // The subscription flag is written to preferences before the activity is built, so setup
        // sees the subscriber state.
        new AppPreferences(RuntimeEnvironment.getApplication()).setUserSubscribed(true);
        SupportedConversions activity = Robolectric.buildActivity(SupportedConversions.class).setup().get();

        assertEquals(View.VISIBLE, visibility(activity, R.id.pdf_to_word_conversion_check));
        assertEquals(View.GONE, visibility(activity, R.id.pdf_to_word_offer));
        assertEquals(View.VISIBLE, visibility(activity, R.id.all_conversinos_pack_offer));
        // No price known yet: the shopping icon stands in for it.
        assertEquals(View.VISIBLE, visibility(activity, R.id.all_conversinos_pack_offer_shopping_icon));
        assertEquals(View.GONE, visibility(activity, R.id.all_conversions_labels));
    }

    @Test
    public void allConversionsPackOwnerSeesTheUnlockedConversionsAndNoOffer() {
        // Both flags are set, so this covers the top tier. The pack owner sees the conversion
        // labels and neither offer.
        AppPreferences settings = new AppPreferences(RuntimeEnvironment.getApplication());
        settings.setUserSubscribed(true);
        settings.setAllConversionsPurchase(true);
        SupportedConversions activity = Robolectric.buildActivity(SupportedConversions.class).setup().get();

        assertEquals(View.VISIBLE, visibility(activity, R.id.all_conversions_labels));
        assertEquals(View.GONE, visibility(activity, R.id.pdf_to_word_offer));
        assertEquals(View.GONE, visibility(activity, R.id.all_conversinos_pack_offer));
    }
}
