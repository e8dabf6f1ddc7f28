package com.velvitia.face.paste.surface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect

/**
 * The three paste inputs built in ResultSurfaceView.createPasteBitmap, each the size of the
 * paste box: the cut mask and the cut image drawn through the box-local cut matrix, and the base
 * image under the box on white.
 */
object BitmapHelper {

    fun createAlphaMask(rect: Rect, matrix: Matrix, mask: Bitmap): Bitmap =
        drawThrough(rect, matrix, mask, Bitmap.Config.ALPHA_8)

    fun createTransformedBitmap(rect: Rect, matrix: Matrix, source: Bitmap): Bitmap =
        drawThrough(rect, matrix, source, Bitmap.Config.ARGB_8888)

    private fun drawThrough(rect: Rect, matrix: Matrix, source: Bitmap, config: Bitmap.Config): Bitmap {
        val out = Bitmap.createBitmap(rect.width(), rect.height(), config)
        Canvas(out).apply {
            save()
            concat(matrix)
            drawBitmap(source, 0f, 0f, null)
            restore()
        }
        return out
    }

    /**
     * Any part of the box that lies outside the source stays white.
     */
    fun flattenOnWhite(rect: Rect, source: Bitmap?): Bitmap {
        val wOrg = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
        val orgCanvas = Canvas(wOrg)
        orgCanvas.drawColor(Color.WHITE)
        orgCanvas.drawBitmap(source!!, -rect.left.toFloat(), -rect.top.toFloat(), null)
        return wOrg
    }
}
