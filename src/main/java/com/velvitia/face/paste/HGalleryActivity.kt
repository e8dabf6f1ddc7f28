/*
 * Runs an image-picking screen that waits for permissions, then reads intent extras into the
 * shared MediaGalleryViewModel and shows a gallery or photo fragment in gallery_root. Its public
 * methods swap the fragment above that base on the back stack, toggle the progress overlay and end
 * the activity with a result. Ads run beside this flow: the consent helper is built in onCreate,
 * its callback creates the banner's AdManager, and the lifecycle methods forward pause, resume and
 * destroy to it. The loaded flag makes the intent setup run only once, however many times
 * permission is granted.
 */
package com.velvitia.face.paste

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.viewModels
import com.velvitia.face.paste.util.AdManager
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.FileUtil
import com.velvitia.face.paste.util.UMPGoogleAds
import com.velvitia.face.paste.util.hgallery.MediaGalleryViewModel
import com.velvitia.face.paste.util.hgallery.GalleryFragment
import com.velvitia.face.paste.util.hgallery.PhotoFragment
import com.velvitia.face.paste.util.hgallery.facepoint.FacePointFragment

class HGalleryActivity : BaseKotlinActivity() {

    companion object {
        /**
         * loadFragment shows PhotoFragment for 1 and GalleryFragment for any other value,
         * including 2. handleBack pops only for 0, so with mode 2 back cancels and finishes
         * instead.
         */
        const val START_MODE_GALLERY = 0

        const val START_MODE_PHOTO = 1
        const val START_MODE_ALT_GALLERY = 2
        const val EXTRA_START_PATH = "start_path"
        const val EXTRA_RESULT_TYPE = "result_type"
        const val EXTRA_DELETE_PATH = "delete_path"

        const val EXTRA_LOAD_TYPE = "load_type"
        const val EXTRA_LOAD_URI = "load_uri"
        const val EXTRA_LOAD_DATA_FAIL = "load_data_fail"
        /**
         * loadType defaults to FLAG_OFF, and finishWithResult stores FLAG_ON under the key it is
         * given.
         */
        const val FLAG_OFF = 0
        const val FLAG_ON = 1
        const val EXTRA_START_MODE = "start_mode"
        const val EXTRA_SAVE_PATH = "gSavePath"
        const val EXTRA_RATIO_X = "gRatioX"
        const val EXTRA_RATIO_Y = "gRatioY"
        const val EXTRA_CROPPED = "goCropped"
        const val EXTRA_WIDTH = "goWidth"
        const val EXTRA_HEIGHT = "goHeight"
        const val EXTRA_UID = "goUid"
        const val EXTRA_EULER = "goEuler"

        const val REQUEST_CODE_GALLERY = 10

        private fun initAdBannerFor(activity: HGalleryActivity) {
            activity.initAdBanner()
        }

        private fun finishOnDismiss(activity: HGalleryActivity, di: DialogInterface, i: Int) {
            activity.finish()
        }

        /**
         * Re-checks permissions on each tap of the permission button and starts loading only if
         * checkPermissions returns true.
         */
        private fun onButtonClick(activity: HGalleryActivity, view: View) {
            if (activity.checkPermissions()) {
                activity.onPermissionGranted()
            }
        }
    }

    private var consentHelper: UMPGoogleAds? = null
    /**
     * Guards initFromIntent, which onCreate, the button and the permission callback can all reach
     * through onPermissionGranted.
     */
    private var loaded = false

    val logTag: String = " [ HGallery ] "

    private var adManager: AdManager? = null

    /**
     * Kept after setup so that handleBack can choose between popping a fragment and finishing.
     */
    var startMode = 0

    val viewModel: MediaGalleryViewModel by viewModels()



    private fun initFromIntent() {
        startMode = intent.getIntExtra(EXTRA_START_MODE, START_MODE_GALLERY)
        viewModel.loadType = intent.getIntExtra(EXTRA_LOAD_TYPE, FLAG_OFF)
        // Falls back twice: the extra first, then a new crop path from FileUtil, then an empty
        // string if both are null.
        viewModel.savePath = intent.getStringExtra(EXTRA_SAVE_PATH) ?: FileUtil.createCropImagePath(this) ?: ""
        // Both ratios are -1 when the caller passes no value.
        viewModel.cropRatioX = intent.getIntExtra(EXTRA_RATIO_X, -1)
        viewModel.cropRatioY = intent.getIntExtra(EXTRA_RATIO_Y, -1)

        // Only photo mode takes intent.data, and it is stored before loadFragment creates the
        // PhotoFragment.
        if (startMode == START_MODE_PHOTO) {
            val uri = intent.data
            viewModel.uri = uri
        }

        loadFragment(startMode)
    }


    private fun initAdBanner() {
        // With a count of zero no AdManager is made, adManager stays null, and the pause,
        // resume and destroy calls become no-ops.
        if (AppGlobals.adPage2Count == 0) {
            return
        }
        val adContainer = findViewById<LinearLayout>(R.id.ad_gallery)
        adManager = AdManager(
            this, this,
            adContainer, AppGlobals.adPage2Count,
            consentHelper?.hasConsentComplete() ?: true,
            consentHelper?.hasAdsAllowed() ?: false
        )
    }



