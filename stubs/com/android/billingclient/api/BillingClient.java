// Stand-in for the Play Billing library (billing is not rebuilt here; see README, "Stand-ins").
// It answers unpaid: it connects, the store lists no products, the player owns none, and a billing
// flow reports billing unavailable. Only a test's own call (the test* methods) gives it products,
// purchases or a flow that opens; it then reports them through the same listener calls as the
// real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
    }

    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static int sFlowResponse = BillingResponseCode.BILLING_UNAVAILABLE;
    private static BillingClient sClient;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private BillingClientStateListener mStateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
        sClient = this;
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

    public void startConnection(BillingClientStateListener listener) {
        mStateListener = listener;
        mMain.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (sOwned) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(sOwned));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (sProducts.containsKey(sku)) {
                found.add(sProducts.get(sku));
            }
        }
        mMain.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (sOwned) {
            for (Purchase p : sOwned) {
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    p.acknowledged = true;
                }
            }
        }
        mMain.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean listed = params.skuDetails != null && sProducts.containsKey(params.skuDetails.getSku());
        return new BillingResult(listed ? sFlowResponse : BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /** Test hook: the store lists this product; the app sees it once it asks again ({@link #testReconnect}). */
    public static void testListProduct(String sku, String price) {
        sProducts.put(sku, new SkuDetails(sku, price));
    }

    /** Test hook: what launchBillingFlow answers for a listed product. */
    public static void testSetFlowResponse(int responseCode) {
        sFlowResponse = responseCode;
    }

    /** Test hook: the connection drops, as the real service may; the app's listener reconnects. */
    public static void testReconnect() {
        sClient.mStateListener.onBillingServiceDisconnected();
    }

    /** Test hook: the store reports the outcome of a purchase of sku; with OK the player owns it. */
    public static void testReportPurchase(int responseCode, String sku) {
        Purchase purchase = new Purchase(sku, "token-" + sku + "-" + System.nanoTime());
        if (responseCode == BillingResponseCode.OK) {
            synchronized (sOwned) {
                sOwned.add(purchase);
            }
        }
        List<Purchase> reported = new ArrayList<>();
        reported.add(purchase);
        sClient.mListener.onPurchasesUpdated(new BillingResult(responseCode), reported);
    }

    /** Test hook: back to a store that lists nothing and a player who owns nothing. */
    public static void testReset() {
        sProducts.clear();
        synchronized (sOwned) {
            sOwned.clear();
        }
        sFlowResponse = BillingResponseCode.BILLING_UNAVAILABLE;
    }
}
