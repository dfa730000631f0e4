// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here; see README, "Stand-ins").
// A rewarded video ad has no fill: loadAd reports failed-to-load (no fill). Only a test's own call
// (testSetFill) makes it load; shown, it then calls the listener as a finished ad does.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public static final int ERROR_CODE_NO_FILL = 3;

    private static boolean sFill = false;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        mMain.post(() -> {
            mLoaded = sFill;
            if (mListener == null) {
                return;
            }
            if (mLoaded) {
                mListener.onRewardedVideoAdLoaded();
            } else {
                mListener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded || mListener == null) {
            return;
        }
        mLoaded = false;
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        mListener.onRewarded(new RewardItem() {
        });
        mListener.onRewardedVideoCompleted();
        mListener.onRewardedVideoAdClosed();
    }

    /** Test hook: whether an ad request is filled from now on. */
    public static void testSetFill(boolean fill) {
        sFill = fill;
    }
}