    private fun initConsentHelper() {
        consentHelper = UMPGoogleAds(
            this, applicationContext,
            object : UMPGoogleAds.ConsentCallback {
                // The consent value itself is ignored, and the banner is set up whenever this
                // callback fires.
                override fun onConsentResult(consent: Boolean) {
                    initAdBannerFor(this@HGalleryActivity)
                }
            },
            false
        )
    }

    private fun onPermissionGranted() {
        val btnPermission = findViewById<View>(R.id.btnPermission)
        // Hides the button on every call, even when loading has already happened.
        btnPermission.visibility = View.GONE

        if (loaded) {
            return
        }

        loaded = true
        initFromIntent()
    }

    override fun onPermissionGranted(permissionCode: Int) {
        onPermissionGranted()
    }

    override fun onPermissionDenied(permissionCode: Int) {
        val btnPermission = findViewById<View>(R.id.btnPermission)
        btnPermission.visibility = View.VISIBLE
    }

    fun handleBack() {
        // In gallery mode, back pops the fragment on top, such as the crop or face-point one, and
        // hides the overlay. Every other mode finishes with RESULT_CANCELED.
        if (startMode == START_MODE_GALLERY) {
            supportFragmentManager.popBackStack()
            setLoading(showLoading = false, showDialog = true)
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    fun showErrorDialog(msg: String) {

        with(AlertDialog.Builder(this)) {
            setTitle(msg)
            setPositiveButton(android.R.string.ok) { di, i ->
                finishOnDismiss(this@HGalleryActivity, di, i)
            }
            create().show()
        }
    }

    /**
     * The result code is always RESULT_CANCELED, so the outcome travels in the extra. For example,
     * passing EXTRA_LOAD_DATA_FAIL returns load_data_fail = 1.
     */
    fun finishWithResult(keyName: String, ) {
        val intent = Intent()
        intent.putExtra(keyName, FLAG_ON)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Pops at most one entry per call, then always hides the progress overlay.
     */
    fun clearBackStack() {
        if (supportFragmentManager.backStackEntryCount >= 1) {
            supportFragmentManager.popBackStack()
        }

        setLoading(showLoading = false, showDialog = true)
    }

    /**
     * Pops one entry first, so a face-point fragment replaces any open crop fragment rather than
     * stacking on top of it.
     */
    fun showFacePointFragment() {
        if (supportFragmentManager.backStackEntryCount >= 1) {
            supportFragmentManager.popBackStack()
        }
         supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.design_btn_slide_in,
                    R.anim.design_btn_slide_out,
                    R.anim.design_btn_slide_in,
                    R.anim.design_btn_slide_out
                )
                .replace(R.id.gallery_root, FacePointFragment())
                .addToBackStack(null)
                .commit()

    }
    /**
     * Returns if any entry is already on the stack, so repeated taps open only one PhotoFragment.
     * Because the uri is set after this check, an ignored call leaves viewModel.uri unchanged.
     */
    fun showCropFragment(uri: Uri) {
        val entryCount = supportFragmentManager.backStackEntryCount
        Log.d(logTag, " => current stack fragment : $entryCount")
        if (entryCount >= 1) {
            return
        }

        viewModel.uri = uri
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.design_btn_slide_in,
                    R.anim.design_btn_slide_out,
                    R.anim.design_btn_slide_in,
                    R.anim.design_btn_slide_out
                )
                .replace(R.id.gallery_root, PhotoFragment())
                .addToBackStack(null)
                .commit()

    }

    fun setLoading(showLoading: Boolean, showDialog: Boolean) {
        // busy follows showLoading even when showDialog is false.
        viewModel.busy = showLoading
        val progressContainer = findViewById<View>(R.id.progress_container)
        // Hiding always takes effect, but showLoading with showDialog false leaves the container
        // as it was and only updates viewModel.busy.
        if (showLoading) {
            if (showDialog) {
                progressContainer.visibility = View.VISIBLE
            }
        } else {
            progressContainer.visibility = View.GONE
        }
    }

    private fun loadFragment(startMode: Int) {
        when (startMode) {
            START_MODE_GALLERY -> replaceFragment(R.id.gallery_root, GalleryFragment())
            START_MODE_PHOTO -> replaceFragment(R.id.gallery_root, PhotoFragment())
            else -> {
                replaceFragment(R.id.gallery_root, GalleryFragment())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 34 and above the screen is locked in its current orientation; on older versions
        // it is forced to portrait.
        requestedOrientation =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_gallery2)

        // Runs before initConsentHelper, whose consent callback reads AppGlobals.adPage2Count
        // through initAdBanner.
        AppGlobals.loadIntroConfig(applicationContext)

        val btnPermission = findViewById<Button>(R.id.btnPermission)
        // Lets the user retry after a denial, since onPermissionDenied shows this button.
        btnPermission.setOnClickListener { view: View -> onButtonClick(this, view) }
        initConsentHelper()

        // When permissions are already held, loading starts right away without the button.
        if (checkPermissions()) {
            onPermissionGranted()
        }
    }

    // [ life ]
    override fun onDestroy() {
        super.onDestroy()
        adManager?.destroy(false)
    }

    /**
     * adManager is also still null until the consent callback has created the banner.
     */
    override fun onPause() {
        super.onPause()
        adManager?.pauseAds(true)
    }

    override fun onResume() {
        super.onResume()
        adManager?.resumeAds()
    }
}
