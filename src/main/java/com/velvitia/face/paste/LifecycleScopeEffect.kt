/*
 * Builds the effect bitmap on whatever context the caller runs it in, then switches to the main
 * thread for lifecycleScopeEffectDraw. withContext suspends until drawing finishes, so the caller
 * resumes only after the view has the bitmap.
 */
package com.velvitia.face.paste

import com.velvitia.face.paste.surface.ResultSurfaceView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * エフェクト画像を生成し、メインスレッドで描画する。
 */
internal suspend fun lifecycleScopeEffect(
    view: ResultSurfaceView,
    effectId: Int,
    activity: ProcessActivity,
) {
    // A null bitmap returns early, so nothing is drawn and progress is left as it was.
    val bitmap = view.createFilterBitmap(effectId) ?: return

    withContext(Dispatchers.Main) {
        // delegate rendering to Main
        lifecycleScopeEffectDraw(view, bitmap, activity)
    }
}
