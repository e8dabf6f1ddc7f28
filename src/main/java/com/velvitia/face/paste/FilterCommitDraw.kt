/*
 * Blends the filtered bitmap over source at an opacity set by the slider, then copies the result
 * back into source.
 */
package com.velvitia.face.paste

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * フィルタ適用結果の描画処理を UI スレッドで実行する。
 */
internal fun filterCommitDraw(
    activity: ProcessActivity,
    drawBitmap: Bitmap,
    source: Bitmap,
    filtered: Bitmap,
) {
    activity.setProgressVisible(false)
    val cv = Canvas(drawBitmap)
    cv.drawBitmap(source, 0f, 0f, null)
    val paint = Paint()
    // Progress 0 to 100 maps to alpha 0 to 255; 50 gives 127.
    paint.alpha = ((activity.radiusSeekBar?.progress ?: activity.radius) / 100.0f * 255).toInt()
    cv.drawBitmap(filtered, 0f, 0f, paint)
    Canvas(source).drawBitmap(drawBitmap, 0f, 0f, null)
    filtered.recycle()
}
