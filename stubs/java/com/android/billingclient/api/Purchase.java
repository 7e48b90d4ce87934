/* Stand-in for Play billing: a purchase made through the BillingClient stand-in. */
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mPurchaseToken;
    private final String mOriginalJson;

    Purchase(String sku) {
        mSku = sku;
        mOrderId = "GPA." + UUID.randomUUID();
        mPurchaseToken = UUID.randomUUID().toString();
        mOriginalJson = "{\"orderId\":\"" + mOrderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\""
                + mPurchaseToken + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}";
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    /**
     * This stub returns a fixed string, unlike Play billing, where this is the signature Google
     * Play made over the purchase JSON.
     */
    public String getSignature() {
        return "stand-in-signature";
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            mPurchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
