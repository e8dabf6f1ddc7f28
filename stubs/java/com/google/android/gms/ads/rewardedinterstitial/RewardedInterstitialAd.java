// Stand-in for Google Mobile Ads
// com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd (SDK not served by any
// registry): only the members this app calls. load reports, on the main thread, that no ad was
// filled.
package com.google.android.gms.ads.rewardedinterstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedInterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedInterstitialAdLoadCallback loadCallback) {
        // Never calls onAdLoaded; the SDK fetches an ad and may deliver one.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(
                new LoadAdError(AdRequest.ERROR_CODE_NO_FILL)));
    }
}
