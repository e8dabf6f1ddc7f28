/*
 * Shows an image fitted to the view and lets the user cut a piece out of it, either along a preset
 * face region whose outline comes from face landmark points, or with a freehand brush mask.
 * setImage or loadFromFile must come first, since they set the bitmap and the two face-info copies
 * that the region and size setters dereference. A preset region is previewed in a layer bitmap
 * placed at the region's crop rect plus a drag shift. Two sliders grow or shrink the outline,
 * always starting again from the unmodified landmarks. onDraw maps everything through mMatrixBG,
 * which is also the lock shared with the methods that swap bitmaps or redraw the layer. commitCut
 * crops the image, renders a matching alpha mask and passes both, with a FaceOverlay, to the
 * ResultHandler.
 */
package com.velvitia.face.paste.surface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import com.velvitia.base.faceinfo.FaceInfo2
import com.velvitia.base.util.BitmapLoader
import com.velvitia.base.util.DebugLog
import com.velvitia.base.util.DensityUtil
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.FaceEditState
import com.velvitia.face.paste.util.FaceLandmarkUtil
import com.velvitia.face.paste.util.FaceOverlay
import com.velvitia.face.paste.util.MoveAnimation
import com.velvitia.face.paste.util.ResultHandler
import kotlin.math.min

/**
 * CutSurfaceView - crop editor (preset region OR virtual brush)
 * Supports offset panning and zoom preview when brushing.
 */
class CutSurfaceView : BaseSurfaceView {
    /**
     * Slider progress minus 50, so progress 50 means no change; adjustFacePoints turns it into a
     * factor, e.g. 25 becomes 0.5.
     */
    var mCurrentUserSizeX = 0
    var mCurrentUserSizeY = 0
    var mLastUserSizeX = 0
    var mLastUserSizeY = 0
    var mCallbackCutSurface: ResultHandler? = null
    /**
     * Cached square zoom-preview bitmap, created lazily by bitmapZoom.
     */
    var mBitmapZoom: Bitmap? = null
    var tmp_bmp: Bitmap? = null
    var tmp_canvas: Canvas? = null
    /**
     * Working landmarks that adjustFacePoints moves; restored from mFaceInfoCompactOriginal before
     * each new adjustment so changes never add up.
     */
    var mFaceInfoCompact: FaceInfo2? = null
    /**
     * Landmarks as loaded and scaled to the bitmap, used for crop rects, centers, paddings and
     * restores.
     */
    var mFaceInfoCompactOriginal: FaceInfo2? = null
    /**
     * The editable image; everything else (layer, crop, shift) is in its pixel coordinates.
     */
    var mBitmapDraw: Bitmap? = null
    /**
     * Mask layer sized to mCutRegionRect and drawn at that rect's origin plus mShiftLayerPos.
     */
    var mBitmapLayer: Bitmap? = null
    var mPaintLayer: Paint? = null
    /**
     * Draw state read by onDraw: MODE_IDLE draws the edit frame, MODE_ANIMATE the fit animation;
     * any other value draws nothing.
     */
    var mCurrentDS = MODE_IDLE
    var mCurrentCutRegion = FaceLandmarkUtil.REGION_NONE
    /**
     * Start matrix of the fit animation; animateMatrix interpolates from it toward
     * mMoveAnimation.matrix.
     */
    var mMatrixCutBGSaved: Matrix = Matrix()
    var mMoveAnimation = MoveAnimation()
    /**
     * Bitmap-space rectangle of the current layer; the whole bitmap in brush mode, the region crop
     * rect otherwise.
     */
    var mCutRegionRect: Rect? = Rect()
    /**
     * Outline points and shift of the preview, copied on commit so the preview stays untouched.
     */
    var mCutInfo = FaceOverlay()
    /**
     * Last brush touch in bitmap coordinates; the zoom preview is centred on it.
     */
    var mLastZoom: PointF = PointF()
    /**
     * Which top corner shows the zoom preview; flipped by updateZoomPreview when the finger nears
     * it.
     */
    private var mZoomLeft = true
    /**
     * Drag offset of the preset layer in bitmap pixels, applied both to drawing and to cropBitmap.
     */
    var mShiftLayerPos = PointF()
    /**
     * Shift at ACTION_DOWN; each move recomputes the shift from it, so the drag is relative to
     * where it began.
     */
    var mShiftLayerPosSaved = PointF()

    var mManualBrush = StrokeBuffer()

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    private fun drawDot(c: Canvas, color: Int, x: Float, y: Float) {
        val p = Paint()
        p.color = color
        p.strokeWidth = 3f
        p.style = Paint.Style.FILL_AND_STROKE
        c.drawCircle(x, y, 3f, p)
    }

