// Stand-in for Google Mobile Ads com.google.android.gms.ads.LoadAdError (SDK not served by any
// registry): only the members this app calls.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
