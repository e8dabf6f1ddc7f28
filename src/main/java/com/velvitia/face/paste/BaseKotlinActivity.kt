/*
 * Base activity that asks for storage and media permissions and reports the outcome to subclasses,
 * with helpers for fragment transactions and simple dialogs. checkMediaAudioPermission and
 * checkMediaImagePermission choose a permission by API level and call requestPermissionIfNeeded.
 * If the permission is missing, that method stores the caller's request code in
 * pending_req_permission and asks the system using an internal code tied to the permission.
 * onRequestPermissionsResult maps the internal code back to the permission, and
 * handlePermissionResult calls onPermissionGranted or onPermissionDenied with the stored caller
 * code. After a denial it shows a dialog that either asks again or opens the app's system
 * settings.
 */
package com.velvitia.face.paste

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

abstract class BaseKotlinActivity : AppCompatActivity() {
    /**
     * Caller's request code kept between a permission request and its result. It is -1 when
     * nothing is pending or the permission was already granted.
     */
    private var pending_req_permission: Int = -1

    /**
     * True between onResume and onPause, so subclasses can check whether the activity is in the
     * foreground.
     */
    protected var resumed: Boolean = false


    /**
     * Registered while the activity is being constructed, because the Activity Result API needs
     * registration before the activity is started. It is used only to open the system settings
     * screens from the rationale dialog.
     */
    private val activityLauncherPermission: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        result.resultCode
    }

    /**
     * Receives the code the caller passed to a check method, which is -1 when the caller used the
     * default.
     */
    abstract fun onPermissionGranted(requestCode: Int)

    abstract fun onPermissionDenied(requestCode: Int)


    /**
     * These fragment helpers commit with commitAllowingStateLoss, so a commit after state is saved
     * does not throw, but the change can be lost if the activity is restored.
     */
    fun AppCompatActivity.removeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    fun AppCompatActivity.replaceFragment(id: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(id, fragment).commitAllowingStateLoss()
    }

    fun AppCompatActivity.addFragment(id: Int, fragment: Fragment){
        supportFragmentManager.beginTransaction().add(id, fragment).commitAllowingStateLoss()
    }

    fun getFragmentById(id: Int): Fragment? {
        return supportFragmentManager.findFragmentById(id)
    }

    /**
     * API 33 and up asks for READ_MEDIA_AUDIO, API 29 to 32 for READ_EXTERNAL_STORAGE, and older
     * versions for WRITE_EXTERNAL_STORAGE. True means the permission is already held. False means
     * a request was started, and the answer comes later through onPermissionGranted or
     * onPermissionDenied with request_code.
     */
    protected fun checkMediaAudioPermission(request_code: Int = -1): Boolean {
        var permitted: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permitted =
                requestPermissionIfNeeded(Manifest.permission.READ_MEDIA_AUDIO, request_code)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permitted =
                requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, request_code)
        } else {
            permitted =
                requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, request_code)
        }

        return permitted
    }

    /**
     * Uses the default code, so the callbacks for this check receive -1.
     */
    fun checkPermissions(): Boolean = checkMediaImagePermission()

    /**
     * On API 33 and up nothing is requested: the method returns true at once and clears any
     * pending code. Older versions go through the same storage permissions as the audio check.
     */
    protected fun checkMediaImagePermission(request_code: Int = -1): Boolean {
        var permitted: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pending_req_permission = -1
            permitted = true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permitted =
                requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, request_code)
        } else {
            permitted =
                requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, request_code)
        }

        return permitted
    }

    /**
     * Any permission not listed, WRITE_EXTERNAL_STORAGE included, maps to
     * REQUEST_CODE_WRITE_STORAGE.
     */
    private fun getRequestCodeForPermission(permission: String): Int {
        return when (permission) {
            Manifest.permission.READ_EXTERNAL_STORAGE -> REQUEST_CODE_READ_STORAGE
            Manifest.permission.READ_MEDIA_IMAGES -> REQUEST_CODE_READ_MEDIA_IMAGES
            Manifest.permission.READ_MEDIA_AUDIO -> REQUEST_CODE_READ_MEDIA_AUDIO
            else -> REQUEST_CODE_WRITE_STORAGE
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPermissionIfNeeded(permission_name: String, request_code: Int): Boolean {
        var granted: Boolean
        if (checkSelfPermission(permission_name)
            != PackageManager.PERMISSION_GRANTED
        ) {
            granted = false

            val show_rationale = shouldShowRequestPermissionRationale(permission_name)

            // we need to remember pending request so user could proceed after granting permissions.
            pending_req_permission = request_code
            // The system request carries the internal code, not request_code, so
            // onRequestPermissionsResult can tell which permission answered. The caller's code is
            // read back from pending_req_permission.
            val req_permission = getRequestCodeForPermission(permission_name)
            requestPermissions(
                arrayOf<String>(permission_name),
                req_permission
            )
        }
        else {
            granted = true
            // Cleared so that a later result does not report an old caller code.
            pending_req_permission = -1
        }

        return granted
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Codes this class did not issue go to super, so requests made elsewhere are still
        // delivered.
        when (requestCode) {
            REQUEST_CODE_WRITE_STORAGE -> handlePermissionResult(
                grantResults,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            REQUEST_CODE_READ_STORAGE -> handlePermissionResult(
                grantResults,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            REQUEST_CODE_READ_MEDIA_IMAGES -> handlePermissionResult(
                grantResults,
                Manifest.permission.READ_MEDIA_IMAGES
            )

            REQUEST_CODE_READ_MEDIA_AUDIO -> handlePermissionResult(
                grantResults,
                Manifest.permission.READ_MEDIA_AUDIO
            )

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun handlePermissionResult(grantResults: IntArray, permission: String) {
        // An empty grantResults array, which the system sends when a request is cancelled, counts
        // as a denial.
        if (grantResults.isNotEmpty()
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        ) {
            this.onPermissionGranted(pending_req_permission)
        } else {
            // Checked after the denial. False means the system will not show the prompt again, so
            // the dialog sends the user to settings.
            val show_rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

            if (!show_rationale) {
                showPermissionRationale(permission, true)
            } else {
                // Permission is denied without "Nerver ask again "
                // Prompt the user again
                showPermissionRationale(permission, false)
            }

            // Called as soon as the dialog is shown, not after the user answers it. If the user
            // then grants through the dialog's new request, onPermissionGranted follows with the
            // same pending code, because that path does not change it.
            this.onPermissionDenied(pending_req_permission)
        }
    }

    /**
     * The dialog cannot be dismissed with back, so the user must press a button. On API 29 and up
     * the negative button only closes the dialog; on older versions it finishes the activity.
     */
    protected fun showPermissionRationale(permission: String, go_to_settings: Boolean) {
        val sdk_ver: Int = Build.VERSION.SDK_INT
        val rationale_msg: Int = if (sdk_ver >= Build.VERSION_CODES.Q) {
             R.string.perm_rationale_aq
        } else {
             R.string.perm_rationale_pre_aq
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            this,
            R.style.Theme_AppCompat_Light_Dialog_Alert
        )
        builder
            .setMessage(rationale_msg)
        if (go_to_settings) {
            builder
                .setPositiveButton(R.string.settings_title) { dialog: DialogInterface?, id: Int ->
                    // go to Settings activity with intent to allow permission
                    // if user decides to grant permissions

                    try {
                        val settings_activ_intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        ).setData(Uri.parse("package:" + getPackageName()))
                        // If the app details screen cannot be opened, the general list of
                        // installed apps is opened instead.
                        activityLauncherPermission.launch(settings_activ_intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        val settings_activ_intent = Intent(
                            Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS
                        )
                        activityLauncherPermission.launch(settings_activ_intent)
                    }
                }
        } else {
            builder
                .setPositiveButton(R.string.permission_ok_btn) { dialog: DialogInterface?, id: Int ->
                    // user agreed, now request permission.
                    val req_permission = getRequestCodeForPermission(permission)
                    // Uses the same internal code as the first request, so the result goes through
                    // onRequestPermissionsResult again.
                    ActivityCompat.requestPermissions(
                        this, arrayOf<String>(permission),
                        req_permission
                    )
                }
        }

        if (sdk_ver >= Build.VERSION_CODES.Q) {
            builder
                .setNegativeButton(R.string.perm_cancel, null)
        } else {
            builder
                .setNegativeButton(R.string.perm_exit) { dialog: DialogInterface?, id: Int -> finish() }
        }

        builder.setCancelable(false).show()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        resumed = true
        super.onResume()
    }

    /**
     * func receives the new transaction and must return the transaction to commit, for example {
     * it.replace(id, fragment) }.
     */
    fun FragmentManager.performFragmentTransaction(func: (FragmentTransaction) -> FragmentTransaction) {
        beginTransaction().run(func).commitAllowingStateLoss()
    }

    /**
     * Pressing OK finishes this activity, so the dialog works as a final message before leaving.
     */
    fun showMessageDialog(context: Context, msg_title_res: Int, msg_body_res: Int) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            this,
            R.style.Theme_AppCompat_Light_Dialog_Alert
        )
        builder.setTitle(msg_title_res).setMessage(msg_body_res)

        builder
            .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, id: Int -> this@BaseKotlinActivity.finish() }

        builder.show()
    }

    /**
     * Sets RESULT_CANCELED before finishing, so a caller that started this activity for a result
     * sees it as cancelled.
     */
    fun returnWithMessage(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

        this.setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * OK finishes this activity. The other button opens SettingsActivity and then finishes this
     * one as well.
     */
    open fun showSettingsDialog() {
        val builder = AlertDialog.Builder(
            this
        )

        builder
            .setMessage(R.string.settings_explain)

        builder
            .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, id: Int -> this@BaseKotlinActivity.finish() }
            .setNegativeButton(R.string.settings_title) { dialog: DialogInterface?, id: Int ->
                val intent: Intent = Intent(
                    this
                        .applicationContext,
                    SettingsActivity::class.java
                )
                startActivity(intent)
                this@BaseKotlinActivity.finish()
            }

        builder.show()
    }

    /**
     * The codes are chained so they stay distinct and follow 108 and 109: write is 110, read is
     * 111, media images is 112 and media audio is 113.
     */
    companion object {
        const val REQUEST_CODE_PERMISSION_FIRST = 108
        const val REQUEST_CODE_PERMISSION_SECOND = 109
        const val REQUEST_CODE_WRITE_STORAGE: Int = REQUEST_CODE_PERMISSION_SECOND + 1
        const val REQUEST_CODE_READ_STORAGE: Int = REQUEST_CODE_WRITE_STORAGE + 1
        const val REQUEST_CODE_READ_MEDIA_IMAGES: Int = REQUEST_CODE_READ_STORAGE + 1
        const val REQUEST_CODE_READ_MEDIA_AUDIO: Int = REQUEST_CODE_READ_MEDIA_IMAGES + 1
    }
}
