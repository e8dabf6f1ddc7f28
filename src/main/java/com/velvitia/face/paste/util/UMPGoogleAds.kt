/*
 * Runs the same TCF-based ad decision as UMPConsent, but lets the SDK's
 * loadAndShowConsentFormIfRequired decide whether to show the consent form. Construction calls
 * requestConsentInfo. Both an update error and a form dismissal route into handleConsentStatus,
 * which either stores a result through notifyConsent or shows a blocking dialog. Choosing OK there
 * resets the SDK's stored consent and starts the request again, so the cycle repeats until a
 * status branch stores a result or the user exits. The companion helpers read the consent strings
 * from default shared preferences and work without an instance.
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
 * AdMob UMP を用いた Consent 管理クラス
 *
 * IAB TCF Strings 読取サポート。
 */
class UMPGoogleAds(
    val mActivity: Activity,
    val mAppContext: Context,
    val mCallbackConsent: ConsentCallback,
    val forceForm: Boolean = false,
) {
    /**
     * Declared as a fun interface so callers can pass a lambda; notifyConsent always passes true,
     * and the outcome is read from hasAdsAllowed and hasConsentComplete.
     */
    fun interface ConsentCallback { fun onConsentResult(consent: Boolean) }

    companion object {
        /**
         * A 1-based bit test in which an empty or short string counts as unset, so "01" at
         * position 2 is true and at position 3 is false.
         */
        private fun isConsentBitSet(bitString: String, bitNumber: Int): Boolean =
            bitString.length >= bitNumber && bitString[bitNumber - 1] == '1'
        private fun checkPurposeConsents(
            requiredPurposes: List<Int>, purposeConsents: String, vendorHasConsent: Boolean
        ): Boolean = requiredPurposes.all { isConsentBitSet(purposeConsents, it) } && vendorHasConsent
        /**
         * A purpose passes on its legitimate-interest bit with the vendor legitimate-interest
         * flag, or on its consent bit with the vendor consent flag.
         */
        private fun checkLegitimateInterests(
            requiredLegInt: List<Int>, purposeConsents: String, purposeLegInt: String,
            vendorHasConsent: Boolean, vendorHasLegInt: Boolean
        ): Boolean = requiredLegInt.all { purpose ->
            (isConsentBitSet(purposeLegInt, purpose) && vendorHasLegInt) ||
                    (isConsentBitSet(purposeConsents, purpose) && vendorHasConsent)
        }
        /**
         * Requires purpose 1 consent and the vendor flag from bit 755, plus purposes 2, 7, 9 and
         * 10 on either basis; with nothing stored, every string is empty and it returns false.
         */
        fun canUseNonPersonalizedAds(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val purposeConsents = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
            val vendorConsents = prefs.getString("IABTCF_VendorConsents", "") ?: ""
            val vendorLegInt = prefs.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
            val purposeLegInt = prefs.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""
            val googleConsent = isConsentBitSet(vendorConsents, 755)
            val googleLegInt = isConsentBitSet(vendorLegInt, 755)
            return checkPurposeConsents(listOf(1), purposeConsents, googleConsent)
                    && checkLegitimateInterests(listOf(2, 7, 9, 10), purposeConsents, purposeLegInt, googleConsent, googleLegInt)
        }
        /**
         * Adds purposes 3 and 4 to the consent list, so a true result here implies
         * canUseNonPersonalizedAds is also true.
         */
        fun canShowPersonalizedAds(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val purposeConsents = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
            val vendorConsents = prefs.getString("IABTCF_VendorConsents", "") ?: ""
            val vendorLegInt = prefs.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
            val purposeLegInt = prefs.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""
            val googleConsent = isConsentBitSet(vendorConsents, 755)
            val googleLegInt = isConsentBitSet(vendorLegInt, 755)
            return checkPurposeConsents(listOf(1, 3, 4), purposeConsents, googleConsent)
                    && checkLegitimateInterests(listOf(2, 7, 9, 10), purposeConsents, purposeLegInt, googleConsent, googleLegInt)
        }
        /**
         * False until the key holds 1, since the default is 0.
         */
        fun isGdprApplicable(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            return prefs.getInt("IABTCF_gdprApplies", 0) == 1
        }
        /**
         * プライバシーオプションフォームを表示
         */
        fun showConsentForm(activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener) {
            // Shows the SDK's privacy options form, and the listener receives any form error when
            // the form closes.
            UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
        }
    }

    private val logTag = " [ UMPGoogleAds ] "
    private val consentInformation = UserMessagingPlatform.getConsentInformation(mAppContext)
    /**
     * These start as ads not allowed and consent complete, and keep those values until
     * notifyConsent runs.
     */
    var adsAllowed: Boolean = false
    var consentComplete: Boolean = true

    /**
     * The consent request begins in the constructor, so results arrive asynchronously after the
     * object exists.
     */
    init {
        requestConsentInfo()
    }
    /**
     * Consent/Ad許諾、準備完了状態を内部で記録
     */
    private fun storeState(adsAllowed: Boolean, consentComplete: Boolean) {
        this.adsAllowed = adsAllowed
        this.consentComplete = consentComplete
    }
    /**
     * 広告版のみである旨の告知ダイアログ
     */
    private fun showAdDialog() {
        if (mActivity.isFinishing) return
        // ダイアログのテーマ
        val builder = AlertDialog.Builder(mActivity, 2131951629)
        builder.setMessage("Currently, this app only has an ad version, and an ad-free purchase version is being prepared. We plan to provide an ad-free purchase version in the future. Thank you for your patience.")
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.premium_dialog_ok) { _, _ -> onAdDialogPositive() }
        builder.setNegativeButton(R.string.premium_dialog_exit) { _, _ -> onAdDialogNegative() }
        builder.show()
    }
    /**
     * The reset clears the SDK's stored consent, so the repeated request starts from a fresh
     * status rather than from the values that led to the dialog.
     */
    private fun onAdDialogPositive() {
        // 「OK」時はconsentInformationをリセットして再リクエスト
        consentInformation.reset()
        requestConsentInfo()
    }
    private fun onAdDialogNegative() {
        // 「Exit」選択時は必ずアプリを終了
        mActivity.finishAffinity()
    }

    /**
     * consent情報の更新をリクエストする
     * forceFormがtrueの場合は先にconsentInformation.reset()で判定をリセット
     */
    private fun requestConsentInfo() {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        // forceForm is never cleared, so while it is true every call resets first, including the
        // OK-button retry.
        if (forceForm) {
            consentInformation.reset()
        }

        consentInformation.requestConsentInfoUpdate(
            mActivity,
            params,
            { onConsentInfoUpdated() },
            { onConsentError(it) }
        )
    }

    /** 必要ならConsentFormを読み込んで表示し、閉じた後に状態を判定 */
    private fun onConsentInfoUpdated() {
        // The SDK shows the form only when it judges one is required; the lambda runs after
        // dismissal, or at once when no form is needed, with a non-null error on failure.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(mActivity) { formError ->
            onFormDismissed(formError)
        }
    }

    private fun onFormDismissed(formError: FormError?) {
        handleConsentStatus(formError)
    }

    /**
     * An update failure is handled like a dismissal, checking whatever status the SDK currently
     * holds.
     */
    private fun onConsentError(error: FormError?) {
        handleConsentStatus(error)
    }

    private fun handleConsentStatus(formError: FormError?) {
        if (formError != null) {
            Log.w(logTag, " ${formError.errorCode}: ${formError.message}")
        }
        // NOT_REQUIRED and unlisted statuses end with ads disallowed but complete, while REQUIRED
        // at this point leads to the blocking dialog.
        when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                notifyConsent(false, true)
            }
            ConsentInformation.ConsentStatus.REQUIRED -> {
                showAdDialog()
            }
            // OBTAINED must also pass the stored TCF strings: ads are allowed when the minimum
            // check passes, and consentComplete then holds whether personalized ads are allowed.
            ConsentInformation.ConsentStatus.OBTAINED -> {
                if (canUseNonPersonalizedAds(mAppContext)) {
                    val ok = canShowPersonalizedAds(mAppContext)
                    notifyConsent(true, ok)
                } else {
                    showAdDialog()
                }
            }
            else -> {
                notifyConsent(false, true)
            }
        }
    }
    /**
     * Stores before calling back, so the callback sees the new values.
     */
    private fun notifyConsent(adsAllowed: Boolean, consentComplete: Boolean) {
        storeState(adsAllowed, consentComplete)
        mCallbackConsent.onConsentResult(true)
    }
    // Getters
    fun canRequestAds(): Boolean = consentInformation.canRequestAds()
    /**
     * True when the SDK requires a privacy options entry point, the condition for offering
     * showConsentForm.
     */
    fun isConsentFormRequired(): Boolean = consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    fun hasAdsAllowed(): Boolean = adsAllowed
    fun hasConsentComplete(): Boolean = consentComplete
}
