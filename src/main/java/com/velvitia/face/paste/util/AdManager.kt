/*
 * Shows one banner ad per instance inside a caller-supplied LinearLayout, and can also preload an
 * AdMob rewarded interstitial. init settles the type: TYPE_RANDOM picks one of the two rewarded
 * types, and forceInterstitial overrides everything. It then loads either an AdMob AdView or an
 * AdFit BannerAdView right away and records the choice in currentAdType. pauseAds, resumeAds and
 * reloadAd all branch on currentAdType, so it must always match the view created last. For
 * rewarded types, a failed banner load calls reloadAd, which hides the failing view and moves from
 * AdFit to AdMob once but never back.
 */
package com.velvitia.face.paste.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowMetrics
import android.widget.LinearLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.velvitia.base.util.DebugLog
import com.kakao.adfit.ads.AdListener
import com.kakao.adfit.ads.ba.BannerAdView
import java.util.Collections

/**
 * container must be non-null whenever a banner load runs, because both load methods dereference it
 * with !!. A null container makes the constructor throw for any type that reaches a load branch.
 */
class AdManager(
    private val context: Context,
    private val activity: Activity,
    private var container: LinearLayout?,
    adType: Int,
    personalizedAds: Boolean,
    forceInterstitial: Boolean
) {
    interface AdCallback {
        fun onAdDismissed()

        fun onAdFailed()

        fun onAdEarned()

        fun onAdOpened()
    }

    companion object {
        /**
         * No branch in init matches this value, so no view is created, and pauseAds, resumeAds and
         * reloadAd then do nothing.
         */
        const val TYPE_NONE: Int = 0
        const val TYPE_INTERSTITIAL: Int = 1
        const val TYPE_BANNER: Int = 2

        const val TYPE_REWARDED_ADMOB: Int = 11 // ADMOB 배너 광고
        const val TYPE_REWARDED_ADFIT: Int = 12 // 카카오 배너 광고

        /**
         * Never stored as the type. init replaces it with TYPE_REWARDED_ADFIT or
         * TYPE_REWARDED_ADMOB, each with equal chance.
         */
        const val TYPE_RANDOM: Int = 20

        const val STATE_IDLE: Int = 0
        const val STATE_LOADING: Int = 1
        const val STATE_LOADED: Int = 2
        const val STATE_FAILED: Int = 3

        const val STATE_DEFAULT: Int = STATE_IDLE

        val TAG: String = AppGlobals.tagFor(AdManager::class.java)
    }

    /**
     * Only loading is read in this class; it stops loadRewardedInterstitial from starting a
     * second request while one is pending.
     */
    private class AdLoadState {
        var loading: Boolean = false
        var visible: Boolean = false
        var lastRequestTime: Long = 0L
        var lastLoadedTime: Long = 0L

        fun clearVisible() {
            visible = false
        }
    }


    private var rewardedAd: RewardedInterstitialAd? = null
    private var bannerView: BannerAdView? = null
    private var adView: AdView? = null
    private var adType = TYPE_BANNER
    private var personalizedAds = true
    private val loadState: AdLoadState = AdLoadState()
    /**
     * Tells which view family is live: TYPE_INTERSTITIAL means the AdMob AdView and TYPE_BANNER
     * the AdFit view. It is set before each load so that listeners and pause/resume act on the
     * right view.
     */
    private var currentAdType = 0
    private var callback: AdCallback? = null

    init {
        var type = adType
        if (type == TYPE_RANDOM) {
            val types: MutableList<Int> = ArrayList<Int>()
            types.add(TYPE_REWARDED_ADFIT) // KAKAO banner
            types.add(TYPE_REWARDED_ADMOB) // ADMOB banner
            Collections.shuffle(types)
            type = types[0]
        }
        this.adType = type
        this.personalizedAds = personalizedAds

        // Applied after the random pick, so it wins over any requested type, including
        // TYPE_RANDOM.
        if (forceInterstitial) {
            this.adType = TYPE_INTERSTITIAL
        }

        val instlId: String = "YOUR_ADMOB_AD_UNIT_ID"
        val bannerId: String = "YOUR_ADFIT_CLIENT_ID"
        // TYPE_INTERSTITIAL loads an AdMob adaptive banner, not a full-screen ad. Any other value,
        // such as TYPE_NONE, loads nothing.
        when (this.adType) {
            TYPE_INTERSTITIAL, TYPE_REWARDED_ADMOB -> {
                currentAdType = TYPE_INTERSTITIAL
                loadAdMobBanner(instlId, container)
            }

            TYPE_BANNER, TYPE_REWARDED_ADFIT -> {
                currentAdType = TYPE_BANNER
                loadAdFitBanner(bannerId, container)
            }
        }


    }

    private fun loadAdFitBanner(banner_id: String, container: LinearLayout?) {
        bannerView = BannerAdView(context)
        bannerView!!.setClientId(banner_id)
        bannerView!!.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
            }

            // Reloads only while the AdFit view is still current and the type is rewarded. After
            // reloadAd switches to AdMob, currentAdType is TYPE_INTERSTITIAL, so later AdFit
            // failures are ignored.
            override fun onAdFailed(errorCode: Int) {
                if (currentAdType == TYPE_BANNER && (isRewardedType)) {
                    reloadAd()
                }
            }

            override fun onAdClicked() {
            }
        })
        // Clearing first keeps only one ad view in the container, even when reloadAd swaps in the
        // other network's view.
        container!!.removeAllViews()
        container.addView(bannerView)
        bannerView!!.loadAd()
    }

    private fun loadAdMobBanner(banner_id: String, container: LinearLayout?) {
        adView = AdView(context)
        adView!!.setAdSize(getAdSize(container))
        adView!!.setAdUnitId(banner_id)
        adView!!.setAdListener(object : com.google.android.gms.ads.AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                // Only internal errors and no-fill trigger a fallback, and other error codes leave
                // the view as it is. Since currentAdType is TYPE_INTERSTITIAL here, reloadAd only
                // hides this view and loads nothing else.
                if (isRewardedType) {
                    val error = loadAdError.getCode()
                    if ((error == AdRequest.ERROR_CODE_INTERNAL_ERROR)
                        || (error == AdRequest.ERROR_CODE_NO_FILL)
                    ) {
                        reloadAd()
                    }
                }
            }
        })
        container!!.removeAllViews()
        container.addView(adView)
        val adRequest: AdRequest
        // When personalization is off, the "npa" extra set to "1" asks AdMob for non-personalized
        // ads.
        if (this.personalizedAds) {
            adRequest = AdRequest.Builder().build()
        } else {
            val npa: Bundle = Bundle()
            npa.putString("npa", "1")
            adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, npa).build()
        }
        adView!!.loadAd(adRequest)
    }

    private fun getAdSize(container: LinearLayout?): AdSize {
        val r = activity.getResources()
        val displayMetrics: DisplayMetrics = r.getDisplayMetrics()
        var w: Int

        // Android 11 and later read the current window bounds, while older versions use the
        // display width. Both are in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = activity.getWindowManager()
            val windowMetrics: WindowMetrics = wm.getCurrentWindowMetrics()

            //Window대신 WindowMetrics 를 사용함.
            val bounds = windowMetrics.bounds

            w = bounds.width()
        } else {
            w = displayMetrics.widthPixels
        }
        // The adaptive size API takes dp, so the pixel width is converted. For example, 1080 px at
        // density 2.625 gives 411.43, which truncates to 411.
        val dp = (w / displayMetrics.density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, dp)
    }

    /**
     * reloadAd passes the same value twice, so the result is just the mapped type: 2 (AdFit)
     * becomes 1 (AdMob), 1 becomes 3, and anything else maps to itself.
     */
    private fun resolveAdType(activeAdType: Int, newAdType: Int): Int {
        var newType = newAdType
        when (newAdType) {
            AdManager.TYPE_BANNER -> newType = AdManager.TYPE_INTERSTITIAL
            // 3 matches no ad type, so reloadAd() loads nothing after the AdMob banner
            AdManager.TYPE_INTERSTITIAL -> newType = 3
        }
        if (activeAdType == newType) return activeAdType
        return newType
    }


    /**
     * Judged on the resolved adType, so it stays true after a rewarded type has fallen back to the
     * other network.
     */
    private val isRewardedType: Boolean
        get() {
            return (adType == TYPE_REWARDED_ADMOB
                    || adType == TYPE_REWARDED_ADFIT)
        }

    private fun reloadAd() {
        // Passing false hides the failing view (GONE) as well as pausing it.
        this.pauseAds(false)
        val activeAdType: Int = currentAdType
        val type = resolveAdType(activeAdType, activeAdType)
        val UNIT_BANNER_ID: String = "YOUR_ADFIT_CLIENT_ID"
        val UNIT_INSTL_ID: String = "YOUR_ADMOB_AD_UNIT_ID"

        when (type) {
            TYPE_INTERSTITIAL -> {
                currentAdType = TYPE_INTERSTITIAL
                // An existing view is only shown and resumed, not loaded again. destroy nulls the
                // views, so the next reload creates a new one.
                if (adView == null) {
                    loadAdMobBanner(UNIT_INSTL_ID, container)
                } else {
                    this.resumeAds()
                }
            }

            TYPE_BANNER -> {
                currentAdType = TYPE_BANNER
                if (bannerView == null) {
                    loadAdFitBanner(UNIT_BANNER_ID, container)
                } else {
                    this.resumeAds()
                }
            }
        }
    }

    /**
     * The load is asynchronous, so a failure reported after this method returns reaches the
     * callback stored on the next line.
     */
    fun setCallback(callback: AdCallback) {
        loadRewardedInterstitial()
        this.callback = callback
    }

    /**
     * Destroys and drops both network views, so a later reloadAd builds fresh ones. The container
     * is emptied even when neither view exists.
     */
    fun destroy(clearView: Boolean) {
        if (bannerView != null) {
            bannerView!!.destroy()
            bannerView = null
        }
        if (adView != null) {
            DebugLog.log("ADMOB destroy!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
            adView!!.destroy()
            adView = null
        }
        container?.removeAllViews()
    }


    /**
     * Loads a rewarded interstitial ad.
     */
    fun loadRewardedInterstitial() {
        val adUnitId = "YOUR_ADMOB_AD_UNIT_ID"
        // Returns early while a request is in flight, and does nothing once an ad is held. In this
        // class rewardedAd is cleared only by a failed load, so a loaded ad blocks any further
        // requests.
        if (loadState.loading) return
        if (rewardedAd == null) {
            loadState.loading = true
            val adRequest = AdRequest.Builder().build()
            RewardedInterstitialAd.load(
                context, adUnitId, adRequest,
                object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        // Clearing the flag lets the next call retry. The callback is told only if
                        // one has been set.
                        loadState.loading = false
                        rewardedAd = null
                        if (callback != null) {
                            callback!!.onAdFailed()
                        }
                    }

                    override fun onAdLoaded(ad: RewardedInterstitialAd) {
                        super.onAdLoaded(ad)
                        rewardedAd = ad
                        loadState.loading = false
                    }
                })
        }
    }


    /**
     * With hide false the view is set to GONE before pausing. With hide true it is only paused and
     * keeps its visibility.
     */
    fun pauseAds(hide: Boolean) {
        DebugLog.log("pauseAds ========================================")

        when (currentAdType) {
            AdManager.TYPE_INTERSTITIAL -> if (adView != null) {
                if (!hide) adView!!.setVisibility(View.GONE)
                adView!!.pause()
            }

            AdManager.TYPE_BANNER -> if (bannerView != null) {
                if (!hide) bannerView!!.setVisibility(View.GONE)
                bannerView!!.pause()
            }
        }
    }

    /**
     * Undoes both effects of pauseAds for whichever view currentAdType selects.
     */
    fun resumeAds() {
        DebugLog.log("resumeAds ========================================")

        when (currentAdType) {
            AdManager.TYPE_INTERSTITIAL -> if (adView != null) {
                adView!!.setVisibility(View.VISIBLE)
                adView!!.resume()
            }

            AdManager.TYPE_BANNER -> if (bannerView != null) {
                bannerView!!.setVisibility(View.VISIBLE)
                bannerView!!.resume()
            }
        }
    }
}