    /**
     * Moves the region's face points away from the center, scaled by the
     * user size and the region size, and writes them back to the face info.
     */
    private fun adjustFacePoints(
        center: PointF,
        size_x: Float,
        size_y: Float,
        info: FaceOverlay,
        vararg ids: Int
    ) {
        // Flatten the region's landmark points into x,y pairs.
        val train: MutableList<Float> = ArrayList()
        for (i in ids.indices) {
            val p: PointF = mFaceInfoCompact!!.getPoint(ids[i])
            train.add(p.x)
            train.add(p.y)
        }
        var aboveMax = 0f
        var belowMax = 0f
        var leftMax = 0f
        var rightMax = 0f
        var m = Matrix()
        // Rotate by minus the face angle around the center so the extents below are measured along
        // the upright face axes.
        m.postRotate(-mFaceInfoCompact!!.angle.toFloat(), center.x, center.y)
        val arr = FloatArray(train.size)
        for (i in arr.indices) {
            arr[i] = train.get(i)
        }
        m.mapPoints(arr)
        // Odd indices are y values, so each pass sees one point; this finds the farthest point on
        // each of the four sides.
        for (i in arr.indices) {
            if (i % 2 != 0) {
                val x = arr[i - 1]
                val y = arr[i]
                val ds = if (y < center.y) (center.y - y) else (y - center.y)
                if (ds > aboveMax && y < center.y) aboveMax = ds
                if (ds > belowMax && y >= center.y) belowMax = ds
                val dx = if (x < center.x) (center.x - x) else (x - center.x)
                if (dx > leftMax && x < center.x) leftMax = dx
                if (dx > rightMax && x >= center.x) rightMax = dx
            }
        }
        val v: FloatArray = FloatArray(train.size)
        // Slider offset as a factor: user size 25 gives 0.5, user size -25 gives -0.5, which pulls
        // points inward.
        val szX: Float =
            mCurrentUserSizeX * 2f / 100f
        val szY: Float =
            mCurrentUserSizeY * 2f / 100f
        // Paddings from the original landmarks set how far a point can move: w horizontally, h
        // vertically.
        val w = FaceLandmarkUtil.getEyeSpanPadding(mFaceInfoCompactOriginal)
        val h = FaceLandmarkUtil.getMouthPadding(mFaceInfoCompactOriginal)
        // Each point moves away from the center by its distance relative to the farthest point on
        // its side times padding times (slider factor plus region scale). Example: leftMax 40,
        // point 20 left gives ds_x 0.5; with w 30, szX 0.5, size_x 0.2 it moves 30*0.5*0.7 = 10.5
        // px further left.
        for (i in arr.indices) {
            if (i % 2 == 0) {
                val x = arr[i]
                val y = arr[i + 1]
                var ds_x = 0f
                var ds_y = 0f
                if (x < center.x) ds_x = (center.x - x) / leftMax
                else ds_x = (x - center.x) / rightMax
                if (y < center.y) ds_y = (center.y - y) / aboveMax
                else ds_y = (y - center.y) / belowMax
                if (x < center.x) v[i] = (x - w * ds_x * szX - w * ds_x * size_x)
                else v[i] = (x + w * ds_x * szX + w * ds_x * size_x)
                if (y < center.y) v[i + 1] = (y - h * ds_y * szY - h * ds_y * size_y)
                else v[i + 1] = (y + h * ds_y * szY + h * ds_y * size_y)
            }
        }
        m = Matrix()

        // Rotate the moved points back into image orientation.
        m.postRotate(mFaceInfoCompact!!.angle.toFloat(), center.x, center.y)
        m.mapPoints(v)
        info.clearPoints()
        info.setPoints(v)
        // Store the new positions in the working landmarks as well, which is why callers restore
        // from the original first.
        for (idx in ids.indices) {
            val pt = mFaceInfoCompact!!.getPoint(ids[idx])
            pt.set(v[idx * 2], v[idx * 2 + 1])
        }


    }

    /**
     * Redraws a preset region into a layer. In preview (commit false) it recomputes the crop rect
     * from the original landmarks, recreates mBitmapLayer at that size, adjusts points and
     * invalidates. In commit mode it draws the stored outline into the given canvas, or the layer
     * if none. Returns false for no region or when no layer can be made.
     */
    private fun updateCutLayer(
        info: FaceOverlay,
        id: Int,
        commit: Boolean,
        canvas: Canvas?,
        fixpoints: Boolean,
    ): Boolean {
        var canvas = canvas
        // With no region selected nothing is drawn.
        if (id == FaceLandmarkUtil.REGION_NONE) return false
        if (!commit) {
            mCutRegionRect =
                FaceLandmarkUtil.getFaceCropRect(
                    mCurrentCutRegion,
                    mFaceInfoCompactOriginal,
                    mBitmapDraw!!.width,
                    mBitmapDraw!!.height
                )
            if (!recreateLayerBitmap()) return false
            canvas = Canvas(mBitmapLayer!!)
        } else {
            if (canvas == null) canvas = Canvas(mBitmapLayer!!)
        }
        // Center, per-axis region scale and landmark indices all come from the region id; the same
        // id thus always yields the same base outline.
        val center: PointF = FaceLandmarkUtil.getFeaturePoint(id, mFaceInfoCompactOriginal)
        val sizeX: Float = FaceLandmarkUtil.getRegionScaleX(id)
        val sizeY: Float = FaceLandmarkUtil.getRegionScaleY(id)
        val ids: IntArray = FaceLandmarkUtil.getRegionIndices(id)
        drawCutPath(info, center, commit, canvas!!, sizeX, sizeY, *ids)
        if (!commit) invalidate()
        return true
    }

