/*
 * Shows a morphed photo and layers editing overlays on it: a cut-out face region that can be
 * moved, scaled and rotated, a pasted patch, full-image filters, and a movable feathered spot
 * effect. Each finished edit is merged back into the source bitmap. A single mode value,
 * mCurrentDS, decides which draw routine onDraw runs and which handler onTouchEvent uses, and the
 * public setters switch that mode. The layout matrix mMatrixBG maps bitmap pixels to the view and
 * also serves as the lock that onDraw and most state-changing calls hold. setMorphInfo has to run
 * first because it creates bitmapDraw and the shader paint the mesh drawing needs. Pixel-level
 * blending and effects are handed to AppGlobals.getProcessing().
 */
package com.velvitia.face.paste.surface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import com.velvitia.base.faceinfo.FaceInfo2
import com.velvitia.base.util.DebugLog
import com.velvitia.face.paste.ActionCallback
import com.velvitia.face.paste.ProcessActivity
import com.velvitia.face.paste.R
import com.velvitia.face.paste.facepoint.FacePointHitListener
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.FaceEditState
import com.velvitia.face.paste.util.FaceLandmarkUtil
import com.velvitia.face.paste.util.FaceOverlay
import com.velvitia.face.paste.util.FileUtil
import com.velvitia.face.paste.util.MorphInfo
import com.velvitia.face.paste.util.MoveAnimation
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class ResultSurfaceView : BaseSurfaceView {
    companion object {
        private val TAG = AppGlobals.tagFor(ResultSurfaceView::class.java)

        // --- DS States ---
        const val STATE_CRD_MOVE = 1
        /**
         * STATE_CRD_MOVE above has the same value as STATE_CRD. Setting the view to STATE_CRD_MOVE
         * therefore selects drawStateCrd and onCrdTouch. The touch handlers also store that value
         * in the inherited mode field to mark a drag in progress.
         */
        const val STATE_BASE = 0
        const val STATE_CRD = 1
        const val STATE_CRD_ANIMATE = 2
        /**
         * Entered through setStateAdjust and left through resetToDraw or applyPasteBackground. In
         * this state the patch built by createPasteBitmap is drawn over the image.
         */
        const val STATE_PASTE_BACKGROUND = 3
        /**
         * applyEffectMode maps ProcessActivity.STATE_EFFECT to this state, STATE_STYLE to
         * STATE_EFFECT_PROGRESS and STATE_FILTER to STATE_EFFECT_MASK. Of the three, only this
         * state reacts to touch.
         */
        const val STATE_EFFECT = 4
        const val STATE_EFFECT_PROGRESS = 5
        const val STATE_EFFECT_MASK = 6

        /**
         * Runs once, when the class is first initialised. A load failure is caught and printed, so
         * the view class still loads.
         */
        init {
            try {
                System.loadLibrary("native-lib")
            } catch (e: UnsatisfiedLinkError) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Slider positions minus 50, so a slider at 50 stores 0 and gives the base fitted scale.
     * getUserSeekX and getUserSeekY add the 50 back.
     */
    var mCurrentUserSizeX = 0
    var mCurrentUserSizeY = 0

    /**
     * Holds the negative of the rotation currently applied to mMatrixCRD. applyUserSize rotates by
     * this value to make the matrix axis-aligned before it reads the scale. rotateCrd and
     * rotateCrdToFace change it by the opposite of each extra rotation, which keeps that relation.
     */
    var mCRDRotate = 0f
    var mBitmapPasteBackground: Bitmap? = null
    /**
     * Compare flag. While it is true, the paste patch is hidden and drawStateEffectOrBase shows
     * bitmapDraw instead of the effect.
     */
    var mAB = false
    /**
     * mBitmapEffect is the size of bitmapDraw. mBitmapEffectMask is a square holding a blurred
     * white circle. mBitmapEffectRect has the same size as the mask and holds the effect source
     * cut to that circle by redrawEffectMask.
     */
    var mBitmapEffect: Bitmap? = null
    var mBitmapEffectMask: Bitmap? = null
    var mBitmapEffectRect: Bitmap? = null
    /**
     * Set only by createFilterBitmap. When it is true, drawCanvasLayers uses mBitmapEffect as the
     * full-image layer, and redrawEffectMask fills the circle from bitmapDraw instead of the
     * reverse.
     */
    var mEffectReverseDraw = false
    var mCallbackOutOfMemory: ActionCallback? = null
    var mCallbackFacePointHit: FacePointHitListener? = null

    /**
     * Source of the base bitmap, face angle, mesh vertices and texture coordinates. Almost every
     * method dereferences it with !! and expects it to be set.
     */
    var mMorphInfo1: MorphInfo? = null
    /**
     * Render target the size of the morph bitmap. setMorphInfo creates it blank, and
     * drawMorphVertices fills it by warping the morph bitmap through the mesh.
     */
    var bitmapDraw: Bitmap? = null
    /**
     * Textures the mesh triangles from the morph bitmap through a shader. It is rebuilt each time
     * setMorphInfo runs.
     */
    var mPaint1: Paint? = null
    var mFaceInfoCompactSave: FaceInfo2? = null

    var mCurrentDS = STATE_BASE

    /**
     * The cut region being placed, with its bitmap, alpha mask and face description. It is
     * replaced through setCutRegionData.
     */
    var mCutRegionData: FaceEditState? = null
    /**
     * The region bitmap multiplied by its mask, drawn semi-transparent in the region state.
     */
    var mBitmapCRD: Bitmap? = null
    /**
     * Inverse of mMatrixBG, recomputed together with it in onSizeReady.
     */
    var mMatrixBGInvert = Matrix()

    // CRD state
    var mMatrixCRD = Matrix()
    /**
     * mMatrixCRD maps region-bitmap pixels into base-bitmap coordinates, because it is
     * concatenated after mMatrixBG. The saved matrix and saved centre capture the state at
     * ACTION_DOWN, so each move event starts again from them. mCRDCenter follows every translation
     * so that rotations and scaling pivot on the region.
     */
    var mMatrixCRDSaved = Matrix()
    var mBaseCRDScale = PointF(1f, 1f)
    var mOffsetCRDCenter = PointF(0f, 0f)
    private var mCRDCenter = PointF(0f, 0f)
    var mCRDCenterSaved = PointF(0f, 0f)

    // Move animation
    var mMoveAnimation = MoveAnimation()

    // Paste background
    var mRectPasteFinal = Rect()

    // Effect state
    var mEffectUserProgress = 50
    /**
     * Offset of the effect circle from the centre of bitmapDraw, in bitmap pixels. The saved copy
     * is the offset at ACTION_DOWN.
     */
    var mPointEffectUserMove = PointF(0f, 0f)
    var mPointEffectUserMoveSaved = PointF(0f, 0f)

    // Filter state
    var mFilterProgress = 50
    /**
     * Overlays are drawn by drawStateEffect only while this id is not 1. mFilterProgress, from 0
     * to 100, sets their alpha.
     */
    var mFilterCurrentUID = 1
    var test_no = 3

    constructor(ctx: Context?) : super(ctx)

    constructor(ctx: Context?, attrs: AttributeSet?) : super(ctx, attrs)

    constructor(ctx: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr)

    val bitmapBase: Bitmap?
        get() = if (mMorphInfo1 == null) null else mMorphInfo1!!.bitmap

    /**
     * Returns true only when all three bitmaps exist and share one width and height. The paste
     * routines run their native calls only after this check passes.
     */
    private fun isSameSize(left: Bitmap?, right: Bitmap?, mask: Bitmap?): Boolean {
        return left != null && right != null && mask != null &&
                left.width == right.width && left.width == mask.width &&
                left.height == right.height && left.height == mask.height
    }

    // --- Bitmap creation ---

    // Copies the base image onto a bitmap 30px taller and draws the label text in the bottom right corner
    private fun createSaveBitmap(): Bitmap? {
        // The caller owns the returned bitmap and must recycle it. The result is null if either
        // allocation throws OutOfMemoryError. mMorphInfo1 must be set before this runs.
        System.gc()
        var targetBitmap: Bitmap? = null
        try {
            val saveBitmap = Bitmap.createBitmap(mMorphInfo1!!.bitmap.width,
                    mMorphInfo1!!.bitmap.height + 30, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(saveBitmap)
            canvas.drawBitmap(mMorphInfo1!!.bitmap, 0f, 0f, null)
            val textPaint = Paint()
            textPaint.textSize = 22f
            textPaint.color = Color.WHITE
            textPaint.textAlign = Paint.Align.RIGHT
            textPaint.isAntiAlias = true

            canvas.drawText(resources.getString(R.string.app_name_short),
                    (saveBitmap.width - 10).toFloat(),
                    saveBitmap.height - 15 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
            targetBitmap = saveBitmap
        } catch (e: java.lang.OutOfMemoryError) {
            System.gc()
        }

        return targetBitmap
    }

    // --- Touch handlers ---

    private fun onEffectTouch(event: MotionEvent): Boolean {
        // Drags the effect circle at half the finger speed, rounded toward zero to whole pixels. A
        // 25px finger move gives dx = 12.5, truncated to 12. Each move starts again from the
        // offset saved at ACTION_DOWN, so errors do not add up. A second finger or a lift clears
        // mode, and the drag does not resume until the next ACTION_DOWN.
        val action = event.action and MotionEvent.ACTION_MASK
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) mode = 0
            else if (action == MotionEvent.ACTION_MOVE) {
                if (mode == STATE_CRD_MOVE) {
                    mPointEffectUserMove.set(mPointEffectUserMoveSaved)
                    val dx = ((event.x - start.x) * 0.5f).toInt().toFloat()
                    val dy = ((event.y - start.y) * 0.5f).toInt().toFloat()
                    mPointEffectUserMove.offset(dx, dy)
                    // The circle's contents depend on its position, so mBitmapEffectRect has to be
                    // re-sampled before the view is invalidated.
                    redrawEffectMask()
                    invalidate()
                }
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) mode = 0

            return true
        } else {
            // Arms the drag and records the start point and the offset that later moves are
            // measured from.
            mode = STATE_CRD_MOVE
            mPointEffectUserMoveSaved.set(mPointEffectUserMove)
            start.set(event.x, event.y)
        }
        return true
    }

    /**
     * Moves the cut region with the same save-and-restore pattern as onEffectTouch, scaled by 0.2
     * and not truncated. A 50px finger move translates the region 10 units in base-bitmap
     * coordinates. The centre moves by the same amount, so later rotations and size changes keep
     * pivoting on the region.
     */
    private fun onCrdTouch(event: MotionEvent): Boolean {
        val action = event.action and MotionEvent.ACTION_MASK
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) mode = 0
            else if (action == MotionEvent.ACTION_MOVE) {
                if (mode == STATE_CRD_MOVE) {
                    mMatrixCRD.set(mMatrixCRDSaved)
                    mCRDCenter.set(mCRDCenterSaved)
                    val dx = (event.x - start.x) * 0.2f
                    val dy = (event.y - start.y) * 0.2f
                    mMatrixCRD.postTranslate(dx, dy)
                    mCRDCenter.offset(dx, dy)
                    invalidate()
                }
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) mode = 0

            return true
        } else {
            mode = STATE_CRD_MOVE
            mMatrixCRDSaved.set(mMatrixCRD)
            mCRDCenterSaved.set(mCRDCenter)
            start.set(event.x, event.y)
        }
        return true
    }

    // --- Move animation ---

    private fun prepareMoveAnimation(toCrdPoint: Boolean) {
        val dx = (width / 2f) - mCRDCenter.x
        val dy = (height / 2f) - mCRDCenter.y

        if (toCrdPoint) {
            mMatrixBG.reset()
            mMatrixBG.postTranslate(dx, dy)
            val scale = width.toFloat() / (mCutRegionData!!.face.bounds.width() * 1.8f)
            mMatrixBG.postScale(scale, scale, (width / 2).toFloat(), (height / 2).toFloat())
            setCurrentDS(STATE_CRD_MOVE)
        } else {
            mMatrixBGSaved.set(mMatrixBG)
            mMoveAnimation.startTime = System.currentTimeMillis()
            mMoveAnimation.matrix.reset()
            mMoveAnimation.matrix.postTranslate(dx, dy)
            val values = FloatArray(9)
            mMatrixBG.getValues(values)
            mMoveAnimation.matrix.postScale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y],
                    (width / 2).toFloat(), (height / 2).toFloat())
            setCurrentDS(STATE_CRD_ANIMATE)
        }
        invalidate()
    }

    /**
     * Runs once per frame from drawStateCrdAnimated and invalidates at the end, so frames keep
     * coming until 250 ms have passed. It then snaps mMatrixBG to the target and switches to
     * STATE_CRD_MOVE.
     */
    private fun updateMoveAnimation() {
        val now = System.currentTimeMillis()
        val elapsed = now - mMoveAnimation.startTime
        val duration = 250L
        if (elapsed > duration) {
            setCurrentDS(STATE_CRD_MOVE)
            mMatrixBG.set(mMoveAnimation.matrix)
            mMoveAnimation.reset()
            invalidate()
            return
        }

        val savedVals = FloatArray(9)
        val animVals = FloatArray(9)
        mMatrixBGSaved.getValues(savedVals)
        mMoveAnimation.matrix.getValues(animVals)

        val progress = elapsed.toFloat()
        val total = duration.toFloat()
        // Linear blend from the saved matrix toward the target, applied only to the translation
        // and scale entries. At 125 ms, a saved translation of 0 and a target of 100 give 50.
        savedVals[Matrix.MTRANS_X] += (animVals[Matrix.MTRANS_X] - savedVals[Matrix.MTRANS_X]) * progress / total
        savedVals[Matrix.MTRANS_Y] += (animVals[Matrix.MTRANS_Y] - savedVals[Matrix.MTRANS_Y]) * progress / total
        savedVals[Matrix.MSCALE_X] += (animVals[Matrix.MSCALE_X] - savedVals[Matrix.MSCALE_X]) * progress / total
        savedVals[Matrix.MSCALE_Y] += (animVals[Matrix.MSCALE_Y] - savedVals[Matrix.MSCALE_Y]) * progress / total
        mMatrixBG.setValues(savedVals)
        invalidate()
    }

    // --- CRD management ---

    private fun computeCutTransform() {
        // Builds mMatrixCRD from scratch. It translates by the region's bitmap point plus the face
        // shift times the scale, rotates by the difference between the target and region face
        // angles, then scales. The rotation and the scale both pivot on the transformed centre,
        // which is stored in mCRDCenter for later edits. Returns without changes when no cut
        // region is set, and needs mMorphInfo1 to be present.
        if (mCutRegionData == null) return

        mMatrixCRD.reset()
        val morphCenter = mCutRegionData!!.face.getTransformedPoint(mMorphInfo1!!.faceInfo)
        mCRDCenter.set(morphCenter)

        val bmpCenter = mCutRegionData!!.toBitmapPoint(morphCenter)
        val faceShape = mCutRegionData!!.face.index
        val targetFaceInfo = mMorphInfo1!!.faceInfo
        val targetFaceWidth = mCutRegionData!!.face.faceWidth
        val targetFaceHeight = mCutRegionData!!.face.faceHeight
        val scale = FaceLandmarkUtil.getScaleFactor(faceShape, targetFaceInfo, targetFaceWidth, targetFaceHeight)

        mMatrixCRD.postTranslate(
                bmpCenter.x + mCutRegionData!!.face.shift.x * scale,
                bmpCenter.y + mCutRegionData!!.face.shift.y * scale)
        mMatrixCRD.postRotate((mMorphInfo1!!.faceInfo.angle - mCutRegionData!!.face.angle).toFloat(),
                morphCenter.x, morphCenter.y)
        // Stored negated so that applyUserSize can cancel the rotation above before scaling.
        mCRDRotate = (-(mMorphInfo1!!.faceInfo.angle - mCutRegionData!!.face.angle)).toFloat()
        // Remembered as the scale that slider value 50 maps to, which applyUserSize multiplies
        // from.
        mBaseCRDScale.set(scale, scale)
        mMatrixCRD.postScale(scale, scale, morphCenter.x, morphCenter.y)
    }

    /**
     * Target scale is (1 + value/100) times the base scale. With base 0.8, a slider at 70 (x = 20)
     * gives 0.96, and a slider at 0 (x = -50) gives 0.4.
     */
    private fun applyUserSize(x: Int, y: Int) {
        val sx = (1f + x * 0.01f) * mBaseCRDScale.x
        val sy = (1f + y * 0.01f) * mBaseCRDScale.y

        val values = FloatArray(9)
        mMatrixCRD.getValues(values)
        // Undoes the region rotation so that MSCALE_X and MSCALE_Y hold the pure scale. Dividing
        // the target by that scale gives the factor still needed: a current 0.8 and a target 0.96
        // give 1.2. After scaling, the rotation is re-applied around the same centre.
        mMatrixCRD.postRotate(mCRDRotate, mCRDCenter.x, mCRDCenter.y)

        mMatrixCRD.getValues(values)
        val relX = sx / values[Matrix.MSCALE_X]
        val relY = sy / values[Matrix.MSCALE_Y]
        mMatrixCRD.postScale(relX, relY, mCRDCenter.x, mCRDCenter.y)
        mMatrixCRD.postRotate(-mCRDRotate, mCRDCenter.x, mCRDCenter.y)
    }

    // --- Effect bitmap management ---

    private fun redrawEffectMask() {
        // Works out the top-left of the mask square when it is centred on bitmapDraw and shifted
        // by the user offset. For a 1000x800 image and a 400px mask, that is 300 and 200 before
        // the offset. The source is drawn shifted by minus that point so the matching window lands
        // at 0,0. A DST_IN pass then keeps the source only where the mask circle has alpha.
        if (bitmapDraw == null || mBitmapEffect == null || mBitmapEffectMask == null || mBitmapEffectRect == null) return

        val offsetX = (bitmapDraw!!.width / 2f - mBitmapEffectMask!!.width / 2f).toInt() + mPointEffectUserMove.x.toInt()
        val offsetY = (bitmapDraw!!.height / 2f - mBitmapEffectMask!!.height / 2f).toInt() + mPointEffectUserMove.y.toInt()
        val canvas = Canvas(mBitmapEffectRect!!)

        synchronized(mMatrixBG) {
            val source = if (mEffectReverseDraw) bitmapDraw else mBitmapEffect
            canvas.drawBitmap(source!!, (-offsetX).toFloat(), (-offsetY).toFloat(), null)

            val paint = Paint()
            paint.isFilterBitmap = false
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            canvas.drawBitmap(mBitmapEffectMask!!, 0f, 0f, paint)
            paint.xfermode = null
        }
    }

    /**
     * Starts from half the shorter image side and grows by 3.4% of it per progress step above 50.
     * Shrinking is capped at 80% of that base. For an 800px shorter side (base 400), progress 50
     * gives 400, 60 gives 536, 100 gives 1080, and 0 gives 80. Returns 0 when there is no
     * bitmapDraw.
     */
    private val effectMaskSize: Int
        get() {
            if (bitmapDraw == null) return 0
            val baseSize = min(bitmapDraw!!.width / 2f, bitmapDraw!!.height / 2f)
            val extension = max((mEffectUserProgress - 50) * baseSize * 0.01f * 2f * 1.7f, -baseSize * 0.8f)
            return (baseSize + extension).toInt()
        }

    private fun createMaskBitmap() {
        // Needs a region bitmap that exists and has not been recycled, and returns early
        // otherwise. If allocation runs out of memory, it reports through the out-of-memory
        // callback and leaves mBitmapCRD unchanged.
        if (mCutRegionData == null || mCutRegionData!!.bitmap == null || mCutRegionData!!.bitmap.isRecycled) return

        try {
            mBitmapCRD = Bitmap.createBitmap(mCutRegionData!!.bitmap)
        } catch (e: java.lang.OutOfMemoryError) {
            if (mCallbackOutOfMemory != null) {
                mCallbackOutOfMemory!!.call()
            }
            return
        }

        val canvas = Canvas(mBitmapCRD!!)
        val paint = Paint()

        // DST_IN with filtering off multiplies the region pixels by the mask alpha pixel for
        // pixel, so only the cut shape stays visible.
        paint.isFilterBitmap = false
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        canvas.drawBitmap(mCutRegionData!!.maskBitmap, 0f, 0f, paint)
        paint.xfermode = null

        // For any region other than REGION_AUTO, a 5px red dashed outline of the smoothed face
        // path is drawn over the masked pixels.
        if (mCutRegionData!!.face.index != FaceLandmarkUtil.REGION_AUTO) {
            val path = FaceLandmarkUtil.buildSmoothPath(mCutRegionData!!.face)

            paint.pathEffect = DashPathEffect(floatArrayOf(15f, 6f), 0f)
            paint.style = Paint.Style.STROKE
            paint.color = Color.RED
            paint.strokeWidth = 5f
            paint.isAntiAlias = true
            canvas.drawPath(path, paint)
            paint.pathEffect = null
        }
    }

    /**
     * Frees any current effect bitmap and allocates a blank ARGB one the size of bitmapDraw. It
     * copies bitmapDraw into it only when asked. If bitmapDraw is missing or recycled it does
     * nothing, so the previous effect bitmap stays in place.
     */
    private fun prepareEffectBitmap(copyFromBase: Boolean) {
        if (bitmapDraw == null || bitmapDraw!!.isRecycled) return
        if (mBitmapEffect != null) {
            if (!mBitmapEffect!!.isRecycled) mBitmapEffect!!.recycle()
            mBitmapEffect = null
        }
        mBitmapEffect = Bitmap.createBitmap(bitmapDraw!!.width, bitmapDraw!!.height, Bitmap.Config.ARGB_8888)

        if (copyFromBase) {
            val canvas = Canvas(mBitmapEffect!!)
            canvas.drawBitmap(bitmapDraw!!, 0f, 0f, null)
        }
    }

    /**
     * Both old bitmaps are freed before the new ones are allocated. If the second allocation
     * fails, the mask stays allocated and the rect stays null, which makes drawCanvasLayers skip
     * the circle.
     */
    private fun createEffectMasks(width: Int, height: Int) {
        if (mBitmapEffectMask != null) {
            if (!mBitmapEffectMask!!.isRecycled) mBitmapEffectMask!!.recycle()
            mBitmapEffectMask = null
        }
        if (mBitmapEffectRect != null) {
            if (!mBitmapEffectRect!!.isRecycled) mBitmapEffectRect!!.recycle()
            mBitmapEffectRect = null
        }

        try {
            mBitmapEffectMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            mBitmapEffectRect = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: java.lang.OutOfMemoryError) {
            if (mCallbackOutOfMemory != null) {
                mCallbackOutOfMemory!!.call()
            }
            return
        }

        val maskCanvas = Canvas(mBitmapEffectMask!!)
        val paint = Paint()

        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = Color.WHITE
        // Blur radius is 10% of the side, and the circle radius is 40%. For a 400px square that is
        // a 160px circle with a 40px blur, so the soft edge runs out to about the square's border.
        paint.maskFilter = BlurMaskFilter((width.toFloat() * 0.5f * 0.2f).toInt().toFloat(), BlurMaskFilter.Blur.NORMAL)
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        maskCanvas.drawCircle(width.toFloat() / 2f, height.toFloat() / 2f, width.toFloat() * 0.4f, paint)
    }

    // --- Bitmap recycling ---

    private fun recycleBitmap(bmp: Bitmap?) {
        if (bmp != null && !bmp.isRecycled) {
            bmp.recycle()
        }
    }

    /**
     * Recycles the paste patch if it is still live and drops the reference, so
     * setBitmapPasteBackground can take a new one.
     */
    private fun recycleBitmapPasteBackground() {
        if (mBitmapPasteBackground != null) {
            if (!mBitmapPasteBackground!!.isRecycled) {
                mBitmapPasteBackground!!.recycle()
            }
            mBitmapPasteBackground = null
        }
    }

    /**
     * Draws the morph mesh into bitmapDraw. Each group of three vertices forms a triangle,
     * textured through mPaint1's shader at the matching texCoords. The vertex count passed is the
     * length of the float array. Nothing is cleared first, so the triangles are drawn over the
     * current contents. Requires setMorphInfo to have created mPaint1.
     */
    private fun drawMorphVertices() {
        if (bitmapDraw == null || bitmapDraw!!.isRecycled || mMorphInfo1 == null || mMorphInfo1!!.bitmap == null) return
        val dstCanvas = Canvas(bitmapDraw!!)
        val vertices = mMorphInfo1!!.vertices()
        dstCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.size,
                vertices, 0, mMorphInfo1!!.texCoords, 0, null, 0, null, 0, 0, mPaint1!!)
    }

    // --- Drawing states ---

    private fun setCurrentDS(ds: Int) {
        // Only stores the mode. Callers take the lock and invalidate when they need to.
        mCurrentDS = ds
    }

    /**
     * With hideDeco set, the layers are drawn in bitmap coordinates without the view matrix or the
     * dashed guide circle. applyPasteToBase uses that to flatten the result into a bitmap the size
     * of the image.
     */
    private fun drawCanvasLayers(canvas: Canvas, hideDeco: Boolean) {
        canvas.save()
        if (!hideDeco) {
            canvas.concat(mMatrixBG)
        }
        if (bitmapDraw != null && !bitmapDraw!!.isRecycled) {
            // The full-image layer is mEffectReverseDraw's swap partner of the circle source, so
            // the circle always shows the other bitmap.
            val bmp = if (mBitmapEffect == null || !mEffectReverseDraw) bitmapDraw else mBitmapEffect
            canvas.drawBitmap(bmp!!, 0f, 0f, null)
        }
        if (mBitmapEffectRect != null) {
            // Uses the same placement as redrawEffectMask, except that the user offset is not
            // truncated here. Reaching this point requires bitmapDraw and the mask to exist.
            val left = (bitmapDraw!!.width / 2f - mBitmapEffectMask!!.width / 2f).toInt() + mPointEffectUserMove.x
            val top = (bitmapDraw!!.height / 2f - mBitmapEffectMask!!.height / 2f).toInt() + mPointEffectUserMove.y
            canvas.drawBitmap(mBitmapEffectRect!!, left, top, null)

            if (!hideDeco) {
                val dashPaint = Paint()

                dashPaint.color = Color.WHITE
                dashPaint.strokeWidth = 4f
                dashPaint.style = Paint.Style.STROKE
                dashPaint.pathEffect = DashPathEffect(floatArrayOf(15f, 6f), 0f)
                dashPaint.isAntiAlias = true

                val cx = bitmapDraw!!.width / 2f + mPointEffectUserMove.x
                val cy = bitmapDraw!!.height / 2f + mPointEffectUserMove.y
                // Radius is 40% of the mask side, matching the white circle painted in
                // createEffectMasks.
                val radius = mBitmapEffectMask!!.width.toFloat() * 0.4f
                canvas.drawCircle(cx, cy, radius, dashPaint)
                dashPaint.pathEffect = null
            }
        }
        canvas.restore()
    }

    /**
     * Draws only the rendered image under the layout matrix.
     */
    private fun drawStateBase(canvas: Canvas) {
        canvas.save()
        canvas.concat(mMatrixBG)
        if (bitmapDraw != null && !bitmapDraw!!.isRecycled) {
            canvas.drawBitmap(bitmapDraw!!, 0f, 0f, null)
        }
        canvas.restore()
    }

    /**
     * The region is drawn after both mMatrixBG and mMatrixCRD are concatenated, at alpha 230 of
     * 255, so the face beneath shows through faintly. restoreToCount pops only the region's own
     * save.
     */
    private fun drawStateCrd(canvas: Canvas) {
        canvas.save()
        canvas.concat(mMatrixBG)
        if (bitmapDraw != null && !bitmapDraw!!.isRecycled) {
            canvas.drawBitmap(bitmapDraw!!, 0f, 0f, null)
        }
        if (mBitmapCRD != null && !mBitmapCRD!!.isRecycled) {
            val saveCount = canvas.save()
            canvas.concat(mMatrixCRD)
            val paint = Paint()
            paint.alpha = 230
            canvas.drawBitmap(mBitmapCRD!!, 0f, 0f, paint)
            canvas.restoreToCount(saveCount)
        }
        canvas.restore()
    }

    /**
     * Same layers as drawStateCrd, then advances the move animation. That changes mMatrixBG for
     * the next frame and invalidates.
     */
    private fun drawStateCrdAnimated(canvas: Canvas) {
        canvas.save()
        canvas.concat(mMatrixBG)
        if (bitmapDraw != null && !bitmapDraw!!.isRecycled) {
            canvas.drawBitmap(bitmapDraw!!, 0f, 0f, null)
        }
        if (mBitmapCRD != null && !mBitmapCRD!!.isRecycled) {
            val saveCount = canvas.save()
            canvas.concat(mMatrixCRD)
            val paint = Paint()
            paint.alpha = 230
            canvas.drawBitmap(mBitmapCRD!!, 0f, 0f, paint)
            canvas.restoreToCount(saveCount)
        }
        canvas.restore()
        updateMoveAnimation()
    }

    /**
     * The patch is placed at mRectPasteFinal's top-left, which createPasteBitmap set in
     * base-bitmap coordinates. The patch is hidden while the compare flag is on.
     */
    private fun drawStatePasteBackground(canvas: Canvas) {
        canvas.save()
        canvas.concat(mMatrixBG)
        if (bitmapDraw != null && !bitmapDraw!!.isRecycled) {
            canvas.drawBitmap(bitmapDraw!!, 0f, 0f, null)
        }
        if (mBitmapPasteBackground != null && !mBitmapPasteBackground!!.isRecycled && !mAB) {
            canvas.drawBitmap(mBitmapPasteBackground!!, mRectPasteFinal.left.toFloat(),
                    mRectPasteFinal.top.toFloat(), null)
        }
        canvas.restore()
    }

    /**
     * Overlay alpha is progress/100 × 255, so 50 gives 127. bitmapDraw must exist because it is
     * drawn without a check.
     */
    private fun drawStateEffect(canvas: Canvas) {
        val restore = canvas.save()
        canvas.concat(mMatrixBG)
        canvas.drawBitmap(bitmapDraw!!, 0f, 0f, null)

        if (mBitmapEffect != null && !mBitmapEffect!!.isRecycled && mFilterCurrentUID != 1) {
            val paint = Paint()
            paint.alpha = ((mFilterProgress / 100f) * 255f).toInt()
            canvas.drawBitmap(mBitmapEffect!!, 0f, 0f, paint)
        }
        canvas.restoreToCount(restore)
    }

    private fun drawStateEffectOrBase(canvas: Canvas) {
        canvas.save()
        canvas.concat(mMatrixBG)
        if (mAB) {
            // Compare mode: show base
            if (bitmapDraw != null && !bitmapDraw!!.isRecycled) {
                canvas.drawBitmap(bitmapDraw!!, 0f, 0f, null)
            }
        } else {
            // Otherwise: show effect
            if (mBitmapEffect != null && !mBitmapEffect!!.isRecycled) {
                canvas.drawBitmap(mBitmapEffect!!, 0f, 0f, null)
            }
        }
        canvas.restore()
    }

    // --- Public API ---

    fun setFilterUid(uid: Int) {
        // Only stores the value. The change shows at the next invalidate.
        this.mFilterCurrentUID = uid
    }

    fun setFilterProgressValue(value: Int) {
        this.mFilterProgress = value
    }

    /**
     * Flips the region data and mirrors its bitmap, then rotates by the old angle difference minus
     * the new one. For example, if the flip changed the region angle from 10 to -10, the matrix
     * turns 20 degrees. mCRDRotate moves by the opposite amount, so applyUserSize still cancels
     * the full rotation.
     */
    fun rotateCrdToFace() {
        synchronized(mMatrixBG) {
            var rotationDiff = -(mMorphInfo1!!.faceInfo.angle - mCutRegionData!!.face.angle)
            mCutRegionData!!.flip()
            mBitmapCRD = FaceOverlay.mirror(mBitmapCRD)
            rotationDiff += mMorphInfo1!!.faceInfo.angle - mCutRegionData!!.face.angle

            mMatrixCRD.postRotate(rotationDiff.toFloat(), mCRDCenter.x, mCRDCenter.y)
            mCRDRotate -= rotationDiff.toFloat()
        }
        invalidate()
    }

    fun canAdjustUser(pos: Int): Boolean {
        return true
    }

    /**
     * Only a REGION_AUTO cut allows the effect path.
     */
    fun isEffectAvailable(): Boolean {
        return mCutRegionData != null && mCutRegionData!!.face.index == FaceLandmarkUtil.REGION_AUTO
    }

    /**
     * Returns null unless an effect bitmap is live, yet it processes a fresh copy of bitmapDraw.
     * The menu id chooses the integer code passed to EffectProcess with the fixed arguments shown,
     * and the native call works on that copy. The caller owns the result.
     */
    fun createEffectBitmap(effectId: Int): Bitmap? {
        var result: Bitmap? = null
        if (mBitmapEffect != null && !mBitmapEffect!!.isRecycled) {
            val temp = Bitmap.createBitmap(bitmapDraw!!.width, bitmapDraw!!.height, Bitmap.Config.ARGB_8888)
            Canvas(temp).drawBitmap(bitmapDraw!!, 0f, 0f, null)

            val effectType = when (effectId) {
                R.id.encam_effect_snow -> 5
                R.id.encam_effect_red -> 10
                R.id.encam_effect_sepia -> 0x10
                R.id.encam_effect_whitening -> 0x11
                else -> 15
            }
            AppGlobals.getProcessing().EffectProcess(temp, 2000, effectType, 0)
            result = temp
        }
        return result
    }

    /**
     * Style and filter modes start from a new effect bitmap copied from bitmapDraw. Effect mode
     * centres the circle and leaves mBitmapEffect null until applyEffectBitmap or
     * setEffectModeBitmap supplies one. The lock keeps onDraw from seeing the switch half done.
     */
    fun applyEffectMode(state: Int) {
        synchronized(mMatrixBG) {
            when (state) {
                ProcessActivity.STATE_STYLE -> {
                    recycleAllBitmaps()
                    prepareEffectBitmap(true)
                    setCurrentDS(STATE_EFFECT_PROGRESS)
                }
                ProcessActivity.STATE_FILTER -> {
                    recycleAllBitmaps()
                    prepareEffectBitmap(true)
                    setCurrentDS(STATE_EFFECT_MASK)
                }
                ProcessActivity.STATE_EFFECT -> {
                    mPointEffectUserMove.set(0f, 0f)
                    recycleAllBitmaps()
                    setCurrentDS(STATE_EFFECT)
                }
            }
        }
        invalidate()
    }

    /**
     * Only leaves the paste preview. In any other state it does nothing.
     */
    fun resetToDraw() {
        if (mCurrentDS == STATE_PASTE_BACKGROUND) {
            setCurrentDS(STATE_CRD_MOVE)
            invalidate()
        }
    }

    /**
     * Works on a copy of bitmapDraw that the caller owns. As a side effect it sets
     * mEffectReverseDraw, true only for filter_comparison and false for every other id, which
     * changes later layer order in drawCanvasLayers and redrawEffectMask.
     */
    fun createFilterBitmap(filterId: Int): Bitmap? {
        var result: Bitmap? = null
        if (bitmapDraw != null && !bitmapDraw!!.isRecycled) {
            val temp = Bitmap.createBitmap(bitmapDraw!!.width, bitmapDraw!!.height, Bitmap.Config.ARGB_8888)
            Canvas(temp).drawBitmap(bitmapDraw!!, 0f, 0f, null)

            mEffectReverseDraw = false
            val filterType = when (filterId) {
                R.id.filter_mild -> {
                    5
                }
                R.id.filter_comparison -> {
                    mEffectReverseDraw = true
                    1002
                }
                R.id.filter_sxpia -> {
                    9
                }
                R.id.filter_classic -> {
                    1001
                }
                R.id.filter_oude -> {
                    1003
                }
                else -> 1000
            }
            AppGlobals.getProcessing().EffectProcess(temp, filterType, 0, 0)
            result = temp
        }
        return result
    }

    fun createPasteBitmap(): Bitmap? {
        // Maps the region bitmap's origin through mMatrixCRD. Its distance to mCRDCenter sets the
        // radius of a square working template centred on the region. For centre (500,400) and
        // mapped origin (380,310), the radius is 150, giving a 300px template at left 350, top
        // 250.
        val paddingSrcMatrix = Matrix(mMatrixCRD)
        val maskCenter = floatArrayOf(0f, 0f)
        paddingSrcMatrix.mapPoints(maskCenter)

        val fRadius = sqrt(
                (mCRDCenter.x - maskCenter[0]).toDouble().pow(2.0) + (mCRDCenter.y - maskCenter[1]).toDouble().pow(2.0)).toFloat()
        val templateSize = (2 * fRadius).toInt()
        if (templateSize <= 0) return null

        val templateMask = Bitmap.createBitmap(templateSize, templateSize, Bitmap.Config.ALPHA_8)
        val templateLeft = (mCRDCenter.x - fRadius).toInt()
        val templateTop = (mCRDCenter.y - fRadius).toInt()
        val dx = -templateLeft.toFloat()
        val dy = -templateTop.toFloat()
        // Shifting the matrix by minus the template corner draws the mask in template-local
        // pixels.
        paddingSrcMatrix.postTranslate(dx, dy)

        Canvas(templateMask).apply {
            save()
            concat(paddingSrcMatrix)
            drawBitmap(mCutRegionData!!.maskBitmap, 0f, 0f, null)
            restore()
        }

        // The four values are read here as left, top, width and height of the drawn mask. All
        // zeros means the mask fell entirely outside the template, so no patch is built.
        val boundingRect = AppGlobals.getProcessing().getBoundingRect(templateMask)
        if (boundingRect[0] == 0 && boundingRect[1] == 0 && boundingRect[2] == 0 && boundingRect[3] == 0) {
            templateMask.recycle()
            return null
        }

        // Bounds of the mask inside the template, padded by 30px and kept centered
        val pasteRect = Rect()
        // Pads by 30px where possible, and mirrors any clipped margin on the far side so the mask
        // stays centred. For (50,20,100,80) the rect becomes left 20, top 0, right 180, bottom
        // 120: margins of 30 on each horizontal side and 20 on each vertical side.
        pasteRect.left = max(0, boundingRect[0] - 30)
        pasteRect.top = max(0, boundingRect[1] - 30)
        pasteRect.right = pasteRect.left + boundingRect[2] + (boundingRect[0] - pasteRect.left) * 2
        pasteRect.bottom = boundingRect[3] + pasteRect.top + (boundingRect[1] - pasteRect.top) * 2
        templateMask.recycle()

        if (pasteRect.width() <= 0 || pasteRect.height() <= 0) return null
        // Even sizes make the halves used for cx and cy fall exactly on the centre.
        if (pasteRect.width() % 2 == 1) pasteRect.right++
        if (pasteRect.height() % 2 == 1) pasteRect.bottom++

        val wMask = Bitmap.createBitmap(pasteRect.width(), pasteRect.height(), Bitmap.Config.ALPHA_8)
        Canvas(wMask).apply {
            // The mask and the region bitmap are both rendered with the same matrix, shifted again
            // so that pasteRect's corner is at 0,0. This keeps them aligned pixel for pixel.
            paddingSrcMatrix.set(mMatrixCRD)
            paddingSrcMatrix.postTranslate(dx - pasteRect.left, dy - pasteRect.top)
            save()
            concat(paddingSrcMatrix)
            drawBitmap(mCutRegionData!!.maskBitmap, 0f, 0f, null)
            restore()
        }

        val wcrd = Bitmap.createBitmap(pasteRect.width(), pasteRect.height(), Bitmap.Config.ARGB_8888)
        Canvas(wcrd).apply {
            save()
            concat(paddingSrcMatrix)
            drawBitmap(mCutRegionData!!.bitmap, 0f, 0f, null)
            restore()
        }

        // Converts the patch rect back to base-bitmap coordinates. drawStatePasteBackground,
        // applyPasteBackground and the HLS and outline variants all place their output with it. It
        // is set even when a later step returns null.
        mRectPasteFinal.set(pasteRect)
        mRectPasteFinal.offset(templateLeft, templateTop)

        val wOrg = Bitmap.createBitmap(mRectPasteFinal.width(), mRectPasteFinal.height(), Bitmap.Config.ARGB_8888)
        val orgCanvas = Canvas(wOrg)
        // White fills any part of the rect outside the image, for example when the template corner
        // is negative.
        orgCanvas.drawColor(Color.WHITE)
        orgCanvas.drawBitmap(bitmapDraw!!, -mRectPasteFinal.left.toFloat(), -mRectPasteFinal.top.toFloat(), null)

        if (!isSameSize(wOrg, wcrd, wMask)) {
            recycleBitmap(wOrg)
            recycleBitmap(wcrd)
            recycleBitmap(wMask)
            return null
        }

        val cx = (wMask.width / 2f).toInt()
        val cy = (wMask.height / 2f).toInt()

        // wOrg is returned only when ProcessPaste reports a positive value. Otherwise it is freed
        // and the method returns null. The caller owns any bitmap returned.
        val result = AppGlobals.getProcessing().ProcessPaste(wOrg, wcrd, wMask, cx, cy)
        recycleBitmap(wcrd)
        recycleBitmap(wMask)

        if (result > 0) return wOrg
        recycleBitmap(wOrg)
        return null
    }

    /**
     * Reuses the rect from the last createPasteBitmap and returns null while that rect is empty.
     * The region and its mask are rendered into rect-local pixels, and the image crop is flattened
     * on white. wOrg is returned whatever ProcessHLSPaste reports.
     */
    fun createHlsPasteBitmap(): Bitmap? {
        if (mRectPasteFinal.width() <= 0 || mRectPasteFinal.height() <= 0) return null

        val wMatrix = Matrix(mMatrixCRD)
        wMatrix.postTranslate(-mRectPasteFinal.left.toFloat(), -mRectPasteFinal.top.toFloat())

        val wMask = BitmapHelper.createAlphaMask(mRectPasteFinal, wMatrix, mCutRegionData!!.maskBitmap)
        val wcrd = BitmapHelper.createTransformedBitmap(mRectPasteFinal, wMatrix, mCutRegionData!!.bitmap)
        val wOrg = BitmapHelper.flattenOnWhite(mRectPasteFinal, bitmapDraw)

        if (!isSameSize(wOrg, wcrd, wMask)) {
            recycleBitmap(wOrg)
            recycleBitmap(wcrd)
            recycleBitmap(wMask)
            return null
        }

        val cx = (wMask.width / 2f).toInt()
        val cy = (wMask.height / 2f).toInt()

        AppGlobals.getProcessing().ProcessHLSPaste(wOrg, wcrd, wMask, cx, cy)
        recycleBitmap(wcrd)
        recycleBitmap(wMask)
        return wOrg
    }

    /**
     * Renders the region and its mask into rect-local pixels, runs the outline pass, and applies
     * the mask to the region's alpha. It then draws the ARGB result at 0,0 of the image decoded
     * from cachePath. Returns null if the rect is empty or the file cannot be decoded.
     */
    fun createOutlinePasteBitmap(cachePath: String): Bitmap? {
        if (mRectPasteFinal.width() <= 0 || mRectPasteFinal.height() <= 0) return null

        val wMatrix = Matrix(mMatrixCRD)
        wMatrix.postTranslate(-mRectPasteFinal.left.toFloat(), -mRectPasteFinal.top.toFloat())

        val wMask = BitmapHelper.createAlphaMask(mRectPasteFinal, wMatrix, mCutRegionData!!.maskBitmap)
        val wcrd = BitmapHelper.createTransformedBitmap(mRectPasteFinal, wMatrix, mCutRegionData!!.bitmap)

        AppGlobals.getProcessing().ProcessOutlinePaste(wcrd, wMask)
        AppGlobals.getProcessing().applyAlphaMask(wcrd, wMask)
        recycleBitmap(wMask)

        val argb = Bitmap.createBitmap(wcrd.width, wcrd.height, Bitmap.Config.ARGB_8888)
        Canvas(argb).drawBitmap(wcrd, 0f, 0f, null)
        recycleBitmap(wcrd)

        val original = FileUtil.decodeBitmap(cachePath) ?: return null
        Canvas(original).drawBitmap(argb, 0f, 0f, null)
        recycleBitmap(argb)
        return original
    }

    /**
     * Frees every overlay bitmap but leaves bitmapDraw and the cut region data alone. release
     * frees those two.
     */
    fun recycleAllBitmaps() {
        if (mBitmapPasteBackground != null) {
            if (!mBitmapPasteBackground!!.isRecycled) mBitmapPasteBackground!!.recycle()
            mBitmapPasteBackground = null
        }
        if (mBitmapCRD != null) {
            if (!mBitmapCRD!!.isRecycled) mBitmapCRD!!.recycle()
            mBitmapCRD = null
        }
        if (mBitmapEffect != null) {
            if (!mBitmapEffect!!.isRecycled) mBitmapEffect!!.recycle()
            mBitmapEffect = null
        }
        if (mBitmapEffectMask != null) {
            if (!mBitmapEffectMask!!.isRecycled) mBitmapEffectMask!!.recycle()
            mBitmapEffectMask = null
        }
        if (mBitmapEffectRect != null) {
            if (!mBitmapEffectRect!!.isRecycled) mBitmapEffectRect!!.recycle()
            mBitmapEffectRect = null
        }
    }

    fun recycleCutRegion() {
        // Recycles the region's own bitmaps but keeps the reference.
        mCutRegionData?.recycle()
    }

    /**
     * Rebuilds the spot-effect circle from the current effect bitmap.
     */
    fun refreshEffect() {
        // Re-samples the circle at its current offset and size.
        redrawEffectMask()
        invalidate()
    }

    /**
     * Frees what recycleAllBitmaps leaves: the rendered image and the cut region data.
     */
    fun release() {
        // Done under the lock, so onDraw sees either the old state or STATE_BASE with bitmapDraw
        // null, and drawStateBase skips a null bitmap.
        synchronized(mMatrixBG) {
            setCurrentDS(STATE_BASE)
            recycleCutRegion()
            mCutRegionData = null
            recycleBitmap(bitmapDraw)
            bitmapDraw = null
        }
    }

    /**
     * Centres the bitmap in the view and scales it around the view centre by the smaller ratio, so
     * the whole image fits. A 2000x1500 bitmap in a 1080x1920 view is translated by (-460, 210)
     * and scaled by 0.54, showing at 1080x810. Does nothing until the view has a size and a morph
     * bitmap.
     */
    override fun onSizeReady() {
        if (width == 0 || height == 0 || mMorphInfo1 == null || mMorphInfo1!!.bitmap == null) return

        mMatrixBG.reset()
        mMatrixBG.postTranslate(
                (width / 2 - mMorphInfo1!!.bitmap.width / 2).toFloat(),
                (height / 2 - mMorphInfo1!!.bitmap.height / 2).toFloat())
        val scale = min(
                width.toFloat() / mMorphInfo1!!.bitmap.width,
                height.toFloat() / mMorphInfo1!!.bitmap.height)
        mMatrixBG.postScale(scale, scale, (width / 2).toFloat(), (height / 2).toFloat())
        // The inverse and the saved copy are refreshed together so that both match the new layout.
        mMatrixBG.invert(mMatrixBGInvert)
        mMatrixBGSaved.set(mMatrixBG)
        DebugLog.log("recomputeMatrix -----------------------------")
    }

    /**
     * Recomputes the fitted layout and redraws.
     */
    fun refresh() {
        onSizeReady()
        invalidate()
    }

    fun resetState() {
        synchronized(mMatrixBG) {
            setCurrentDS(STATE_BASE)
        }
        refresh()
    }

    /**
     * The mode changes outside the lock, and the bitmaps are freed inside it.
     */
    fun resetAndRecycle() {
        setCurrentDS(STATE_BASE)

        synchronized(mMatrixBG) { recycleAllBitmaps() }
        invalidate()
    }

    /**
     * Turns the region one degree around its centre. mCRDRotate moves the other way, so it remains
     * the negative of the total rotation.
     */
    fun rotateCrd(isMinus: Boolean) {
        var rotate = 1f
        if (isMinus) rotate = -1f

        mCRDRotate -= rotate
        synchronized(mMatrixBG) {
            mMatrixCRD.postRotate(rotate, mCRDCenter.x, mCRDCenter.y)
        }
        invalidate()
    }

    /**
     * Returns false when there is no live base bitmap or the save bitmap cannot be allocated. The
     * JPEG's bitmap is recycled right after writing, and the return value does not reflect whether
     * saveJpeg succeeded.
     */
    fun saveBitmapToFile(savePath: String?): Boolean {
        if (mMorphInfo1!!.bitmap == null || mMorphInfo1!!.bitmap.isRecycled) return false

        val bitmap = createSaveBitmap() ?: return false
        FileUtil.saveJpeg(savePath!!, bitmap)
        bitmap.recycle()
        return true
    }

    /**
     * Toggles between the edited and base views in the states that read mAB.
     */
    fun setAbFlag(ab: Boolean) {
        synchronized(mMatrixBG) { mAB = ab }
        invalidate()
    }

    /**
     * Builds a blank effect bitmap, copies the given bitmap into its top-left, then rebuilds the
     * circle mask at the size for the current progress and samples it. It does not invalidate, so
     * refreshEffect or another redraw shows the result.
     */
    fun applyEffectBitmap(bitmap: Bitmap?) {
        prepareEffectBitmap(false)
        Canvas(mBitmapEffect!!).drawBitmap(bitmap!!, 0f, 0f, null)
        val maskSize = effectMaskSize
        createEffectMasks(maskSize, maskSize)
        redrawEffectMask()
    }

    /**
     * Draws over the existing effect bitmap without clearing it or rebuilding the circle.
     */
    fun updateEffectBitmap(bitmap: Bitmap?) {
        if (mBitmapEffect == null || mBitmapEffect!!.isRecycled) return
        Canvas(mBitmapEffect!!).drawBitmap(bitmap!!, 0f, 0f, null)
    }

    /**
     * Copies the rendered image back over the effect bitmap.
     */
    fun syncEffectToBase() {
        if (mBitmapEffect == null || mBitmapEffect!!.isRecycled || bitmapDraw == null || bitmapDraw!!.isRecycled) return
        Canvas(mBitmapEffect!!).drawBitmap(bitmapDraw!!, 0f, 0f, null)
    }

    /**
     * Flattens the effect layers without the view matrix or guide circle into a new image-sized
     * bitmap and paints it onto the morph source. It then re-renders the mesh so bitmapDraw
     * reflects the change, and finally returns to the base state with a recomputed layout.
     */
    fun applyPasteToBase() {
        if (bitmapDraw == null) return
        val bitmap = Bitmap.createBitmap(bitmapDraw!!.width, bitmapDraw!!.height, Bitmap.Config.ARGB_8888)
        drawCanvasLayers(Canvas(bitmap), true)

        if (mMorphInfo1!!.bitmap != null && !mMorphInfo1!!.bitmap.isRecycled) {
            Canvas(mMorphInfo1!!.bitmap).drawBitmap(bitmap, 0f, 0f, null)
            bitmap.recycle()
            System.gc()
            synchronized(mMatrixBG) { drawMorphVertices() }
        }
        synchronized(mMatrixBG) {
            setCurrentDS(STATE_BASE)
            onSizeReady()
        }
        invalidate()
    }

    /**
     * Leaves the paste preview first. If a patch exists, it is painted into the morph source at
     * mRectPasteFinal, the mesh is re-rendered, and the patch is freed.
     */
    fun applyPasteBackground() {
        setCurrentDS(STATE_BASE)
        if (mBitmapPasteBackground != null
                && !mBitmapPasteBackground!!.isRecycled) {
            val canvas = Canvas(mMorphInfo1!!.bitmap)
            canvas.drawBitmap(mBitmapPasteBackground!!, mRectPasteFinal.left.toFloat(),
                    mRectPasteFinal.top.toFloat(), null)

            synchronized(mMatrixBG) {
                drawMorphVertices()
                mBitmapPasteBackground!!.recycle()
                mBitmapPasteBackground = null
            }
        }
        onSizeReady()
        invalidate()
    }

    /**
     * Paints the whole effect bitmap onto the morph source and re-renders the mesh. Whether or not
     * it merged anything, it then frees all overlays and returns to the base state.
     */
    fun applyEffectToBase() {
        if (mBitmapEffect != null && !mBitmapEffect!!.isRecycled
                && mMorphInfo1!!.bitmap != null
                && !mMorphInfo1!!.bitmap.isRecycled) {
            val canvas = Canvas(mMorphInfo1!!.bitmap)
            canvas.drawBitmap(mBitmapEffect!!, 0f, 0f, null)
            synchronized(mMatrixBG) { drawMorphVertices() }
        }
        this.resetAndRecycle()
    }

    /**
     * Frees the previous patch and takes ownership of the new one. The view recycles it later in
     * applyPasteBackground, recycleAllBitmaps or the next call here.
     */
    fun setBitmapPasteBackground(copy: Bitmap?) {
        recycleBitmapPasteBackground()
        mBitmapPasteBackground = copy
    }

    fun setCallbackFacePointHit(listener: FacePointHitListener?) {
        mCallbackFacePointHit = listener
    }

    fun setCallbackOutOfMemory(callback: ActionCallback?) {
        mCallbackOutOfMemory = callback
    }

    /**
     * Shows the patch preview from createPasteBitmap over the image.
     */
    fun setStateAdjust() {
        synchronized(mMatrixBG) { setCurrentDS(STATE_PASTE_BACKGROUND) }
        invalidate()
    }

    /**
     * The order is required. The old region is freed, and the masked bitmap is built from the new
     * data. computeCutTransform then needs both the new region and mMorphInfo1. The layout is
     * reset before the region state is entered.
     */
    fun setCutRegionData(data: FaceEditState?) {
        synchronized(mMatrixBG) {
            recycleCutRegion()
            this.mCutRegionData = data
            // A new cut starts at its fitted size, as the sliders reset to 50 do.
            mCurrentUserSizeX = 0
            mCurrentUserSizeY = 0
            createMaskBitmap()
            computeCutTransform()
            onSizeReady()
            setCurrentDS(STATE_CRD_MOVE)
        }
        invalidate()
    }

    /**
     * Frees the current effect bitmap and takes ownership of the given one.
     */
    fun setEffectModeBitmap(bitmap: Bitmap?) {
        if (mBitmapEffect != null) {
            if (!mBitmapEffect!!.isRecycled) mBitmapEffect!!.recycle()
            mBitmapEffect = null
        }
        mBitmapEffect = bitmap
    }

    fun setEffectUserProgress(progress: Int) {
        // An unchanged progress returns early, so the two mask bitmaps are not reallocated for
        // nothing. Otherwise they are rebuilt at the new size: with a 400 base, progress 60 gives
        // 536px.
        if (mEffectUserProgress == progress) return
        mEffectUserProgress = progress

        val maskSize = effectMaskSize
        synchronized(mMatrixBG) {
            createEffectMasks(maskSize, maskSize)
            redrawEffectMask()
        }
        invalidate()
    }

    fun setMorphInfo(info: MorphInfo?) {
        // Drops the cut region without recycling it, builds a new shader paint over the morph
        // bitmap, and reallocates bitmapDraw blank. Nothing is drawn into it here. On
        // OutOfMemoryError it reports through the callback and returns with bitmapDraw null and
        // the layout not recomputed. info must not be null.
        synchronized(mMatrixBG) {
            mCutRegionData = null
            mMorphInfo1 = info
            mPaint1 = null
            mPaint1 = Paint()
            mPaint1!!.setShader(BitmapShader(mMorphInfo1!!.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT))
            mPaint1!!.isFilterBitmap = true
            mPaint1!!.isAntiAlias = false

            if (bitmapDraw != null) {
                if (!bitmapDraw!!.isRecycled) bitmapDraw!!.recycle()
                bitmapDraw = null
            }
            try {
                bitmapDraw = Bitmap.createBitmap(mMorphInfo1!!.bitmap.width,
                        mMorphInfo1!!.bitmap.height, Bitmap.Config.ARGB_8888)
            } catch (e: java.lang.OutOfMemoryError) {
                System.gc()
                if (mCallbackOutOfMemory != null) {
                    mCallbackOutOfMemory!!.call()
                }
                return
            }

            mFaceInfoCompactSave = null
            mFaceInfoCompactSave = FaceInfo2(mMorphInfo1!!.faceInfo)

            onSizeReady()
        }
    }

    /**
     * Set user size scale value from UI
     */
    fun setUserSizeX(value: Int) {
        // Works only in the region state. A slider at 80 becomes 30 and scales the region to 1.3
        // times its base. An unchanged value skips the matrix update but still invalidates.
        if (mCurrentDS != STATE_CRD_MOVE) return
        val newValue = value - 50
        if (newValue != mCurrentUserSizeX) {
            mCurrentUserSizeX = newValue
            applyUserSize(newValue, mCurrentUserSizeY)
        }
        invalidate()
    }

    /**
     * Set user size scale value from UI
     */
    fun setUserSizeY(value: Int) {
        // Same as setUserSizeX, for the vertical axis.
        if (mCurrentDS != STATE_CRD_MOVE) return
        val newValue = value - 50
        if (newValue != mCurrentUserSizeY) {
            mCurrentUserSizeY = newValue
            applyUserSize(mCurrentUserSizeX, newValue)
        }
        invalidate()
    }

    /**
     * Turns the stored offset back into a slider position.
     */
    fun getUserSeekX(): Int {
        return mCurrentUserSizeX + 50
    }

    fun getUserSeekY(): Int {
        return mCurrentUserSizeY + 50
    }

    override fun onReset() {
        // Re-renders the mesh into bitmapDraw.
        drawMorphVertices()
    }

    /**
     * Get Base bitmap until now applied including deforming results.
     * Notice) Caller should recycle the bitmap.
     */
    val bitmapPreviewBase: Bitmap?
        get() {
            // Makes a 105px square thumbnail by centre-cropping. The larger ratio fills the
            // square: a 2000x1500 image scales by 0.07 to 140x105, losing 17.5px on each side.
            if (bitmapDraw == null || bitmapDraw!!.isRecycled) return null
            val size = 105
            val bitmapBase = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val matrix = Matrix()
            matrix.postTranslate((bitmapBase.width / 2f - bitmapDraw!!.width / 2f),
                    (bitmapBase.height / 2f - bitmapDraw!!.height / 2f))
            val scale = max(bitmapBase.width.toFloat() / bitmapDraw!!.width,
                    bitmapBase.height.toFloat() / bitmapDraw!!.height)
            matrix.postScale(scale, scale, bitmapBase.width / 2f, bitmapBase.height / 2f)
            val canvas = Canvas(bitmapBase)
            canvas.save()
            canvas.concat(matrix)
            canvas.drawBitmap(bitmapDraw!!, 0f, 0f, null)
            canvas.restore()
            return bitmapBase
        }

    val bitmapForSaveShare: Bitmap?
        get() {
            // Returns null if the base bitmap is missing or recycled, and otherwise a new labelled
            // bitmap the caller must recycle.
            if (mMorphInfo1!!.bitmap == null || mMorphInfo1!!.bitmap.isRecycled) return null
            return createSaveBitmap()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Dispatches under the lock so bitmaps cannot be swapped or freed by locked calls during a
        // draw. STATE_CRD_MOVE is covered by the STATE_CRD branch because the two share a value,
        // and any other value draws nothing beyond the base class.
        synchronized(mMatrixBG) {
            when (mCurrentDS) {
                STATE_BASE -> drawStateBase(canvas)
                STATE_CRD -> drawStateCrd(canvas)
                STATE_CRD_ANIMATE -> drawStateCrdAnimated(canvas)
                STATE_PASTE_BACKGROUND -> drawStatePasteBackground(canvas)
                STATE_EFFECT -> drawCanvasLayers(canvas, false)
                STATE_EFFECT_PROGRESS -> drawStateEffectOrBase(canvas)
                STATE_EFFECT_MASK -> drawStateEffect(canvas)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is consumed. Only the region state and STATE_EFFECT act on touches, and they
        // do so without taking the lock.
        var result = true
        when (mCurrentDS) {
            STATE_BASE -> result = true
            STATE_CRD -> result = onCrdTouch(event)
            STATE_CRD_ANIMATE -> result = true
            STATE_EFFECT -> result = onEffectTouch(event)
        }
        return result
    }
}
