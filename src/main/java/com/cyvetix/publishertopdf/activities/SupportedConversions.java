/*
 * Shows whether the PDF-to-Word conversion is locked and offers the next purchase: a PDF-to-Word
 * offer while the user has no subscription, an all-conversions offer once subscribed but not fully
 * unlocked, and none when both are owned. Both offers open PurchasesActivity, and their prices
 * come from TransferState, with a shopping icon when no price is stored. updateUnlockViews runs on
 * every start, so the views are rebuilt from AppPreferences each time the screen returns. While
 * started, the screen also holds a receiver for the app's notification action.
 */
package com.cyvetix.publishertopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.TransferState;

/**
 * Shows which conversions are unlocked and offers the purchases that are still available.
 *
 * @see PurchasesActivity
 */
public class SupportedConversions extends AppCompatActivity {

    /**
     * Created in onCreate and queried by updateUnlockViews for the subscription and
     * all-conversions flags.
     */
    private AppPreferences purchaseState;
    private TextView pdfToWordSubtitle;
    private CardView pdfToWordOffer;
    private CardView allConversionsOffer;

    private ImageView pdfToWordLockIcon;
    private ImageView pdfToWordCheckIcon;

    private TextView pdfToWordPrice;
    private ImageView pdfToWordShoppingIcon;
    private TextView allConversionsPrice;
    private ImageView allConversionsShoppingIcon;

    private LinearLayout allConversionsLabels;

    /**
     * Receiver for interception notification
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_supported_conversions);

        pdfToWordCheckIcon = findViewById(R.id.pdf_to_word_conversion_check);
        pdfToWordLockIcon = findViewById(R.id.pdf_to_word_conversion_lock);
        pdfToWordSubtitle = findViewById(R.id.pdf_to_word_conversion_subtitle);

        allConversionsOffer = findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOffer = findViewById(R.id.pdf_to_word_offer);
        pdfToWordPrice = findViewById(R.id.pdf_to_word_offer_price);
        pdfToWordShoppingIcon = findViewById(R.id.pdf_to_word_offer_shopping_icon);
        allConversionsPrice = findViewById(R.id.all_conversinos_pack_offer_price);
        allConversionsShoppingIcon = findViewById(R.id.all_conversinos_pack_offer_shopping_icon);

        allConversionsLabels = findViewById(R.id.all_conversions_labels);

        // init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // enable back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        purchaseState = new AppPreferences(SupportedConversions.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        final String notificationAction = "com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION";
        IntentFilter filter = new IntentFilter(notificationAction);
        // Only senders holding the given permission reach the receiver, and pairing this with
        // unregisterReceiver in onStop keeps it from being registered twice.
        registerReceiver(resultReceiver, filter,
                "com.cyvetix.publishertopdf.PRIVATE", null);

        // Refreshing here rather than in onCreate queries purchaseState again each time the screen
        // returns to view.
        updateUnlockViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(resultReceiver);
    }

    /**
     * Offers follow a two-step order: without a subscription only the PDF-to-Word offer is set up
     * and the all-conversions offer keeps its layout state; with one, the PDF-to-Word offer hides
     * and the all-conversions offer shows unless already bought. For example, subscribed with all
     * conversions bought leaves both offers gone and the labels shown.
     */
    public void updateUnlockViews() {

        if (!purchaseState.hasUserSubscription()) {
            pdfToWordOffer.setVisibility(View.VISIBLE);

            pdfToWordOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent purchasedActivityIntent = new Intent(SupportedConversions.this, PurchasesActivity.class);
                    startActivity(purchasedActivityIntent);
                }
            });

            // The stored price is shown as the offer price when present; otherwise a shopping icon
            // stands in for the unknown price.
            if (TransferState.getInstance(SupportedConversions.this).getPdfToWordPrice() != null) {
                pdfToWordPrice.setVisibility(View.VISIBLE);
                pdfToWordPrice.setText(TransferState.getInstance(SupportedConversions.this).getPdfToWordPrice());
            } else {
                pdfToWordShoppingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            pdfToWordOffer.setVisibility(View.GONE);
            if (!purchaseState.isAllConversionsPurchase()) {
                allConversionsOffer.setVisibility(View.VISIBLE);
                allConversionsOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent purchasedActivityIntent = new Intent(SupportedConversions.this, PurchasesActivity.class);
                        startActivity(purchasedActivityIntent);
                    }
                });

                if (TransferState.getInstance(SupportedConversions.this).getAllConversionsPrice() != null) {
                    allConversionsPrice.setVisibility(View.VISIBLE);
                    allConversionsPrice.setText(TransferState.getInstance(SupportedConversions.this).getAllConversionsPrice());
                } else {
                    allConversionsShoppingIcon.setVisibility(View.VISIBLE);
                }
            } else {
                allConversionsOffer.setVisibility(View.GONE);
            }
        }

        // Exactly one of the check and lock icons is visible, chosen by the subscription flag
        // alone.
        if (purchaseState.hasUserSubscription()) {
            pdfToWordSubtitle.setText(getString(R.string.unlocked_conversion));
            pdfToWordCheckIcon.setVisibility(View.VISIBLE);
            pdfToWordLockIcon.setVisibility(View.GONE);
        } else {
            pdfToWordSubtitle.setText(getString(R.string.locked_conversion));
            pdfToWordCheckIcon.setVisibility(View.GONE);
            pdfToWordLockIcon.setVisibility(View.VISIBLE);
        }

        // The labels depend only on the all-conversions purchase, whatever the subscription branch
        // above decided.
        if (purchaseState.isAllConversionsPurchase()) {
            allConversionsLabels.setVisibility(View.VISIBLE);
        } else {
            allConversionsLabels.setVisibility(View.GONE);
        }
    }
}
