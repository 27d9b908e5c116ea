// Stand-in for the billing helper's inventory: the details of the queried products, and the purchases,
// of which the stand-in store never has any.
package com.cyvetix.publishertopdf.iap;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, IapManager> products = new HashMap<>();

    void addProduct(IapManager product) {
        products.put(product.getSku(), product);
    }

    public IapManager getProduct(String sku) {
        return products.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return false;
    }
}
