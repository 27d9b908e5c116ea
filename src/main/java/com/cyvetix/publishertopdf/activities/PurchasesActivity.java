/*
 * Shows the two paid offers with the prices the billing helper reports, and buys them through
 * IabHelper. onCreate wires the offer buttons and starts billing setup, and a successful setup
 * queries both products so inventoryListener can fill in their prices. A tap goes through buy,
 * which records pendingSku before launching the flow. The result comes back through
 * onActivityResult into the helper, which calls purchaseListener; that listener reads pendingSku
 * to decide which unlock to store in AppPreferences. onDestroy disposes the helper and nulls the
 * field, which the setup callback and buy both check.
 */
package com.cyvetix.publishertopdf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IabHelper;
import com.cyvetix.publishertopdf.iap.IabResult;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.iap.Inventory;
import com.cyvetix.publishertopdf.iap.Purchase;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The purchase screen that the upgrade actions, SupportedConversions and the discount notification
 * open: it offers fast conversions (the lifetime product) and the all-conversions pack, with the
 * prices the billing helper gives, and buys them through IabHelper.
 */
public class PurchasesActivity extends AppCompatActivity {

    private AppPreferences settings;
    private IabHelper billingHelper;
    private String lifetimeSku;
    private String allConversionsSku;
    private String pendingSku;
    private TextView lifetimePrice;
    private TextView allConversionsPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Both stored versions must parse as integers, since Integer.parseInt throws otherwise and
        // onCreate would fail.
        settings = new AppPreferences(this);
        // The same products MainActivity offers: the tier the configuration chose, "_10" by default.
        lifetimeSku = ConversionUtils.getLifetimeSkuId(Integer.parseInt(settings.getLifetimeVersion()));
        allConversionsSku = ConversionUtils.getBusinessSkuId(Integer.parseInt(settings.getExtensionVersion()));

        lifetimePrice = findViewById(R.id.fast_conversions_price);
        allConversionsPrice = findViewById(R.id.all_conversions_pack_price);
        findViewById(R.id.fast_conversions_offer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 202 and 203 keep the request codes of the two offers apart.
                buy(lifetimeSku, 202);
            }
        });
        findViewById(R.id.all_conversions_pack_offer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(allConversionsSku, 203);
            }
        });

        billingHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                // The null check covers setup finishing after onDestroy has cleared the helper.
                if (result.isSuccess() && billingHelper != null) {
                    // Both products are queried in one call so each price view can be filled from
                    // the same inventory.
                    billingHelper.queryInventoryAsync(true, new ArrayList<>(Arrays.asList(lifetimeSku, allConversionsSku)), inventoryListener);
                }
            }
        });
    }

    /**
     * The price views keep their layout text when the query fails or the inventory lacks a
     * product.
     */
    private final IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(IabResult result, Inventory inventory) {
            if (result.isSuccess()) {
                IapManager lifetime = inventory.getProduct(lifetimeSku);
                IapManager allConversions = inventory.getProduct(allConversionsSku);
                if (lifetime != null) {
                    lifetimePrice.setText(lifetime.getPrice());
                }
                if (allConversions != null) {
                    allConversionsPrice.setText(allConversions.getPrice());
                }
            }
        }
    };

    private final IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase info) {
            // 7: the product is already owned, which unlocks it as a purchase does.
            if (result.getResponse() == 7 || (result.isSuccess() && info.getSku().equals(pendingSku))) {
                // pendingSku is the product buy launched; the lifetime product sets the subscribed
                // flag, and any other product sets the all-conversions flag.
                if (pendingSku.equals(lifetimeSku)) {
                    settings.setUserSubscribed(true);
                } else {
                    settings.setAllConversionsPurchase(true);
                }
                Toast.makeText(PurchasesActivity.this, ConversionUtils.getPurchaseTitle(pendingSku, PurchasesActivity.this), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void buy(String sku, int requestCode) {
        // As in MainActivity: a purchase starts only once billing is set up.
        if (billingHelper != null && billingHelper.setupDone) {
            // pendingSku must be set before the flow starts because purchaseListener reads it to
            // match and unlock the product.
            pendingSku = sku;
            billingHelper.launchPurchaseFlow(this, sku, requestCode, purchaseListener, null);
        } else {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true when it handled the result as a purchase's; otherwise the
        // default handling runs.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is nulled after dispose so that the setup callback and buy see no helper.
        billingHelper.dispose();
        billingHelper = null;
    }
}
