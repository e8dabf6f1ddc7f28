/*
 * Holds a crop rectangle in unscaled view coordinates and updates it from touch gestures given in
 * screen pixels, which are mapped back through the inverse of the caller's matrix. Two rects make
 * up the state: baseRect is the committed crop and cropRect the working one. dragCrop and zoomCrop
 * rebuild cropRect from baseRect on every call until saveCropRect commits it. selectHandle picks
 * which corner or edge a touch grabs, or none to move the whole rect, and must run before
 * dragCrop; resetHandle clears the choice. Given an object size, the crop keeps aspectRatio;
 * otherwise edges move freely above a 15% minimum.
 */
package com.velvitia.face.paste.fragment

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import com.velvitia.base.util.DensityUtil
import com.velvitia.face.paste.util.AppGlobals
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CropRectModel {
    val TAG = AppGlobals.tagFor(CropRectModel::class.java)
    /**
     * The view size sets the limits used by clipping, shifting and clamping. Every crop coordinate
     * is measured against 0..viewWidth and 0..viewHeight.
     */
    var viewWidth = 0
    var viewHeight = 0

    /**
     * viewRatio is width over height and is set only by the object-size constructor. aspectRatio
     * is the object's width over height. Every sizing step compares the two to decide whether
     * height or width drives the size.
     */
    var viewRatio = 1f
    var aspectRatio = 1f
    var fixedRatio = false

    /**
     * baseRect changes only in the constructors, saveCropRect and fitRectToArea. Any other method
     * works on cropRect alone.
     */
    var baseRect = RectF()
    var cropRect = RectF()

    /**
     * savedRect holds the crop from before toggleSavedRect expanded it. hasSavedRect tells which
     * of the two toggle states is active.
     */
    var savedRect = RectF()
    var hasSavedRect = false

    /**
     * Holds one of the HANDLE_ constants. HANDLE_NONE makes dragCrop move the whole rect instead
     * of resizing it.
     */
    var handleMode = HANDLE_NONE

    /**
     * Free-ratio crop: fixedRatio stays false, so drags and zooms move edges independently.
     */
    constructor(viewWidth: Int, viewHeight: Int) {
        this.viewWidth = viewWidth
        this.viewHeight = viewHeight

        resetCropRect()
    }

    /**
     * The object size fixes the crop ratio. A zero or negative dimension falls back to the same
     * free layout as the first constructor.
     */
    constructor(
        viewWidth: Int,
        viewHeight: Int,
        objWidth: Int,
        objHeight: Int,
    ) {
        this.viewWidth = viewWidth
        this.viewHeight = viewHeight

        if (objWidth > 0 && objHeight > 0) {
            fixedRatio = true

            // The crop starts at 60% of whichever view dimension limits the ratio. For a 1000x500
            // view and a 1:1 object, objRatio 1 < viewRatio 2, so the crop is 300x300.
            aspectRatio = objWidth.toFloat() / objHeight.toFloat()
            viewRatio = viewWidth.toFloat() / viewHeight.toFloat()
            val objRatio = aspectRatio
            val viewRatio = this.viewRatio

            val centerX = viewWidth / 2f
            val centerY = viewHeight / 2f

            var w: Float
            var h: Float

            if (objRatio < viewRatio) {
                h = viewHeight * 0.6f
                w = h * objRatio
            } else {
                w = viewWidth * 0.6f
                h = w / objRatio
            }

            cropRect.set(
                centerX - w / 2f, centerY - h / 2f,
                centerX + w / 2f, centerY + h / 2f
            )
            // Both rects start equal, so the first drag or zoom begins from the initial crop.
            baseRect.set(cropRect)
        } else {
            fixedRatio = false

            resetCropRect()
        }
    }

    /**
     * In free mode, each dimension is 60% of the view on its own, so the crop takes the view's
     * ratio. aspectRatio and viewRatio keep their default of 1 here.
     */
    private fun resetCropRect() {
        val centerX = viewWidth / 2f
        val centerY = viewHeight / 2f
        val w = viewWidth * 0.6f
        val h = viewHeight * 0.6f

        cropRect.set(
            centerX - w / 2f, centerY - h / 2f,
            centerX + w / 2f, centerY + h / 2f
        )
        baseRect.set(cropRect)
    }

    private fun offsetEdges(rect: RectF, left: Float, top: Float, right: Float, bottom: Float) {
        rect.left += left
        rect.top += top
        rect.right += right
        rect.bottom += bottom
    }

    /**
     * 가장자리 이동량을 적용한다.
     * left/top/right/bottom 이동량(dx) 중 0 이 아닌 것은 해당 가장자리가 이동된 것이다.
     */
    private fun applyDelta(
        minWidth: Float, minHeight: Float,
        left: Float, top: Float, right: Float, bottom: Float
    ) {
        // Works on a copy, so cropRect is replaced only once clipping, the minimum size and the
        // ratio are all settled.
        val newRect = RectF(cropRect)

        offsetEdges(newRect, left, top, right, bottom)

        // 화면 영역에 대해 clip 처리
        clipRect(newRect, 0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())

        // A flag of true means that edge did not move, so growth goes to the opposite edge and the
        // unmoved edge stays put.
        enforceMinSize(newRect, minWidth, minHeight, left == 0f, top == 0f)

        // Clipping and the minimum size can break the ratio, so the side that is too long is
        // rebuilt from the other one.
        if (newRect.width() / newRect.height() > aspectRatio) {
            // Here the rect is too wide for the ratio, so its height is kept and its width
            // rebuilt. For example, a 200x100 rect with aspectRatio 1 becomes 100 wide.
            val newHeight = newRect.height()
            val newWidth = newHeight * aspectRatio

            //!!! Horizontal 변을 움직인 경우는 handleMode 대신 이동 경과로 파악한다
            when {
                // 화면에서 좌측을 움직이지 않은 경우
                left == 0f -> {
                    // Any drag that leaves left at zero lands here, including every right-side
                    // handle.
                    newRect.right = newRect.left + newWidth
                }

                // 화면에서 좌측만 움직인 경우
                left == 0f || right == 0f -> {
                    // This branch is reached only when left moved and right did not, because left
                    // == 0f was caught above. Right stays fixed and left is recomputed.
                    newRect.left = newRect.right - newWidth
                }

                // 양쪽을 모두 움직인 경우 중심을 유지한다
                else -> {
                    // Both horizontal edges moved, as with the fixed-ratio top and bottom edge
                    // handles, so the width is recentered.
                    newRect.left = newRect.centerX() - newWidth / 2f
                    newRect.right = newRect.left + newWidth
                }
            }
        } else {
            // Otherwise the rect is too tall or exactly on ratio, and its height is rebuilt from
            // its width. A 100x200 rect with aspectRatio 1 becomes 100 tall; a rect already on
            // ratio is unchanged.
            val newWidth = newRect.width()
            val newHeight = newWidth / aspectRatio

            //!!! Vertical 변을 움직인 경우는 handleMode 대신 이동 경과로 파악한다
            when {
                // 화면에서 top 을 움직이지 않은 경우
                top == 0f -> {
                    newRect.bottom = newRect.top + newHeight
                }

                // 화면에서 top 만 움직인 경우
                top == 0f || bottom == 0f -> {
                    // This branch is reached only when top moved and bottom did not, so bottom
                    // stays fixed.
                    newRect.top = newRect.bottom - newHeight
                }

                // 위아래를 모두 움직인 경우 중심을 유지한다
                else -> {
                    // Both vertical edges moved, as with the fixed-ratio left and right edge
                    // handles.
                    newRect.top = newRect.centerY() - newHeight / 2f
                    newRect.bottom = newRect.top + newHeight
                }
            }
        }

        cropRect.set(newRect)
    }

    /**
     * applyDelta passes "left unmoved" and "top unmoved" as the flags, so the edge the user
     * dragged is the one that yields.
     */
    private fun enforceMinSize(
        rect: RectF, minWidth: Float, minHeight: Float,
        horizontal: Boolean, vertical: Boolean,
    ) {
        // The edge named by the flag stays fixed and the other one is pushed out until the size is
        // at least the minimum.
        if (rect.left + minWidth > rect.right) {
            if (horizontal) {
                rect.right = rect.left + minWidth
            } else {
                rect.left = rect.right - minWidth
            }
        }
        if (rect.top + minHeight > rect.bottom) {
            if (vertical) {
                rect.bottom = rect.top + minHeight
            } else {
                rect.top = rect.bottom - minHeight
            }
        }
    }

    /**
     * Converts HANDLE_TOUCH_DP to pixels, then into view units through the inverse matrix,
     * measured along x only. At 2 px per dp and matrix scale 2, 25 dp gives 50 px and then 25
     * units.
     */
    private fun getHandleTouchRadius(context: Context, matrix: Matrix): Float {
        val handleRadius: Float = DensityUtil.dipToPixel(context, HANDLE_TOUCH_DP)

        val inverse = Matrix()
        // If the matrix cannot be inverted, invert returns false and leaves inverse as the
        // identity, so the radius stays in pixels.
        matrix.invert(inverse)

        val pts = floatArrayOf(
            0f, 0f,
            handleRadius, 0f
        )
        inverse.mapPoints(pts)
        // abs keeps the radius positive even when the matrix flips the x axis.
        return abs(pts[2] - pts[0])
    }

    /**
     * The bounds are inclusive, so a touch exactly handleRadius away still counts as a hit.
     */
    private fun isPointNear(
        handleRadius: Float, x: Float, y: Float,
        touchX: Float, touchY: Float,
    ): Boolean {
        // The hit area is a square of side 2 * handleRadius around the handle, not a circle.
        return touchX >= x - handleRadius && touchX <= x + handleRadius
                && touchY >= y - handleRadius && touchY <= y + handleRadius
    }

    /**
     * Resizes around the grabbed handle using the total gesture offset. Fixed mode turns the
     * offset into edge deltas for applyDelta; free mode moves the flagged edges of cropRect
     * directly.
     */
    private fun dragHandle(
        matrix: Matrix,
        downX: Float,
        downY: Float,
    ) {
        // Mapping the origin along with the point and subtracting removes the matrix translation,
        // leaving only its scale. At scale 2, a 100 px drag becomes 50 view units.
        val inverse = Matrix()
        matrix.invert(inverse)
        val pts = floatArrayOf(
            0f, 0f, downX, downY
        )
        inverse.mapPoints(pts)

        val dx = pts[2] - pts[0]
        val dy = pts[3] - pts[1]

        // The minimum crop is 15% of each view dimension, for example 150x75 for a 1000x500 view.
        val minWidth = viewWidth * 0.15f
        val minHeight = viewHeight * 0.15f

        var left = 0f
        var top = 0f
        var right = 0f
        var bottom = 0f

        // In fixed mode the corner handles are driven by dx alone, so the vertical part of a
        // corner drag is ignored.
        if (fixedRatio) {
            when (handleMode) {
                HANDLE_NONE -> return

                // Corners move their vertical edge by dx / aspectRatio, so width and height change
                // in the same proportion. With aspectRatio 2 and dx 10, left moves 10 and top
                // moves 5.
                HANDLE_TOP_LEFT -> {
                    left = dx
                    top = dx / aspectRatio
                }

                HANDLE_TOP_RIGHT -> {
                    // Dragging right raises the top, so the rect grows up and to the right
                    // together. For example, dx 10 with aspectRatio 2 moves right by 10 and top by
                    // -5.
                    top = -dx / aspectRatio
                    right = dx
                }

                HANDLE_BOTTOM_LEFT -> {
                    // Dragging left (negative dx) moves the left edge outward and the bottom down
                    // by |dx| / aspectRatio.
                    left = dx
                    bottom = -dx / aspectRatio
                }

                HANDLE_BOTTOM_RIGHT -> {
                    right = dx
                    bottom = dx / aspectRatio
                }

                // Edge handles split the width change between left and right so the center stays
                // put. With dy 10 and aspectRatio 2, height shrinks 10 and width shrinks 10 + 10 =
                // 20.
                HANDLE_TOP -> {
                    left = dy * aspectRatio / 2f
                    right = -dy * aspectRatio / 2f
                    top = dy
                }

                // A positive dy lowers the bottom and widens each side by dy * aspectRatio / 2.
                HANDLE_BOTTOM -> {
                    left = -dy * aspectRatio / 2f
                    right = dy * aspectRatio / 2f
                    bottom = dy
                }

                // The height change is split between top and bottom so the vertical center stays
                // put. For example, dx 10 with aspectRatio 2 shrinks the width by 10 and the
                // height by 5.
                HANDLE_LEFT -> {
                    left = dx
                    top = dx / aspectRatio / 2f
                    bottom = -dx / aspectRatio / 2f
                }

                HANDLE_RIGHT -> {
                    right = dx
                    top = -dx / aspectRatio / 2f
                    bottom = dx / aspectRatio / 2f
                }
            }

            // applyDelta clips to the view, enforces the minimum and restores the exact ratio
            // before storing the result into cropRect.
            applyDelta(minWidth, minHeight, left, top, right, bottom)
        } else {
            var resizeLeft = false
            var resizeTop = false
            var resizeRight = false
            var resizeBottom = false

            when (handleMode) {
                HANDLE_NONE -> return
                HANDLE_TOP_LEFT -> {
                    resizeLeft = true
                    resizeTop = true
                }

                HANDLE_TOP_RIGHT -> {
                    resizeTop = true
                    resizeRight = true
                }

                HANDLE_BOTTOM_LEFT -> {
                    resizeLeft = true
                    resizeBottom = true
                }

                HANDLE_BOTTOM_RIGHT -> {
                    resizeRight = true
                    resizeBottom = true
                }

                HANDLE_TOP -> resizeTop = true
                HANDLE_BOTTOM -> resizeBottom = true
                HANDLE_LEFT -> resizeLeft = true
                HANDLE_RIGHT -> resizeRight = true
            }

            // Each edge is moved on its own. If that makes the crop too small, that same edge is
            // pulled back so the opposite edge stays anchored.
            if (resizeLeft) {
                cropRect.left += dx
                // For example, with minWidth 150 and right at 400, dragging left to 300 leaves a
                // width of 100, so left is set back to 250.
                if (cropRect.width() < minWidth) {
                    cropRect.left = cropRect.right - minWidth
                }
            }

            if (resizeTop) {
                cropRect.top += dy
                if (cropRect.height() < minHeight) {
                    cropRect.top = cropRect.bottom - minHeight
                }
            }

            if (resizeRight) {
                cropRect.right += dx
                if (cropRect.width() < minWidth) {
                    cropRect.right = cropRect.left + minWidth
                }
            }

            if (resizeBottom) {
                cropRect.bottom += dy
                if (cropRect.height() < minHeight) {
                    cropRect.bottom = cropRect.top + minHeight
                }
            }

            // In free mode, the crop is clipped to the view rather than shifted, so it can shrink
            // at the view border.
            clampToView(cropRect)
        }
    }

    /**
     * Moves the whole crop by the drag offset, converted to view units through the inverse matrix
     * the same way dragHandle does it.
     */
    private fun moveCropRect(
        matrix_dragOffset: Matrix,
        downX: Float,
        downY: Float,
    ) {
        val inverse = Matrix()
        matrix_dragOffset.invert(inverse)
        val pts = floatArrayOf(
            0f, 0f, downX, downY
        )
        inverse.mapPoints(pts)

        val dx = pts[2] - pts[0]
        val dy = pts[3] - pts[1]

        cropRect.offset(
            dx, dy
        )

        // Pushes the rect back inside instead of clipping it, so a drag past the border stops at
        // the edge without shrinking the crop. For example, in a 1000-wide view a rect at
        // 800..1000 dragged +50 ends at 800..1000 again.
        shiftIntoBounds(cropRect)
    }

    /**
     * Translates only, so the size is preserved. If the rect is wider or taller than the view, the
     * right and bottom checks run last and win.
     */
    private fun shiftIntoBounds(newRect: RectF) {
        if (newRect.left < 0) {
            newRect.offset(-newRect.left, 0f)
        }
        if (newRect.top < 0) {
            newRect.offset(0f, -newRect.top)
        }
        // Unlike clampToView, the limit here is viewWidth itself, not viewWidth - 1.
        if (newRect.right > viewWidth) {
            newRect.offset(viewWidth - newRect.right, 0f)
        }
        if (newRect.bottom > viewHeight) {
            newRect.offset(0f, viewHeight - newRect.bottom)
        }
    }

    /**
     * Right and bottom are capped at viewWidth - 1 and viewHeight - 1, the last pixel index, while
     * left and top are capped at 0. This may shrink the rect.
     */
    private fun clampToView(rect: RectF) {
        if (rect.left < 0) {
            rect.left = 0f
        }
        if (rect.top < 0) {
            rect.top = 0f
        }
        if (rect.right >= viewWidth) {
            rect.right = viewWidth - 1f
        }
        if (rect.bottom >= viewHeight) {
            rect.bottom = viewHeight - 1f
        }
    }

    /**
     * Sets each edge to the tighter of its own value and the given limit, with no one-pixel
     * margin.
     */
    private fun clipRect(rect: RectF, left: Float, top: Float, right: Float, bottom: Float) {
        rect.left = max(rect.left, left)
        rect.top = max(rect.top, top)

        rect.right = min(rect.right, right)
        rect.bottom = min(rect.bottom, bottom)
    }

    /**
     * Caps the rect at the largest ratio-correct size that fits the view, less one pixel. For a
     * 1000x500 view and aspectRatio 1, the cap is 500x500, so a 600-wide rect becomes 499 wide.
     */
    private fun fitRatio(newRect: RectF) {
        var newWidth = viewWidth.toFloat()
        var newHeight = viewHeight.toFloat()
        if (aspectRatio < viewRatio) {
            newWidth = newHeight * aspectRatio
        } else {
            newHeight = newWidth / aspectRatio
        }
        // Because the test uses >=, a rect exactly at the cap is also trimmed by one.
        if (newRect.width() >= newWidth) {
            newRect.right = newRect.left + newWidth - 1
        }
        if (newRect.height() >= newHeight) {
            newRect.bottom = newRect.top + newHeight - 1
        }
    }

    /**
     * Every drag starts again from baseRect, so downX/downY are the total offset since the gesture
     * began, not a per-event step. The result stays uncommitted until saveCropRect copies it into
     * baseRect.
     */
    fun dragCrop(matrix_bg: Matrix, downX: Float, downY: Float) {
        cropRect.set(baseRect)

        if (handleMode == HANDLE_NONE) {
            moveCropRect(matrix_bg, downX, downY)
        } else {
            dragHandle(matrix_bg, downX, downY)
        }

        return
    }

    /**
     * Like dragCrop, this rebuilds from baseRect each call, so downSpan is the total change in
     * pinch span since the gesture began.
     */
    fun zoomCrop(matrix_bg: Matrix, downSpan: Float) {
        // The working crop is reset first, so only baseRect and the total span change decide the
        // result.
        cropRect.set(baseRect)

        val inverse = Matrix()
        matrix_bg.invert(inverse)

        val pts = floatArrayOf(
            0f, 0f, downSpan, 0f
        )

        inverse.mapPoints(pts)

        // Each side takes half the span change. At a matrix scale of 2, a span growth of 100 px
        // maps to 50 view units, so each edge moves out by 25.
        var delta = (pts[2] - pts[0]) / 2f

        val minWidth = viewWidth * 0.15f
        val minHeight = viewHeight * 0.15f

        if (fixedRatio) {
            val newRect = RectF(cropRect)

            val left: Float
            val top: Float
            val right: Float
            val bottom: Float
            // Delta is taken along the same axis the constructor sized by. It is first limited so
            // that this axis does not fall below its minimum; the other axis is scaled by
            // aspectRatio.
            if (aspectRatio < viewRatio) {
                // In a 500-tall view, minHeight is 75. With height 200 and delta -80 the height
                // would become 40, so delta is raised to -62.5 and the height lands on 75.
                if (newRect.height() + delta * 2 < minHeight) {
                    delta = (minHeight - newRect.height()) / 2
                }

                // Along x each edge moves delta * aspectRatio. With aspectRatio 0.5 and delta 20,
                // the rect grows 40 taller and 20 wider.
                left = delta * aspectRatio
                top = delta
                bottom = delta
                right = delta * aspectRatio
            } else {
                if (newRect.width() + delta * 2 < minWidth) {
                    delta = (minWidth - newRect.width()) / 2
                }

                left = delta
                top = delta / aspectRatio
                bottom = delta / aspectRatio
                right = delta
            }

            // Left and top are negated so that a positive delta pushes every edge outward and a
            // negative one pulls them in.
            offsetEdges(newRect, -left, -top, right, bottom)

            // Both flags are true, so left and top stay fixed and a rect that is too small grows
            // toward the right and bottom.
            enforceMinSize(newRect, minWidth, minHeight, true, true)

            // Caps growth at the largest ratio-correct size. shiftIntoBounds then moves the rect
            // back into the view rather than shrinking it.
            fitRatio(newRect)

            shiftIntoBounds(newRect)

            cropRect.set(newRect)
        } else {
            // Free mode moves all four edges by the same delta, so the ratio drifts. For example,
            // a 300x150 rect with delta 25 becomes 350x200.
            offsetEdges(cropRect, -delta, -delta, delta, delta)

            val cropX = cropRect.centerX()
            val cropY = cropRect.centerY()

            // In free mode, the minimum size is restored around the current center rather than at
            // one edge.
            if (cropRect.width() < minWidth) {
                cropRect.left = cropX - minWidth / 2
                cropRect.right = cropX + minWidth / 2
            }
            if (cropRect.height() < minHeight) {
                cropRect.top = cropY - minHeight / 2
                cropRect.bottom = cropY + minHeight / 2
            }

            // Clamping can shrink a grown rect at the view border, unlike the shift used in fixed
            // mode.
            clampToView(cropRect)
        }

        return
    }

    /**
     * Commits the working crop. Without this call, the next drag or pinch starts again from the
     * old baseRect.
     */
    fun saveCropRect() {
        baseRect.set(cropRect)
    }

    /**
     * Frames an area given by its left, top, width and height in the same coordinates as cropRect.
     */
    fun fitRectToArea(
        pl: Float, pt: Float, pw: Float, ph: Float
    ) {
        // The crop is made 1.5 times the area's width and 2 times its height, centered on the area
        // and raised by h / 20. A 100x100 area gives 150x200 with its top 10 above center.
        var w: Float = pw * 1.5f
        var h: Float = ph * 2f

        // Each side is capped at the view size before the ratio is applied. For example, pw 800 in
        // a 1000-wide view gives 1200, which is capped to 1000.
        if (w > viewWidth) {
            w = viewWidth.toFloat()
        }
        if (h > viewHeight) {
            h = viewHeight.toFloat()
        }

        /**
         * object ratio 가 view ratio 보다 작다면 h 를 기준으로 w 를 결정하고,
         * 그렇지 않으면 w 를 기준으로 h 를 결정
         */
        if (fixedRatio) {
            // For example, with aspectRatio 1 and viewRatio 2, a 150x200 frame becomes 200x200.
            if (aspectRatio < viewRatio) {
                w = h * aspectRatio
            } else {
                h = w / aspectRatio
            }
        }

        var left = pl + pw / 2f - w / 2f
        var top = pt + ph / 2f - h / 2f - h / 20f

        // Only negative starts are corrected here; overflow past the right or bottom is handled by
        // shiftIntoBounds next.
        if (left < 0) {
            left = 0f
        }
        if (top < 0) {
            top = 0f
        }

        cropRect.set(left, top, left + w, top + h)

        shiftIntoBounds(cropRect)

        // shiftIntoBounds lets an edge sit exactly at viewWidth or viewHeight. clampToView then
        // trims such an edge to the last pixel, so a rect ending at 1000 in a 1000-wide view ends
        // at 999.
        clampToView(cropRect)

        // Committed to baseRect so the next drag or zoom starts from this rect.
        baseRect.set(cropRect)
    }

    /**
     *  핸들러 모드를 결정한다
     */
    fun selectHandle(
        context: Context,
        event: MotionEvent,
        matrix_bg: Matrix,
    ) {
        val inverse = Matrix()
        // The radius is in view units so it can be compared with the crop's unmapped corners.
        val handleTouchRadius = getHandleTouchRadius(context, matrix_bg)
        matrix_bg.invert(inverse)

        val pts = floatArrayOf(
            event.x, event.y,
        )
        // The touch point goes back through the same inverse, into the crop's own coordinates.
        inverse.mapPoints(pts)

        // left-top corner
        val x1 = cropRect.left
        val y1 = cropRect.top

        // right-bottom corner
        val x2 = cropRect.right
        val y2 = cropRect.bottom

        // center
        val cx = (x1 + x2) / 2f
        val cy = (y1 + y2) / 2f

        // Corners are tested before edge midpoints. When the crop is small enough for hit boxes to
        // overlap, a corner wins.
        if (
            isPointNear(
                handleTouchRadius,
                x1, y1,
                pts[0],
                pts[1],
            )
        ) {
            handleMode = HANDLE_TOP_LEFT
        } else if (
            isPointNear(
                handleTouchRadius,
                x2, y1,
                pts[0], pts[1]
            )
        ) {
            handleMode = HANDLE_TOP_RIGHT
        } else if (
            isPointNear(
                handleTouchRadius,
                x1, y2,
                pts[0], pts[1]
            )
        ) {
            handleMode = HANDLE_BOTTOM_LEFT
        } else if (
            isPointNear(
                handleTouchRadius,
                x2, y2,
                pts[0], pts[1]
            )
        ) {
            handleMode = HANDLE_BOTTOM_RIGHT
        } else if (
            isPointNear(
                handleTouchRadius,
                cx, y1,
                pts[0], pts[1]
            )
        ) {
            handleMode = HANDLE_TOP
        } else if (
            isPointNear(
                handleTouchRadius,
                x1, cy,
                pts[0], pts[1]
            )
        ) {
            handleMode = HANDLE_LEFT
        } else if (
            isPointNear(
                handleTouchRadius,
                x2, cy,
                pts[0], pts[1]
            )
        ) {
            handleMode = HANDLE_RIGHT
        } else if (
            isPointNear(
                handleTouchRadius,
                cx, y2,
                pts[0], pts[1]
            )
        ) {
            handleMode = HANDLE_BOTTOM
        } else {
            // A touch away from every handle, including one inside the rect, selects HANDLE_NONE,
            // which makes dragCrop move the crop.
            handleMode = HANDLE_NONE
        }
    }

    fun resetHandle() {
        // Without this call, a later dragCrop keeps resizing with the last grabbed handle.
        handleMode = HANDLE_NONE
    }

    /**
     * The first call stores the crop and expands it to the largest centered rect allowed by the
     * ratio, or to the whole view in free mode. The next call restores the stored crop. baseRect
     * is not changed here.
     */
    fun toggleSavedRect() {
        if (!hasSavedRect) {
            savedRect.set(cropRect)

            /**
             * COVER INSIDE 형태 처리
             * object ratio 가 view ratio 보다 작다면 h 를 기준으로 w 를 결정하고,
             * 그렇지 않으면 w 를 기준으로 h 를 결정
             */
            if (fixedRatio) {
                var newWidth = viewWidth.toFloat()
                var newHeight = viewHeight.toFloat()
                if (aspectRatio < viewRatio) {
                    newWidth = newHeight * aspectRatio
                } else {
                    newHeight = newWidth / aspectRatio
                }

                val cx = viewWidth / 2f
                val cy = viewHeight / 2f

                cropRect.left = cx - newWidth / 2f
                cropRect.right = cropRect.left + newWidth

                cropRect.top = cy - newHeight / 2f
                cropRect.bottom = cropRect.top + newHeight

                // For example, with a 1000x500 view and aspectRatio 1, the expanded crop is
                // 250..750 by 0..500, and the clamp moves the bottom to 499.
                clampToView(cropRect)
            } else {
                // Free mode takes the whole view, using the same last-pixel limits as clampToView.
                cropRect.set(0f, 0f, viewWidth - 1f, viewHeight - 1f)
            }
        } else {
            cropRect.set(savedRect)
        }

        // The flag is flipped last, so successive calls alternate between expanding and restoring.
        hasSavedRect = !hasSavedRect
    }

    /**
     * Math.round rounds halves up, so 10.5 becomes 11.
     */
    val cropRectPixels: Rect
        /**
         * 정수 좌표로 반올림한 뒤 뷰 범위 안으로 제한한다.
         */
        get() {
            val rect = Rect(
                Math.round(cropRect.left),
                Math.round(cropRect.top),
                Math.round(cropRect.right),
                Math.round(cropRect.bottom)
            )

            if (rect.left < 0) rect.left = 0
            if (rect.top < 0) rect.top = 0
            // These are the same last-pixel limits as clampToView, so a rounded right of 1000 in a
            // 1000-wide view becomes 999.
            if (rect.right >= viewWidth) rect.right = viewWidth - 1
            if (rect.bottom >= viewHeight) rect.bottom = viewHeight - 1

            return rect
        }

    /**
     * The handle ids are only compared for equality, so their numeric values carry no order.
     */
    companion object {
        const val HANDLE_NONE: Int = 0

        const val HANDLE_TOP_LEFT: Int = 1
        const val HANDLE_TOP_RIGHT: Int = 2
        const val HANDLE_TOP: Int = 3

        const val HANDLE_LEFT: Int = 4
        const val HANDLE_BOTTOM_LEFT: Int = 5
        const val HANDLE_BOTTOM: Int = 6
        const val HANDLE_BOTTOM_RIGHT: Int = 7
        const val HANDLE_RIGHT: Int = 8

        /**
         * In dp; getHandleTouchRadius turns it into view units.
         */
        const val HANDLE_TOUCH_DP: Int = 25
    }
}
