/*
 * Lets the user pick a crop region on a downscaled preview of an image passed in the launching
 * intent, then writes that region as a JPEG to a caller-given path. Glide decodes the image twice:
 * once in loadImage for the preview handed to HPhotoView, and once in saveCroppedImage, on a
 * background coroutine, at a size chosen so the crop comes out at the preferred output size. The
 * bitmapSize and viewSize fields carry the scale between these two passes, and the busy flag
 * blocks the buttons and back navigation while either pass runs. An ad banner is created only
 * after the consent helper calls back.
 */
package com.velvitia.face.paste

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Key
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.velvitia.face.paste.fragment.HPhotoView
import com.velvitia.face.paste.util.AdManager
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.FileUtil
import com.velvitia.face.paste.util.GeometryUtils
import com.velvitia.face.paste.util.UMPGoogleAds

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Setup starts from onCreate, or from onPermissionGranted if storage permission was not yet held;
 * Apply runs requestCrop and Cancel finishes.
 */
class CropActivity : PermissionActivity(), View.OnClickListener {
    var photoView: HPhotoView? = null
    var adManager: AdManager? = null
    private var helper: UMPGoogleAds? = null
    var imageUri: Uri? = null
    var handler: Handler = Handler()
    var type = -1
    var index = -1
    var outPath: String? = ""
    var bucket: String? = ""
    /**
     * A key built from the time of creation, used as the Glide signature for both decodes, so both
     * share cache entries within one activity instance while a later instance gets a different
     * key.
     */
    var cacheKey: Key =
        ObjectKey(SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date()))
    /**
     * viewSize holds the preview bitmap's dimensions and bitmapSize the full decoded ones; both
     * stay 1024x1024 until the preview load sets them.
     */
    var viewSize: Point = Point(1024, 1024)
    var bitmapSize: Point = Point(1024, 1024)
    /**
     * Written only by setProgressVisible; onClick and finishIfIdle do nothing while it is true.
     */
    var busy: Boolean = false

    /**
     * A missing crop rect ends the screen with RESULT_CANCELED instead of saving.
     */
    private fun requestCrop() {
        val rect = photoView?.mRectCrop
        if (rect == null) {
            finishWithError("Couldn't find rect information. Please try again")
            return
        }
        saveCroppedImage(rect)
    }

    private fun saveCroppedImage(rect: RectF) {
        if (imageUri == null || outPath == null) {
            finishWithError("Original image load failed. Please try again")
            return
        }

        val outPath = outPath!!
        // Any earlier file at the output path is removed before the new JPEG is written.
        FileUtil.deleteFile(outPath)
        setProgressVisible(true)
        lifecycleScope.launch(Dispatchers.Default) {

            val wantedSize = AppGlobals.getOutSizeForPref(this@CropActivity).toFloat()
            // Map the crop rect from the preview bitmap to the original bitmap
            val mainRatio = bitmapSize.x / viewSize.x.toFloat()
            rect.left *= mainRatio
            rect.top *= mainRatio
            rect.right *= mainRatio
            rect.bottom *= mainRatio

            var loadWidth: Float
            var loadHeight: Float

            // Load size so that the longer side of the crop matches the wanted output size
            val ratio: Float
            // Continuing the example with wantedSize 1024: the width 2000 is the longer side, so
            // loadWidth = 4000*1024/2000 = 2048, loadHeight = 3000*2048/4000 = 1536 and ratio =
            // 0.512, making the rect 204.8..1228.8, exactly 1024 wide.
            if (rect.width() >= rect.height()) {
                loadWidth = bitmapSize.x.toFloat() * wantedSize / rect.width()
                loadHeight = bitmapSize.y * loadWidth / bitmapSize.x
                ratio = loadWidth / bitmapSize.x
            } else {
                loadHeight = bitmapSize.y.toFloat() * wantedSize / rect.height()
                loadWidth = bitmapSize.x * loadHeight / bitmapSize.y
                ratio = loadHeight / bitmapSize.y
            }

            rect.left *= ratio
            rect.top *= ratio
            rect.right *= ratio
            rect.bottom *= ratio
            // Truncating to Int can drop up to a pixel on each edge.
            val outRect =
                Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())

            val manager = Glide.with(this@CropActivity.baseContext)
            val original =
                manager.asBitmap().format(DecodeFormat.PREFER_RGB_565)
                    .signature(cacheKey).load(imageUri)
                    .submit(loadWidth.toInt(), loadHeight.toInt())
            try {
                val bmp = original.get()
                // The decoded bitmap can differ from the requested size, and Bitmap.createBitmap
                // throws if the region leaves the source, so the rect is clamped to the real
                // bitmap dimensions first.
                val clampedOutRect =
                    GeometryUtils.clampCrop(bmp.width, bmp.height, outRect)
                outRect.left = clampedOutRect.left
                outRect.top = clampedOutRect.top
                outRect.right = clampedOutRect.right
                outRect.bottom = clampedOutRect.bottom

                val bitmap = Bitmap.createBitmap(
                    bmp,
                    outRect.left,
                    outRect.top,
                    outRect.width(),
                    outRect.height()
                )
                FileUtil.saveJpeg(this@CropActivity.outPath!!, bitmap)
                // The Glide-held source is released and the cropped copy recycled once the JPEG is
                // written.
                manager.clear(original)
                bitmap.recycle()
            } catch (e: ExecutionException) {
                withContext(Dispatchers.Main) {
                    handleOutOfMemory()
                }
                return@launch
            } catch (e: OutOfMemoryError) {
                withContext(Dispatchers.Main) {
                    handleOutOfMemory()
                }
                return@launch
            }

            // UI work has to go back to the main thread; finishAfterSave ends with RESULT_OK.
            withContext(Dispatchers.Main) {
                setProgressVisible(false)
                finishAfterSave()
            }
        }
    }

    // Decoding or cropping ran out of memory (or the decode failed): the crop cannot go on, so the
    // progress is hidden and the dialog's OK closes the screen.
    private fun handleOutOfMemory() {
        setProgressVisible(false)
        val builder = AlertDialog.Builder(this, 2131951629)
        builder.setMessage(R.string.settings_explain)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
        builder.show()
    }

    /**
     * The progress overlay and the busy flag always change together, so the overlay's visibility
     * also decides whether input is ignored.
     */
    internal fun setProgressVisible(visible: Boolean) {
        busy = visible
        if (visible) {
            findViewById<View>(R.id.fullProgress).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.fullProgress).visibility = View.GONE
        }
    }

    private fun bindViews() {
        photoView = findViewById<View>(R.id.photoView) as HPhotoView
        if (photoView != null) {
            // Lets HPhotoView report its own memory failures through the same dialog as this
            // activity.
            photoView!!.callbackOutOfMemory = object : ActionCallback {
                override fun call() {
                    handleOutOfMemory()
                }
            }
        }
        findViewById<View>(R.id.btnCancel).setOnClickListener(this)
        findViewById<View>(R.id.btnApply).setOnClickListener(this)
    }

    private fun setup() {
        bindViews()
        loadImage()
    }

    /**
     * The progress overlay shown here stays up until face detection calls back, or until a memory
     * failure is handled.
     */
    private fun loadImage() {

        if (photoView == null) {
            return
        }
        val param = CropParams()
        param.setUri(imageUri)
        param.setType(AppGlobals.getModeOutSize(this, 4))
        setProgressVisible(true)

        // A CustomTarget built with no size asks Glide for the image at its original dimensions.
        Glide.with(this).asBitmap().format(DecodeFormat.PREFER_RGB_565)
            .signature(cacheKey).load(imageUri)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap, transition: Transition<in Bitmap>?
                ) {

                    val wantedSize = AppGlobals.getOutSizeForPref(this@CropActivity)
                    val fitSize = GeometryUtils.fitToSide(
                        resource.width, resource.height, wantedSize
                    )

                    // These two sizes fix the preview-to-original ratio that saveCroppedImage
                    // later applies.
                    bitmapSize.set(resource.width, resource.height)
                    viewSize.set(fitSize.x, fitSize.y)

                    try {
                        // When no scaling is needed the pixels are drawn into a new RGB_565
                        // bitmap, so the view gets a bitmap of its own rather than Glide's
                        // resource, which createScaledBitmap may hand back unchanged at equal
                        // size.
                        val scaledBitmap = if (fitSize.x == resource.width && fitSize.y == resource.height) {
                            val bmp = Bitmap.createBitmap(fitSize.x, fitSize.y, Bitmap.Config.RGB_565)
                            val canvas = Canvas(bmp)
                            canvas.drawBitmap(resource, 0.0f, 0.0f, null)
                            bmp
                        } else {
                            Bitmap.createScaledBitmap(resource, fitSize.x, fitSize.y, true)
                        }

                        photoView!!.setBitmap(scaledBitmap)
                        photoView!!.setOriginalSize(Point(resource.width, resource.height))
                        photoView!!.setCurrentModeForCropEdit(HPhotoView.MODE_CROP_EDIT)
                    } catch (e: OutOfMemoryError) {
                        handleOutOfMemory()
                        return
                    }

                    val activity = this@CropActivity
                    // The callback hides progress and redraws whether detection succeeded or not.
                    photoView!!.detectFaces(activity, object : HPhotoView.FaceParseCallback {
                        override fun onFaceParsed(success: Boolean) {
                            activity.setProgressVisible(false)
                            photoView!!.recomputeMatrix()
                            photoView!!.updateAndInvalidate()
                        }

                    })
                }

                // Glide 의 로딩 에러 시
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // The dialog's OK closes the screen.
                    onImageLoadFailed()
                    super.onLoadFailed(errorDrawable)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Shows the message briefly, then closes with RESULT_CANCELED.
     */
    private fun finishWithError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onImageLoadFailed() {
        val builder = AlertDialog.Builder(this, 2131951629)
        builder.setMessage(R.string.file_open_failed)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
        builder.show()
    }

    /**
     * Runs from the consent callback; a zero page count skips the banner, and a missing helper
     * counts as consent complete with ads not allowed.
     */
    private fun initAdBanner() {
        if (AppGlobals.adPage2Count == 0) return
        adManager = AdManager(
            this,
            this,
            findViewById<View>(R.id.ad) as LinearLayout,
            AppGlobals.adPage2Count,
            helper?.hasConsentComplete() ?: true,
            helper?.hasAdsAllowed() ?: false
        )
    }

    /**
     * Any granted request code runs the same setup.
     */
    override fun onPermissionGranted(requestCode: Int) {
        setup()
    }

    override fun onPermissionDenied(requestCode: Int) {
    }

    override fun onClick(v: View) {
        if (busy) {
            return
        }
        when (v.id) {
            R.id.btnCancel -> finish()
            R.id.btnApply -> requestCrop()
        }
    }

    /**
     * The window title and fullscreen flags are set before setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_crop)

        type = intent.getIntExtra(EXTRA_TYPE, 0)
        imageUri = intent.data
        outPath = intent.getStringExtra(EXTRA_OUTPATH)
        bucket = intent.getStringExtra(EXTRA_BUCKET)

        // A null or empty output path, or a missing data URI, ends the screen before the back
        // callback, the consent helper or setup are set up.
        if (imageUri == null || outPath == null || (outPath!!.isEmpty())) {
            finishWithError("Photo error : path not found!")
            return
        }

        // Back navigation is ignored while busy.
        onBackPressedDispatcher.addCallback(this) {
            finishIfIdle()
        }

        initHelper()

        // When this returns true, setup runs now; otherwise it waits for onPermissionGranted.
        if (requestStoragePermissionTracked(-1)) {
            setup()
        }
    }

    /**
     * The ad manager is destroyed and cleared before the superclass teardown.
     */
    override fun onDestroy() {
        if (adManager != null) {
            adManager!!.destroy(false)
            adManager = null
        }
        super.onDestroy()
    }

    override fun onPause() {
        if (adManager != null) {
            adManager!!.pauseAds(true)
        }
        super.onPause()
    }

    override fun onResume() {
        if (adManager != null) {
            adManager!!.resumeAds()
        }
        super.onResume()
    }

    private fun initHelper() {
        val appCtx = applicationContext
        val callback: UMPGoogleAds.ConsentCallback =
            UMPGoogleAds.ConsentCallback { _ -> initAdBanner() }
        this.helper = UMPGoogleAds(this, appCtx, callback, false)
    }

    // === helpers ===
    inner class CropParams {
        private var uri: Uri? = null
        private var type: Int = 0

        fun getType(): Int {
            return type
        }

        fun getUri(): Uri? {
            return uri
        }

        fun setType(type: Int) {
            this.type = type
        }

        fun setUri(url: Uri?) {
            this.uri = url
        }
    }

    inner class CropPreview {
        var bitmap: Bitmap? = null
        var point: Point? = null
    }

    /**
     * Same busy guard as onClick.
     */
    private fun finishIfIdle() {
        if (busy) return
        finish()
    }

    companion object {
        /**
         * Intent extra keys read in onCreate; the image itself arrives as the intent's data URI.
         */
        const val EXTRA_TYPE: String = "g_type"
        const val EXTRA_OUTPATH: String = "g_outpath"
        const val EXTRA_BUCKET: String = "g_bucket"
        const val CROP_RATIO: Float = 0.8f
    }
}

/**
 * 저장이 끝난 뒤 진행 표시를 끄고 RESULT_OK 로 액티비티를 종료한다.
 */
internal fun CropActivity.finishAfterSave() {
    // Hides the progress overlay and closes with RESULT_OK, after the JPEG has been written.
    setProgressVisible(false)
    setResult(Activity.RESULT_OK)
    finish()
}
