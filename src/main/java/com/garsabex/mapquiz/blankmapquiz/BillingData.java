/*
 * Keeps one Play Billing connection for the app's in-app products and turns owned purchases into
 * unlocks recorded in MapQuizConfig. The constructor connects, and each completed setup loads
 * product details into a map and queries existing purchases, passing them through
 * onPurchasesUpdated just as new purchases are. startPurchase launches the purchase screen and
 * stores the activity, callback and SKU of that flow. onPurchasesUpdated grants each purchase via
 * applyPurchase, then shows a result dialog and calls back for the matching flow before clearing
 * those fields. The is... queries read the unlock state back from MapQuizConfig.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingData implements PurchasesUpdatedListener {

    /**
     * Product IDs sent to the store; each must match an in-app product there, and applyPurchase
     * and skuToUnlockRegion switch on these exact strings.
     */
    public static final String EVERYTHING_AND_AD_FREE = "blank.map.quiz.all.areas";
    public static final String EUROPE = "blank.map.quiz.europe";
    public static final String AMERICAS = "blank.map.quiz.americas";
    public static final String AFRICA = "blank.map.quiz.africa";
    public static final String ASIA = "blank.map.quiz.asia";
    public static final String OCEANIA = "blank.map.quiz.oceania";
    public static final String WHOLE_WORLD = "blank.map.quiz.whole.world";
    public static final String DONATE_1 = "blank.map.quiz.donate.1";
    public static final String DONATE_2 = "blank.map.quiz.donate.2";
    public static final String DONATE_5 = "blank.map.quiz.donate.5";
    public static final String DONATE_10 = "blank.map.quiz.donate.10";

    /**
     * Lazily created singleton; getInstance is synchronized so two threads can't each build a
     * client and open two connections.
     */
    private static BillingData gBillingData;

    public static synchronized BillingData getInstance() {
        if (gBillingData == null)
            gBillingData = new BillingData();

        return gBillingData;
    }

    private BillingClient mBillingClient;
    /**
     * Product details keyed by SKU; null until the first successful details query, and replaced
     * whole by each later successful one.
     */
    private Map<String, SkuDetails> mSkuDetails;

    /**
     * The application context is used, so the client isn't tied to any one activity.
     */
    private BillingData() {
        mBillingClient = BillingClient.newBuilder(MapQuizApplication.getApplication())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The setup result is only logged; both queries below run whatever code it
                // reports.
                Log.v("billing", "Billing status: " + billingResult.getResponseCode());
                updateSkuData();

                // queryPurchases runs on a background thread and its result comes back on the main
                // thread, where onPurchasesUpdated may show dialogs. With no purchase flow open
                // the flow SKU is null, so equals never matches and owned purchases are only
                // applied, with no message.
                new AsyncTask<Void, Void, Purchase.PurchasesResult>() {

                    @Override
                    protected Purchase.PurchasesResult doInBackground(Void... voids) {
                        return mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    }

                    @Override
                    protected void onPostExecute(Purchase.PurchasesResult purchases) {
                        if (purchases != null)
                            onPurchasesUpdated(purchases.getBillingResult(), purchases.getPurchasesList());
                    }
                }.execute();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect straight away.
                mBillingClient.startConnection(this);
            }
        });
    }

    /**
     * Requests details for all eleven SKUs in one INAPP query; the answer arrives asynchronously,
     * so getSkuDetails returns null until it does.
     */
    private void updateSkuData() {
        List<String> skuList = new ArrayList<>();
        skuList.add(EVERYTHING_AND_AD_FREE);
        skuList.add(EUROPE);
        skuList.add(AMERICAS);
        skuList.add(AFRICA);
        skuList.add(ASIA);
        skuList.add(OCEANIA);
        skuList.add(WHOLE_WORLD);
        skuList.add(DONATE_1);
        skuList.add(DONATE_2);
        skuList.add(DONATE_5);
        skuList.add(DONATE_10);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // A failed answer or a null list leaves the previous map untouched; a
                    // successful one builds a fresh map and swaps it in, so a SKU missing from the
                    // reply drops out of the map.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        HashMap<String, SkuDetails> details = new HashMap<>();

                        for (SkuDetails skuDetails : skuDetailsList) {
                            details.put(skuDetails.getSku(), skuDetails);
                        }

                        mSkuDetails = details;
                    }
                });
    }

    /**
     * Null both before any details have loaded and for a SKU the store didn't return;
     * startPurchase treats null as unavailable.
     */
    public SkuDetails getSkuDetails(String sku) {
        if (mSkuDetails == null)
            return null;
        else
            return mSkuDetails.get(sku);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int response = billingResult.getResponseCode();

        // Grants only happen for an OK response with a non-empty list; an error response that
        // still carries a list goes on to the flow handling below.
        if (response == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                applyPurchase(purchase);
            }
        }

        // Whether or not the purchase was successful we need to inform the user, if necessary, and
        // remove context data.

        if (purchases == null)
            return;

        // A null list returns before this loop, so the flow's callback is not called and its
        // fields stay set. Only the first purchase whose SKU equals the current flow's SKU ends
        // the flow.
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(mCurrentPurchaseFlowSku)) {
                // A cancelled purchase shows no dialog but still reaches the callback with
                // USER_CANCELED; a context is only present while a flow launched by startPurchase
                // is open.
                if (mCurrentPurchaseFlowContext != null && response != BillingClient.BillingResponseCode.USER_CANCELED) {
                    if (response == BillingClient.BillingResponseCode.OK)
                        doNewPurchasesMessage(mCurrentPurchaseFlowContext);
                    else
                        doPurchaseErrorMessage(mCurrentPurchaseFlowContext, response);
                }

                if (mCurrentPurchaseFlowCallback != null)
                    mCurrentPurchaseFlowCallback.gotResult(response, mCurrentPurchaseFlowSku);

                // Clearing all three ends the flow, so a later update for the same SKU, such as
                // the purchases query after a reconnect, shows no second dialog.
                mCurrentPurchaseFlowCallback = null;
                mCurrentPurchaseFlowSku = null;
                mCurrentPurchaseFlowContext = null;

                return;
            }
        }

        // No purchase matches the current flow's SKU: the flow data is left as it is.
    }

    /**
     * Pending or other non-PURCHASED states grant nothing and aren't acknowledged; they are
     * skipped until an update reports them as PURCHASED.
     */
    private void applyPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;

        // Acknowledgement runs asynchronously and its result is only logged; the unlock below is
        // applied without waiting for it.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient
                    .acknowledgePurchase(params,
                            billingResult -> Log.v("billing", "Payment acknowledgement: token = " + params.getPurchaseToken() +
                                    ", result=" + billingResult.getResponseCode()));
        }

        final String sku = purchase.getSku();
        if (sku == null)
            return;

        // Each SKU sets a flag or adds region bits in MapQuizConfig; an unknown SKU matches no
        // case and grants nothing. Example: AMERICAS adds 2 | 4 = 6, unlocking North and South
        // America in one step.
        switch (sku) {
            case BillingData.EVERYTHING_AND_AD_FREE:
                MapQuizConfig.getInstance().setPurchasedEverythingAndNoAds(true);
                break;
            case BillingData.EUROPE:
                MapQuizConfig.getInstance().addPurchasedUnlockedRegions(CountryInfo.REGION_EUROPE);
                break;
            case BillingData.AMERICAS:
                MapQuizConfig.getInstance().addPurchasedUnlockedRegions(
                        CountryInfo.REGION_NORTH_AMERICA | CountryInfo.REGION_SOUTH_AMERICA);
                break;
            case BillingData.AFRICA:
                MapQuizConfig.getInstance().addPurchasedUnlockedRegions(CountryInfo.REGION_AFRICA);
                break;
            case BillingData.ASIA:
                MapQuizConfig.getInstance().addPurchasedUnlockedRegions(CountryInfo.REGION_ASIA);
                break;
            case BillingData.OCEANIA:
                MapQuizConfig.getInstance().addPurchasedUnlockedRegions(CountryInfo.REGION_OCEANIA);
                break;
            case BillingData.WHOLE_WORLD:
                MapQuizConfig.getInstance().addPurchasedUnlockedRegions(CountryInfo.REGION_SPECIAL_WHOLE_WORLD);
                break;
            case DONATE_1:
            case DONATE_2:
            case DONATE_5:
            case DONATE_10:
                MapQuizConfig.getInstance().setDonated(true);
                break;
        }
    }

    /**
     * Flow state: set by startPurchase only when the launch succeeds, read and cleared by
     * onPurchasesUpdated.
     */
    private Context mCurrentPurchaseFlowContext;
    private BillingResultCallback mCurrentPurchaseFlowCallback;
    private String mCurrentPurchaseFlowSku;


    /**
     * Receives the billing response code and the SKU of the flow it was passed for.
     */
    public interface BillingResultCallback {
        void gotResult(int response, String sku);
    }

    /**
     * Reports ITEM_UNAVAILABLE to the callback, with no dialog, when details for the SKU haven't
     * loaded or weren't returned.
     */
    public void startPurchase(Activity context, String sku, BillingResultCallback callback) {
        SkuDetails skuDetails = getSkuDetails(sku);

        if (skuDetails == null) {
            if (callback != null)
                callback.gotResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku);
        } else {
            startPurchase(context, skuDetails, callback);
        }
    }

    /**
     * skuDetails must be non-null, as its SKU is read in both branches. A launch made while an
     * earlier flow is still open overwrites that flow's fields.
     */
    public void startPurchase(Activity context, SkuDetails skuDetails, BillingResultCallback callback) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        BillingResult result = mBillingClient.launchBillingFlow(context, flowParams);
        final int resultCode = result.getResponseCode();

        if (resultCode == BillingClient.BillingResponseCode.OK) {
            mCurrentPurchaseFlowCallback = callback;
            mCurrentPurchaseFlowSku = skuDetails.getSku();
            mCurrentPurchaseFlowContext = context;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.purchasing_unavailable);
            builder.setMessage(context.getString(R.string.purchasing_unavailable_reason, resultCode));
            builder.setNeutralButton(R.string.ok, null);
            builder.create().show();

            if (callback != null)
                callback.gotResult(resultCode, skuDetails.getSku());
        }
    }

    /**
     * Shown only when a purchase matching the open flow's SKU comes back OK.
     */
    private void doNewPurchasesMessage(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.purchases_activated);
        builder.setMessage(R.string.purchases_activated_thanks);
        builder.setPositiveButton(R.string.rock_on, null);
        builder.create().show();
    }

    private void doPurchaseErrorMessage(Context context, int result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.billing_error_occurred);
        builder.setMessage(context.getString(R.string.billing_error_detail, result));
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * True once MapQuizConfig reports more than zero V2 games played; this alone turns off ads,
     * unlocks all levels and enables donations.
     */
    public boolean isFirst10000Player() {
        return MapQuizConfig.getInstance().getV2GamesPlayed() > 0;
    }

    /**
     * Any one of the three conditions is enough; for example, a user who donated but bought
     * nothing sees no ads.
     */
    public boolean isNoAds() {
        MapQuizConfig config = MapQuizConfig.getInstance();
        return config.isPurchasedEverythingAndNoAds() || config.isDonated() || isFirst10000Player();
    }

    /**
     * Same three conditions as isNoAds, so the two answers always agree.
     */
    public boolean isAllLevelsUnlocked() {
        MapQuizConfig config = MapQuizConfig.getInstance();
        return config.isPurchasedEverythingAndNoAds() || config.isDonated() || isFirst10000Player();
    }

    /**
     * Bitwise test against the purchased-region mask; e.g. mask 6 from the Americas purchase and
     * region 4 gives 4 & 6 = 4, so unlocked, while region 1 gives 0. A region of 0 always gives
     * false.
     */
    public boolean isRegionUnlocked(int region) {
        return (region & MapQuizConfig.getInstance().getPurchasedUnlockedRegions()) != 0;
    }

    /**
     * Donations are offered only while isFirst10000Player holds and no donation is recorded; once
     * setDonated(true) runs this turns false.
     */
    public boolean isAcceptDonations() {
        return isFirst10000Player() && !MapQuizConfig.getInstance().isDonated();
    }

    /**
     * Maps a region mask to the SKU that unlocks it: either Americas bit or both together give
     * AMERICAS, REGION_ANY_ALL gives WHOLE_WORLD, and any other mix, such as Europe plus Africa,
     * gives null. A WHOLE_WORLD purchase records REGION_SPECIAL_WHOLE_WORLD (bit 30), not the
     * REGION_ANY_ALL value used to look it up.
     */
    public static String skuToUnlockRegion(int region) {
        switch (region) {
            case CountryInfo.REGION_EUROPE:
                return EUROPE;
            case CountryInfo.REGION_NORTH_AMERICA:
            case CountryInfo.REGION_SOUTH_AMERICA:
            case CountryInfo.REGION_NORTH_AMERICA | CountryInfo.REGION_SOUTH_AMERICA:
                return AMERICAS;
            case CountryInfo.REGION_AFRICA:
                return AFRICA;
            case CountryInfo.REGION_ASIA:
                return ASIA;
            case CountryInfo.REGION_OCEANIA:
                return OCEANIA;
            case CountryInfo.REGION_ANY_ALL:
                return WHOLE_WORLD;
            default:
                return null;
        }
    }
}
