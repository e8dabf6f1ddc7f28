/*
 * Decides at startup whether ads may be shown under the IAB TCF consent strings, then tells a
 * callback once that decision is stored. Construction starts an asynchronous consent-info request.
 * On success it either finishes at once outside GDPR or loads the consent form.
 * onConsentFormLoaded then branches on the SDK's consent status, showing the form again or a
 * blocking dialog until a final state is reached. Each finish goes through storeAndNotify, which
 * fills adsAllowed and consentComplete before the callback fires. The companion helpers read the
 * TCF strings straight from default shared preferences and work without an instance.
 */
package com.velvitia.face.paste.util

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.velvitia.face.paste.R

/**
 * IAB TCF準拠のConsent管理クラス
 */
class UMPConsent(
    val mActivity: Activity,
    val mContext: Context,
    val mCallbackConsent: ConsentCallback,
    var forceForm: Boolean = false,
) {
    companion object {
        /**
         * Bit positions are 1-based, and a string too short to reach the position counts as unset,
         * so an empty or absent string reads as no consent; with "1011", position 2 gives false,
         * position 3 gives true and position 5 gives false.
         */
        private fun isConsentBitSet(bitString: String, bitNumber: Int): Boolean =
            bitString.length >= bitNumber && bitString[bitNumber - 1] == '1'

        /**
         * Passes only if every listed purpose has its bit set and the vendor flag is true; an
         * empty purpose list reduces to the vendor flag alone.
         */
        private fun checkPurposeConsents(
            requiredPurposes: List<Int>,
            purposeConsents: String,
            vendorHasConsent: Boolean
        ): Boolean =
            requiredPurposes.all { isConsentBitSet(purposeConsents, it) } && vendorHasConsent

        /**
         * Each purpose may pass on either basis: its legitimate-interest bit with the vendor
         * legitimate-interest flag, or its consent bit with the vendor consent flag. For purpose 7
         * with purposeLegInt bit 7 '0' but purposeConsents bit 7 '1' and vendorHasConsent true, it
         * still passes.
         */
        private fun checkLegitimateInterests(
            requiredLegInt: List<Int>,
            purposeConsents: String,
            purposeLegInt: String,
            vendorHasConsent: Boolean,
            vendorHasLegInt: Boolean
        ): Boolean =
            requiredLegInt.all { purpose ->
                (isConsentBitSet(purposeLegInt, purpose) && vendorHasLegInt) ||
                        (isConsentBitSet(purposeConsents, purpose) && vendorHasConsent)
            }

        /**
         * Reads the four TCF strings from default shared preferences and takes bit 755 of each
         * vendor string as the vendor flags. It requires purpose 1 by consent plus purposes 2, 7,
         * 9 and 10 on either basis. Missing keys become empty strings, so before anything is
         * stored the result is false.
         */
        fun canUseNonPersonalizedAds(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val purposeConsents = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
            val vendorConsents = prefs.getString("IABTCF_VendorConsents", "") ?: ""
            val vendorLegInt = prefs.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
            val purposeLegInt = prefs.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""
            val googleConsent = isConsentBitSet(vendorConsents, 755)
            val googleLegInt = isConsentBitSet(vendorLegInt, 755)
            return checkPurposeConsents(listOf(1), purposeConsents, googleConsent) &&
                    checkLegitimateInterests(
                        listOf(2, 7, 9, 10),
                        purposeConsents,
                        purposeLegInt,
                        googleConsent,
                        googleLegInt
                    )
        }

        /**
         * Same as canUseNonPersonalizedAds, except that purposes 1, 3 and 4 must all have consent;
         * that list contains 1 and the second check is identical, so a true result here implies a
         * true result there.
         */
        fun canShowPersonalizedAds(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val purposeConsents = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
            val vendorConsents = prefs.getString("IABTCF_VendorConsents", "") ?: ""
            val vendorLegInt = prefs.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
            val purposeLegInt = prefs.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""
            val googleConsent = isConsentBitSet(vendorConsents, 755)
            val googleLegInt = isConsentBitSet(vendorLegInt, 755)
            return checkPurposeConsents(listOf(1, 3, 4), purposeConsents, googleConsent) &&
                    checkLegitimateInterests(
                        listOf(2, 7, 9, 10),
                        purposeConsents,
                        purposeLegInt,
                        googleConsent,
                        googleLegInt
                    )
        }

        /**
         * An absent key falls back to 0, so this stays false until the key holds 1.
         */
        fun isGdprApplicable(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            return prefs.getInt("IABTCF_gdprApplies", 0) == 1
        }

        /**
         * The consent choice can be changed only where the SDK requires a privacy options entry
         * point (the same check as UMPGoogleAds.isConsentFormRequired).
         */
        fun canChangeConsent(context: Context): Boolean =
            UserMessagingPlatform.getConsentInformation(context).privacyOptionsRequirementStatus ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

        /**
         * Reports the consent stored after the form was shown again. Screens read it when they
         * next build their banner.
         */
        fun onConsentChanged(context: Context) {
            // Only logs; nothing here updates adsAllowed or consentComplete of any instance.
            Log.i(" [ UMPConsent ] ", "consent changed: gdpr=${isGdprApplicable(context)}, " +
                    "nonPersonalized=${canUseNonPersonalizedAds(context)}, personalized=${canShowPersonalizedAds(context)}")
        }
    }

    val logTag = " [ UMPConsent ] "
    private var consentForm: ConsentForm? = null
    /**
     * These start as not allowed but complete and keep those values until storeAndNotify runs, so
     * reading them right after construction gives this default.
     */
    var adsAllowed = false
    var consentComplete = true
    var initialized = false
        private set

    private var consentInformation: ConsentInformation? =
        UserMessagingPlatform.getConsentInformation(mContext)

    /**
     * The empty default body lets implementers skip the override; the only argument passed here is
     * true, so callers read the real outcome from hasAdsAllowed and hasConsentComplete.
     */
    interface ConsentCallback {
        fun onConsentResult(consent: Boolean) {}
    }

    /**
     * The request starts during construction and answers asynchronously: on success through
     * onInfoUpdated, on failure through onConsentError.
     */
    init {
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInformation?.requestConsentInfoUpdate(mActivity, params, { onInfoUpdated() },
            { err -> onConsentError(err) })
    }

    /**
     * State is stored before the callback, so a callback that reads hasAdsAllowed sees the new
     * values.
     */
    private fun storeAndNotify(adsAllowedResult: Boolean, consentCompleteResult: Boolean) {
        storeState(adsAllowedResult, consentCompleteResult)
        mCallbackConsent.onConsentResult(true)
    }

    /**
     * This is the only path that stores consentComplete as false. Outside GDPR the app goes on
     * with ads disallowed and consent marked incomplete; under GDPR a dialog whose sole button
     * exits blocks the app.
     */
    private fun onConsentError(err: FormError?) {
        Log.w(logTag, "ConsentForm error : ${err?.message}")
        if (isGdprApplicable(mContext)) showLoadFailedDialog() else storeAndNotify(
            false,
            false
        )
    }

    private fun showLoadFailedDialog() {
        // Skipping when the activity is finishing avoids attaching a dialog to a window that is
        // going away.
        if (mActivity.isFinishing) return
        // ダイアログのテーマ
        val builder = AlertDialog.Builder(mContext, 2131951629)
        builder.setMessage("Failed to load user consent form. This may be a temporary issue, please try again later.")
        // Not cancelable, so back presses and outside taps cannot dismiss it; the only way out is
        // the exit button, which closes this activity and those below it in the task with the same
        // affinity.
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.premium_dialog_exit) { _, _ -> mActivity.finishAffinity() }
        builder.show()
    }

    /**
     * Blocks the app until the user either reopens the loaded form or exits.
     */
    private fun showAdVersionDialog() {
        if (mActivity.isFinishing) return
        // ダイアログのテーマ
        val builder = AlertDialog.Builder(mContext, 2131951629)
        builder.setMessage("Currently, this app only has an ad version, and an ad-free purchase version is being prepared. We plan to provide an ad-free purchase version in the future. Thank you for your patience.")
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.premium_dialog_ok) { _, _ ->
            if (consentForm != null) {
                // Closing the form loads it again, and onConsentFormLoaded checks the status
                // again. The dialog can keep returning until the stored strings pass
                // canUseNonPersonalizedAds.
                consentForm!!.show(mActivity) {
                    // フォーム閉じた後も再リクエスト
                    loadConsentForm()
                }
            } else {
                // With no form loaded, for example after onConsentFormLoadFailed cleared it, the
                // OK button also ends the app.
                mActivity.finishAffinity()
            }
        }
        builder.setNegativeButton(R.string.premium_dialog_exit) { _, _ -> mActivity.finishAffinity() }
        builder.show()
    }

    /**
     * Outside GDPR it ends at once with ads disallowed but complete; under GDPR it needs the SDK
     * to report a form, and without one it falls to the ad-version dialog.
     */
    private fun onInfoUpdated() {
        if (isGdprApplicable(mContext)) {
            if (consentInformation?.isConsentFormAvailable == true) {
                loadConsentForm()
            } else {
                showAdVersionDialog()
            }
        } else {
            storeAndNotify(false, true)
        }
    }

    /**
     * The callbacks are method references, so each load lands in onConsentFormLoaded or
     * onConsentFormLoadFailed. The form-close callbacks call this again, so the loop ends only
     * when a status branch stores a result or the app exits.
     */
    private fun loadConsentForm() {
        // ConsentFormを読み込む
        UserMessagingPlatform.loadConsentForm(mContext, ::onConsentFormLoaded, ::onConsentFormLoadFailed)
    }

    /**
     * Keeps the form so the ad-version dialog can show it again.
     */
    private fun onConsentFormLoaded(form: ConsentForm?) {
        consentForm = form
        // forceForm shows the form once regardless of status, then clears the flag before
        // reloading, so the next load takes the status branches below.
        if (forceForm) {
            if (form != null) form.show(mActivity) {
                // フォーム閉じた後も再リクエスト
                forceForm = false
                loadConsentForm()
            }
        } else {
            when (consentInformation?.consentStatus) {
                // UNKNOWN and NOT_REQUIRED both end with ads disallowed but consent complete, the
                // same as the else branch.
                ConsentInformation.ConsentStatus.UNKNOWN -> {
                    storeAndNotify(false, true)
                }
                ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                    storeAndNotify(false, true)
                }
                ConsentInformation.ConsentStatus.REQUIRED -> {
                    if (consentForm != null) {
                        consentForm!!.show(mActivity) {
                            // フォーム閉じた後も再リクエスト
                            loadConsentForm()
                        }
                    }
                }
                // Obtained consent still has to pass the stored TCF strings. If the minimum check
                // fails, the blocking dialog appears. If it passes, ads are allowed and
                // consentComplete records whether the personalized check also passed, for example
                // false when purpose 3 lacks consent.
                ConsentInformation.ConsentStatus.OBTAINED -> {
                    if (canUseNonPersonalizedAds(mContext)) {
                        val canPersonalized = canShowPersonalizedAds(mContext)
                        storeAndNotify(true, canPersonalized)
                    } else {
                        showAdVersionDialog()
                    }
                }
                else -> {
                    storeAndNotify(false, true)
                }
            }
        }
    }

    /**
     * Clearing the form makes the ad-version dialog's OK button exit instead of showing an old
     * form.
     */
    private fun onConsentFormLoadFailed(err: FormError?) {
        consentForm = null
        if (isGdprApplicable(mContext)) showAdVersionDialog() else storeAndNotify(
            false,
            true
        )
    }

    private fun storeState(adsAllowed: Boolean, completed: Boolean) {
        this.adsAllowed = adsAllowed
        this.consentComplete = completed
    }

    /**
     * These return the fields written by storeState, the same values as the public properties.
     */
    fun hasAdsAllowed(): Boolean = adsAllowed
    fun hasConsentComplete(): Boolean = consentComplete
}
