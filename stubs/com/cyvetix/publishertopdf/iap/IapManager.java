// Stand-in for the billing helper's product details (one in-app product of the store). The stand-in
// store has no prices, so the price is null.
package com.cyvetix.publishertopdf.iap;

public class IapManager {

    private final String sku;

    IapManager(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return null;
    }
}
