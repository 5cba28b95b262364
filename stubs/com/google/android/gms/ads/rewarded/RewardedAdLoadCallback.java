/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here; no ad network is reached.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) {}
    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
