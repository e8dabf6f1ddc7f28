/*
 * Keeps a crop rectangle in view coordinates, bounded by viewWidth and viewHeight, and reshapes it
 * in response to touch gestures, either freely or locked to the image's aspect ratio. A gesture
 * starts with selectHandle, which picks a corner or edge handle near the touch or NONE, and with
 * saveBaseRect, which snapshots the rect. Each later updateOnTouchMove or scaleRect call rebuilds
 * cropRect from that snapshot plus the gesture's total offset or pinch distance, mapped through
 * the inverse of the background matrix so the rect follows the finger at any zoom. toggleSavedRect
 * switches between a full-view box and the previous rect, and getCropRectPixels rounds the result
 * to integer bounds.
 */
package com.velvitia.face.paste.util.hgallery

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

/** 이미지 위에 표시되는 크롭 사각형과 핸들을 관리하는 클래스 */
class CropOverlay {
    val tag: String = AppGlobals.tagFor(CropOverlay::class.java)

    /** 현재 크롭 사각형 */
    var cropRect: RectF = RectF()
    /** 핀치/드래그 시작 시점의 사각형 */
    var baseRect: RectF = RectF()
    /** 확대/축소 토글용 저장된 사각형 */
    var savedRect: RectF = RectF()
    /** 크롭 비율 (가로/세로) */
    var aspectRatio: Float = 1f
    /** 뷰 비율 (가로/세로) */
    var viewRatio: Float = 1f

    /** 터치 시작 시 선택된 핸들 ID */
    var handle: Int = NONE
    /** 전체 영역으로 펼쳐진 상태인지 여부 */
    var expanded: Boolean = false
    /**
     * Bounds for every clamp. clampToBounds and getCropRectPixels keep right and bottom at most
     * one less than these values, while shiftIntoBounds lets them reach these values.
     */
    var viewWidth: Int = 0
    var viewHeight: Int = 0
    /** 크롭 비율이 고정되었는지 여부 */
    var fixedRatio: Boolean = false

    /**
     * Free-ratio mode: aspectRatio and viewRatio stay 1, and the rect starts as a centered box 60%
     * of the view in each dimension.
     */
    constructor(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        resetCropRect()
    }

    /**
     * Locks the ratio to the image and sizes the rect along whichever side binds. Example: view
     * 1000×800 (viewRatio 1.25) and image 400×800 (aspectRatio 0.5) take the first branch, so
     * targetH is 480, targetW is 240, and the rect becomes 380,160 to 620,640.
     */
    constructor(width: Int, height: Int, imageWidth: Int, imageHeight: Int) {
        viewWidth = width
        viewHeight = height

        // A non-positive image size falls back to the free-ratio layout.
        if (imageWidth <= 0 || imageHeight <= 0) {
            fixedRatio = false
            resetCropRect()
        } else {
            fixedRatio = true
            aspectRatio = imageWidth.toFloat() / imageHeight
            viewRatio = width.toFloat() / height

            val centerX = width / 2f
            val centerY = height / 2f
            val targetW: Float
            val targetH: Float

            if (aspectRatio < viewRatio) {
                targetH = height * 0.6f
                targetW = targetH * aspectRatio
            } else {
                targetW = width * 0.6f
                targetH = targetW / aspectRatio
            }

            val halfW = targetW / 2f
            val halfH = targetH / 2f
            cropRect.set(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH)
            baseRect.set(cropRect)
        }
    }

    /**
     * Adds each value to the matching edge, so callers pass negated left and top amounts to grow
     * the rect outward.
     */
    private fun adjustRect(rect: RectF, left: Float, top: Float, right: Float, bottom: Float) {
        rect.left += left
        rect.top += top
        rect.right += right
        rect.bottom += bottom
    }

