/*
 * Runs on the main thread once previews are done: assigns save paths, then hides progress.
 */
package com.velvitia.face.paste

import android.graphics.Bitmap
import com.velvitia.face.paste.util.AppGlobals
import filter.FilterEngine
import filter.FilterSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * フィルタ適用処理を実行し、その後 UI スレッドで結果を描画に反映する。
 *
 * @param useEngine true: エンジンで適用, false: フィルタ画像を生成して後処理
 * @param params コミットするフィルタの設定
 */
internal suspend fun filterCommit(
    useEngine: Boolean,
    activity: ProcessActivity,
    params: FilterSetting,
    source: Bitmap,
    drawBitmap: Bitmap,
) {
    val filtered: Bitmap?
    if (useEngine) {
        // The uid is offset by 3000 before the call, so a uid of 3005 is passed as 5.
        val engineResult = FilterEngine.createPresetBitmap(activity, params.getUid() - 3000, activity.viewModel, source)
        // A null result returns early and nothing is drawn.
        filtered = engineResult ?: return
    } else {
        val created = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888) ?: return
        AppGlobals.getProcessing().applyFilter(source, created, params.getBrightness(), params.getContrast(), params.getSaturation(), params.getGamma())
        filtered = created
    }

    // The draw step hides the progress view, so it runs on Main.
    withContext(Dispatchers.Main) {
        // delegate drawing to Main
        filterCommitDraw(activity, drawBitmap, source, filtered)
    }
}
