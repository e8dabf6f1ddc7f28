// Stand-in for Google Mobile Ads com.google.ads.mediation.admob.AdMobAdapter (SDK not served by any
// registry): only names the adapter that a request's extras bundle is meant for.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
