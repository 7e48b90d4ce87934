/* Stand-in for Play billing: the response code of a BillingClient call. */
package com.android.billingclient.api;

public class BillingResult {

    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