    /**
     * Clears the layer bitmap and draws the manual brush mask onto it.
     */
    private fun clearLayer() {
        if (mBitmapLayer != null && !mBitmapLayer!!.isRecycled) {
            val c = Canvas(mBitmapLayer!!)
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Offset 0,0 fits because in brush mode the layer covers the whole bitmap, starting at
            // bitmap origin.
            mManualBrush.drawMask(c, 0, 0)
        }
    }

    /**
     * update the zoom preview bitmap, show user touch area of original
     * bitmap to make fine control of virtual brush easy.
     */
    private fun updateZoomPreview(x: Float, y: Float) {
        val bmpZoom = bitmapZoom
        // Hysteresis: the preview leaves the left corner only when the touch enters the top-left
        // 40% by 42% area, and returns only from beyond 60% width, so small moves near the middle
        // never make it flicker.
        if (mZoomLeft) {
            if (x < (width * 0.4f) && y < (height * 0.42f)) mZoomLeft = false
        } else {
            if (x > (width * 0.6f) && y < (height * 0.42f)) mZoomLeft = true
        }
        val c = Canvas(bmpZoom)
        val matrix = Matrix()
        val m2 = Matrix()
        val pt = floatArrayOf(
            0f,
            0f,
            mBitmapDraw!!.width.toFloat(),
            mBitmapDraw!!.height.toFloat(),
            x, y
        )
        // Invert the view matrix to turn the touch from view to bitmap coordinates; only the last
        // pair, the touch, is used afterwards.
        mMatrixBG.invert(matrix)
        matrix.mapPoints(pt)
        mLastZoom.set(pt[4], pt[5])
        m2.reset()
        // Shift so the touched bitmap point lands in the preview's center, e.g. 400 px preview,
        // touch at x 1000 gives a -800 translation.
        m2.postTranslate(
            -mLastZoom.x + bmpZoom.width / 2f,
            -mLastZoom.y + bmpZoom.height / 2f
        )
        // Image, layer and strokes are drawn at bitmap scale, so the preview shows the area around
        // the finger one to one.
        c.clipRect(0, 0, bmpZoom.width, bmpZoom.height)
        val sc = c.save()
        c.concat(m2)
        c.drawColor(Color.BLACK)
        c.drawBitmap(mBitmapDraw!!, 0f, 0f, null)
        c.drawBitmap(mBitmapLayer!!, 0f, 0f, mPaintLayer)
        mManualBrush.drawStrokes(c)
        c.restoreToCount(sc)
        val p = Paint()
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2f
        p.isAntiAlias = true
        p.color = Color.WHITE
        p.alpha = 180
        c.drawRect(1f, 1f, bmpZoom.width - 1f, bmpZoom.height - 1f, p)
    }

    /**
     * Linear fit animation driven by onDraw: translation and scale go from the saved matrix to the
     * target by elapsed/duration, e.g. 150 of 300 ms moves a translate of 0 toward 100 to 50.
     * Other matrix entries stay as saved. Once time is up it snaps to the target and returns to
     * MODE_IDLE.
     */
    private fun animateMatrix() {
        val duration = mMoveAnimation.duration
        val elapsed: Long =
            (System.currentTimeMillis() - mMoveAnimation.startTime)
        if (elapsed > duration) {
            setCurrentDS(MODE_IDLE)
            mMatrixBG.set(mMoveAnimation.matrix)
            mMoveAnimation.reset()
            invalidate()
            return
        }
        val savedVals = FloatArray(9)
        val targetVals = FloatArray(9)
        mMatrixCutBGSaved.getValues(savedVals)
        mMoveAnimation.matrix.getValues(targetVals)
        // Each invalidate schedules the next frame, so the loop continues until the duration has
        // passed.
        savedVals[Matrix.MTRANS_X] = savedVals[Matrix.MTRANS_X] + (targetVals[Matrix.MTRANS_X] - savedVals[Matrix.MTRANS_X]) * elapsed / duration
        savedVals[Matrix.MTRANS_Y] = savedVals[Matrix.MTRANS_Y] + (targetVals[Matrix.MTRANS_Y] - savedVals[Matrix.MTRANS_Y]) * elapsed / duration
        savedVals[Matrix.MSCALE_X] = savedVals[Matrix.MSCALE_X] + (targetVals[Matrix.MSCALE_X] - savedVals[Matrix.MSCALE_X]) * elapsed / duration
        savedVals[Matrix.MSCALE_Y] = savedVals[Matrix.MSCALE_Y] + (targetVals[Matrix.MSCALE_Y] - savedVals[Matrix.MSCALE_Y]) * elapsed / duration
        mMatrixBG.setValues(savedVals)
        invalidate()
    }

