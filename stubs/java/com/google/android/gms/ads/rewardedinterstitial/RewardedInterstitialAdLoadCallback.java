// Stand-in for Google Mobile Ads
// com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback (SDK not
// served by any registry): only the members this app calls.
package com.google.android.gms.ads.rewardedinterstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedInterstitialAdLoadCallback {
    public void onAdLoaded(RewardedInterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
