// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here; see README, "Stand-ins").
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
