package com.velvitia.face.paste

import android.graphics.Bitmap
import com.velvitia.face.paste.util.AppGlobals
import filter.FilterList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 有効なフィルタごとにプレビューを生成し、完了後にメインスレッドで UI を更新する。
 */
internal suspend fun filterCheckPreview(filterList: FilterList, bitmap: Bitmap, activity: ProcessActivity) {
    val filterSettingCount = filterList.getCount()
    for (i in 0 until filterSettingCount) {
        // Null items are skipped and the loop carries on with the next index.
        val setting = filterList.getItem(i) ?: continue
        // Only thumb state 1 (preview to be written) counts; any other value is skipped.
        if (setting.getThumbState() == 1) {
            // filter is enable
            AppGlobals.getProcessing().makeFilterPreview(
                bitmap,
                activity.viewModel.getPreviewTarget(activity),
                setting.getUid(),
                setting.getBrightness(), setting.getContrast(), setting.getSaturation(), setting.getGamma()
            )
        }
    }

    // The caller's bitmap is recycled here after the last preview, so it must not be used after
    // this call.
    bitmap.recycle()

    // delegate UI update to Main via withContext
    withContext(Dispatchers.Main) {
        filterCheckPreviewDone(activity)
    }
}
