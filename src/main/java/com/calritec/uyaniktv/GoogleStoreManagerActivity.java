/*
 * Store screen for in-app products built on the Play Billing Library. showInfoAndAllButtons
 * creates and connects the billing client; once connected it queues already-owned purchases,
 * queries details for every SKU in productList and turns the matches into product entries for the
 * view. Purchases are verified one at a time: mCurrentPurchase is the head of
 * mCurrentPurchaseList, its SKU, original JSON and signature go to
 * SendPurchaseInfoAndSignature2ServerTask, and consumeFinished either consumes it and starts the
 * next one or stops. A successful consumption records the user as a subscriber in the shared
 * defaults preferences, and the wait screen covers the asynchronous steps.
 */
package com.calritec.uyaniktv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calritec.uyaniktvlib.StatefulButton;
import com.calritec.uyaniktvlib.VersionCurrentSAXParser;
import com.calritec.uyaniktvmobillib.StoreManagerActivity;

import java.util.ArrayList;
import java.util.List;

public class GoogleStoreManagerActivity extends StoreManagerActivity {

    private static final String TAG = "GoogleStoreManagerActivity";

    /* BillingClient is our interface with Google's Play Store. */
    private BillingClient mBillingClient;
    /**
     * Purchases waiting for server verification, kept free of duplicate order ids; the head entry
     * is the one being verified.
     */
    private List<Purchase> mCurrentPurchaseList = new ArrayList<Purchase>();
    /**
     * Non-null while a purchase is being verified; new purchases are only sent to the server when
     * this is null, so a new send starts only after the current one is cleared.
     */
    private Purchase mCurrentPurchase = null;
    /**
     * Details from the last non-empty SKU query; stays null until that query succeeds and is what
     * purchaseButtonClicked looks up.
     */
    private List<SkuDetails> mSkuDetailsList;
    private PurchasesUpdatedListener purchasesUpdatedListener;


    @Override
    protected void initActivity() {

    }