    /**
     * Applies a fixed-ratio handle drag in four steps: it shifts the edges, clips them to the
     * view, restores the minimum size, then trims one dimension back to aspectRatio. A zero left
     * or top offset marks that edge as the anchor. Offsets on both opposite edges, as the
     * edge-midpoint handles produce, make the trim symmetric about the center.
     */
    private fun applyHandleDrag(minWidth: Float, minHeight: Float, left: Float, top: Float, right: Float, bottom: Float) {
        val candidate = RectF(cropRect)
        adjustRect(candidate, left, top, right, bottom)
        clipRect(candidate, 0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        clampMinSize(candidate, minWidth, minHeight, left == 0f, top == 0f)

        // When the candidate is too wide, the width is trimmed to height × aspectRatio; otherwise
        // the height is trimmed. Example: aspectRatio 1 and a 300×200 candidate from a right-side
        // handle (left offset 0) give w 200, so right moves to left + 200.
        if (candidate.width() / candidate.height() > aspectRatio) {
            val w = candidate.height() * aspectRatio
            if (left == 0f) {
                candidate.right = candidate.left + w
            } else if (left != 0f && right != 0f) {
                candidate.left = candidate.centerX() - w / 2f
                candidate.right = candidate.left + w
            } else {
                candidate.left = candidate.right - w
            }
        } else {
            val h = candidate.width() / aspectRatio
            if (top == 0f) {
                candidate.bottom = candidate.top + h
            } else if (top != 0f && bottom != 0f) {
                candidate.top = candidate.centerY() - h / 2f
                candidate.bottom = candidate.top + h
            } else {
                candidate.top = candidate.bottom - h
            }
        }
        cropRect.set(candidate)
    }

    /**
     * Also resets baseRect, so a gesture that starts without saveBaseRect still begins from this
     * rect.
     */
    private fun resetCropRect() {
        val centerX = viewWidth / 2f
        val centerY = viewHeight / 2f
        val halfW = (viewWidth * 0.6f) / 2f
        val halfH = (viewHeight * 0.6f) / 2f
        cropRect.set(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH)
        baseRect.set(cropRect)
    }

    /**
     * Converts the hit radius from screen pixels into rect space by mapping a horizontal vector
     * through the inverse matrix. Mapping both ends and subtracting cancels any translation.
     * Example: 50 px under a 2× zoom gives a radius of 25.
     */
    private fun getTouchRadius(context: Context, matrix: Matrix): Float {
        val dp = DensityUtil.dpToPx(context, TOUCH_RADIUS_DP)
        val inverse = Matrix()
        matrix.invert(inverse)
        val pts = floatArrayOf(0f, 0f, dp.toFloat(), 0f)
        inverse.mapPoints(pts)
        return abs(pts[2] - pts[0])
    }

    /**
     * The hit box is a square of side 2 × radius, inclusive on all sides.
     */
    private fun isInsideHandle(radius: Float, handleX: Float, handleY: Float, touchX: Float, touchY: Float): Boolean =
        touchX in (handleX - radius)..(handleX + radius) &&
                touchY in (handleY - radius)..(handleY + radius)

    fun updateOnTouchMove(matrix_bg: Matrix, offsetX: Float, offsetY: Float) {
        // Each move restarts from baseRect, so offsetX and offsetY are the total offset since the
        // gesture began, not per-event steps, and the rect is rebuilt on every call.
        cropRect.set(baseRect)
        // With no handle selected, any touch drags the whole rect, even a touch outside it.
        if (handle == NONE) {
            moveRect(matrix_bg, offsetX, offsetY)
        } else {
            moveHandle(matrix_bg, offsetX, offsetY)
        }
    }

    /**
     * The offset vector is mapped into rect space the same way as in getTouchRadius. The minimum
     * size is 15% of the view in each dimension.
     */
    private fun moveHandle(matrix: Matrix, offsetX: Float, offsetY: Float) {
        val inverse = Matrix()
        matrix.invert(inverse)
        val pts = floatArrayOf(0f, 0f, offsetX, offsetY)
        inverse.mapPoints(pts)
        var dx = pts[2] - pts[0]
        var dy = pts[3] - pts[1]
        val minWidth = viewWidth * 0.15f
        val minHeight = viewHeight * 0.15f

        var left = 0f
        var top = 0f
        var right = 0f
        var bottom = 0f

        // Corners follow dx only, and edges follow the axis they face. Each height change is the
        // width change divided by ratio, so the shape keeps aspectRatio before applyHandleDrag
        // trims it. Example: TOP_LEFT with dx 30 and ratio 1.5 moves left in by 30 and top down by
        // 20.
        if (fixedRatio) {
            val ratio = aspectRatio
            when (handle) {
                NONE -> return
                TOP_LEFT -> {
                    left = dx
                    top = dx / ratio
                }
                TOP_RIGHT -> {
                    right = dx
                    top = -dx / ratio
                }
                BOTTOM_RIGHT -> {
                    right = dx
                    bottom = dx / ratio
                }
                BOTTOM_LEFT -> {
                    left = dx
                    bottom = -dx / ratio
                }
                // The perpendicular change is split between the two side edges, so dragging TOP
                // down by 20 at ratio 1.5 pulls each side in by 15.
                TOP -> {
                    top = dy
                    left = ratio * dy / 2f
                    right = -ratio * dy / 2f
                }
                LEFT -> {
                    left = dx
                    top = dx / ratio / 2f
                    bottom = -dx / ratio / 2f
                }
                BOTTOM -> {
                    bottom = dy
                    left = -ratio * dy / 2f
                    right = ratio * dy / 2f
                }
                RIGHT -> {
                    right = dx
                    top = -dx / ratio / 2f
                    bottom = dx / ratio / 2f
                }
            }

            applyHandleDrag(minWidth, minHeight, left, top, right, bottom)
        } else {
            // In free mode each handle moves only its own edges, by the raw dx and dy.
            when (handle) {
                NONE -> return
                TOP_LEFT -> {
                    left = dx; top = dy
                }
                TOP_RIGHT -> {
                    right = dx; top = dy
                }
                BOTTOM_RIGHT -> {
                    right = dx; bottom = dy
                }
                BOTTOM_LEFT -> {
                    left = dx; bottom = dy
                }
                TOP -> {
                    top = dy
                }
                LEFT -> {
                    left = dx
                }
                BOTTOM -> {
                    bottom = dy
                }
                RIGHT -> {
                    right = dx
                }
            }

            // 선택된 핸들에 속한 변만 이동하고 최소 크기를 유지한다
            if (handle == TOP_LEFT || handle == LEFT || handle == BOTTOM_LEFT) {
                // If moving the left edge leaves the rect narrower than the minimum, the edge is
                // pulled back. Example: view width 1000 gives minWidth 150; a rect from 100 to 400
                // dragged by dx 200 has left 300 and width 100, so left becomes 250.
                cropRect.left += left
                if (cropRect.width() < minWidth) {
                    cropRect.left = cropRect.right - minWidth
                }
            }
            if (handle == TOP_LEFT || handle == TOP_RIGHT || handle == TOP) {
                cropRect.top += top
                if (cropRect.height() < minHeight) {
                    cropRect.top = cropRect.bottom - minHeight
                }
            }
            if (handle == TOP_RIGHT || handle == BOTTOM_RIGHT || handle == RIGHT) {
                cropRect.right += right
                if (cropRect.width() < minWidth) {
                    cropRect.right = cropRect.left + minWidth
                }
            }
            if (handle == BOTTOM_LEFT || handle == BOTTOM || handle == BOTTOM_RIGHT) {
                cropRect.bottom += bottom
                if (cropRect.height() < minHeight) {
                    cropRect.bottom = cropRect.top + minHeight
                }
            }
            // Cuts edges off at the view instead of shifting the rect, so a drag past the border
            // shrinks it.
            clampToBounds(cropRect)
        }
    }

    /**
     * Translates the rect without resizing it, then shiftIntoBounds pushes it back inside.
     * Example: with view width 1000, a rect moved to 850..1050 shifts by -50 to 800..1000.
     */
    private fun moveRect(matrix: Matrix, x: Float, y: Float) {
        val inverse = Matrix()
        matrix.invert(inverse)
        val pts = floatArrayOf(0f, 0f, x, y)
        inverse.mapPoints(pts)
        val dx = pts[2] - pts[0]
        val dy = pts[3] - pts[1]
        cropRect.offset(dx, dy)
        shiftIntoBounds(cropRect)
    }

    /**
     * Keeps the size and moves the rect. If the rect is larger than the view, the right and bottom
     * checks run last and decide the final position.
     */
    private fun shiftIntoBounds(rect: RectF) {
        if (rect.left < 0f) rect.offset(-rect.left, 0f)
        if (rect.top < 0f) rect.offset(0f, -rect.top)
        if (rect.right > viewWidth) rect.offset(viewWidth - rect.right, 0f)
        if (rect.bottom > viewHeight) rect.offset(0f, viewHeight - rect.bottom)
    }

    /**
     * Unlike shiftIntoBounds, this changes the size, and it caps right and bottom at one less than
     * the view size.
     */
    private fun clampToBounds(rect: RectF) {
        if (rect.left < 0f) rect.left = 0f
        if (rect.top < 0f) rect.top = 0f
        if (rect.right >= viewWidth) rect.right = viewWidth - 1f
        if (rect.bottom >= viewHeight) rect.bottom = viewHeight - 1f
    }

    /**
     * Intersects rect with the given box; callers pass the whole view.
     */
    private fun clipRect(rect: RectF, left: Float, top: Float, right: Float, bottom: Float) {
        rect.left = max(rect.left, left)
        rect.top = max(rect.top, top)
        rect.right = min(rect.right, right)
        rect.bottom = min(rect.bottom, bottom)
    }

    /**
     * Caps the size at the largest aspectRatio box that fits the view, minus one, keeping left and
     * top. Example: view 1000×800 and aspectRatio 1 (below viewRatio 1.25) give maxW = maxH =
     * 800, so a width of 800 or more becomes 799.
     */
    private fun enforceAspectRatio(rect: RectF) {
        var maxW = viewWidth.toFloat()
        var maxH = viewHeight.toFloat()
        if (aspectRatio < viewRatio) {
            maxW = maxH * aspectRatio
        } else {
            maxH = maxW / aspectRatio
        }
        if (rect.width() >= maxW) {
            rect.right = rect.left + maxW - 1
        }
        if (rect.height() >= maxH) {
            rect.bottom = rect.top + maxH - 1
        }
    }

    /**
     * keepLeft or keepTop chooses which edge stays put when the rect grows to the minimum.
     * Example: left 100, right 180, minW 150 and keepLeft false give left 30.
     */
    private fun clampMinSize(rect: RectF, minW: Float, minH: Float, keepLeft: Boolean, keepTop: Boolean) {
        if (rect.left + minW > rect.right) {
            if (keepLeft) {
                rect.right = rect.left + minW
            } else {
                rect.left = rect.right - minW
            }
        }
        if (rect.top + minH > rect.bottom) {
            if (keepTop) {
                rect.bottom = rect.top + minH
            } else {
                rect.top = rect.bottom - minH
            }
        }
    }

    fun clearHandle() {
        handle = NONE
    }

    /**
     * 터치 이벤트 위치에 따라 선택된 핸들을 설정한다.
     */
    fun selectHandle(context: Context, event: MotionEvent, matrix_bg: Matrix) {
        val radius = getTouchRadius(context, matrix_bg)
        var result = NONE

        // The touch point is mapped into rect space so it can be compared with cropRect and the
        // mapped radius.
        val inverse = Matrix()
        matrix_bg.invert(inverse)
        val values = floatArrayOf(event.x, event.y)
        inverse.mapPoints(values)

        val leftX = cropRect.left
        val topY = cropRect.top
        val rightX = cropRect.right
        val bottomY = cropRect.bottom

        // Corners are tested before edge midpoints, so where hit boxes overlap on a small rect, a
        // corner wins, and among overlapping boxes the earlier check wins.
        if (isInsideHandle(radius, leftX, topY, values[0], values[1])) {
            result = TOP_LEFT
        } else if (isInsideHandle(radius, rightX, topY, values[0], values[1])) {
            result = TOP_RIGHT
        } else if (isInsideHandle(radius, leftX, bottomY, values[0], values[1])) {
            result = BOTTOM_LEFT
        } else if (isInsideHandle(radius, rightX, bottomY, values[0], values[1])) {
            result = BOTTOM_RIGHT
        } else {
            val midX = (leftX + rightX) / 2f
            val midY = (topY + bottomY) / 2f
            if (isInsideHandle(radius, midX, topY, values[0], values[1])) {
                result = TOP
            } else if (isInsideHandle(radius, leftX, midY, values[0], values[1])) {
                result = LEFT
            } else if (isInsideHandle(radius, rightX, midY, values[0], values[1])) {
                result = RIGHT
            } else if (isInsideHandle(radius, midX, bottomY, values[0], values[1])) {
                result = BOTTOM
            }
        }

        // A touch outside all eight boxes leaves NONE, which makes the next move drag the whole
        // rect.
        handle = result
    }

    /** 현재 선택 사각형을 축소/확대 */
    fun scaleRect(matrix_bg: Matrix, distance: Float) {
        // The rect is rebuilt from baseRect, so distance is the pinch change since the gesture
        // began. Half of the mapped distance goes to each side, so each driven dimension changes
        // by the whole mapped distance.
        cropRect.set(baseRect)
        val inverse = Matrix()
        matrix_bg.invert(inverse)
        val pts = floatArrayOf(0f, 0f, distance, 0f)
        inverse.mapPoints(pts)
        val delta = (pts[2] - pts[0]) / 2f
        val minWidth = viewWidth * 0.15f
        val minHeight = viewHeight * 0.15f

        if (fixedRatio) {
            val rect = RectF(cropRect)
            var left = 0f
            var top = 0f
            var right: Float
            var bottom: Float

            // The dimension that bound the initial layout drives the change, here the height, with
            // the width following by aspectRatio. A shrink below the minimum is replaced by the
            // amount that reaches the minimum exactly. Example: view height 800 gives minHeight
            // 120; a height of 200 with delta -60 would give 80, so top becomes -40 and the height
            // ends at 120.
            if (aspectRatio < viewRatio) {
                top = delta
                if (rect.height() + delta * 2f < minHeight) {
                    top = (minHeight - rect.height()) / 2f
                }
                left = aspectRatio * top
                right = left
                bottom = top
            } else {
                if (rect.width() + delta * 2f < minWidth) {
                    right = (minWidth - rect.width()) / 2f
                    top = right / aspectRatio
                } else {
                    right = delta
                    top = delta / aspectRatio
                }
                left = right
                bottom = top
            }

            // Negating left and top makes positive amounts grow the rect outward on all sides.
            // clampMinSize then grows right and bottom if needed, enforceAspectRatio caps the
            // size, and shiftIntoBounds moves the rect back inside without resizing.
            adjustRect(rect, -left, -top, right, bottom)
            clampMinSize(rect, minWidth, minHeight, true, true)
            enforceAspectRatio(rect)
            shiftIntoBounds(rect)
            cropRect.set(rect)

        } else {
            // Free mode grows or shrinks each side by delta. A dimension below the minimum is
            // reset to the minimum around the current center before clamping.
            adjustRect(cropRect, -delta, -delta, delta, delta)
            val centerX = cropRect.centerX()
            val centerY = cropRect.centerY()

            if (cropRect.width() < minWidth) {
                cropRect.left = centerX - minWidth / 2f
                cropRect.right = centerX + minWidth / 2f
            }
            if (cropRect.height() < minHeight) {
                cropRect.top = centerY - minHeight / 2f
                cropRect.bottom = centerY + minHeight / 2f
            }
            clampToBounds(cropRect)
        }
    }

    /**
     * Call this at the start of each drag or pinch, because moves and scales rebuild from this
     * snapshot.
     */
    fun saveBaseRect() {
        baseRect.set(cropRect)
    }

    /** 뷰 위 원하는 위치를 중심으로 새 사각형 생성 */
    fun setRectCentered(x: Float, y: Float, width: Float, height: Float) {
        // The new rect is centered on the middle of the given box, enlarged 1.5× in width and 2×
        // in height, and capped at the view size.
        var adjustedWidth = (width * 1.5f).let { if (it > viewWidth) viewWidth.toFloat() else it }
        var adjustedHeight = (height * 2f).let { if (it > viewHeight) viewHeight.toFloat() else it }

        // Fixed ratio recomputes the non-binding dimension, which stays within the view because
        // the binding dimension is already capped.
        if (fixedRatio) {
            if (aspectRatio < viewRatio) {
                adjustedWidth = adjustedHeight * aspectRatio
            } else {
                adjustedHeight = adjustedWidth / aspectRatio
            }
        }

        val left = (x + width / 2f - adjustedWidth / 2f).coerceAtLeast(0f)
        // The rect is raised by a twentieth of its height. Example: a box at 100,100 sized 200×100
        // in free mode gives 300×200 with left 50 and top 50 - 10 = 40.
        val top = (y + height / 2f - adjustedHeight / 2f)
            .let { it - adjustedHeight / 20f }
            .coerceAtLeast(0f)

        cropRect.set(left, top, left + adjustedWidth, top + adjustedHeight)
        shiftIntoBounds(cropRect)
        clampToBounds(cropRect)
        // baseRect follows, so the next gesture starts from the new rect.
        baseRect.set(cropRect)
    }

    /** 현재 선택 영역이 꽉 차게 하거나 이전 상태로 복원 */
    fun toggleSavedRect() {
        // Expanding stores the current rect first, and collapsing restores it, discarding any
        // changes made while expanded. Example with fixed ratio: view 1000×800 and aspectRatio 0.5
        // give a 400×800 box from 300,0 to 700,800, then clampToBounds brings bottom to 799.
        if (!expanded) {
            savedRect.set(cropRect)
            if (fixedRatio) {
                var boxWidth = viewWidth.toFloat()
                var boxHeight = viewHeight.toFloat()
                if (aspectRatio < viewRatio) {
                    boxWidth = aspectRatio * boxHeight
                } else {
                    boxHeight = boxWidth / aspectRatio
                }
                cropRect.left = viewWidth / 2f - boxWidth / 2f
                cropRect.right = cropRect.left + boxWidth
                cropRect.top = viewHeight / 2f - boxHeight / 2f
                cropRect.bottom = cropRect.top + boxHeight
                clampToBounds(cropRect)
            } else {
                cropRect.set(0f, 0f, viewWidth - 1f, viewHeight - 1f)
            }
        } else {
            cropRect.set(savedRect)
        }
        // Flips on every call, so calls alternate between expanding and restoring.
        expanded = !expanded
    }

    /** 현재 선택 영역을 픽셀 좌표로 반환 */
    fun getCropRectPixels(): Rect {
        // Each edge is rounded to the nearest integer (12.5 becomes 13), then clamped to 0 through
        // the view size minus one.
        val pixel = Rect(
            Math.round(cropRect.left),
            Math.round(cropRect.top),
            Math.round(cropRect.right),
            Math.round(cropRect.bottom)
        )
        if (pixel.left < 0) pixel.left = 0
        if (pixel.top < 0) pixel.top = 0
        if (pixel.right >= viewWidth) pixel.right = viewWidth - 1
        if (pixel.bottom >= viewHeight) pixel.bottom = viewHeight - 1
        return pixel
    }

    companion object {
        /**
         * Handle ids stored in handle; NONE makes a move drag the whole rect.
         */
        const val NONE: Int = 0
        const val TOP_LEFT: Int = 1
        const val TOP_RIGHT: Int = 2
        const val TOP: Int = 3
        const val LEFT: Int = 4
        const val BOTTOM_LEFT: Int = 5
        const val BOTTOM: Int = 6
        const val BOTTOM_RIGHT: Int = 7
        const val RIGHT: Int = 8
        /**
         * Half-width in dp of each handle's square hit box, converted by getTouchRadius.
         */
        const val TOUCH_RADIUS_DP: Int = 25
    }
}
