/*
 * Lets the user place and adjust facial contour points on an image file and returns them to the
 * calling activity. onCreate reads the path extra, then sets up the consent helper and the views.
 * Glide decodes the file, the bitmap is fitted to the preferred output size, and ML Kit picks the
 * face nearest the image center, falling back to default face info when nothing usable is found.
 * The FacePointImageView holds the points and the current view mode (eye, mouth, paste), and that
 * mode decides the button labels, the hints and what the restore, done and help buttons do. The
 * touch pad forwards drags to move the selected point. Done either moves to another mode or, when
 * toggleViewMode returns false, commits the editor and returns the path, point data, bitmap size
 * and aux data with RESULT_OK.
 */
package com.velvitia.face.paste

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Key
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.velvitia.base.faceinfo.FaceInfo2
import com.velvitia.base.textview.AutoResizeTextView
import com.velvitia.face.paste.facepoint.FaceContourBuilder2
import com.velvitia.face.paste.facepoint.FacePointHitListener
import com.velvitia.face.paste.facepoint.FacePointImageView
import com.velvitia.face.paste.facepoint.FacePointListener
import com.velvitia.face.paste.facepoint.TouchPadView
import com.velvitia.face.paste.util.AdManager
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.GeometryUtils
import com.velvitia.face.paste.util.UMPGoogleAds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 이미지에서 얼굴 점을 찾아 편집하게 하고, 결과 좌표와 보조 데이터를 호출자에게 넘기는 화면.
 */
