// Stand-in for Google Mobile Ads com.google.android.gms.ads.AdSize (SDK not served by any
// registry): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private AdSize() {
    }

    /**
     * Ignores both arguments; the SDK works out the banner size from the width.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
