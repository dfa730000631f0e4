/*
 * Shows the choices for a locked level: buy that region, buy everything, or watch a rewarded video
 * to play once. The constructor stores the quiz parameters so any successful path can call
 * sendOpenQuizIntent on the menu with the same values, passing true only after an ad reward. The
 * rewarded video is requested as soon as the popup is built. mAdState and mShowAdAfterLoad track
 * whether an ad is loading and whether the user is waiting for it, and the SDK listener callbacks
 * move that state on and open the quiz once a reward has arrived and the video closes.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/** Popup window that shows when a user presses a level button that is not unlocked. */
public class LockedLevelPopup extends PopupWindow implements RewardedVideoAdListener {
    /**
     * Ad lifecycle values; only AD_STATE_NOT_LOADED is ever tested, to decide whether a tap must
     * start a new load.
     */
    private static final int AD_STATE_NOT_LOADED = 1;
    private static final int AD_STATE_LOADING = 2;
    private static final int AD_STATE_LOADED = 3;
    private static final int AD_STATE_SHOWING = 4;

    private MainMenuActivity mMenu;
    private int mRegion;
    private int mDifficultyLabel;
    private int mMinPopulation;
    private int mPrefMaxPopulation;
    private int mNumQuestions;
    /**
     * Set by onRewarded and checked when the video closes; cleared when an ad loads, opens or
     * fails so an earlier reward cannot carry over.
     */
    private boolean mRewarded = false;
    private int mAdState = AD_STATE_NOT_LOADED;
    /**
     * True while the user has tapped the ad button and is waiting for an ad to finish loading.
     */
    private boolean mShowAdAfterLoad = false;
    private Button mPlayOnceWatchAd;
    private ProgressBar mAdWaitProgress;
    private RewardedVideoAd mRewardedVideoAd;


