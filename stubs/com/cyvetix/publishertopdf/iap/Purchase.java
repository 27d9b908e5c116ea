// Stand-in for the billing helper's purchase record. The stand-in store completes no purchase, so none is made.
package com.cyvetix.publishertopdf.iap;

public class Purchase {

    public String getSku() {
        return null;
    }
}
