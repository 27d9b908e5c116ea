// Stand-in for the billing helper's result: a billing response code, 0 meaning success.
package com.cyvetix.publishertopdf.iap;

public class IabResult {

    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
