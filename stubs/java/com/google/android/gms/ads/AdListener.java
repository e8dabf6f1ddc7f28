// Stand-in for Google Mobile Ads com.google.android.gms.ads.AdListener (SDK not served by any
// registry): only the members this app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
