package com.velvitia.face.paste.fragment

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.velvitia.face.paste.ActionCallback
import com.velvitia.face.paste.util.hgallery.CropOverlay
import kotlin.math.hypot
import kotlin.math.min

/**
 * Shows a photo fitted into the view with the crop rectangle over it, for CropActivity and the
 * gallery's PhotoFragment. The crop model is CropOverlay, in the photo's pixel coordinates: a drag
 * inside moves the rectangle, a drag on a corner or edge handle resizes it, a pinch scales it.
 */
class HPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Called once face detection has placed the crop rectangle; success is true when a face was
     * found.
     */
    interface FaceParseCallback {
        fun onFaceParsed(success: Boolean)
    }

    /** Called when drawing the photo runs out of memory. */
    var callbackOutOfMemory: ActionCallback? = null

    private var bitmap: Bitmap? = null
    private val originalSize = Point()
    private var cropOverlay: CropOverlay? = null

    /** Maps the photo's pixels onto the view (fit centre, inside a margin). */
    private val matrixBg = Matrix()

    private var downX = 0f
    private var downY = 0f
    private var baseSpan = 0f
    private var pinching = false

    private val density = resources.displayMetrics.density
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** The crop rectangle in the photo's pixel coordinates (a copy), or null while there is none. */
    val mRectCrop: RectF?
        get() = cropOverlay?.let { RectF(it.getCropRectPixels()) }

    fun setBitmap(bmp: Bitmap) {
        bitmap = bmp
        recomputeMatrix()
        invalidate()
    }

    /** The size of the full photo the shown bitmap was scaled from. */
    fun setOriginalSize(size: Point) {
        originalSize.set(size.x, size.y)
    }

    /** Mode 1 edits the crop: the rectangle starts at 60% of the photo, in free ratio. */
    fun setCurrentModeForCropEdit(mode: Int) {
        if (mode == MODE_CROP_EDIT) {
            cropOverlay = bitmap?.let { CropOverlay(it.width, it.height) }
        }
        invalidate()
    }

    /**
     * Looks for faces in the shown bitmap. The face nearest the centre places the crop rectangle
     * around it (CropOverlay widens its box 1.5 times and heightens it 2 times); with no face the
     * default rectangle stays. The callback runs on the main thread.
     */
    fun detectFaces(activity: Activity, callback: FaceParseCallback) {
        val bmp = bitmap
        val overlay = cropOverlay
        if (bmp == null || overlay == null) {
            callback.onFaceParsed(false)
            return
        }
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setMinFaceSize(0.15f)
            .build()
        val detector = FaceDetection.getClient(options)
        detector.process(InputImage.fromBitmap(bmp, 0))
            .addOnSuccessListener { faces ->
                detector.close()
                val centerX = bmp.width / 2f
                val centerY = bmp.height / 2f
                val face = faces?.minByOrNull {
                    val box = it.boundingBox
                    hypot(box.exactCenterX() - centerX, box.exactCenterY() - centerY)
                }
                if (face != null) {
                    val box = face.boundingBox
                    overlay.setRectCentered(
                        box.left.toFloat(), box.top.toFloat(),
                        box.width().toFloat(), box.height().toFloat()
                    )
                }
                activity.runOnUiThread {
                    invalidate()
                    callback.onFaceParsed(face != null)
                }
            }
            .addOnFailureListener { _ ->
                detector.close()
                activity.runOnUiThread { callback.onFaceParsed(false) }
            }
    }

    /** Fits the photo into the view, centred, inside a margin that leaves room for the handles. */
    fun recomputeMatrix() {
        val bmp = bitmap ?: return
        val margin = MARGIN_DP * density
        val areaW = width - 2 * margin
        val areaH = height - 2 * margin
        if (areaW <= 0f || areaH <= 0f) return
        val scale = min(areaW / bmp.width, areaH / bmp.height)
        matrixBg.setScale(scale, scale)
        matrixBg.postTranslate(
            (width - bmp.width * scale) / 2f,
            (height - bmp.height * scale) / 2f
        )
    }

    fun updateAndInvalidate() {
        invalidate()
    }

    /** Spreads the crop over the whole photo; the next call puts the previous rectangle back. */
    fun toggleSelectAll() {
        cropOverlay?.toggleSavedRect()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        recomputeMatrix()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        try {
            canvas.drawBitmap(bmp, matrixBg, bitmapPaint)
            val overlay = cropOverlay ?: return
            val image = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
            matrixBg.mapRect(image)
            val crop = RectF(overlay.cropRect)
            matrixBg.mapRect(crop)
            // Dims the photo outside the crop.
            canvas.drawRect(image.left, image.top, image.right, crop.top, dimPaint)
            canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, dimPaint)
            canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, dimPaint)
            canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, dimPaint)
            canvas.drawRect(crop, framePaint)
            val radius = HANDLE_DP * density
            val xs = floatArrayOf(crop.left, crop.centerX(), crop.right)
            val ys = floatArrayOf(crop.top, crop.centerY(), crop.bottom)
            for (x in xs) {
                for (y in ys) {
                    if (x != crop.centerX() || y != crop.centerY()) {
                        canvas.drawCircle(x, y, radius, handlePaint)
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            callbackOutOfMemory?.call()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val overlay = cropOverlay
        if (overlay == null) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                overlay.saveBaseRect()
                overlay.selectHandle(context, event, matrixBg)
                downX = event.x
                downY = event.y
                pinching = false
            }

            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                // A second finger turns the gesture into a pinch that scales the rectangle.
                overlay.saveBaseRect()
                overlay.clearHandle()
                baseSpan = span(event)
                pinching = true
            }

            MotionEvent.ACTION_MOVE -> {
                if (pinching) {
                    if (event.pointerCount >= 2) {
                        overlay.scaleRect(matrixBg, span(event) - baseSpan)
                    }
                } else {
                    overlay.updateOnTouchMove(matrixBg, event.x - downX, event.y - downY)
                }
                invalidate()
            }

            MotionEvent.ACTION_POINTER_UP -> overlay.saveBaseRect()

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                overlay.saveBaseRect()
                overlay.clearHandle()
                pinching = false
                invalidate()
            }
        }
        return true
    }

    private fun span(event: MotionEvent): Float =
        hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    companion object {
        const val MODE_CROP_EDIT = 1
        private const val MARGIN_DP = 16
        private const val HANDLE_DP = 6
    }
}
