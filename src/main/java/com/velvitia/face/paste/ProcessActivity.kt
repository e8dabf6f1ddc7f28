/*
 * Runs a face-paste editing screen. It reads a source photo and its face data from the launching
 * intent, decodes and scales the photo with Glide, and hands it to a result surface. A second
 * surface, the cut view, cuts a face region out of a photo the user picks. Every tap goes through
 * onClick or a small dispatcher into setState, so the integer `state` decides which panel is
 * visible, where seek-bar changes go and what Back does. Heavy bitmap work runs on
 * Dispatchers.Default inside lifecycleScope, then switches to Main to hide the progress overlay
 * and post MSG_RESET, MSG_EFFECT or MSG_REDRAW to the handler. The handler redraws whichever
 * surface `surface` points at, and the `processing` flag blocks most input while work runs.
 */
package com.velvitia.face.paste

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Key
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.velvitia.base.faceinfo.FaceInfo2
import com.velvitia.base.textview.AutoResizeTextView
import com.velvitia.base.util.AnimationHelper
import com.velvitia.base.util.DialogHelper
import com.velvitia.face.paste.adapter.RecyclerItemClickListener
import com.velvitia.face.paste.adapter.RecyclerLayoutHelper
import com.velvitia.face.paste.facepoint.FacePointHitListener
import com.velvitia.face.paste.moreapp.MoreAppView
import com.velvitia.face.paste.surface.BaseSurfaceView
import com.velvitia.face.paste.surface.CutSurfaceView
import com.velvitia.face.paste.surface.ResultSurfaceView
import com.velvitia.face.paste.surface.ViewModelMain
import com.velvitia.face.paste.util.AdManager
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.FaceEditState
import com.velvitia.face.paste.util.FaceLandmarkUtil
import com.velvitia.face.paste.util.FileUtil
import com.velvitia.face.paste.util.GeometryUtils
import com.velvitia.face.paste.util.MorphInfo
import com.velvitia.face.paste.util.ResultHandler
import com.velvitia.face.paste.util.UMPGoogleAds
import com.velvitia.face.paste.util.VerticalSeekBar
import filter.FilterAdapter
import filter.FilterCatalog
import filter.FilterParams

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.functions.Function0

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The activity is its own click listener and the callback target for both surfaces. Through
 * setIndex and setEditor the cut surface reports its brush count and a finished cut, and setEditor
 * moves the screen into STATE_ADJUST on the result surface.
 */
