/* Stand-in for Play billing (com.android.billingclient 3.x API): answers from a small catalogue and a
 * device-local, in-memory purchase store. It answers unpaid (purchase flows end USER_CANCELED) unless a
 * test calls setPaidForTests(true). Callbacks arrive on the main thread, as from the Play library. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /* SKU, title, price; the stand-in server's products use the same SKUs. */
    private static final String[][] CATALOGUE = {
            {"abonelik_1ay", "1 Aylık Abonelik", "₺49,99"},
            {"abonelik_3ay", "3 Aylık Abonelik", "₺129,99"},
            {"abonelik_1yil", "1 Yıllık Abonelik", "₺449,99"}};

    /* Purchases of this device not yet consumed. */
    private static final List<Purchase> sPurchases = new ArrayList<>();
    private static boolean sPaid = false;

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /* For tests only: with true, purchase flows are paid and deliver a new Purchase. */
    public static void setPaidForTests(boolean paid) {
        sPaid = paid;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /* Callbacks not yet delivered are dropped. */
    public void endConnection() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(sPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            if (params.skusList.contains(product[0]))
                list.add(new SkuDetails(product[0], product[1], product[2]));
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        mHandler.post(() -> {
            if (sPaid) {
                Purchase purchase = new Purchase(sku);
                sPurchases.add(purchase);
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
            } else {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mHandler.post(() -> {
            boolean owned = sPurchases.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
            listener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK
                    : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
        });
    }
}
