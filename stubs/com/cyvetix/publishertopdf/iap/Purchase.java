// Stand-in for the billing helper's purchase record. The stand-in store completes no purchase, so none is made.
package com.cyvetix.publishertopdf.iap;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
