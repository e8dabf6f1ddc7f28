/*
 * This is the main-thread last step of the outline paste path, called by
 * lifecycleScopePasteOutlineProcess with a bitmap that may be null. A bitmap becomes the view's
 * paste background and the view is invalidated so it redraws. A null bitmap shows a short no-image
 * toast instead.
 */
package com.velvitia.face.paste

import android.graphics.Bitmap
import android.widget.Toast
import com.velvitia.face.paste.surface.ResultSurfaceView

/**
 * アウトライン貼り付け画像の描画処理。
 */
internal fun lifecycleScopePasteOutlineDraw(
    pasted: Bitmap?,
    view: ResultSurfaceView,
    activity: ProcessActivity,
) {
    if (pasted != null) {
        view.setBitmapPasteBackground(pasted)
        view.invalidate()
        // Tab 3 is highlighted only when a bitmap was produced.
        activity.highlightTab(3)
    } else {
        Toast.makeText(activity.applicationContext, R.string.msg_no_image, Toast.LENGTH_SHORT)
            .show()
    }
    // Progress is cleared on both paths, including when no image was produced.
    activity.setProgressVisible(false)
}