    private val bitmapZoom: Bitmap
        /**
         * bitmap size, height == width == 40% of original bitmap's width
         */
        get() {
            // Side is 40% of the bitmap width, e.g. 400x400 for a 1000 px wide image; an existing
            // preview bitmap is reused as is.
            val size = (mBitmapDraw!!.width * 0.4f).toInt()
            if (mBitmapZoom != null) {
                if (mBitmapZoom!!.isRecycled) {
                    mBitmapZoom = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                }
            } else mBitmapZoom = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            return mBitmapZoom!!
        }

    /**
     * Replaces the layer with a new transparent bitmap the size of mCutRegionRect. The old layer
     * is recycled first, so on an empty rect this returns false and mBitmapLayer is null.
     */
    private fun recreateLayerBitmap(): Boolean {
        if (mCutRegionRect == null) return false
        if (mBitmapLayer != null) {
            if (!mBitmapLayer!!.isRecycled) mBitmapLayer!!.recycle()
            mBitmapLayer = null
        }
        if (mCutRegionRect!!.width() <= 0 || mCutRegionRect!!.height() <= 0) return false
        mBitmapLayer =
            Bitmap.createBitmap(
                mCutRegionRect!!.width(),
                mCutRegionRect!!.height(),
                Bitmap.Config.ARGB_8888
            )
        return true
    }

    /**
     * start a new cut session
     * reset cut region to default, reset cut layer canvas
     */
    private fun initCutRegion(): Boolean {
        // Brush session setup: drop all strokes, make the layer cover the full bitmap and set the
        // cut info around the face center.
        if (mBitmapDraw == null || mBitmapDraw!!.isRecycled) return false
        mManualBrush.clearPaths()
        mManualBrush.resetStroke()
        mCutRegionRect!!.set(0, 0, mBitmapDraw!!.width, mBitmapDraw!!.height)
        if (!recreateLayerBitmap()) return false
        mCutInfo.setFaceInfo(
            mFaceInfoCompactOriginal!!.faceCenter,
            mCutRegionRect, mFaceInfoCompactOriginal, mCurrentCutRegion
        )
        return true
    }

