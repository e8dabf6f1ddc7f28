package com.velvitia.face.paste

/**
 * プレビュー生成完了後の UI 更新を行う。
 */
internal fun filterCheckPreviewDone(activity: ProcessActivity) {
    // This touches activity UI, so it is called on Main, as filterCheckPreview does.
    activity.assignSavePaths()
    activity.setProgressVisible(false)
}
