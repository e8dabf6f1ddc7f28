/*
 * This is the main-thread last step of the effect path. lifecycleScopeEffect calls it only once a
 * bitmap exists, so it never receives a null bitmap.
 */
package com.velvitia.face.paste

import android.graphics.Bitmap
import com.velvitia.face.paste.surface.ResultSurfaceView

/**
 * エフェクト結果の描画処理。
 */
internal fun lifecycleScopeEffectDraw(
    view: ResultSurfaceView,
    bitmap: Bitmap,
    activity: ProcessActivity,
) {
    view.applyEffectBitmap(bitmap)
    // Progress is cleared only after the bitmap is applied, and the update is reported last.
    activity.setProgressVisible(false)
    activity.notifyDone()
}
