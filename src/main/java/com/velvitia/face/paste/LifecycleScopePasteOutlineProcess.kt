/*
 * Creates the outline paste bitmap from cachePath on the caller's context, then switches to the
 * main thread for lifecycleScopePasteOutlineDraw. withContext returns only after that draw step
 * finishes, including its progress reset.
 */
package com.velvitia.face.paste

import com.velvitia.face.paste.surface.ResultSurfaceView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * アウトライン貼り付け画像の生成処理。
 */
internal suspend fun lifecycleScopePasteOutlineProcess(
    view: ResultSurfaceView,
    cachePath: String,
    activity: ProcessActivity,
) {
    // A null result is passed on unchanged, so the draw step reports it on the main thread.
    val pasted = view.createOutlinePasteBitmap(cachePath)

    withContext(Dispatchers.Main) {
        // delegate rendering to Main
        lifecycleScopePasteOutlineDraw(pasted, view, activity)
    }
}