class FacePointActivity : PermissionActivity(), View.OnClickListener, FacePointListener,
    FacePointHitListener {
    // 불러올 원본 이미지 경로
    var path: String? = null

    // 얼굴 점을 표시하고 편집하는 이미지뷰
    var imageView: FacePointImageView? = null

    // 얼굴 점 이동용 터치패드(점이 선택됐을 때만 보임)
    var touchPad: TouchPadView? = null

    // 출력 크기에 맞춘 비트맵
    var bitmap: Bitmap? = null
    /**
     * True from initViews until applyFaceInfo shows the processed image; onClick ignores every
     * button while it is set, so no mode action can run before the bitmap and face info exist.
     */
    var loading = false

    // 화면 하단 광고 패널
    var adManager: AdManager? = null
    /**
     * Created in initConsentHelper; initAdBanner reads its consent state when it builds the ad
     * panel.
     */
    private var consentHelper: UMPGoogleAds? = null

    // 이미지 로딩 캐시 무효화 키
    var signature: Key = ObjectKey(SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date()))

    /**
     * Set by the detection callbacks and read in applyFaceInfo, which enters paste mode only when
     * a face contour was actually extracted.
     */
    var faceFound = false

    // 결과(좌표+보조데이터)를 조립해 호출자에 넘긴다.
    private fun finishWithResult() {
        val imageView = this.imageView
        val bitmap = this.bitmap
        val editor = imageView?.faceEditor
        // If any piece is missing, the user sees a toast and the activity stays open, so no
        // partial result is returned.
        if (imageView == null || bitmap == null || bitmap.isRecycled || editor == null) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show()
            return
        }

        // Both calls run before dataArray and auxArray are read, so the returned arrays are taken
        // after the size update and the commit.
        imageView.updateFaceInfoSize()
        editor.commit()

        val intent = Intent().apply {
            putExtra(EXTRA_RESULT_PATH, path)
            putExtra(EXTRA_DATA_ARRAY, editor.dataArray())
            // Width and height are those of the fitted bitmap that was passed to detection, not
            // those of the original file.
            putExtra(EXTRA_WIDTH, bitmap.width)
            putExtra(EXTRA_HEIGHT, bitmap.height)
            putExtra(EXTRA_AUX_ARRAY, editor.auxArray())
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Used when there is no path or Glide fails; the caller gets RESULT_CANCELED and no data.
     */
    private fun finishWithError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Intent extra 키.
     */
    companion object {
        const val EXTRA_PATH = "path"
        /**
         * Same key string as EXTRA_PATH, so the caller reads the returned path under the key it
         * used to send it.
         */
        const val EXTRA_RESULT_PATH = "path"

        // 결과 좌표/크기/보조데이터를 호출자에게 넘길 때 쓰는 extra 키
        const val EXTRA_DATA_ARRAY = "data_array"
        const val EXTRA_WIDTH = "width"
        const val EXTRA_HEIGHT = "height"
        const val EXTRA_AUX_ARRAY = "extra_array"
    }

    override fun onPermissionGranted(requestCode: Int) {
    }

    override fun onPermissionDenied(requestCode: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // On API 34 and later the activity locks to whatever orientation it starts in; older
        // versions are forced to portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        } else {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_face_point)
        this.path = getIntent().getStringExtra(EXTRA_PATH)
        // Returning here skips the consent helper and the view setup, so imageView and adManager
        // stay null; onDestroy, onPause and onResume cope with this through safe calls.
        if (this.path == null) {
            finishWithError("Error : path")
            return
        }

        initConsentHelper()
        initViews()
    }

    override fun onDestroy() {
        // The view drops its bitmap before the bitmap is recycled, so it is not left drawing a
        // recycled bitmap.
        imageView?.setImageBitmap(null)
        imageView?.releaseBitmap()
        bitmap?.let {
            if (!it.isRecycled) it.recycle()
        }
        adManager?.destroy(false)
        super.onDestroy()
    }

    override fun onPause() {
        adManager?.pauseAds(true)
        super.onPause()
    }

    override fun onResume() {
        adManager?.resumeAds()
        super.onResume()
    }

    // 뷰 클릭 리스너와 터치패드 드래그 콜백을 연결하고 이미지를 불러온다.
    private fun initViews() {
        // All three buttons go through onClick, which dispatches by view id.
        findViewById<View>(R.id.button_restore).setOnClickListener(this)
        findViewById<View>(R.id.button_done).setOnClickListener(this)
        findViewById<View>(R.id.button_setting).setOnClickListener(this)
        touchPad = findViewById(R.id.touch_pad)
        touchPad?.setCallbackOnDrag(this)
        imageView = findViewById(R.id.image_view)
        imageView?.setCallbackFacePointHit(this)
        imageView?.setCallbackOutOfMemory {
            showPermissionDeniedDialog()
        }
        // Shows the progress bar and sets loading, which blocks button clicks until applyFaceInfo
        // clears it.
        setLoadingVisible(true)
        loadImage()
        updateButtons()
    }

    // 완료 버튼: 뷰 모드가 바뀌면 화면을 갱신하고, 아니면 결과를 넘기고 종료한다.
    private fun handlePrimaryAction() {
        val imageView = this.imageView
        val bitmap = this.bitmap
        if (imageView == null || bitmap == null || bitmap.isRecycled) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show()
            return
        }

        // A true result means the view switched to another mode, so help and labels are refreshed;
        // a false result ends the screen with the result.
        if (imageView.toggleViewMode()) {
            imageView.showHelpIfNeeded(applicationContext, this, this)
            updateButtons()
        } else {
            finishWithResult()
        }
    }

    // 되돌리기 버튼: 모드 0이면 취소 후 종료, 그 밖에는 원본으로 되돌린다.
    private fun handleSecondaryAction() {
        val imageView = this.imageView ?: return
        // Any mode other than the three listed does nothing.
        when (imageView.getCurrentViewMode()) {
            FacePointImageView.MODE_EYE -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

            FacePointImageView.MODE_MOUTH -> {
                imageView.restoreEyeMode()
                imageView.showHelpIfNeeded(applicationContext, this, this)
                updateButtons()
            }

            FacePointImageView.MODE_PASTE -> {
                // The touch pad is hidden only when leaving paste mode; the mouth branch leaves
                // its visibility as it is.
                findViewById<View>(R.id.touch_pad).visibility = View.GONE
                imageView.restoreEyeMode()
                imageView.showHelpIfNeeded(applicationContext, this, this)
                updateButtons()
            }
        }
    }

    // 붙여넣기 모드를 시작하고 버튼 라벨을 다시 맞춘다.
    private fun enterPasteMode() {
        val imageView = this.imageView
        val bitmap = this.bitmap
        if (imageView == null || bitmap == null || bitmap.isRecycled) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show()
            return
        }

        // Called automatically from applyFaceInfo when a face was found; no button in this class
        // calls it directly.
        imageView.startPasteMode()
        updateButtons()
    }

    // 도움말 버튼: 현재 뷰 모드에 맞는 도움말 또는 CoverActivity 를 띄운다.
    private fun openHelp() {
        val imageView = this.imageView ?: return
        when (imageView.getCurrentViewMode()) {
            FacePointImageView.MODE_EYE -> {
                val intent = Intent(this, HelpActivity::class.java)
                intent.putExtra(HelpActivity.HELP_TYPE_KEY, HelpActivity.TYPE_PASTE)
                startActivity(intent)
            }

            FacePointImageView.MODE_MOUTH -> {
                val intent = Intent(this, HelpActivity::class.java)
                intent.putExtra(HelpActivity.HELP_TYPE_KEY, HelpActivity.TYPE_OTHER)
                startActivity(intent)
            }

            FacePointImageView.MODE_PASTE -> {
                val intent = Intent(this, CoverActivity::class.java)
                startActivity(intent)
            }
        }
    }

    // 로딩 중이 아니면 눌린 버튼에 맞는 동작을 실행한다.
    override fun onClick(view: View) {
        // Taps that arrive during loading are dropped, not queued.
        if (this.loading) {
            return
        }

        when (view.id) {
            R.id.button_restore -> handleSecondaryAction()
            R.id.button_done -> handlePrimaryAction()
            R.id.button_setting -> openHelp()
        }
    }

    private fun setLoadingVisible(visible: Boolean) {
        this.loading = visible
        if (visible) {
            findViewById<View>(R.id.progress_bar).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.progress_bar).visibility = View.GONE
        }
    }

    // 터치패드가 드래그될 때 이미지뷰 쪽 얼굴 point 를 실시간으로 움직인다.
    override fun onPointMoved(x: Float, y: Float) {
        // The pad's x and y are passed through unchanged on each call, so the selected point
        // follows the drag as it happens.
        imageView?.moveFacePoint(x, y)
    }

    // 안내 문구를 바꾼다.
    private fun setHintText(resId: Int) {
        val text = resources.getString(resId)
        val view = findViewById<AutoResizeTextView>(R.id.text_hint)
        view.text = text
    }

    // Glide 로 원본을 불러와 출력 크기에 맞춘 뒤 얼굴 검출을 시작한다.
    private fun loadImage() {
        Glide.with(this)
            .asBitmap()
            .format(DecodeFormat.PREFER_RGB_565)
            .signature(this.signature)
            .load(this.path)
            .into(object : CustomTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        // The preferred output size and the source dimensions go into fitToSide,
                        // which gives the target width and height in fitSize.x and fitSize.y.
                        val outSize = AppGlobals.getOutSizeForPref(this@FacePointActivity)
                        val fitSize = GeometryUtils.fitToSide(
                            resource.width,
                            resource.height,
                            outSize
                        )
                        // At equal size, a mutable RGB_565 copy gives the activity its own bitmap,
                        // separate from the one Glide manages; otherwise a filtered scaled bitmap
                        // of the fitted size is made. Either way, onDestroy can recycle the result
                        // without touching Glide's resource.
                        bitmap = if (fitSize.x == resource.width && fitSize.y == resource.height) {
                            resource.copy(Bitmap.Config.RGB_565, true)
                        } else {
                            Bitmap.createScaledBitmap(resource, fitSize.x, fitSize.y, true)
                        }

                        // The property is a nullable var, so it is read into a local before it is
                        // handed to detection.
                        val readyBitmap = bitmap ?: return
                        detectFaces(readyBitmap)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        finishWithError("Error : could not load image")
                    }

                    // Nothing to release here, because the activity keeps only its own copied or
                    // scaled bitmap.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
    }

    // ML Kit 얼굴 검출로 얼굴 컨투어를 추출한다.
    // FaceDetectorOptions:
    //   - PERFORMANCE_MODE_ACCURATE: 정확도 우선
    //   - LANDMARK_MODE_NONE: 랜드마크는 검출하지 않음
    //   - minFaceSize=0.15: 검출할 최소 얼굴 크기(이미지 대비 비율)
    //   - CONTOUR_MODE_ALL: 컨투어 모두 추출
    // 여러 얼굴이 검출되면 이미지 중심에 가장 가까운 얼굴을 쓰고, 없으면 기본 얼굴 정보를 쓴다.
    private fun detectFaces(bitmap: Bitmap) {
        // Each call builds a new detector client, which is closed in both the success and the
        // failure listener after one use.
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setMinFaceSize(0.15f)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .build()

        // Rotation 0 makes ML Kit use the bitmap as it is, so the returned coordinates are in the
        // bitmap's own pixel space.
        val image = InputImage.fromBitmap(bitmap, 0)
        val detector = FaceDetection.getClient(options)
        detector.process(image)
            .addOnSuccessListener { faces: List<Face?>? ->
                val width = image.width
                val height = image.height
                detector.close()

                val faceInfo: FaceInfo2?
                if (faces == null || faces.size == 0) {
                    // With no faces, default face info sized to the image is used, and faceFound
                    // stays false so paste mode is not entered.
                    faceInfo = FaceContourBuilder2.buildFaceInfo(width, height)
                    this.faceFound = false
                } else {
                    var nearestIndex = 0
                    // Example: in a 1000×800 image the center is (500,400); faces whose boxes are
                    // centered at (300,400) and (550,450) lie 200 and about 70.7 away, so the
                    // second face is chosen.
                    val centerPoint = PointF(width / 2.0f, height / 2.0f)
                    val facePoint = PointF()
                    // Starts at width × height (800000 in the example), which is far above that
                    // image's diagonal of about 1281, so the first face replaces it.
                    var nearestDistance = width.toDouble() * height
                    var i = 0
                    val size = faces.size

                    while (i < size) {
                        val face = faces[i]
                        val box = face!!.boundingBox
                        facePoint.set(box.centerX().toFloat(), box.centerY().toFloat())
                        val dx = centerPoint.x.toDouble() - facePoint.x
                        val dy = centerPoint.y.toDouble() - facePoint.y
                        val d = sqrt(dx.pow(2.0) + dy.pow(2.0))
                        // The strict comparison keeps the earlier index when two faces are equally
                        // far from the center.
                        if (nearestDistance > d) {
                            nearestDistance = d
                            nearestIndex = i
                        }

                        i++
                    }


                    val contour = FaceContourBuilder2.faceContour(faces[nearestIndex])
                    // A face that gives no contour is handled like no face at all: default info,
                    // and faceFound false.
                    if (contour == null) {
                        faceInfo = FaceContourBuilder2.buildFaceInfo(width, height)
                        this.faceFound = false
                    } else {
                        faceInfo = FaceInfo2(contour, width, height)
                        this.faceFound = true
                    }
                }

                applyFaceInfo(bitmap, faceInfo)
            }
            .addOnFailureListener { e: Exception? ->
                val faceInfo = FaceContourBuilder2.buildFaceInfo(image.width, image.height)

                detector.close()
                this.faceFound = false
                applyFaceInfo(bitmap, faceInfo)
            }
    }

    private fun applyFaceInfo(bitmap: Bitmap, faceInfo: FaceInfo2?) {
        val imageView = this.imageView ?: return
        // Clearing loading here re-enables the buttons only once both the bitmap and the face info
        // are in the view.
        setLoadingVisible(false)
        imageView.setImageBitmap(bitmap)
        imageView.setFaceInfo(faceInfo)
        imageView.invalidate()
        // enterPasteMode updates the buttons itself; showHelpIfNeeded and the final updateButtons
        // then act on the mode as it is after that switch.
        if (faceFound) {
            enterPasteMode()
        }

        imageView.showHelpIfNeeded(applicationContext, this, this)
        updateButtons()
    }

    // 선택된 점이 있으면 터치패드를 보이고, 없으면 숨긴다.
    override fun onFacePointHit(index: Int) {
        // A negative index means no point was hit, so the pad is hidden again.
        if (index >= 0) {
            findViewById<View>(R.id.touch_pad).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.touch_pad).visibility = View.GONE
        }
    }

    private fun buttonText(value: TextView, text: CharSequence?, icon: Int) {
        value.text = text
        // Only the start-side drawable is set; the zeros clear any top, end and bottom drawables.
        value.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    }

    // 현재 뷰 모드에 맞춰 버튼 라벨과 도움말 문구를 교체한다.
    private fun updateButtons() {
        val imageView = this.imageView ?: return
        // Each of the three modes sets its own cancel or back label, done label, title icon, title
        // and hint.
        val mode: Int = imageView.getCurrentViewMode()
        val secondary = findViewById<View>(R.id.text_restore) as TextView
        val primary = findViewById<View>(R.id.text_done) as TextView
        val titleIcon = findViewById<View>(R.id.button_icon) as ImageView
        val helpButton = findViewById<View>(R.id.button_setting) as ImageView
        val title = findViewById<View>(R.id.text_title) as TextView
        when (mode) {
            FacePointImageView.MODE_EYE -> {
                buttonText(secondary, getText(android.R.string.cancel), R.drawable.i_close_18dp)
                buttonText(primary, getText(R.string.paste_ok), R.drawable.i_check_18dp)
                titleIcon.setImageResource(R.drawable.i_helps_18dp)
                title.setText(R.string.help_crop)
                setHintText(R.string.help_face_paste)
                helpButton.visibility = View.VISIBLE
            }

            FacePointImageView.MODE_MOUTH -> {
                buttonText(secondary, getText(R.string.restore_), R.drawable.i_back_18dp)
                buttonText(primary, getText(R.string.paste_ok), R.drawable.i_check_18dp)
                titleIcon.setImageResource(R.drawable.i_message_18dp)
                title.setText(R.string.help_facemix)
                setHintText(R.string.help_face_mix)
                helpButton.visibility = View.VISIBLE
            }

            FacePointImageView.MODE_PASTE -> {
                buttonText(secondary, getText(R.string.face_page_cancel), R.drawable.i_back_18dp)
                buttonText(primary, getText(android.R.string.ok), R.drawable.i_page_done_18dp)
                titleIcon.setImageResource(R.drawable.i_page_18dp)
                title.setText(R.string.face_page_help)
                setHintText(R.string.please_rate)
                helpButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * When the listener reports the interaction has finished, the image view's current edit is
     * committed.
     */
    override fun onFinished() {
        imageView?.commitEdit()
    }

    // 동의 확인 객체를 만들고, 결과가 오면 광고 패널을 만든다.
    private fun initConsentHelper() {
        // adManager stays null until onConsentResult runs, which is why the lifecycle methods call
        // it with ?.
        this.consentHelper = UMPGoogleAds(
            this,
            this.applicationContext,
            object : UMPGoogleAds.ConsentCallback {
                override fun onConsentResult(consent: Boolean) {
                    initAdBanner()
                }
            },
            false
        )
    }

    // 하단 광고 패널 생성. 동의 객체가 없으면 기본값(true, false)을 쓴다.
    private fun initAdBanner() {
        // The root layout is handed to AdManager together with the page count and the two consent
        // flags.
        val root = findViewById<LinearLayout>(R.id.layout_root)
        val consentHelper = this.consentHelper
        // consent from the callback is not passed on. The panel reads consent from the
        // consent helper, and if the helper is null it gets (true, false).
        this.adManager = AdManager(
            this,
            this,
            root,
            AppGlobals.adPage2Count,
            consentHelper?.hasConsentComplete() ?: true,
            consentHelper?.hasAdsAllowed() ?: false
        )
    }
}