class ProcessActivity : PermissionActivity(), FacePointHitListener, View.OnClickListener,
    ResultHandler {
    /**
     * Surface that shows the picked photo while a region is cut. It is assigned in initViews and
     * becomes the active `surface` only while setCutMode(true) is in effect.
     */
    var cutView: CutSurfaceView? = null
    /**
     * Target of MSG_RESET and MSG_REDRAW in the handler. setCutMode switches it between cutView
     * and resultView, and initViews starts it at resultView.
     */
    var surface: BaseSurfaceView? = null
    /**
     * True while the progress overlay is shown. Only setProgressVisible writes it. onClick,
     * onBottomClick, thumbnail taps, the compare touch area and every background launcher return
     * early while it is set.
     */
    var processing = false
    /**
     * Whether view 2131296752 may appear in the home toolbar. setUndoButtonShown writes it and
     * updateToolbar reads it whenever the state changes.
     */
    var controlsShown = false
    /**
     * Built in initHandler on the thread that runs onCreate, so its messages are handled on the
     * main thread. It stays null until initOnce runs, which is why every send uses a safe call.
     */
    var handler: Handler? = null
    /**
     * Created only from the consent callback, and only when AppGlobals.adPage3Count is nonzero. It
     * is paused and resumed with the activity and destroyed and cleared in onDestroy.
     */
    var banner: AdManager? = null
    private var consentHelper: UMPGoogleAds? = null
    var moreApp: MoreAppView? = null
    /**
     * Filter strength slider. It starts at `radius`, and FilterPositionApplyAction moves it to
     * maxSize for preset filters or back to radius for the others.
     */
    var radiusSeekBar: SeekBar? = null
    var adapter: FilterAdapter? = null
    var thumbnails: RecyclerView? = null
    /**
     * Holds the scaled source bitmap together with its parsed face data. Each successful
     * loadSourceImage releases the previous instance before creating a new one.
     */
    var morphInfo: MorphInfo? = null
    var resultView: ResultSurfaceView? = null
    /**
     * In STATE_EDIT the horizontal and vertical bars feed the cut surface, and in STATE_ADJUST
     * they feed the result surface; resetSeekBars puts both at 50.
     */
    var seekBarX: SeekBar? = null
    var seekBarY: VerticalSeekBar? = null
    /**
     * Acted on only in STATE_EFFECT, where its progress goes to resultView.setEffectUserProgress.
     */
    var effectSeekBar: SeekBar? = null
    /**
     * Slider value used when a preset filter (uid 3000 or above) is chosen.
     */
    val maxSize = 100
    /**
     * Slider value used for non-preset filters and the value STATE_FILTER starts the result view
     * with.
     */
    val radius = 65
    /**
     * Holds one of the STATE_ constants and starts at STATE_START. Transitions go through
     * setState, which also swaps panels and the toolbar.
     */
    var state = STATE_START

    /**
     * Filled from the launching intent in onCreate. If the path, data array, width or height is
     * missing, the screen only shows a dialog and finishes.
     */
    var inputData: InputData = InputData()
    /**
     * Filled from the photo picker's result and used only to load the image that is cut from.
     */
    var cropInput: InputData = InputData()
    /**
     * Glide cache signature built from the creation time down to the second. Loads keyed with it
     * don't reuse cached decodes made under a signature from another second.
     */
    var signature: Key =
        ObjectKey(SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date()))

    val viewModel: ViewModelMain by viewModels()

    /**
     * Position of the last tapped filter thumbnail, or -1 for none. Entering STATE_FILTER resets
     * it, and applyToSelectedItem does nothing while it is negative.
     */
    var selectedIndex = -1

    /**
     * Guards initOnce, which onCreate and both permission callbacks can reach, so views and the
     * handler are set up a single time.
     */
    var initialized = false

    var viewMode = 1

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity is started.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // A success result without an intent is dropped silently.
            val data = result.data ?: return@registerForActivityResult
            onPhotoPicked(data)
        }
    }

    // ── Photo picker ───────────────────────────────────────────────────────

    private fun openPhotoPicker() {
        // The current source path goes along with the request, and the result comes back through
        // resultLauncher into onPhotoPicked.
        val intent = Intent(this, PicSelectActivity::class.java)
        intent.putExtra(PicSelectActivity.EXTRA_CUT_FACE_MODE, true)
        intent.putExtra(PicSelectActivity.EXTRA_CURRENT_FACE_PATH, inputData.path)
        resultLauncher.launch(intent)
    }

    private fun onPhotoPicked(data: Intent) {
        // The result is read with FacePointActivity's extra keys into cropInput; inputData, the
        // source being edited, is left unchanged.
        cropInput.path = data.getStringExtra(FacePointActivity.EXTRA_RESULT_PATH)
        cropInput.dataArray = data.getStringExtra(FacePointActivity.EXTRA_DATA_ARRAY)
        cropInput.width = data.getIntExtra(FacePointActivity.EXTRA_WIDTH, 0)
        cropInput.height = data.getIntExtra(FacePointActivity.EXTRA_HEIGHT, 0)
        data.getStringExtra(FacePointActivity.EXTRA_AUX_ARRAY)

        // Any missing piece (a null or empty path or data array, or a zero width or height) shows
        // a toast and stops. cropInput then keeps whatever fields were already written.
        if (cropInput.path.isNullOrEmpty() ||
            cropInput.dataArray.isNullOrEmpty() ||
            cropInput.width == 0 ||
            cropInput.height == 0
        ) {
            Toast.makeText(this, "Error: data not found. please select photo again", Toast.LENGTH_SHORT).show()
            return
        }

        loadRawImage()
    }

    /**
     * Decodes cropInput.path with the same scaling as loadSourceImage, gives the result to cutView
     * with the picker's width, height and face data, and then enters cut mode.
     */
    private fun loadRawImage() {
        setProgressVisible(true)
        Glide.with(this)
            .asBitmap()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .signature(signature)
            .load(cropInput.path)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val outSize = AppGlobals.getOutSizeForPref(this@ProcessActivity)
                    // The target size comes from the output size stored in preferences. If the
                    // decoded size already matches it, the else branch copies the pixels into a
                    // new ARGB_8888 bitmap instead of scaling.
                    val size = GeometryUtils.fitToSide(resource.width, resource.height, outSize)
                    try {
                        // Both branches hand cutView a newly made bitmap rather than the resource
                        // Glide passed in, so cutView gets its own pixels.
                        val base = if (size.x != resource.width || size.y != resource.height) {
                            Bitmap.createScaledBitmap(resource, size.x, size.y, true)
                        } else {
                            val bitmap = Bitmap.createBitmap(
                                size.x,
                                size.y, Bitmap.Config.ARGB_8888
                            )
                            Canvas(bitmap).drawBitmap(resource, 0f, 0f, null)
                            bitmap
                        }
                        // The picker's width, height and data array go with the scaled bitmap, so
                        // the cut surface can relate the face data to the image it now shows.
                        cutView!!.setImage(base, cropInput.width, cropInput.height, cropInput.dataArray)
                    } catch (e: OutOfMemoryError) {
                        // After an OutOfMemoryError a garbage collection is requested and the
                        // close dialog shown. The return skips every state change below, so the
                        // screen stays where it was until the dialog closes it.
                        System.gc()
                        handleOutOfMemory()
                        return
                    }
                    // Cut mode must be set before MSG_RESET is sent, because that switches
                    // `surface` to cutView and so the reset and redraw land on the cut surface.
                    setCutMode(true)
                    setState(STATE_CUT)
                    setProgressVisible(false)
                    handler?.sendEmptyMessage(MSG_RESET)
                }

                // On a failed load only a toast appears and the overlay is hidden; the state and
                // the active surface stay as they were.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    Toast.makeText(this@ProcessActivity, "Error: Image load failed", Toast.LENGTH_SHORT)
                        .show()
                    setProgressVisible(false)
                }

                // Nothing here keeps Glide's bitmap after onResourceReady, so there is nothing to
                // drop when Glide clears the load.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, which adds the content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // On API 34 (UPSIDE_DOWN_CAKE) and later, the screen is locked to whatever orientation it
        // is in; earlier versions are forced to portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        this.setContentView(2131492903)

        // All four required values come from extras with FacePointActivity's keys; a width or
        // height of 0 is the sign that it was not passed.
        this.inputData.dataArray = intent.getStringExtra(FacePointActivity.EXTRA_DATA_ARRAY)
        this.inputData.path = intent.getStringExtra(FacePointActivity.EXTRA_RESULT_PATH)
        this.inputData.width = intent.getIntExtra(FacePointActivity.EXTRA_WIDTH, 0)
        this.inputData.height = intent.getIntExtra(FacePointActivity.EXTRA_HEIGHT, 0)
        // The extra array is stored but is not part of the check below.
        this.inputData.extraArray = intent.getStringExtra(FacePointActivity.EXTRA_AUX_ARRAY)
        if (this.inputData.dataArray == null ||
            this.inputData.path == null ||
            this.inputData.width == 0 ||
            this.inputData.height == 0
        ) {
            // The dialog's button dismisses and finishes. The initialisation in the else branch is
            // skipped, so the handler, views and back callback are never set up on this path.
            DialogHelper.showAlert(
                this,
                0,
                2131886191,
                2131886193,
                DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    this.finish()
                })
        } else {
            // Back presses go to handleBack through the dispatcher, so what Back does depends on
            // the current state instead of always closing.
            AppGlobals.loadIntroConfig(this.applicationContext)
            this.onBackPressedDispatcher.addCallback(this) {
                handleBack()
            }
            // The consent helper is created before the views. Its callback later creates the
            // banner inside layout 2131296755.
            initConsentHelper()
            this.initOnce()
        }
    }

    override fun onResume() {
        // `banner` stays null until consent has been reported, so the first resume may find
        // nothing to resume.
        if (this.banner != null) {
            this.banner!!.resumeAds()
        }
        super.onResume()
    }

    override fun onPause() {
        if (this.banner != null) {
            this.banner!!.pauseAds(true)
        }
        super.onPause()
    }

    /**
     * Both surfaces free their bitmaps and the result surface is released before the banner is
     * destroyed and cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (resultView != null) {
            resultView!!.recycleAllBitmaps()
            resultView!!.release()
        }
        if (cutView != null) {
            cutView!!.recycleBitmaps()
        }
        if (this.banner != null) {
            this.banner!!.destroy(false)
            this.banner = null
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(2131623940, menu)
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Item 2131296325 is consumed with no action, and every other item goes to the default
        // handling.
        if (item.itemId == 2131296325) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ── Initialization ────────────────────────────────────────────────────

    private fun initOnce() {
        // The flag is set before any setup runs, so a second call returns at once even if the
        // first is still part of the same call chain.
        if (initialized) return
        initialized = true
        // Order: views first, because loadSourceImage starts at the end of initViews, then the
        // handler that its callbacks post to, then the more-apps helper.
        initViews()
        initHandler()
        initMoreApp()
    }

    private fun initConsentHelper() {
        // The consent result itself is ignored. initBanner is always called and reads consent
        // state straight from the helper.
        consentHelper = UMPGoogleAds(this, this.applicationContext,
            object : UMPGoogleAds.ConsentCallback {
                override fun onConsentResult(consent: Boolean) {
                    initBanner()
                }
            }, false)
    }

    private fun initBanner() {
        // A zero ad count means no banner is ever created, so `banner` stays null for the rest of
        // the screen's life.
        if (AppGlobals.adPage3Count == 0) return
        val bannerLayout = findViewById<LinearLayout>(2131296755)
        banner = AdManager(
            this,
            this,
            bannerLayout,
            AppGlobals.adPage3Count,
            consentHelper?.hasConsentComplete() ?: true,
            consentHelper?.hasAdsAllowed() ?: false
        )
    }

    /**
     * Decodes inputData.path, scales it like loadRawImage, and wraps it in a new MorphInfo for
     * resultView. It also runs from the reset dialog, which discards all edits.
     */
    private fun loadSourceImage() {
        setProgressVisible(true)
        Glide.with(this)
            .asBitmap()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .signature(signature)
            .load(inputData.path)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                    val outSize = AppGlobals.getOutSizeForPref(this@ProcessActivity)
                    val size = GeometryUtils.fitToSide(
                        bitmap.width, bitmap.height, outSize
                    )

                    try {
                        var resized: Bitmap
                        // As in loadRawImage, a source already at the target size is copied into a
                        // new ARGB_8888 bitmap, so MorphInfo always owns a separate bitmap.
                        if (size.x != bitmap.width || size.y != bitmap.height) {
                            resized = Bitmap.createScaledBitmap(
                                bitmap,
                                size.x, size.y, true
                            )
                        } else {
                            resized = Bitmap.createBitmap(
                                size.x, size.y,
                                Bitmap.Config.ARGB_8888
                            )
                            val canvas = Canvas(resized)
                            canvas.drawBitmap(bitmap, 0f, 0f, null)
                        }
                        // On the first load (STATE_START) the panel 2131296758 is shown, the one
                        // whose tap opens the photo picker; on any later load it is the home panel
                        // 2131296766 that STATE_HOME shows.
                        if (state == STATE_START) {
                            setPanelShown(2131296758, true)
                        } else {
                            setPanelShown(2131296766, true)
                        }
                        // The previous MorphInfo is released first, so a reset does not keep two
                        // source bitmaps in memory.
                        if (morphInfo != null) {
                            morphInfo!!.release()
                            morphInfo = null
                        }
                        // The face data string is parsed into FaceInfo2 and paired with the path
                        // and the original width and height, while the bitmap given to it is the
                        // scaled one.
                        val faceData = FaceInfo2(inputData.dataArray)
                        morphInfo = MorphInfo(
                            faceData,
                            inputData.path, inputData.width, inputData.height
                        )
                        morphInfo!!.setBitmap(resized)
                        resultView!!.setMorphInfo(morphInfo)
                        setProgressVisible(false)
                    } catch (e: OutOfMemoryError) {
                        handleOutOfMemory()
                        return
                    }
                    // Reached only when the try block finished, so the reset redraw never runs
                    // after an out-of-memory failure.
                    handler?.sendEmptyMessage(MSG_RESET)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    Toast.makeText(
                        this@ProcessActivity,
                        "Error: Image load failed",
                        Toast.LENGTH_SHORT
                    ).show()
                    setProgressVisible(false)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * This is the only place `processing` changes, so showing or hiding the overlay 2131296760
     * also turns input on or off.
     */
    fun setProgressVisible(visible: Boolean) {
        processing = visible
        if (visible) {
            findViewById<View>(2131296760).visibility = View.VISIBLE
        } else {
            findViewById<View>(2131296760).visibility = View.GONE
        }
    }

    /**
     * Decoding or editing ran out of memory: the progress is hidden and the dialog's OK closes the
     * screen, as on the crop screen.
     */
    private fun handleOutOfMemory() {
        setProgressVisible(false)
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(R.string.settings_explain)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
        builder.show()
    }

    // Makes sure the filter thumbnails exist, creating them from the preview if needed
    private fun ensureFilterThumbnails() {
        // Does nothing unless an adapter with at least one item exists.
        val filterAdapter = adapter ?: return
        if (filterAdapter.itemCount == 0) return

        val item = filterAdapter.getItem(0) ?: return

        val previewPath = viewModel.getPreviewPath(this) ?: return
        // Thumbnail files are named by plain concatenation with no separator added: a preview path
        // of "cache/prev/" and uid 105 give "cache/prev/105.jpg". Only the first item's file is
        // checked to decide whether they already exist.
        val thumbPath = previewPath + item.getUid() + ".jpg"

        if (FileUtil.fileExists(thumbPath)) {
            assignSavePaths()
            return
        }

        // Thumbnails are rendered from the result view's preview base bitmap. Without it the
        // method stops and no save paths are assigned.
        val previewBitmap = resultView?.bitmapPreviewBase ?: return

        setProgressVisible(true)
        lifecycleScope.launch(Dispatchers.Default) {
            // filterCheckPreview runs on Dispatchers.Default. The overlay is hidden and paths are
            // assigned back on Main, because both touch views.
            filterCheckPreview(filterAdapter, previewBitmap, this@ProcessActivity)
            withContext(Dispatchers.Main) {
                setProgressVisible(false)
                assignSavePaths()
            }
        }
    }

    /**
     * Every item whose thumb state is 1 gets its file path set and its state changed to 0. Items
     * in other states are left as they are, and the whole list is then redrawn.
     */
    fun assignSavePaths() {
        val filterAdapter = adapter ?: return

        val previewPath = viewModel.getPreviewPath(this) ?: return

        val n = filterAdapter.itemCount
        for (i in 0..<n) {
            val item = filterAdapter.getItem(i) ?: continue
            if (item.getThumbState() == 1) {
                // The same concatenated name as in ensureFilterThumbnails, so the path matches the
                // file checked there.
                val savePath = previewPath + item.getUid() + ".jpg"
                item.setThumbState(0)
                item.setThumbPath(savePath)
            }
        }
        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Handles the effect panel's ids 2131296802 to 2131296809 sent from onClick. Without a result
     * view nothing happens.
     */
    private fun onEffectClick(id: Int) {
        if (resultView == null) return
        when (id) {
            2131296802 -> handleBack()

            // Commits the pasted face into the base image, shows the view 2131296752, returns home
            // and has the view model prepare its cache for the new base.
            2131296805 -> {
                setUndoButtonShown(true)
                resultView!!.applyPasteToBase()
                setState(STATE_HOME)
                viewModel.prepareCache(this)
            }

            // These ids run applyEffect in the background. The slide panel 2131296761 is shown
            // only when resultView.canAdjustUser accepts the id, and hidden otherwise.
            2131296803, 2131296804, 2131296806, 2131296807, 2131296808, 2131296809 -> {
                applyEffect(id)
                setPanelSlide(2131296761, resultView!!.canAdjustUser(id))
            }

            else -> setPanelSlide(2131296761, resultView!!.canAdjustUser(id))
        }
    }

    /**
     * Handles the transform panel's ids 2131296810 to 2131296814 from onClick, using the result
     * view directly.
     */
    private fun onTransformClick(id: Int) {
        val view = resultView ?: return
        when (id) {
            2131296810 -> handleBack()
            2131296811 -> view.rotateCrdToFace()
            // Starts the paste-next step; see startProcessing.
            2131296812 -> startProcessing()
            2131296813 -> view.rotateCrd(true)
            2131296814 -> view.rotateCrd(false)
            else -> {}
        }
    }

    /**
     * Handles 2131296815 and 2131296817 to 2131296821 from onClick. 2131296816 is not a click
     * target; it is the compare touch area.
     */
    private fun onStyleClick(id: Int) {
        val view = resultView ?: return
        when (id) {
            2131296815 -> handleBack()
            2131296817 -> {
                // Cancels the style step: the view model's cache is restored and the result view
                // reset and its bitmaps freed before returning home.
                viewModel.restoreCache(this)
                resultView!!.resetAndRecycle()
                setState(STATE_HOME)
            }

            2131296818 -> {
                // Commits the pasted background, then returns home and refreshes the cache, like
                // the commit in onEffectClick.
                view.applyPasteBackground()
                setUndoButtonShown(true)
                setState(STATE_HOME)
                viewModel.prepareCache(this)
            }

            2131296819 -> loadFromFile()
            2131296820 -> applyHlsPaste()
            2131296821 -> applyOutlinePaste()
            else -> {}
        }
    }

    /**
     * Runs resultView.createPasteBitmap in the background. STATE_PROCESSING and the overlay
     * 2131296838 are shown first, and PasteNextAction's main-thread part hides that overlay again.
     */
    private fun startProcessing() {
        if (processing) return
        val view = resultView ?: return
        setState(STATE_PROCESSING)
        findViewById<View>(2131296838).visibility = View.VISIBLE
        setProgressVisible(true)
        lifecycleScope.launch(Dispatchers.Default) {
            PasteNextAction(view, this@ProcessActivity).run()
            withContext(Dispatchers.Main) {
                setProgressVisible(false)
                // MSG_RESET is sent after PasteNextApplyAction has run, because that runs inside
                // PasteNextAction.run, before this block.
                handler?.sendEmptyMessage(MSG_RESET)
            }
        }
    }

    /**
     * Handles the filter strip's buttons, which are wired straight to this method in
     * initThumbnails and so need their own check of `processing`.
     */
    private fun onBottomClick(id: Int) {
        if (processing) return
        when (id) {
            2131296508 -> handleBack()
            // Commits the selected filter, then returns home and frees the result view's working
            // bitmaps.
            2131296509 -> {
                setUndoButtonShown(true)
                applyToSelectedItem()
                setState(STATE_HOME)
                resultView?.recycleAllBitmaps()
            }

            2131296515 -> scrollThumbnails(false)
            2131296516 -> scrollThumbnails(true)
            else -> {}
        }
    }

    /**
     * Forward scrolls to the first item whose thumb state is 2, or to 0 when none is: states [0,
     * 0, 2, 2] give position 2.
     */
    private fun scrollThumbnails(forward: Boolean) {
        if (processing) return
        val filterAdapter = adapter ?: return
        val strip = thumbnails ?: return

        if (forward) {
            var scrollTo = 0
            val n = filterAdapter.itemCount
            for (i in 0..<n) {
                val item = filterAdapter.getItem(i)
                if (item != null && item.getThumbState() == 2) {
                    scrollTo = i
                    break
                }
            }
            thumbnails?.scrollToPosition(scrollTo)
            RecyclerLayoutHelper.scrollAndSelect(strip, scrollTo, filterAdapter)
        } else {
            // Backward first jumps to position 7 when the selection is past 7 (for example 12),
            // then scrolls to and selects item 0.
            val selected = filterAdapter.selectedPosition
            if (selected != -1 && selected >= 0) {
                if (selected > 7) {
                    thumbnails?.scrollToPosition(7)
                }
            }
            RecyclerLayoutHelper.scrollAndSelect(strip, 0, filterAdapter)
        }
    }

    /**
     * Saves the result bitmap to the gallery and then recycles it, which assumes
     * bitmapForSaveShare gives a new bitmap on each call. A null bitmap is reported as low memory.
     */
    private fun shareResult() {
        val bitmap = resultView!!.bitmapForSaveShare
        if (bitmap != null) {
            FileUtil.saveBitmapToGallery(this, bitmap)
            bitmap.recycle()
        } else {
            Toast.makeText(
                applicationContext,
                "Not enough memory. Please close other apps and try again. ",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Zooms the LinearLayout with this id in or out; the look of each animation lives in
     * AnimationHelper.
     */
    private fun setPanelShown(id: Int, shown: Boolean) {
        val aniLayout = findViewById<LinearLayout>(id)
        AnimationHelper.toggleZoom(aniLayout, applicationContext, shown)
    }

    /**
     * Slides the layout in or out from the right.
     */
    private fun setPanelSlide(id: Int, visible: Boolean) {
        val view = findViewById<LinearLayout>(id)
        AnimationHelper.toggleSlideRight(view, applicationContext, visible)
    }

    /**
     * Slides the layout in or out from the left.
     */
    private fun setPanelEnabled(id: Int, enabled: Boolean) {
        val aniLayout = findViewById<LinearLayout>(id)
        AnimationHelper.toggleSlideLeft(aniLayout, applicationContext, enabled)
    }

    /**
     * Fades the layout in or out.
     */
    private fun setPanelFade(id: Int, enabled: Boolean) {
        val aniLayout = findViewById<LinearLayout>(id)
        AnimationHelper.toggleFade(aniLayout, applicationContext, enabled)
    }

    /**
     * The two seek-bar containers always change together, 2131296763 sliding and 2131296762
     * fading.
     */
    private fun setSeekBarPanel(visible: Boolean) {
        setPanelSlide(2131296763, visible)
        setPanelFade(2131296762, visible)
    }

    /**
     * Changing progress here fires the seek-bar listeners, which send 50 to whichever surface the
     * current state selects. The order of resetSeekBars and setState therefore decides which
     * surface gets it.
     */
    private fun resetSeekBars() {
        if (seekBarX != null) {
            seekBarX!!.progress = 50
        }
        if (seekBarY != null) {
            seekBarY!!.progress = 50
            // The vertical bar's thumb is updated after each programmatic change, here and in
            // handleBack.
            seekBarY!!.updateThumb()
        }
    }

    /**
     * Runs lifecycleScopeEffect in the background, then on Main resets the seek bars and queues
     * MSG_EFFECT before MSG_REDRAW, so the effect is refreshed before the surface is redrawn.
     */
    private fun applyEffect(effectId: Int) {
        if (processing) return
        val view = resultView ?: return
        setProgressVisible(true)
        lifecycleScope.launch(Dispatchers.Default) {
            lifecycleScopeEffect(view, effectId, this@ProcessActivity)
            withContext(Dispatchers.Main) {
                // If the result view is gone by the time the work ends, the rest is skipped and
                // the overlay stays as it is.
                if (resultView == null) return@withContext
                resetSeekBars()
                setProgressVisible(false)
                handler?.sendEmptyMessage(MSG_EFFECT)
                handler?.sendEmptyMessage(MSG_REDRAW)
            }
        }
    }

    /**
     * Same flow as applyEffect, but it runs SkinTuneAction (createEffectBitmap, then
     * updateEffectBitmap) instead of lifecycleScopeEffect (createFilterBitmap, then
     * applyEffectBitmap).
     */
    private fun applySkinTune(effectId: Int) {
        if (processing) return
        val view = resultView ?: return
        setProgressVisible(true)
        lifecycleScope.launch(Dispatchers.Default) {
            // If createEffectBitmap returns null, SkinTuneAction returns without its own
            // main-thread step, but this block still hides the overlay and posts the refresh.
            SkinTuneAction(view, effectId, this@ProcessActivity).run()
            withContext(Dispatchers.Main) {
                if (resultView == null) return@withContext
                resetSeekBars()
                setProgressVisible(false)
                handler?.sendEmptyMessage(MSG_EFFECT)
                handler?.sendEmptyMessage(MSG_REDRAW)
            }
        }
    }

    /**
     * Runs lifecycleScopePasteHlsProcess in the background, then highlights the second paste tab
     * (2131296820) and redraws.
     */
    private fun applyHlsPaste() {
        if (processing) return
        val view = resultView ?: return
        setProgressVisible(true)
        lifecycleScope.launch(Dispatchers.Default) {
            lifecycleScopePasteHlsProcess(view, this@ProcessActivity)
            withContext(Dispatchers.Main) {
                highlightTab(2)
                setProgressVisible(false)
                handler?.sendEmptyMessage(MSG_REDRAW)
            }
        }
    }

    private fun applyOutlinePaste() {
        if (processing) return
        val view = resultView ?: return
        // Needs the view model's paste cache path; without one nothing starts and the overlay is
        // not shown.
        val path = viewModel.getPasteCachePath(this) ?: return

        setProgressVisible(true)
        lifecycleScope.launch(Dispatchers.Default) {
            // The outline paste reads from the cached paste file, then highlights the third tab
            // (2131296821).
            lifecycleScopePasteOutlineProcess(view, path, this@ProcessActivity)
            withContext(Dispatchers.Main) {
                highlightTab(3)
                setProgressVisible(false)
                handler?.sendEmptyMessage(MSG_REDRAW)
            }
        }
    }

    /**
     * Reloads the paste background from the cached file. PasteReloadApplyAction also highlights
     * tab 1 on success, and this block highlights tab 1 even when decoding failed.
     */
    private fun loadFromFile() {
        if (processing) return
        val view = resultView ?: return
        val path = viewModel.getPasteCachePath(this) ?: return

        setProgressVisible(true)
        lifecycleScope.launch(Dispatchers.Default) {
            PasteReloadAction(path, view, this@ProcessActivity).run()
            withContext(Dispatchers.Main) {
                highlightTab(1)
                setProgressVisible(false)
                handler?.sendEmptyMessage(MSG_REDRAW)
            }
        }
    }

    /**
     * Maps 2 to 2131296820, 3 to 2131296821 and any other value to 2131296819. highlightTab(5)
     * therefore marks the same tab as highlightTab(1).
     */
    fun highlightTab(type: Int) {
        val selected = when (type) {
            2 -> 2131296820
            3 -> 2131296821
            else -> 2131296819
        }
        val tabs = intArrayOf(2131296819, 2131296820, 2131296821)
        // The selected tab gets background 2131231135 and the other two 2131231134, so exactly one
        // tab is marked after each call.
        for (id in tabs) {
            if (id == selected) {
                findViewById<View>(id).setBackgroundResource(2131231135)
            } else {
                findViewById<View>(id).setBackgroundResource(2131231134)
            }
        }
    }

    /**
     * Writes the result to the share path and hands it to AppGlobals.shareImage. A failed write
     * shows the low-memory toast, and a null path does nothing.
     */
    private fun exportImage() {
        val path = FileUtil.getShareImagePath(this)
        if (path != null) {
            if (resultView!!.saveBitmapToFile(path)) {
                AppGlobals.shareImage(this, path)
            } else {
                Toast.makeText(
                    applicationContext,
                    "Not enough memory. Please close other apps and try again. ",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Called when filter or skin-tune work finishes. In STATE_STYLE it also fades in the compare
     * area 2131296754, and in every state it queues a redraw.
     */
    fun notifyDone() {
        if (state == STATE_STYLE) {
            setPanelFade(2131296754, true)
        }
        handler?.sendEmptyMessage(MSG_REDRAW)
    }

    /**
     * A tap on a filter thumbnail selects and scrolls to it, then renders the filter onto the draw
     * bitmap as a preview. The base bitmap is only changed by applyToSelectedItem.
     */
    private fun selectItem(position: Int) {
        val filterAdapter = adapter ?: return
        val item = filterAdapter.getItem(position) ?: return
        selectedIndex = position
        // Items with uid 3000 or above are FilterEngine presets. For example, uid 3001 is a preset
        // and uid 105 is not.
        val isPreset = item.getUid() >= 3000

        RecyclerLayoutHelper.scrollAndSelect(thumbnails!!, position, filterAdapter)

        // uid 1 is the entry STATE_FILTER starts on. For it the effect is copied back to the base
        // and the view repainted, with no background work.
        if (item.getUid() == 1) {
            resultView?.syncEffectToBase()
            resultView?.invalidate()
        } else {
            setProgressVisible(true)
            val bmpDraw = resultView?.bitmapDraw
            if (bmpDraw != null) {
                lifecycleScope.launch(Dispatchers.Default) {
                    // FilterPositionAction builds the filtered bitmap on Default and applies it on
                    // Main; this block then hides the overlay again and calls notifyDone.
                    FilterPositionAction(isPreset, this@ProcessActivity, item, bmpDraw).run()
                    withContext(Dispatchers.Main) {
                        setProgressVisible(false)
                        notifyDone()
                    }
                }
            }
        }
    }

    /**
     * Commits the selected filter into the base bitmap. It needs both bitmaps, a selection of 0 or
     * more, and an item whose uid is not 1.
     */
    private fun applyToSelectedItem() {
        val bmpDraw = resultView?.bitmapDraw ?: return
        val bmpBase = resultView?.bitmapBase ?: return

        if (selectedIndex < 0) return

        val item = adapter?.getItem(selectedIndex) ?: return

        if (item.getUid() == 1) return

        val isPreset = item.getUid() >= 3000
        setProgressVisible(true)

        lifecycleScope.launch(Dispatchers.Default) {
            // filterCommit receives the same preset flag as the preview path, so presets and plain
            // filters are committed in the way they were previewed.
            filterCommit(isPreset, this@ProcessActivity, item, bmpBase, bmpDraw)
            withContext(Dispatchers.Main) {
                setProgressVisible(false)
                handler?.sendEmptyMessage(MSG_REDRAW)
            }
        }
    }

    /**
     * Back depends on the state, so a press steps back one level instead of always closing; from
     * home or the start it asks to quit first.
     */
    private fun handleBack() {
        when (state) {
            STATE_HOME, STATE_START -> DialogHelper.showConfirm(
                this,
                0,
                2131886246,
                2131886247,
                DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                    this.finish()
                }
            )

            // Leaves cutting without using the cut: the cut view and result state are reset, the
            // result surface becomes active and home is shown.
            STATE_CUT -> {
                cutView?.resetView(false)
                resultView?.resetState()
                setCutMode(false)
                setState(STATE_HOME)
            }

            // From region editing or auto cut, back to region choice with the cut view reset
            // (passing true).
            STATE_EDIT, STATE_AUTO_CUT -> {
                cutView?.resetView(true)
                setState(STATE_CUT)
            }

            // From adjusting a placed cut, back into cut mode. STATE_AUTO_CUT is chosen when
            // resultView reports an effect available, otherwise STATE_EDIT, and MSG_RESET redraws
            // the cut view.
            STATE_ADJUST -> {
                setCutMode(true)
                val hasTransform = resultView!!.isEffectAvailable()
                setState(if (hasTransform) STATE_AUTO_CUT else STATE_EDIT)
                handler?.sendEmptyMessage(MSG_RESET)
            }

            // setState runs first, so the restored seek values reach resultView through the
            // STATE_ADJUST branch of the listeners.
            STATE_PROCESSING -> {
                setState(STATE_ADJUST)
                if (resultView != null) {
                    resultView!!.resetToDraw()
                    if (seekBarX != null) {
                        seekBarX!!.progress = resultView!!.getUserSeekX()
                    }
                    if (seekBarY != null) {
                        seekBarY!!.progress = resultView!!.getUserSeekY()
                        seekBarY!!.updateThumb()
                    }
                }
            }

            // Any effect, style, filter or frame panel returns home, and the result view drops its
            // working bitmaps.
            STATE_EFFECT, STATE_STYLE, STATE_FILTER, STATE_FRAME -> {
                setState(STATE_HOME)
                resultView?.resetAndRecycle()
            }

            else -> DialogHelper.showConfirm(
                this,
                0,
                2131886246,
                2131886247,
                DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                    this.finish()
                }
            )
        }
    }

    /**
     * After confirmation all edits are dropped: the view 2131296752 is hidden and the source image
     * is decoded again from inputData.path.
     */
    private fun showResetDialog() {
        DialogHelper.showConfirm(
            this,
            0,
            2131886398,
            2131886399,
            DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                setUndoButtonShown(false)
                loadSourceImage()
            }
        )
    }

    /**
     * Handles the cut panel's ids 2131296782 to 2131296796. Most choose a region and fall through
     * to the seek-bar reset and STATE_EDIT, while back, photo pick and auto cut return early.
     */
    private fun onCutToolClicked(id: Int) {
        val view = cutView ?: return
        when (id) {
            2131296782 -> view.setCutRegion(FaceLandmarkUtil.REGION_FACE)
            2131296783 -> {
                handleBack()
                return
            }

            2131296784 -> view.setCutRegion(FaceLandmarkUtil.REGION_EYES_NOSE)
            2131296785 -> view.setCutRegion(FaceLandmarkUtil.REGION_BROWS_EYES_NOSE)
            2131296786 -> view.setCutRegion(FaceLandmarkUtil.REGION_EYES)
            2131296787 -> view.setCutRegion(FaceLandmarkUtil.REGION_BROWS_EYES)
            2131296788 -> view.setCutRegion(FaceLandmarkUtil.REGION_LEFT_EYE)
            2131296789 -> view.setCutRegion(FaceLandmarkUtil.REGION_LEFT_BROW_EYE)
            2131296790 -> {
                openPhotoPicker()
                return
            }

            2131296791 -> {
                // Auto cut goes to its own state and hides the brush-undo view 2131296799, the
                // same as a brush count of 0.
                view.setCutRegion(FaceLandmarkUtil.REGION_AUTO)
                setState(STATE_AUTO_CUT)
                setUndoVisibility(0)
                return
            }

            2131296792 -> view.setCutRegion(FaceLandmarkUtil.REGION_MOUTH)
            2131296793 -> view.setCutRegion(FaceLandmarkUtil.REGION_NOSE)
            2131296794 -> view.setCutRegion(FaceLandmarkUtil.REGION_NOSE_MOUTH)
            2131296795 -> view.setCutRegion(FaceLandmarkUtil.REGION_RIGHT_EYE)
            2131296796 -> view.setCutRegion(FaceLandmarkUtil.REGION_RIGHT_BROW_EYE)
            else -> {}
        }
        // resetSeekBars runs before setState, so any listener call it triggers still sees the
        // previous state.
        resetSeekBars()
        setState(STATE_EDIT)
    }

    private fun initHandler() {
        // Messages are consumed and ignored while resultView is null. MSG_EFFECT always acts on
        // resultView, while the other two act on the current `surface`.
        this.handler = Handler(Handler.Callback { msg: Message ->
            val view = resultView ?: return@Callback true
            when (msg.what) {
                MSG_RESET -> surface!!.resetAndRedraw()
                MSG_EFFECT -> view.refreshEffect()
                MSG_REDRAW -> surface!!.redraw()
            }
            // Returning true marks each message as handled, so the Handler does no further
            // processing of it.
            true
        })
    }

    /**
     * Without both surfaces nothing changes. Cut mode hides slide panel 2131296764 and fades in
     * 2131296757, and leaving it does the reverse.
     */
    private fun setCutMode(cutMode: Boolean) {
        if (resultView == null) return
        if (cutView == null) return

        if (cutMode) {
            setPanelSlide(2131296764, false)
            setPanelFade(2131296757, true)
            // From here on MSG_RESET and MSG_REDRAW reach the cut view, until setCutMode(false).
            surface = cutView
        } else {
            setPanelSlide(2131296764, true)
            setPanelFade(2131296757, false)
            surface = resultView
        }
    }

    /**
     * The index is the cut view's brush path count; 0 hides the brush-undo view.
     */
    override fun setIndex(index: Int) {
        setUndoVisibility(index)
    }

    /**
     * A finished cut arrives here. Cut mode is left first so the later MSG_RESET redraws the
     * result view, and STATE_ADJUST is set before the seek reset so that reset reaches the result
     * view.
     */
    override fun setEditor(crd: FaceEditState) {
        setCutMode(false)
        setState(STATE_ADJUST)
        resetSeekBars()
        // The cut's edit state goes to the result view after the seek bars are at 50, so both
        // start from the same values.
        resultView?.setCutRegionData(crd)
        handler?.sendEmptyMessage(MSG_RESET)
    }

    private fun initViews() {
        // The view model's cache is prepared before any edit, so the style cancel in onStyleClick
        // always has a state to restore.
        viewModel.prepareCache(this)

        resultView = findViewById<ResultSurfaceView>(2131296836)
        resultView!!.setCallbackFacePointHit(this)
        // Out-of-memory reports from the result view use the same close dialog as decoding
        // failures.
        resultView!!.setCallbackOutOfMemory { this.handleOutOfMemory() }
        cutView = findViewById<CutSurfaceView>(2131296750)
        cutView!!.setCallbackCutSurface(this)
        // The result view is the active surface until cut mode is entered.
        surface = resultView

        findViewById<View>(2131296752).setOnClickListener(this)
        findViewById<View>(2131296753).setOnClickListener(this)
        findViewById<View>(2131296751).setOnClickListener(this)
        findViewById<View>(2131296758).setOnClickListener(this)
        findViewById<View>(2131296777).setOnClickListener(this)
        findViewById<View>(2131296778).setOnClickListener(this)
        findViewById<View>(2131296781).setOnClickListener(this)
        findViewById<View>(2131296779).setOnClickListener(this)
        findViewById<View>(2131296780).setOnClickListener(this)
        findViewById<View>(2131296783).setOnClickListener(this)
        findViewById<View>(2131296791).setOnClickListener(this)
        findViewById<View>(2131296788).setOnClickListener(this)
        findViewById<View>(2131296795).setOnClickListener(this)
        findViewById<View>(2131296793).setOnClickListener(this)
        findViewById<View>(2131296792).setOnClickListener(this)
        findViewById<View>(2131296786).setOnClickListener(this)
        findViewById<View>(2131296784).setOnClickListener(this)
        findViewById<View>(2131296794).setOnClickListener(this)
        findViewById<View>(2131296789).setOnClickListener(this)
        findViewById<View>(2131296796).setOnClickListener(this)
        findViewById<View>(2131296782).setOnClickListener(this)
        findViewById<View>(2131296787).setOnClickListener(this)
        findViewById<View>(2131296785).setOnClickListener(this)
        findViewById<View>(2131296790).setOnClickListener(this)
        findViewById<View>(2131296797).setOnClickListener(this)
        findViewById<View>(2131296799).setOnClickListener(this)
        findViewById<View>(2131296798).setOnClickListener(this)
        findViewById<View>(2131296800).setOnClickListener(this)
        findViewById<View>(2131296801).setOnClickListener(this)
        findViewById<View>(2131296810).setOnClickListener(this)
        findViewById<View>(2131296813).setOnClickListener(this)
        findViewById<View>(2131296811).setOnClickListener(this)
        findViewById<View>(2131296814).setOnClickListener(this)
        findViewById<View>(2131296812).setOnClickListener(this)
        findViewById<View>(2131296817).setOnClickListener(this)
        findViewById<View>(2131296815).setOnClickListener(this)

        val seekTouchLayout = findViewById<View>(2131296816)
        // The listener returns false, so the clickable view itself takes the press and gets its release.
        seekTouchLayout.setOnTouchListener { _: View, event: MotionEvent ->
            handleResultTouch(
                event
            )
        }

        findViewById<View>(2131296818).setOnClickListener(this)
        findViewById<View>(2131296819).setOnClickListener(this)
        findViewById<View>(2131296820).setOnClickListener(this)
        findViewById<View>(2131296821).setOnClickListener(this)
        findViewById<View>(2131296802).setOnClickListener(this)
        findViewById<View>(2131296807).setOnClickListener(this)
        findViewById<View>(2131296808).setOnClickListener(this)
        findViewById<View>(2131296804).setOnClickListener(this)
        findViewById<View>(2131296809).setOnClickListener(this)
        findViewById<View>(2131296803).setOnClickListener(this)
        findViewById<View>(2131296806).setOnClickListener(this)
        findViewById<View>(2131296805).setOnClickListener(this)
        findViewById<View>(2131296826).setOnClickListener(this)
        findViewById<View>(2131296828).setOnClickListener(this)
        findViewById<View>(2131296830).setOnClickListener(this)
        findViewById<View>(2131296825).setOnClickListener(this)
        findViewById<View>(2131296831).setOnClickListener(this)
        findViewById<View>(2131296829).setOnClickListener(this)
        findViewById<View>(2131296827).setOnClickListener(this)

        val actionTouchLayout = findViewById<View>(2131296754)
        actionTouchLayout.setOnTouchListener { _: View, event: MotionEvent ->
            handleResultTouch(
                event
            )
        }

        findViewById<View>(2131296822).setOnClickListener(this)
        findViewById<View>(2131296823).setOnClickListener(this)
        findViewById<View>(2131296824).setOnClickListener(this)

        seekBarX = findViewById<SeekBar>(2131296834)
        // Each change, from the user or from code, goes to the cut view in STATE_EDIT or to the
        // result view in STATE_ADJUST; in every other state it is ignored.
        seekBarX!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                when (state) {
                    STATE_EDIT -> if (cutView != null) {
                        cutView!!.setUserSizeX(progress)
                    }

                    STATE_ADJUST -> if (resultView != null) {
                        resultView!!.setUserSizeX(progress)
                    }

                    else -> {}
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        seekBarY = findViewById<VerticalSeekBar>(2131296835)
        // Works like the horizontal bar but sets the Y size.
        seekBarY!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                when (state) {
                    STATE_EDIT -> if (cutView != null) {
                        cutView!!.setUserSizeY(progress)
                    }

                    STATE_ADJUST -> if (resultView != null) {
                        resultView!!.setUserSizeY(progress)
                    }

                    else -> {}
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        effectSeekBar = findViewById<SeekBar>(2131296833)
        // Only STATE_EFFECT passes the value on; after an effect is applied, effect progress is
        // pushed through this listener alone.
        effectSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                when (state) {
                    STATE_EFFECT -> if (resultView != null) {
                        resultView!!.setEffectUserProgress(progress)
                    }

                    else -> {}
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // The thumbnails are set up before the first source load starts, so the adapter exists
        // when the image arrives.
        initThumbnails()
        loadSourceImage()
    }

    // Shows the original image while the compare area is pressed
    private fun handleResultTouch(event: MotionEvent): Boolean {
        // Nothing happens while processing. The action is masked so that extra pointer index bits
        // do not hide DOWN and UP, and the flag stays on from press to release.
        if (resultView != null && !processing) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    resultView!!.setAbFlag(true)
                }

                MotionEvent.ACTION_UP -> {
                    resultView!!.setAbFlag(false)
                }

                else -> {}
            }
        }
        return false
    }

    /**
     * INVISIBLE rather than GONE keeps the toolbar layout from shifting. `controlsShown` keeps the
     * choice for when updateToolbar runs again.
     */
    private fun setUndoButtonShown(visible: Boolean) {
        controlsShown = visible
        if (visible) {
            findViewById<View>(2131296752).visibility = View.VISIBLE
        } else {
            findViewById<View>(2131296752).visibility = View.INVISIBLE
        }
    }

    private fun initThumbnails() {
        // These buttons skip onClick and call onBottomClick directly with their own id.
        findViewById<View>(2131296508).setOnClickListener { _: View ->
            this.onBottomClick(
                2131296508
            )
        }
        findViewById<View>(2131296516).setOnClickListener { _: View ->
            this.onBottomClick(
                2131296516
            )
        }
        findViewById<View>(2131296515).setOnClickListener { _: View ->
            this.onBottomClick(
                2131296515
            )
        }
        findViewById<View>(2131296509).setOnClickListener { _: View ->
            this.onBottomClick(
                2131296509
            )
        }

        val clickListener = object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Thumbnail taps are ignored while work runs, and long presses do nothing.
                if (processing) return
                selectItem(position)
            }

            override fun onItemLongClick(view: View?, position: Int) {
            }
        }
        // The adapter starts with an empty list that FilterCatalog.fill then fills, so the number
        // of items is set by the catalog.
        val list: MutableList<FilterParams?> = mutableListOf()
        val skinCode = viewModel.getSkinCode()
        val filterAdapter = FilterAdapter(
            this,
            2131492950,
            2131296511,
            2131296512,
            list,
            105,
            skinCode
        )
        adapter = filterAdapter
        FilterCatalog.fill(filterAdapter)
        thumbnails = findViewById<RecyclerView>(2131296513)
        thumbnails?.adapter = adapter
        // The snapping layout and the touch listener are added after the adapter is attached.
        RecyclerLayoutHelper.setupSnappingLayout(thumbnails!!, this.windowManager, this)
        if (thumbnails != null) {
            thumbnails!!.addOnItemTouchListener(RecyclerItemClickListener(this, thumbnails!!, clickListener))
        }
        radiusSeekBar = findViewById<SeekBar>(2131296514)
        // Progress is set before the listener is attached, so this first value does not reach the
        // result view.
        radiusSeekBar?.progress = radius
        radiusSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Each change, in any state, sets the result view's filter progress and repaints it.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                resultView?.setFilterProgressValue(progress)
                resultView?.invalidate()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * Showing needs the strip 2131296759 to be GONE and showAd to report content, so an empty list
     * leaves it hidden. Hiding acts only when the strip is VISIBLE, so repeated calls do not
     * restart the animation.
     */
    private fun setMoreAppVisible(visible: Boolean) {
        val layout = findViewById<LinearLayout>(2131296759)
        if (visible) {
            if (layout.visibility == View.GONE) {
                val isAvailable =
                    moreApp!!.showAd(layout, AppGlobals.extraAppsList, resources.getString(2131886296))
                if (isAvailable) {
                    val anim = AnimationUtils.loadAnimation(
                        this.applicationContext, R.anim.slide_up_in
                    )
                    // The visibility changes before the animation starts, so the view is in its
                    // final state while it animates.
                    layout.visibility = View.VISIBLE
                    layout.startAnimation(anim)
                }
            }
        } else {
            if (layout.visibility == View.VISIBLE) {
                val anim = AnimationUtils.loadAnimation(
                    this.applicationContext, R.anim.slide_down_out
                )
                layout.visibility = View.GONE
                layout.startAnimation(anim)
            }
        }
    }

    private fun initMoreApp() {
        this.moreApp = MoreAppView(this, this)
        // Every event from the more-apps view is ignored; the listener takes three strings and
        // uses none.
        this.moreApp!!.setListener { _: String?, _: String?, _: String? -> }
    }

    /**
     * Grant and denial both continue the same setup, and initOnce's flag turns any call after the
     * first into a no-op.
     */
    override fun onPermissionGranted(requestCode: Int) {
        initOnce()
    }

    override fun onPermissionDenied(requestCode: Int) {
        initOnce()
    }

    override fun onFacePointHit(pointIndex: Int) {
    }

    /**
     * With a count of 0 the view 2131296799 is hidden; any other count shows it.
     */
    private fun setUndoVisibility(brushPathCount: Int) {
        if (brushPathCount == 0) {
            findViewById<View>(2131296799).visibility = View.INVISIBLE
        } else {
            findViewById<View>(2131296799).visibility = View.VISIBLE
        }
    }

    /**
     * Order matters: every panel is hidden first (including the home one), then the new state's
     * panel is shown, and the toolbar and title are updated last.
     */
    // The JVM name keeps it apart from the setter of `state`.
    @JvmName("applyState")
    private fun setState(value: Int) {
        // The field is written first, so anything resetPanels or the when-branches call already
        // sees the new state.
        state = value
        resetPanels(true)
        when (state) {
            STATE_HOME -> {
                setPanelShown(2131296766, true)
            }

            STATE_CUT -> {
                setPanelShown(2131296767, true)
            }

            STATE_EDIT -> {
                setPanelShown(2131296769, true)
                setSeekBarPanel(true)
            }

            STATE_ADJUST -> {
                setPanelShown(2131296771, true)
                setSeekBarPanel(true)
            }

            STATE_EFFECT -> {
                setPanelShown(2131296770, true)

                resultView?.applyEffectMode(STATE_EFFECT)
            }

            STATE_STYLE -> {
                setPanelShown(2131296775, true)

                resultView?.applyEffectMode(STATE_STYLE)
            }

            STATE_FILTER -> {
                setPanelShown(2131296773, true)

                // Entering the filter panel resets the result view to the default strength and uid
                // 1 and clears the selection before checking the thumbnail files.
                resultView?.applyEffectMode(STATE_FILTER)
                resultView?.setFilterProgressValue(radius)
                resultView?.setFilterUid(1)
                selectedIndex = -1
                ensureFilterThumbnails()
            }

            STATE_FRAME -> {
                // The frame state also shows the more-apps strip, which resetPanels hides on every
                // other change.
                setMoreAppVisible(true)
                setPanelShown(2131296774, true)
            }

            // STATE_START and STATE_PROCESSING have no panel here; startProcessing shows its own
            // overlay.
            STATE_AUTO_CUT -> setPanelShown(2131296768, true)
            else -> {}
        }
        updateToolbar(state)
    }

    /**
     * Home shows 2131296840, 2131296753 and, if `controlsShown`, 2131296752, and hides 2131296751
     * and 2131296776. Every other state does the reverse and removes 2131296752 completely.
     */
    private fun updateToolbar(state: Int) {
        if (state == STATE_HOME) {
            findViewById<View>(2131296751).visibility = View.GONE
            findViewById<View>(2131296776).visibility = View.GONE
            findViewById<View>(2131296840).visibility = View.VISIBLE

            if (controlsShown) {
                findViewById<View>(2131296752).visibility = View.VISIBLE
            } else {
                findViewById<View>(2131296752).visibility = View.INVISIBLE
            }
            findViewById<View>(2131296753).visibility = View.VISIBLE
        } else {
            findViewById<View>(2131296752).visibility = View.GONE
            findViewById<View>(2131296753).visibility = View.GONE

            findViewById<View>(2131296840).visibility = View.GONE
            findViewById<View>(2131296751).visibility = View.VISIBLE
            findViewById<View>(2131296776).visibility = View.VISIBLE
        }

        // The default title 2131886442 covers STATE_HOME, STATE_START, STATE_CUT and
        // STATE_AUTO_CUT.
        var id = 2131886442
        when (state) {
            STATE_EDIT -> id = 2131886443
            STATE_ADJUST -> id = 2131886444
            STATE_PROCESSING -> id = 2131886441
            STATE_EFFECT -> id = 2131886447
            STATE_STYLE -> id = 2131886449
            STATE_FILTER -> id = 2131886446
            STATE_FRAME -> id = 2131886448
        }
        setTitleText(id)
    }

    /**
     * The title goes into an auto-resizing text view, so long strings shrink to fit.
     */
    private fun setTitleText(resId: Int) {
        val title = resources.getString(resId)
        val tv = findViewById<AutoResizeTextView>(2131296839)
        tv.text = title
    }

    /**
     * With `includeHome` false the home panel is left as it is. Every call here passes true.
     */
    private fun resetPanels(includeHome: Boolean) {
        if (includeHome) {
            // The home panel is hidden first, so a state other than home shows none of its
            // controls.
            setPanelShown(2131296766, false)
        }
        setPanelShown(2131296758, false)
        setPanelShown(2131296767, false)
        setPanelShown(2131296769, false)
        setPanelShown(2131296768, false)
        setSeekBarPanel(false)
        setPanelShown(2131296771, false)
        setPanelShown(2131296772, false)
        setPanelShown(2131296770, false)
        setPanelShown(2131296775, false)
        setPanelFade(2131296754, false)
        setPanelSlide(2131296761, false)
        setPanelShown(2131296773, false)
        setPanelShown(2131296774, false)
        // The compare area, the filter panel and the more-apps strip are hidden too, so none of
        // them stays visible after a state change.
        setMoreAppVisible(false)
    }

    /**
     * Every tap is dropped while `processing` is true. The when-branches are checked in order, so
     * the single ids 2131296797 to 2131296801 lie between the cut and effect ranges and never
     * reach a range.
     */
    override fun onClick(v: View) {
        if (processing) return

        when (v.id) {
            2131296758 -> this.openPhotoPicker()
            2131296751 -> handleBack()
            2131296752 -> showResetDialog()
            2131296753 -> setState(STATE_FRAME)

            // Enters cutting from home: cut mode first so the reset redraw reaches the cut view,
            // then the cut view is reset (false) and its panel shown.
            2131296777 -> {
                setCutMode(true)
                cutView?.resetView(false)
                setState(STATE_CUT)
                handler?.sendEmptyMessage(MSG_RESET)
            }

            2131296778 -> setState(STATE_EFFECT)
            2131296779 -> setState(STATE_FILTER)
            2131296780 -> setState(STATE_FRAME)
            2131296781 -> setState(STATE_STYLE)

            in 2131296782..2131296796 -> onCutToolClicked(
                v.id
            )

            2131296797 -> handleBack()

            2131296798 -> {
                // A cut that is not accepted shows a message dialog; id 2131296801 commits the
                // same way without a message.
                if (!cutView!!.commitCut()) {
                    DialogHelper.showMessage(this, 0, 2131886134, 2131886368)
                }
            }

            2131296799 -> {
                // clearBrush returns the brush count that remains, which decides whether the undo
                // view stays shown.
                val visibility = cutView!!.clearBrush()
                setUndoVisibility(visibility)
            }

            2131296800 -> handleBack()

            2131296801 -> cutView!!.commitCut()

            in 2131296802..2131296809 -> this.onEffectClick(
                v.id
            )

            in 2131296810..2131296814 -> this.onTransformClick(
                v.id
            )

            2131296815, in 2131296817..2131296821 -> this.onStyleClick(
                v.id
            )

            2131296822 -> setState(STATE_HOME)

            2131296823 -> {
                // AppGlobals.currentSizeIndex goes up after every save or share tap, whether or
                // not the output was written.
                shareResult()
                AppGlobals.currentSizeIndex++
            }

            2131296824 -> {
                exportImage()
                AppGlobals.currentSizeIndex++
            }

            // The skin-tune ids run the SkinTuneAction path, not the lifecycleScopeEffect one that
            // onEffectClick uses.
            2131296825, 2131296828, 2131296829, 2131296830, 2131296831 -> this.applySkinTune(
                v.id
            )

            2131296826 -> handleBack()

            // Commits the skin-tune result into the base, shows the view 2131296752 and refreshes
            // the cache, like the other commit buttons.
            2131296827 -> {
                setState(STATE_HOME)
                setUndoButtonShown(true)
                resultView?.applyEffectToBase()
                viewModel.prepareCache(this)
            }

            else -> {}
        }
    }

    /**
     * Mutable holder for one image and its face data. It is an inner class, so each instance keeps
     * a reference to the activity; a width or height of 0 means the value was not supplied.
     */
    inner class InputData {
        var path: String? = null
        var dataArray: String? = null
        var width = 0
        var height = 0
        var extraArray: String? = null
    }

    /**
     * Function0 wrapper that returns the activity's default ViewModel factory when called.
     */
    class ViewModelFactoryProvider(
        private val activity: ComponentActivity
    ) : Function0<ViewModelProvider.Factory> {
        override fun invoke(): ViewModelProvider.Factory {
            val viewModelFactory = activity.defaultViewModelProviderFactory
            return viewModelFactory
        }
    }
    /**
     * Function0 wrapper that returns the activity's ViewModelStore when called.
     */
    class ViewModelStoreProvider(
        private val activity: ComponentActivity
    ) : Function0<ViewModelStore> {
        override fun invoke(): ViewModelStore {
            val viewModelStore = activity.viewModelStore
            return viewModelStore
        }
    }
    /**
     * Returns the producer's extras, or the activity's default creation extras when there is no
     * producer or it returns null.
     */
    class CreationExtrasProvider(
        private val producer: (() -> CreationExtras?)?,
        private val activity: ComponentActivity
    ) : Function0<CreationExtras> {
        override fun invoke(): CreationExtras {
            val creationExtras = producer?.invoke()
            if (creationExtras == null) {
                val default = activity.defaultViewModelCreationExtras
                return default
            }

            return creationExtras
        }
    }
    /**
     * Builds a filtered copy of `bitmap` on the calling dispatcher, then applies it on Main. A
     * preset that yields null ends the action with no main-thread step.
     */
    class FilterPositionAction(
        private val usePreset: Boolean,
        private val activity: ProcessActivity,
        private val params: filter.FilterParams,
        private val bitmap: Bitmap
    ) {
        suspend fun run() {
            val value = if (usePreset) {
                // preset filter ids are offset by 3000
                filter.FilterEngine.createPresetBitmap(
                    activity,
                    params.uid - 3000,
                    activity.viewModel,
                    bitmap
                )
            } else {
                // A plain filter writes into a new ARGB_8888 bitmap of the same size, using the
                // item's brightness, contrast, saturation and gamma; the source bitmap stays
                // unchanged.
                val filtered = Bitmap.createBitmap(
                    bitmap.width,
                    bitmap.height,
                    Bitmap.Config.ARGB_8888
                )
                val processing = AppGlobals.getProcessing()
                processing.applyFilter(
                    bitmap, filtered,
                    params.brightness,
                    params.contrast,
                    params.saturation,
                    params.gamma
                )
                filtered
            }
            if (value == null) {
                return
            }
            withContext(Dispatchers.Main) {
                FilterPositionApplyAction(activity, value, usePreset, params).run()
            }
        }

        /**
         * Applies a finished filter bitmap on the main thread: it becomes the effect-mode bitmap,
         * the overlay is hidden and the slider and filter values are updated.
         */
        class FilterPositionApplyAction(
            private val activity: ProcessActivity,
            private val bitmap: Bitmap,
            private val usePreset: Boolean,
            private val params: filter.FilterParams
        ) {
            fun run() {
                val result = activity.resultView
                if (result != null) {
                    result.setEffectModeBitmap(bitmap)
                }
                activity.setProgressVisible(false)
                val seek = activity.radiusSeekBar
                if (seek != null) {
                    // Presets set the slider to maxSize (100) and other filters to radius (65), so
                    // picking uid 3001 leaves the slider at 100 and uid 105 leaves it at 65.
                    seek.progress = if (usePreset) activity.maxSize else activity.radius
                }
                val result_filter = activity.resultView
                if (result_filter != null) {
                    val seek_filter = activity.radiusSeekBar
                    // The result view gets whatever the slider now shows, or `radius` when there
                    // is no slider, so the filter and slider agree.
                    result_filter.setFilterProgressValue(
                        if (seek_filter != null) seek_filter.progress else activity.radius
                    )
                }
                val result_uid = activity.resultView
                if (result_uid != null) {
                    // The uid is stored last, so a later commit in applyToSelectedItem can tell
                    // which filter is on show.
                    result_uid.setFilterUid(params.uid)
                }
                val result_invalidate = activity.resultView
                if (result_invalidate != null) {
                    result_invalidate.invalidate()
                }
            }
        }
    }
    /**
     * Decodes the cached paste file on the calling dispatcher, then switches to Main, even when
     * decoding returned null.
     */
    class PasteReloadAction(
        private val path: String,
        private val resultView: ResultSurfaceView,
        private val activity: ProcessActivity
    ) {
        suspend fun run() {
            val bitmap = FileUtil.decodeBitmap(path)
            withContext(Dispatchers.Main) {
                PasteReloadApplyAction(bitmap, resultView, activity).run()
            }
        }

        /**
         * On success the decoded bitmap becomes the paste background and tab 1 is highlighted; on
         * failure a toast appears. The overlay is hidden in both cases.
         */
        class PasteReloadApplyAction(
            private val bitmap: Bitmap?,
            private val resultView: ResultSurfaceView,
            private val activity: ProcessActivity
        ) {
            fun run() {
                if (bitmap != null) {
                    resultView.setBitmapPasteBackground(bitmap)
                    resultView.invalidate()
                    activity.highlightTab(1)
                } else {
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.toast_load_paste_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                activity.setProgressVisible(false)
            }
        }
    }
    /**
     * Renders the paste bitmap on the calling dispatcher and always switches to Main, where a null
     * result is handled as a failure.
     */
    class PasteNextAction(
        private val resultView: ResultSurfaceView,
        private val activity: ProcessActivity
    ) {
        suspend fun run() {
            val bitmap = resultView.createPasteBitmap()
            withContext(Dispatchers.Main) {
                PasteNextApplyAction(bitmap, activity, resultView).run()
            }
        }

        /**
         * On success the bitmap is saved as WebP at the view model's path, replacing any older
         * file, and becomes the paste background with the result view set to adjust.
         */
        class PasteNextApplyAction(
            private val bitmap: Bitmap?,
            private val activity: ProcessActivity,
            private val resultView: ResultSurfaceView
        ) {
            fun run() {
                if (bitmap != null) {
                    val path = activity.viewModel.buildPath(activity)
                    // The old file is removed before saving, so the path holds only the newest
                    // paste.
                    FileUtil.deleteFile(path)
                    FileUtil.saveWebp(path, bitmap)
                    resultView.setBitmapPasteBackground(bitmap)
                    resultView.setStateAdjust()
                    activity.findViewById<View>(R.id.loading_overlay).setVisibility(View.GONE)
                    // Success leaves the activity in STATE_PROCESSING and shows the success panel
                    // and status text. Back from there returns to STATE_ADJUST through handleBack.
                    activity.setPanelShown(R.id.success_panel, true)
                    activity.findViewById<TextView>(R.id.result_status).setText(R.string.status_paste_ready)
                    val handler = activity.handler
                    if (handler != null) {
                        // MSG_EFFECT is sent only after a successful save.
                        handler.sendEmptyMessage(MSG_EFFECT)
                    }
                    activity.highlightTab(1)
                } else {
                    // Failure hides the loading overlay and returns the screen to STATE_ADJUST so
                    // the placement can be changed and tried again.
                    activity.findViewById<View>(R.id.loading_overlay).setVisibility(View.GONE)
                    activity.setState(STATE_ADJUST)
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.toast_next_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                activity.setProgressVisible(false)
            }
        }
    }
    /**
     * Creates the skin-tune bitmap on the calling dispatcher. A null result ends the action with
     * no main-thread step.
     */
    class SkinTuneAction(
        private val resultView: ResultSurfaceView,
        private val effectId: Int,
        private val activity: ProcessActivity
    ) {
        suspend fun run() {
            val value = resultView.createEffectBitmap(effectId) ?: return
            withContext(Dispatchers.Main) {
                SkinTuneApplyAction(resultView, value, activity).run()
            }
        }

        class SkinTuneApplyAction(
            private val resultView: ResultSurfaceView,
            private val bitmap: Bitmap,
            private val activity: ProcessActivity
        ) {
            fun run() {
                // The bitmap is recycled right after updateEffectBitmap returns, so that call must
                // not keep it for later drawing.
                resultView.updateEffectBitmap(bitmap)
                bitmap.recycle()
                activity.setProgressVisible(false)
                activity.notifyDone()
            }
        }
    }

    companion object {
        /**
         * The state codes are plain ints. STATE_EFFECT, STATE_STYLE and STATE_FILTER are also
         * passed to resultView.applyEffectMode, so the surface receives these same values.
         */
        const val STATE_HOME = 0
        const val STATE_START = 1
        const val STATE_CUT = 2
        const val STATE_EDIT = 3
        const val STATE_ADJUST = 4
        const val STATE_PROCESSING = 5
        const val STATE_EFFECT = 6
        const val STATE_STYLE = 7
        const val STATE_FILTER = 8
        const val STATE_FRAME = 9
        const val STATE_AUTO_CUT = 10
        /**
         * Handler message codes, handled in initHandler in the order they are sent: reset, refresh
         * the effect, redraw.
         */
        const val MSG_RESET = 0
        const val MSG_EFFECT = 1
        const val MSG_REDRAW = 2
    }
}