    /**
     * Draws the cut path of a preset region into the given canvas.
     * Unless committing, the face points are adjusted first and a
     * dashed outline is drawn on top.
     */
    private fun drawCutPath(
        info: FaceOverlay, center: PointF,
        commit: Boolean, canvas: Canvas, size_x: Float, size_y: Float,
        vararg ids: Int
    ) {
        // With fewer than two points no path is made and the layer is left as it was.
        if (ids.size < 2) return
        if (!commit) {
            adjustFacePoints(center, size_x, size_y, info, *ids)
            info.setFaceInfo(center, mCutRegionRect, mFaceInfoCompactOriginal, mCurrentCutRegion)
        }
        val p: Path? = FaceLandmarkUtil.buildSmoothPath(info)
        val paint = Paint()
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = Color.WHITE
        // Same lock as onDraw, so the layer is never shown half cleared.
        synchronized(mMatrixBG) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            paint.color = Color.WHITE
            var rectSrc = Rect()
            // The clip is in layer coordinates, where the layer is placed at region origin plus
            // shift. With left 100 and shift 10, it starts at -109, one pixel right of where bitmap
            // x 0 lands, and ends one pixel inside the right edge. This keeps the fill inside the
            // image area.
            rectSrc.left = -(mCutRegionRect!!.left + mShiftLayerPos.x - 1).toInt()
            rectSrc.top = -(mCutRegionRect!!.top + mShiftLayerPos.y - 1).toInt()
            // Width and height minus two keep one pixel clear on each side, matching the inset of
            // the start.
            rectSrc.right = rectSrc.left + mBitmapDraw!!.width - 2
            rectSrc.bottom = rectSrc.top + mBitmapDraw!!.height - 2
            val sc: Int = canvas.save()
            canvas.clipRect(rectSrc)
            canvas.drawPath(p!!, paint)
            canvas.restoreToCount(sc)

            // The dashed red outline is preview only; a committed mask gets just the white fill.
            if (!commit) {
                paint.pathEffect = DashPathEffect(floatArrayOf(15f, 6f), 0f)
                paint.style = Paint.Style.STROKE
                paint.color = Color.RED
                paint.strokeWidth = 5f
                paint.isAntiAlias = true
                canvas.drawPath(p, paint)
                paint.pathEffect = null
            }
            DebugLog.info(
                "makeLayerMask : [%d/%d] bitmap : [%d/%d]",
                mCutRegionRect!!.width(),
                mCutRegionRect!!.height(),
                mBitmapLayer!!.width,
                mBitmapLayer!!.height
            )
        }
    }


    /**
     * Draws the cached zoom bitmap 20 px in from the top-left or top-right of the image; the
     * canvas already has mMatrixBG applied, so these are bitmap pixels.
     */
    private fun drawZoomPreview(bmpTarget: Canvas, cx: Float, cy: Float) {
        if (mBitmapDraw == null || mBitmapDraw!!.isRecycled) return
        val bmp = bitmapZoom
        DensityUtil.dpToPx(context, 40)
        if (mZoomLeft) {
            bmpTarget.drawBitmap(bmp, 20f, 20f, null)
        } else {
            bmpTarget.drawBitmap(
                bmp, mBitmapDraw!!.width - bmp.width - 20f, 20f,
                null
            )
        }
    }

    private fun drawMoveFrame(bmpTarget: Canvas) {
        if (mBitmapDraw != null && !mBitmapDraw!!.isRecycled) bmpTarget.drawBitmap(
            mBitmapDraw!!, 0f,
            0f, null
        )
        // Called on every animation frame; only the image is drawn, without layer or strokes.
        animateMatrix()
    }

    private fun drawEditFrame(bmpTarget: Canvas) {
        if (mBitmapDraw != null && !mBitmapDraw!!.isRecycled) bmpTarget.drawBitmap(
            mBitmapDraw!!, 0f,
            0f, null
        )
        if (mBitmapLayer != null && !mBitmapLayer!!.isRecycled && mCutRegionRect != null) {
            // The brush layer is drawn more opaque (170) than preset layers (DEFAULT_ALPHA).
            if (mCurrentCutRegion == FaceLandmarkUtil.REGION_AUTO) mPaintLayer!!.alpha = 170
            else mPaintLayer!!.alpha = DEFAULT_ALPHA
            bmpTarget.drawBitmap(
                mBitmapLayer!!,
                mCutRegionRect!!.left + mShiftLayerPos.x,
                mCutRegionRect!!.top + mShiftLayerPos.y,
                mPaintLayer
            )
        }
        if (mCurrentCutRegion == FaceLandmarkUtil.REGION_AUTO) {
            mManualBrush.drawStrokes(bmpTarget)
            // Mode 10 is set only while a brush stroke is in progress, so the zoom shows only
            // while drawing.
            if (mode == 10) {
                drawZoomPreview(bmpTarget, mLastZoom.x, mLastZoom.y)
            }
        }
    }

    /**
     * create a matrix for use as original bmp to fit the window.
     */
    private fun computeFitMatrix(winW: Int, winH: Int, iw: Int, ih: Int): Matrix? {
        // Centers the image, then scales it around the window center by the smaller ratio so it
        // fits whole. Example: window 1080x1920, image 2000x1000 gives ratios 0.54 and 1.92, so
        // 0.54. Returns null if the window has no size.
        if (winW == 0 || winH == 0) return null
        val m = Matrix()
        m.reset()
        m.postTranslate(winW / 2 - (iw / 2).toFloat(), winH / 2 - (ih / 2).toFloat())
        val ratioX: Float =
            (winW.toFloat() / iw)
        val ratioY: Float =
            (winH.toFloat() / ih)
        val ratio = min(ratioX, ratioY)
        m.postScale(
            ratio,
            ratio, (winW / 2).toFloat(), (winH / 2).toFloat()
        )
        return m
    }

    private fun setCurrentDS(u: Int) {
        mCurrentDS = u
    }

    /**
     * Drags the preset layer. The finger movement is scaled by 0.2, so a 100 px drag moves the
     * layer 20 bitmap pixels, for fine positioning.
     */
    private fun handleMoveTouch(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = 1
                mShiftLayerPosSaved.set(mShiftLayerPos)
                start.set(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                if (mode == 1) {
                    synchronized(mMatrixBG) {
                        mShiftLayerPos.set(mShiftLayerPosSaved)
                        mShiftLayerPos.offset((event.x - start.x) * 0.2f, (event.y - start.y) * 0.2f)
                        // The cut info gets the same shift, so a commit uses what the preview
                        // shows.
                        mCutInfo.setShift(mShiftLayerPos)
                    }
                    invalidate()
                }
            }

            // A second finger or a lift ends the drag; later moves are ignored until the next
            // down.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_POINTER_DOWN -> {
                mode = MODE_IDLE
            }

        }
        return true
    }

    /**
     * Brush input. If the base class handles a multi-touch gesture, the stroke mode ends and the
     * event is consumed. Otherwise each single-finger stroke collects points through mMatrixBG and
     * refreshes the zoom preview.
     */
    private fun handleBrushTouch(event: MotionEvent): Boolean {
        if (handleMultiTouch(event))  {
            mode = MODE_IDLE
            invalidate()
            return true
        }
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // Mode 10 marks an active stroke for move, up and drawEditFrame.
                mode = 10
                start.set(event.x, event.y)
                mManualBrush.resetStroke()
                mManualBrush.addPoint(event.x, event.y, mMatrixBG)
                updateZoomPreview(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                if (mode == 10) {
                    mManualBrush.addPoint(event.x, event.y, mMatrixBG)
                    updateZoomPreview(event.x, event.y)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (mode == 10) {
                    // In non-additive mode a new stroke replaces all earlier paths rather than
                    // adding to them.
                    if (!mManualBrush.isAdditive()) {
                        mManualBrush.clearPaths()
                    }
                    mManualBrush.closeStroke()
                    mManualBrush.resetStroke()
                    // The layer mask is rebuilt only on lift, not on every move.
                    clearLayer()
                    // The handler gets the number of stored paths after the stroke.
                    if (mCallbackCutSurface != null) mCallbackCutSurface!!.setIndex(mManualBrush.pathCount())
                }
                mode = MODE_IDLE
            }

            // A second finger cancels the current stroke without storing it.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                mManualBrush.resetStroke()
                mode = MODE_IDLE
            }
        }
        invalidate()
        return true
    }


    /**
     * Commit the mask cut of predefined areas.
     * call ResultHandler interface with the cropped bitmap,
     * its mask and associated cutting point data.
     */
    private fun commitRegionCut(): Boolean {
        // Recomputes the crop rect from the original landmarks; a null rect throws here.
        val rcRegion = FaceLandmarkUtil.getFaceCropRect(
            mCurrentCutRegion, mFaceInfoCompactOriginal, mBitmapDraw!!.width,
            mBitmapDraw!!.height
        )!!
        // The crop includes the drag shift, so source pixels match the mask drawn with that shift.
        val bmpSrc = cropBitmap(rcRegion) ?: return false
        val bmpAlpha = Bitmap.createBitmap(rcRegion.width(), rcRegion.height(), Bitmap.Config.ARGB_8888)
        val tmp_canvas = Canvas(bmpAlpha)
        val info = FaceOverlay()
        info.copyFrom(mCutInfo)
        // With commit true, no points are adjusted. The last previewed shape is drawn into the
        // region-sized alpha bitmap.
        updateCutLayer(info, mCurrentCutRegion, true, tmp_canvas, false)
        // Alignment uses the adjusted landmarks, so it reflects the slider changes.
        info.alignToFace(mFaceInfoCompact)
        val retval = FaceEditState(bmpSrc, bmpAlpha, info)
        if (mCallbackCutSurface != null) mCallbackCutSurface!!.setEditor(retval)
        return true
    }

    /**
     * Commits the brush mask. Returns false without image, without strokes, or when the stroke
     * bounds, widened by 1.4, are empty or larger than the bitmap.
     */
    private fun commitBrushCut(): Boolean {
        if (mBitmapDraw == null || mBitmapDraw!!.isRecycled
            || mManualBrush.pathCount() == 0
        ) return false
        var draw_path_region = mManualBrush.computeBounds(1.4f, mBitmapDraw!!.width, mBitmapDraw!!.height)
        // handle invalid draw
        if (draw_path_region == null || draw_path_region.width() == 0 || draw_path_region.height() == 0 || draw_path_region.width() > mBitmapDraw!!.width || draw_path_region.height() > mBitmapDraw!!.height)
            return false
        val bmpSrc = cropBitmap(draw_path_region)
        if (bmpSrc == null) return false
        val bmpAlpha = Bitmap.createBitmap(draw_path_region.width(), draw_path_region.height(), Bitmap.Config.ARGB_8888)
        val tmp_canvas = Canvas(bmpAlpha)
        val info = FaceOverlay()
        info.copyFrom(mCutInfo)
        // The overlay takes the brush bounds as its region and recomputes its center from them.
        info.bounds.set(draw_path_region)
        info.updateCenter()
        info.alignToFace(mFaceInfoCompact)
        // Negative offsets move the region's top-left corner to 0,0 of the alpha bitmap, matching
        // the crop.
        mManualBrush.drawMask(
            tmp_canvas,
            -draw_path_region.left, -draw_path_region.top
        )
        val retval = FaceEditState(
            bmpSrc, bmpAlpha,
            info
        )
        if (mCallbackCutSurface != null) mCallbackCutSurface!!.setEditor(retval)
        return true
    }

    /**
     * Frees only the layer and zoom bitmaps; mBitmapDraw stays.
     */
    fun recycleBitmaps() {
        if (mBitmapLayer != null && !mBitmapLayer!!.isRecycled) mBitmapLayer!!.recycle()
        mBitmapLayer = null
        if (mBitmapZoom != null && !mBitmapZoom!!.isRecycled) mBitmapZoom!!.recycle()
        mBitmapZoom = null
    }

    /**
     * Drops the layer under the draw lock. A user reset animates back to the fit over 300 ms from
     * the current matrix; otherwise the fit is applied at once. In both cases the region is
     * cleared.
     */
    fun resetView(user_action: Boolean) {
        synchronized(mMatrixBG) {
            if (mBitmapLayer != null && !mBitmapLayer!!.isRecycled) mBitmapLayer!!.recycle()
            mBitmapLayer = null
        }
        if (user_action) {
            if (mBitmapDraw != null && !mBitmapDraw!!.isRecycled) {
                mMatrixCutBGSaved.set(mMatrixBG)
                val m = computeFitMatrix(
                    width, height, mBitmapDraw!!.width,
                    mBitmapDraw!!.height
                )
                mMoveAnimation.matrix.set(m)
                mMoveAnimation.startTime = System.currentTimeMillis()
                mMoveAnimation.duration = 300
                setCurrentDS(MODE_ANIMATE)
                invalidate()
            }
        } else {
            onSizeReady()
        }
        mCurrentCutRegion = FaceLandmarkUtil.REGION_NONE
    }

    /**
     * Takes ownership of bmpDraw, recycling the previous image, and reloads both landmark copies
     * from file. When w,h differ from the bitmap size the landmarks are scaled by bitmap/given,
     * e.g. landmarks for 2000x1500 on a 1000x750 bitmap get 0.5.
     */
    fun setImage(bmpDraw: Bitmap?, w: Int, h: Int, file: String?) {
        if (mBitmapDraw != null && !mBitmapDraw!!.isRecycled) mBitmapDraw!!.recycle()
        mBitmapDraw = null
        mBitmapDraw = bmpDraw
        val org_w: Int = mBitmapDraw!!.width
        val org_h: Int = mBitmapDraw!!.height
        mPaintLayer = null
        mPaintLayer = Paint()
        mPaintLayer?.alpha = DEFAULT_ALPHA
        mFaceInfoCompactOriginal = null
        mFaceInfoCompactOriginal = FaceInfo2(file)
        mFaceInfoCompact = null
        mFaceInfoCompact = FaceInfo2(file)
        if (w != org_w || h != org_h) {
            val rx =
                (org_w / w.toFloat())
            val ry =
                (org_h / h.toFloat())
            mFaceInfoCompact!!.scale(rx, ry)
            mFaceInfoCompactOriginal!!.scale(rx, ry)
        }
        onSizeReady() // Refit the bitmap to the view

    }

    /**
     * Fits the image to the view, same as computeFitMatrix, and saves the result as the animation
     * start. Does nothing before layout or without an image.
     */
    override fun onSizeReady() {
        if (getWidth() == 0 || getHeight() == 0 || mBitmapDraw == null) return
        mMatrixBG.reset()
        mMatrixBG.postTranslate(
            getWidth() / 2 - (mBitmapDraw!!.width / 2).toFloat(),
            getHeight() / 2 - (mBitmapDraw!!.height / 2).toFloat()
        )
        val ratio = min(
            getWidth().toFloat() / mBitmapDraw!!.width,
            getHeight().toFloat() / mBitmapDraw!!.height
        )
        mMatrixBG.postScale(
            ratio,
            ratio, (getWidth() / 2).toFloat(), (getHeight() / 2).toFloat()
        )
        mMatrixCutBGSaved.set(mMatrixBG)
        DebugLog.debug("CutSurface : recomputeMatrix ---------------------")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The lock keeps bitmap swaps and layer redraws out of a frame in progress.
        synchronized(mMatrixBG) {
            val sc = canvas.save()
            canvas.concat(mMatrixBG)
            when (mCurrentDS) {
                MODE_ANIMATE -> drawMoveFrame(canvas)
                MODE_IDLE -> drawEditFrame(canvas)
            }
            canvas.restore()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mCurrentCutRegion == FaceLandmarkUtil.REGION_AUTO) return handleBrushTouch(event)
        else return handleMoveTouch(event)
    }

    /**
     * Crops the given region of the original bitmap,
     * taking the current layer shift into account.
     */
    fun cropBitmap(rcRegion: Rect): Bitmap? {
        if (mBitmapDraw == null || mBitmapDraw!!.isRecycled
            || rcRegion.width() <= 0 || rcRegion.height() <= 0
        ) return null
        val tmp_bmp =
            Bitmap.createBitmap(rcRegion.width(), rcRegion.height(), Bitmap.Config.ARGB_8888)

        val m = Matrix()
        m.postTranslate(
            -(rcRegion.left + mShiftLayerPos.x),
            -(rcRegion.top + mShiftLayerPos.y)
        )
        val tmp_canvas = Canvas(tmp_bmp)
        val sc = tmp_canvas.save()
        tmp_canvas.concat(m)
        tmp_canvas.drawBitmap(mBitmapDraw!!, 0f, 0f, null)
        tmp_canvas.restore()
        return tmp_bmp
    }

    val isZoomLeft: Boolean
        get() = mZoomLeft

    /**
     * called to show a new stage of image, new face info may contained in file
     * */
    fun loadFromFile(
        context: Context?,
        path: String?,
        w: Int,
        h: Int,
        max_dim: Int,
        rotate_deg: Int,
        file: String?
    ) {
        // The old image is recycled before loading; if loading fails the view is left with no
        // image.
        if (mBitmapDraw != null && !mBitmapDraw!!.isRecycled) mBitmapDraw!!.recycle()
        mBitmapDraw = null
        mBitmapDraw = BitmapLoader.loadBitmap(
            context, path,
            max_dim, Bitmap.Config.ARGB_8888
        )
        var bmp: Bitmap?
        if (mBitmapDraw == null) return
        // The loaded bitmap is redrawn into a new ARGB_8888 bitmap from createBitmap, which is
        // mutable, and the loaded one is recycled, all under the draw lock.
        synchronized(mMatrixBG) {
            val org_w = mBitmapDraw!!.width
            val org_h = mBitmapDraw!!.height
            bmp = Bitmap.createBitmap(org_w, org_h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp!!)
            c.drawBitmap(mBitmapDraw!!, 0f, 0f, Paint())
            mBitmapDraw!!.recycle()
            mBitmapDraw = bmp
            val org_w1: Int = mBitmapDraw!!.width
            val org_h1: Int = mBitmapDraw!!.height
            mPaintLayer = null
            mPaintLayer = Paint()
            mPaintLayer?.alpha = DEFAULT_ALPHA
            mFaceInfoCompactOriginal = null
            mFaceInfoCompactOriginal = FaceInfo2(file)
            mFaceInfoCompact = null
            mFaceInfoCompact = FaceInfo2(file)
            if (w != org_w1 || h != org_h1) {
                val rx =
                    (org_w1 / w.toFloat())
                val ry =
                    (org_h1 / h.toFloat())
                mFaceInfoCompact!!.scale(rx, ry)
                mFaceInfoCompactOriginal!!.scale(rx, ry)
            }
            onSizeReady() // Refit the bitmap to the view
        }
    }

    fun setCallbackCutSurface(call: ResultHandler?) {
        mCallbackCutSurface = call
    }

    fun setZoomLeft(left: Boolean) {
        mZoomLeft = left
    }

    // This is size adjustment of face landmarks
    fun setUserSizeX(progress: Int) {
        // Progress 50 is neutral, e.g. 75 gives 25; an unchanged value skips the redraw.
        val sz: Int = (progress - 50)
        if (sz != mCurrentUserSizeX) {
            mCurrentUserSizeX = sz
            // Start from the original landmarks so this value replaces the previous one instead of
            // adding to it.
            mFaceInfoCompact!!.restoreFrom(mFaceInfoCompactOriginal)
            updateCutLayer(mCutInfo, mCurrentCutRegion, false, null, false)
        }
    }

    fun setUserSizeY(progress: Int) {
        val sz: Int = (progress - 50)
        if (sz != mCurrentUserSizeY) {
            mCurrentUserSizeY = sz
            mFaceInfoCompact!!.restoreFrom(mFaceInfoCompactOriginal)
            updateCutLayer(mCutInfo, mCurrentCutRegion, false, null, false)
        }
    }

    /**
     * Selects a region and resets both size offsets and the drag shift. The brush region starts a
     * fresh brush session; others draw the preview at once. Returns whether setup succeeded.
     */
    fun setCutRegion(idx: Int): Boolean {
        mCurrentCutRegion = idx
        mCurrentUserSizeX = 0
        mCurrentUserSizeY = 0
        mShiftLayerPos.set(0f, 0f)
        mShiftLayerPosSaved.set(0f, 0f)
        mCutInfo.setShift(mShiftLayerPos)
        mFaceInfoCompact!!.restoreFrom(mFaceInfoCompactOriginal)
        return if (mCurrentCutRegion == FaceLandmarkUtil.REGION_AUTO) initCutRegion()
        else updateCutLayer(mCutInfo, mCurrentCutRegion, false, null, true)
    }

    /**
     * Returns the path count after clearing, which the caller can pass on like a stroke's count.
     */
    fun clearBrush(): Int {
        mManualBrush.clearAll()
        clearLayer()
        invalidate()
        return mManualBrush.pathCount()
    }

    fun commitCut(): Boolean {
        // Region value 0 commits nothing.
        if (mCurrentCutRegion == 0) return false
        if (mCurrentCutRegion == FaceLandmarkUtil.REGION_AUTO) return commitBrushCut()
        else return commitRegionCut()
    }

    companion object {

        /**
         * Layer paint alpha 0x50, i.e. 80 of 255, for preset regions.
         */
        const val DEFAULT_ALPHA: Int = 0x50
        const val MODE_IDLE: Int = 0
        const val MODE_ANIMATE: Int = 1

        val TAG: String = AppGlobals.tagFor(CutSurfaceView::class.java)

    }
}