    @Override
    protected void destroyActivity() {
        // The client only exists once showInfoAndAllButtons has run, hence the null check.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    @Override
    protected void showInfoAndAllButtons() throws Exception {

        // Receives purchase updates from the billing client, including the outcome of flows
        // started by purchaseButtonClicked.
        purchasesUpdatedListener = new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                String errorMessage = "";
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Order ids already queued are skipped, so a purchase reported again is
                        // not verified twice.
                        if (!IsExistInCurrentPurchaseList(purchase)) {
                            mCurrentPurchaseList.add(purchase);
                        }
                    }
                    // A verification starts only if none is in flight: with the list [A] and no
                    // current purchase, A is sent; if A is still current when B arrives, B waits
                    // in the list until consumePurchaseAndMoveNext picks it up.
                    if (mCurrentPurchaseList.size() > 0 && mCurrentPurchase == null) {
                        mCurrentPurchase = mCurrentPurchaseList.get(0);
                        new SendPurchaseInfoAndSignature2ServerTask().execute(
                                mCurrentPurchase.getSku(),
                                mCurrentPurchase.getOriginalJson(),
                                mCurrentPurchase.getSignature());
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.i(TAG, "PurchasesUpdatedListener:onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                    errorMessage = getString(R.string.error_message_purchase_cancelled);
                } else {
                    Log.w(TAG, "PurchasesUpdatedListener:onPurchasesUpdated() got unknown resultCode: " + responseCode);
                    // Any other code becomes a failure message with the numeric code appended to
                    // the text.
                    errorMessage = getString(R.string.error_message_purchase_failed)+Integer.toString(responseCode);
                }

                // Only the cancel and failure branches set a message; after an OK result the wait
                // screen stays up for the verification step.
                if (errorMessage != "") {
                    try {
                        StoreManagerActivity.InformUserAlertDialogFragment.newInstance(errorMessage,
                                mActivity,
                                false).show(getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Log.e("PurchasesUpdatedListener:onPurchasesUpdated ", e.toString());
                    }
                    setWaitScreen(false);
                }

            }
        };

        // The billing library refuses to build a client unless pending purchases are enabled.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Connection is asynchronous; all the work below runs in the callback once setup
        // completes.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // queryPurchases returns the locally cached INAPP purchases that are still
                    // owned, that is not yet consumed, so items left over from an earlier session
                    // re-enter the queue here.
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        if (!IsExistInCurrentPurchaseList(purchase)) {
                            mCurrentPurchaseList.add(purchase);
                        }
                    }
                    if (mCurrentPurchaseList.size() > 0 && mCurrentPurchase == null) {
                       // Unlike the purchase listener, this path turns the wait screen on itself
                       // because no purchase button click preceded it.
                       setWaitScreen(true);
                       mCurrentPurchase = mCurrentPurchaseList.get(0);
                       new SendPurchaseInfoAndSignature2ServerTask().execute(
                                mCurrentPurchase.getSku(),
                                mCurrentPurchase.getOriginalJson(),
                                mCurrentPurchase.getSignature());
                    }
                    List<String> skuList = new ArrayList<>();
                    // productList comes from the base class and may be null, which leaves the SKU
                    // list empty.
                    if (productList != null) {
                        for (VersionCurrentSAXParser.Product product : productList ) {
                            skuList.add(product.getSKU());
                        }
                    }
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {

                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // Process the result.

                                    if (skuDetailsList != null && skuDetailsList.size() > 0 )
                                    {
                                        // Saved for purchaseButtonClicked, which looks up the
                                        // tapped button's SKU in this list.
                                        mSkuDetailsList = skuDetailsList;

                                        // Starts from the entries the base class builds, then
                                        // appends one SKU product per match.
                                        ArrayList<ProductInfo> productInfoList = createProductListWithInfoAndSubsManagement();
                                        SharedPreferences prefs_default = mActivity.getSharedPreferences("com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE);
                                        // The image base URL is a format string filled with the
                                        // stored msip value, an empty string if none is saved;
                                        // each product's image path is appended to it.
                                        String baseImageUrl = String.format(mActivity.getString(R.string.base_image_url), prefs_default.getString("msip", ""));
                                        for (VersionCurrentSAXParser.Product product : productList) {
                                            String productSKU = product.getSKU();
                                            SkuDetails querydSkuDetails = getQueriedSkuDetails(mSkuDetailsList, productSKU);
                                            // Products whose SKU the Play Store returned no
                                            // details for are left out of the view.
                                            if (querydSkuDetails != null) {
                                                ProductInfo productInfo = new ProductInfo();
                                                productInfo.setTitle(querydSkuDetails.getTitle());
                                                productInfo.setPrice(querydSkuDetails.getPrice());
                                                productInfo.setImage(baseImageUrl + product.getImage());
                                                productInfo.setSKU(productSKU);
                                                productInfo.setType(ProductType.SKU);
                                                productInfoList.add(productInfo);
                                            }
                                        }
                                        addProductList2View(productInfoList);
                                    } else {
                                        // A null or empty details list is treated as a failed
                                        // query, whatever the response code, which is only logged.
                                        Log.e("GoogleStoreManagerActivity:SkuDetailsResponseListener: ", String.valueOf(billingResult.getResponseCode()));
                                        try {
                                            StoreManagerActivity.InformUserAlertDialogFragment.newInstance(getString(R.string.error_message_google_query_failed),
                                                    mActivity,
                                                    false).show(getSupportFragmentManager(), "dialog");
                                        } catch (Exception e) {
                                            Log.e("GoogleStoreManagerActivity:SkuDetailsResponseListener:DialogFragment", e.toString());
                                        }
                                    }
                                    // Clears the wait screen whether the query succeeded or not.
                                    setWaitScreen(false);
                                }
                            });
                } else {
                    Log.e("GoogleStoreManagerActivity:mBillingClient.startConnection failed: ", String.valueOf(billingResult.getResponseCode()));
                    String errorMessage = "";
                    // Billing being unavailable gets its own message; any other setup code is
                    // substituted into the generic connection-failed text.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        errorMessage = getString(R.string.error_message_google_billing_unavailable_mobile);
                    } else {
                        errorMessage = String.format(getString(R.string.error_message_google_connection_failed), billingResult.getResponseCode());
                    }
                    try {
                        StoreManagerActivity.InformUserAlertDialogFragment.newInstance(errorMessage,
                                mActivity,
                                true).show(getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Log.e("GoogleStoreManagerActivity:onBillingSetupFinished: ", e.toString());
                    }
                    setWaitScreen(false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                try {
                    StoreManagerActivity.InformUserAlertDialogFragment.newInstance(getString(R.string.error_message_google_connection_disconnected),
                            mActivity,
                            true).show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    Log.e("GoogleStoreManagerActivity:onBillingServiceDisconnected: ", e.toString());
                }
            }
        });

    }

    /**
     * Linear search returning the first entry whose SKU equals productSKU, or null when none
     * matches.
     */
    private SkuDetails getQueriedSkuDetails(List<SkuDetails> skuDetailsList, String productSKU) {
        SkuDetails querydSkuDetails = null;
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(productSKU)) {
                querydSkuDetails = skuDetails;
                break;
            }
        }
        return querydSkuDetails;
    }

    /**
     * Two purchases count as the same when their order ids are equal.
     */
    private Boolean IsExistInCurrentPurchaseList(Purchase newPurchase) {
        Boolean exist = false;
        for (Purchase currentPurchase : mCurrentPurchaseList) {
            if (currentPurchase.getOrderId().equals(newPurchase.getOrderId())) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    @Override
    protected void purchaseButtonClicked(View view) {
        // The SKU is read from the tapped StatefulButton; a SKU missing from the queried details
        // just clears the wait screen.
        SkuDetails skuDetails = getQueriedSkuDetails(mSkuDetailsList, ((StatefulButton)view).getSKU());
        if (skuDetails != null) {
            setWaitScreen(true);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            int responseCode = mBillingClient.launchBillingFlow(mActivity, flowParams).getResponseCode();
            // OK only means the purchase UI was shown; the actual result arrives later in
            // purchasesUpdatedListener, which keeps or clears the wait screen.
            switch(responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // nothing to do here
                    break;
                // Any other code means the flow never opened, so the wait screen is cleared and
                // the code is shown in the connection-failed message.
                default:
                    setWaitScreen(false);
                    try {
                        StoreManagerActivity.InformUserAlertDialogFragment.newInstance(String.format(getString(R.string.error_message_google_connection_failed), responseCode),
                                mActivity,
                                true).show(getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Log.e("GoogleStoreManagerActivity:doPurchaseAlertPositiveClick: ", e.toString());
                    }
                    break;
            }
        } else {
            setWaitScreen(false);
        }
    }

    @Override
    protected String getPurchaseURL() {
        return getString(R.string.purchase_url);
    }

    /**
     * Consumes the purchase that was just verified, drops it from the queue and sends the next
     * queued purchase, or clears the wait screen when none is left.
     */
    private void consumePurchaseAndMoveNext() {
        if (mCurrentPurchase != null) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(mCurrentPurchase.getPurchaseToken())
                    .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                    Log.d(TAG, "Consumption finished. result: " + result.getResponseCode());
                    int response = result.getResponseCode();
                    if(response == BillingClient.BillingResponseCode.OK){
                        Log.d(TAG, "Consumption successful. Provisioning.");
                        // Runs only on a successful consumption: marks the user as subscriber and
                        // flags that the channel list needs updating; commit writes synchronously.
                        SharedPreferences.Editor editor = mActivity.getSharedPreferences("com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("subscriber", true); // User is subscriber
                        editor.putBoolean("channel_list_update_needed", true);
                        editor.commit();
                    }
                }
            };

            // Consumption finishes asynchronously; the queue is advanced right away without
            // waiting for its result.
            mBillingClient.consumeAsync(consumeParams, listener);

            mCurrentPurchaseList.remove(mCurrentPurchase);
            mCurrentPurchase = null;
        }
        // Example: with the list [A, B] and A current, A is consumed and removed, then B becomes
        // current and is sent; with only [A], the list ends empty and the wait screen is cleared.
        if(mCurrentPurchaseList.size() > 0){
            mCurrentPurchase = mCurrentPurchaseList.get(0);
            new SendPurchaseInfoAndSignature2ServerTask().execute(
                        mCurrentPurchase.getSku(),
                        mCurrentPurchase.getOriginalJson(),
                        mCurrentPurchase.getSignature());
        } else {
            setWaitScreen(false);
        }
    }
    @Override
    protected void consumeFinished(boolean result, boolean moveNext, String message) throws Exception {
        boolean newInstanceCancelable = false;
        // Without moveNext the current purchase is neither consumed nor removed, so it stays
        // current and keeps new verifications from starting.
        if (moveNext) {
            consumePurchaseAndMoveNext();
        } else {
            setWaitScreen(false);
        }
        try {
            // The message depends only on result, independently of whether the queue advanced.
            if (result) {
                InformUserAlertDialogFragment.newInstance(getString(R.string.successful_purchase_message),
                        mActivity,
                        newInstanceCancelable).show(getSupportFragmentManager(), "dialog");
              } else {
                InformUserAlertDialogFragment.newInstance(getString(R.string.error_message_purchase_rejected),
                        mActivity,
                        newInstanceCancelable).show(getSupportFragmentManager(), "dialog");
            }
        } catch (Exception e) {
            Log.e("GoogleStoreManagerActivity:consumeFinished: ", e.toString());
        }
    }
}
