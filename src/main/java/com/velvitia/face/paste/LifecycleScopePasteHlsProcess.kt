/*
 * Creates the HLS paste bitmap on the caller's context, then draws it on the main thread through
 * lifecycleScopePasteHlsDraw. Unlike the effect path, progress is always cleared afterwards,
 * because the draw step handles both outcomes.
 */
package com.velvitia.face.paste

import com.velvitia.face.paste.surface.ResultSurfaceView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HLS 貼り付け画像の生成処理。
 */
internal suspend fun lifecycleScopePasteHlsProcess(view: ResultSurfaceView, activity: ProcessActivity) {
    // A null result is passed on so the draw step can show the message on Main.
    val pasted = view.createHlsPasteBitmap()

    withContext(Dispatchers.Main) {
        // delegate rendering to Main
        lifecycleScopePasteHlsDraw(pasted, view, activity)
    }
}
