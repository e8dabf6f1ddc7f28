/*
 * Settings screen that hosts a preference fragment and passes it an entry mode taken from the
 * launching intent. The activity reads the int extra and hands it to SettingsFragment as the
 * "key_int" argument, only when the activity is first created. With entry mode 1 the fragment
 * opens the gallery list dialog straight away and closes the activity once a choice is made. The
 * fragment also trims the gallery list by API level and sets up the rate, credit, consent and
 * version preferences. The consent preference creates a UMPGoogleAds helper whose callback,
 * ConsentListener, tells UMPConsent that consent changed.
 */
package com.velvitia.face.paste

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.DialogPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.StoreLauncher
import com.velvitia.face.paste.util.UMPConsent
import com.velvitia.face.paste.util.UMPGoogleAds

class SettingsActivity : AppCompatActivity() {
    val TAG = "SettingsActivity"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // On recreation the fragment manager restores the existing fragment with its arguments, so
        // the fragment is only added the first time.
        if (savedInstanceState == null) {
            val startValue = intent.getIntExtra(EXTRA_START_VALUE, 0)


            val fragment: Fragment = SettingsFragment()
            val args = Bundle()
            args.putInt("key_int", startValue)
            fragment.arguments = args
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, fragment).commit()
        }

        // The activity theme must provide an action bar; if it does not, this line throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        // Up is handled by finishing the activity, which returns to whatever screen launched it.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        val logTag = "SettingsFragment"
        private var consentHelper: UMPGoogleAds? = null
        var entryMode = 0

        override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.fragment_settings)

            // With no arguments the fragment uses mode 0, the normal full settings screen.
            if (arguments != null) {
                entryMode = arguments!!.getInt("key_int", 0)
            } else {
                entryMode = 0
            }

            var listPreference = findPreference(AppGlobals.resListKey) as ListPreference?
            if (listPreference != null) {
                // Shows the label of the current value, not the stored value, as the summary.
                listPreference.setSummary(listPreference.getEntry())
            }

            listPreference?.setOnPreferenceChangeListener { preference: Preference, newValue: Any ->
                val stringValue = newValue.toString()
                if (preference is ListPreference) {
                    val index = preference.findIndexOfValue(stringValue)
                    // findIndexOfValue returns -1 for a value not among the entry values, and the
                    // summary is then cleared. Returning true lets the new value be saved.
                    preference.setSummary(if (index >= 0) preference.getEntries()[index] else null)
                    Log.d(logTag, "onPreferenceChange index : " + index + ", stringValue : " + stringValue)
                }
                true
            }

            // The same variable now refers to the gallery list, and the entry trimming further
            // down applies to this preference.
            listPreference = getPreferenceScreen().findPreference("key_list_set_gallery") as ListPreference?
            if (listPreference != null) {
                listPreference.setSummary(listPreference.getEntry())
            }

            listPreference?.setOnPreferenceChangeListener { preference, newValue ->
                val stringValue = newValue.toString()
                if (preference is ListPreference) {
                    val index = preference.findIndexOfValue(stringValue)
                    preference.setSummary(if (index >= 0) preference.getEntries()[index] else null)
                }
                // In mode 1 the screen is open only for this choice. finish() only schedules the
                // close, so returning true still saves the value.
                if (entryMode == 1) {
                    requireActivity().finish()
                }
                true
            }

            if (entryMode == 1) {
                // The cast throws if "key_list_set_gallery" is missing or is not a
                // DialogPreference. Calling onDisplayPreferenceDialog opens the list dialog
                // without a tap.
                val settingsGalleryPreference = findPreference<Preference>("key_list_set_gallery") as DialogPreference
                onDisplayPreferenceDialog(settingsGalleryPreference)
            }

            // Both arrays must have exactly three items. Below API 33 the last entry is removed
            // and on API 33 and up the first is removed; for example, [A, B, C] becomes [A, B] or
            // [B, C].
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                val entries = getResources().getStringArray(R.array.picker_select_list_entries_33)
                val entriesValues = getResources().getStringArray(R.array.picker_select_list_values_33)
                if (entries.size == 3 && entriesValues.size == 3) {
                    listPreference?.setEntries(
                        entries.dropLast(1).toTypedArray()
                    )
                    listPreference?.setEntryValues(entriesValues.dropLast(1).toTypedArray())
                }
            } else {
                val entries = getResources().getStringArray(R.array.picker_select_list_entries_33)
                val entriesValues = getResources().getStringArray(R.array.picker_select_list_values_33)
                if (entries.size == 3 && entriesValues.size == 3) {
                    listPreference?.setEntries(
                        entries.drop(1).toTypedArray()
                    )
                    listPreference?.setEntryValues(
                        entriesValues.drop(1).toTypedArray()
                    )
                }
                // On API 33 and up a stored value of "0" is replaced by index 1 of the trimmed
                // list; with [B, C] that selects C.
                if ("0" == listPreference?.getValue()) {
                    val gSize = listPreference?.getEntryValues()?.size ?: 0
                    if (gSize >= 2) {
                        if (listPreference != null) {
                            listPreference.setValueIndex(1) // switch to the second entry when the value is "0"
                        }
                    }
                }
                val gSize = listPreference?.getEntryValues()?.size ?: 0
                Log.d(logTag, " =======>settings gallery value:  " + listPreference?.getValue() + ", gSize : " + gSize)
            }

            // Opens the store page through StoreLauncher, only while the fragment has a context.
            var preference: Preference? = getPreferenceScreen().findPreference("key_rate")
            if (preference != null) {
                val listener = Preference.OnPreferenceClickListener { preference: Preference ->
                    val context: Context? = getContext()
                    if ((context != null) && context.getPackageName() != null) {
                        StoreLauncher.openPlayStorePage(requireActivity())
                    }
                    true
                }
                preference.setOnPreferenceClickListener(listener)
            }

            val creditPref: Preference? = getPreferenceScreen().findPreference("key_credit")
            if (creditPref != null) {
                val listener = Preference.OnPreferenceClickListener { preference: Preference ->
                    val intent: Intent = Intent(getContext(), CreditActivity::class.java)
                    startActivity(intent)
                    true
                }
                creditPref.setOnPreferenceClickListener(listener)
            }

            preference = getPreferenceScreen().findPreference("key_change_consent")
            if (preference != null) {
                // Each click creates a new helper. Its result reaches ConsentListener, which reads
                // consentHelper, so the helper must be stored before the callback runs.
                val listener = Preference.OnPreferenceClickListener { preference: Preference ->
                    val listener = ConsentListener(this)

                    consentHelper = UMPGoogleAds(requireActivity(), requireActivity().getApplicationContext(),
                        listener, true)
                    true
                }
                preference.setOnPreferenceClickListener(listener)
            }

            val context = requireContext()
            // The consent entry stays in the list but is hidden when UMPConsent reports that
            // consent cannot be changed; preference still refers to "key_change_consent" here.
            if (!UMPConsent.canChangeConsent(context)) {
                if (preference != null) {
                    preference.setVisible(false)
                }
            }

            preference = getPreferenceScreen().findPreference("key_version")
            if (preference != null) {
                preference.setSummary("1.3.9")
            }
        }

        /**
         * The result is passed on only after a helper has been created from the consent
         * preference. The consent value itself is not used, and requireContext throws if the
         * fragment is no longer attached.
         */
        class ConsentListener(private val owner: SettingsFragment) : UMPGoogleAds.ConsentCallback {
            public override fun onConsentResult(consent: Boolean) {
                if (owner.consentHelper != null) {
                    val context = owner.requireContext()
                    UMPConsent.onConsentChanged(context)
                }
            }
        }
    }

    companion object {
        /**
         * Lets callers build the launching intent with the extra's name, while the constant itself
         * stays private.
         */
        val startValueKey: String
            get() = EXTRA_START_VALUE

        private const val EXTRA_START_VALUE = "startValue"
    }
}
