// Stand-in for Kakao AdFit com.kakao.adfit.ads.AdListener (SDK not served by any registry): only
// the members this app calls.
package com.kakao.adfit.ads;

public abstract class AdListener {
    public abstract void onAdLoaded();

    public abstract void onAdFailed(int errorCode);

    public abstract void onAdClicked();
}
