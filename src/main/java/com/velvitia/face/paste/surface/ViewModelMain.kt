package com.velvitia.face.paste.surface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.lifecycle.ViewModel
import com.velvitia.face.paste.ProcessActivity
import com.velvitia.face.paste.util.FileUtil
import java.io.File

/**
 * State of the result screen that outlives a single step: a snapshot of the base image taken at
 * each commit (restored on cancel), the file the last paste is cached in, the file prefix of the
 * filter thumbnails, and the skin code handed to the filter strip.
 */
class ViewModelMain : ViewModel() {
    private var cache: Bitmap? = null
    private var cacheSource: Bitmap? = null
    private var cacheDir: File? = null

    /**
     * Thumbnails are named prefix + filter uid + ".jpg". The prefix carries the time this screen
     * was opened, so thumbnails of an earlier photo are never taken for this one's.
     */
    private val previewPrefix = "filter_" + System.currentTimeMillis() + "_"

    private fun directory(act: ProcessActivity): File {
        val dir = cacheDir ?: FileUtil.getCacheDirectory(act)!!
        cacheDir = dir
        return dir
    }

    /**
     * Snapshots the base image as it is now. Before the base exists there is nothing to keep, and
     * any older snapshot is dropped.
     */
    fun prepareCache(act: ProcessActivity) {
        val base = act.resultView?.bitmapBase
        val old = cache
        cache = null
        cacheSource = null
        if (old != null && !old.isRecycled) old.recycle()
        if (base == null || base.isRecycled) return
        cache = base.copy(Bitmap.Config.ARGB_8888, false)
        cacheSource = base
    }

    /**
     * Writes the last snapshot back into the base image and re-renders the view. A snapshot of an
     * earlier base (before a reset reloaded the photo) is not applied.
     */
    fun restoreCache(act: ProcessActivity) {
        val view = act.resultView ?: return
        val base = view.bitmapBase ?: return
        val snapshot = cache ?: return
        if (cacheSource !== base || base.isRecycled || snapshot.isRecycled) return
        synchronized(view.mMatrixBG) {
            val paint = Paint()
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            Canvas(base).drawBitmap(snapshot, 0f, 0f, paint)
        }
        view.resetAndRedraw()
    }

    /**
     * The file a paste result is written to.
     */
    fun buildPath(act: ProcessActivity): String {
        return File(directory(act), PASTE_CACHE_NAME).path
    }

    /**
     * The paste result file, or null when no paste has been written yet.
     */
    fun getPasteCachePath(act: ProcessActivity): String? {
        val path = buildPath(act)
        return if (FileUtil.fileExists(path)) path else null
    }

    fun getPreviewPath(act: ProcessActivity): String? {
        return getPreviewTarget(act)
    }

    fun getPreviewTarget(act: ProcessActivity): String {
        return directory(act).path + File.separator + previewPrefix
    }

    fun getSkinCode(): Int {
        return SKIN_CODE_DEFAULT
    }

    override fun onCleared() {
        super.onCleared()
        val old = cache
        cache = null
        cacheSource = null
        if (old != null && !old.isRecycled) old.recycle()
        // The paste cache and this screen's thumbnails are of no use once the screen is gone.
        val dir = cacheDir ?: return
        FileUtil.deleteFile(File(dir, PASTE_CACHE_NAME).path)
        dir.listFiles()?.forEach { if (it.name.startsWith(previewPrefix)) it.delete() }
    }

    companion object {
        const val PASTE_CACHE_NAME = "paste_cache.webp"
        const val SKIN_CODE_DEFAULT = 0
    }
}
