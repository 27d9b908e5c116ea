// Stand-in for the app's in-app billing helper (Google Play billing). There is no store here, so it
// answers unpaid: setup succeeds, the inventory lists the queried products and holds no purchase, and a
// purchase flow ends not bought. Results arrive later on the main thread, as the store's would.
package com.cyvetix.publishertopdf.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    // Billing response code for "billing unavailable".
    static final int BILLING_UNAVAILABLE = 3;

    public boolean setupDone;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                listener.onSetupFinished(new IabResult(0));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
        final Inventory inventory = new Inventory();
        if (querySkuDetails && skus != null) {
            for (String sku : skus) {
                inventory.addProduct(new IapManager(sku));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryLoaded(new IabResult(0), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new IabResult(BILLING_UNAVAILABLE), null);
            }
        });
    }

    // No purchase screen is ever started, so no activity result belongs to this helper.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }
}
