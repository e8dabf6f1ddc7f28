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
        // Only an enabled flag of exactly 1 counts; any other value is treated as disabled.
        if (setting.getEnabled() == 1) {
            // filter is enable
            AppGlobals.getProcessing().makeFilterPreview(
                bitmap,
                activity.viewModel.getPreviewTarget(activity),
                setting.getId(),
                setting.getType(), setting.getValue(), setting.getOption(), setting.getExtra()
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