    public LockedLevelPopup(MainMenuActivity menu,
                            int region,
                            int difficultyLabel,
                            int minPopulation,
                            int numQuestions,
                            int prefMaxPopulation) {
        super(menu);
        mMenu = menu;
        mRegion = region;
        mDifficultyLabel = difficultyLabel;
        mMinPopulation = minPopulation;
        mPrefMaxPopulation = prefMaxPopulation;
        mNumQuestions = numQuestions;

        final String sku = BillingData.skuToUnlockRegion(region);
        // With no product to sell for this region, the quiz is opened straight away and the popup
        // is left without content.
        if (sku == null) {
            Log.i("billing", "ERROR: No SKU to unlock region " + region);
            menu.sendOpenQuizIntent(region, difficultyLabel, minPopulation, numQuestions, prefMaxPopulation, false);
            return;
        }

        View inflated = View.inflate(menu, R.layout.level_locked, null);


        mPlayOnceWatchAd = inflated.findViewById(R.id.locked_watch_ad);
        mAdWaitProgress = inflated.findViewById(R.id.locked_watch_ad_progress);
        TextView lockedToUnlock = inflated.findViewById(R.id.locked_to_unlock);
        String messageToShow = GameProgress.getInstance().getLevelUnlockMessage(mRegion, mDifficultyLabel);
        // A null message means the level is already unlocked, so the label is left empty.
        lockedToUnlock.setText(messageToShow == null ? "" : messageToShow);

        Button cancel = inflated.findViewById(R.id.locked_cancel);

        SkuDetails regionSkuDetails = BillingData.getInstance().getSkuDetails(sku);
        Button buyRegion = inflated.findViewById(R.id.locked_buy_single);
        // Product details may not be available yet, so each buy button falls back to a label
        // without a price.
        if (regionSkuDetails != null) {
            buyRegion.setText(
                    menu.getString(R.string.unlock_one_region_price,
                            GameProgress.toRegionName(region),
                            regionSkuDetails.getPrice()));
        } else {
            buyRegion.setText(
                    menu.getString(R.string.unlock_one_region,
                            GameProgress.toRegionName(region)));
        }

        SkuDetails allRegionsSkuDetails = BillingData.getInstance().getSkuDetails("blank.map.quiz.all.areas");
        Button buyAll = inflated.findViewById(R.id.locked_buy_all);
        if (allRegionsSkuDetails != null) {
            buyAll.setText(
                    menu.getString(R.string.unlock_all_ad_free_price,
                            allRegionsSkuDetails.getPrice()));
        } else {
            buyAll.setText(R.string.unlock_all_ad_free);
        }

        setContentView(inflated);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mPlayOnceWatchAd.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAdThenGoToQuiz();
                    }
                });
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        buyRegion.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a zero response code opens the quiz; the popup is dismissed right
                        // after the purchase starts, without waiting for the result.
                        BillingData.getInstance().startPurchase(menu, sku, new BillingData.BillingResultCallback() {
                            @Override
                            public void gotResult(int responseCode, String responseMessage) {
                                if (responseCode == 0) {
                                    mMenu.sendOpenQuizIntent(mRegion, mDifficultyLabel, mMinPopulation, mNumQuestions, mPrefMaxPopulation, false);
                                }
                            }
                        });
                        dismiss();
                    }
                });
        buyAll.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same flow as the single-region purchase, but for the product covering
                        // all regions.
                        BillingData.getInstance().startPurchase(menu, "blank.map.quiz.all.areas", new BillingData.BillingResultCallback() {
                            @Override
                            public void gotResult(int responseCode, String responseMessage) {
                                if (responseCode == 0) {
                                    mMenu.sendOpenQuizIntent(mRegion, mDifficultyLabel, mMinPopulation, mNumQuestions, mPrefMaxPopulation, false);
                                }
                            }
                        });
                        dismiss();
                    }
                });

        // The ad is requested while the popup is being built, so it may be ready by the time the
        // user taps.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(menu);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadNextAd();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The window's layout parameters exist only once the popup is showing, so the dim is
        // applied after the superclass call.
        super.showAtLocation(parent, gravity, x, y);

        // First get a hold of the view. We can use the popup window view since
        // we call showAtLocation() before on the popup window.
        View container = getContentView().getRootView();

        // Get a reference to the WindowManager.
        WindowManager windowManager = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            WindowManager.LayoutParams layoutParams =
                    (WindowManager.LayoutParams) container.getLayoutParams();

            // Add flag to dim all the screen below.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            // Specify the alpha.
            layoutParams.dimAmount = 0.4f;

            // Now update the window.
            windowManager.updateViewLayout(container, layoutParams);
        }
    }

    @Override
    public void dismiss() {
        // Clearing the flag first means an ad that finishes loading after the popup is gone is not
        // shown by onRewardedVideoAdLoaded.
        mShowAdAfterLoad = false;
        super.dismiss();
    }

    private void loadNextAd() {
        mAdState = AD_STATE_LOADING;
        // Results arrive through the listener callbacks below, not from this call.
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
        updateUI();
    }

    private void updateUI() {
        // While waiting, a progress indicator takes the ad button's place; INVISIBLE rather than
        // GONE keeps the layout from shifting.
        if (mShowAdAfterLoad) {
            mPlayOnceWatchAd.setVisibility(View.INVISIBLE);
            mAdWaitProgress.setVisibility(View.VISIBLE);
        } else {
            mPlayOnceWatchAd.setVisibility(View.VISIBLE);
            mAdWaitProgress.setVisibility(View.INVISIBLE);
        }
    }

    /** Show a video ad and go into the quiz if it loads and the user completes the video. */
    private void showAdThenGoToQuiz() {
        // Try to show. If we can, we do right away.
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else {
            // Start loading if not already loading, and show once loaded.
            if (mAdState == AD_STATE_NOT_LOADED) {
                // A load already in progress is left alone; the flag below makes it show as soon
                // as it finishes.
                loadNextAd();
            }
            mShowAdAfterLoad = true;
            updateUI();
        }
    }

    //
    //
    //  Rewarded video ad callbacks.
    //
    //

    @Override
    public void onRewardedVideoAdLoaded() {
        mAdState = AD_STATE_LOADED;
        mRewarded = false;
        updateUI();

        // Show now if the user was waiting for it.
        if (mShowAdAfterLoad) {
            // Shows the ad only if the user tapped while it was loading; otherwise it waits for a
            // tap.
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // ignored.
    }

    @Override
    public void onRewardedVideoAdOpened() {
        mAdState = AD_STATE_SHOWING;
        mRewarded = false;
        // The ad is now on screen, so the waiting indicator is cleared.
        mShowAdAfterLoad = false;
        updateUI();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // No new ad is requested here; the next tap finds the state not loaded and starts one.
        mAdState = AD_STATE_NOT_LOADED;
        mShowAdAfterLoad = false;
        updateUI();
        // The quiz opens only if onRewarded ran before this close callback; closing early just
        // returns to the popup.
        if (mRewarded) {
            // Passes true, unlike the purchase paths, marking the quiz as opened by an ad reward.
            mMenu.sendOpenQuizIntent(mRegion, mDifficultyLabel, mMinPopulation, mNumQuestions, mPrefMaxPopulation, true);
            dismiss();
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        mRewarded = true;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Clearing the waiting flag shows the ad button again, and a further tap retries the load
        // because the state is back to not loaded.
        mAdState = AD_STATE_NOT_LOADED;
        mShowAdAfterLoad = false;
        mRewarded = false;
        updateUI();
    }

    @Override
    public void onRewardedVideoCompleted() {
        // ignored.
    }

    @Override
    public void onRewardedVideoStarted() {
        // ignored.
    }
}
