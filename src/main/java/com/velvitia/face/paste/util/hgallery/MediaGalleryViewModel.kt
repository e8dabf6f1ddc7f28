package com.velvitia.face.paste.util.hgallery

import android.graphics.Point
import android.net.Uri
import androidx.lifecycle.ViewModel

class MediaGalleryViewModel : ViewModel() {
    var busy = false
    var hasMore = false
    var sourceItems: List<MediaStoreData>? = null
    var uniqueItems: MutableList<MediaStoreData> = ArrayList()
    var uri: Uri? = null
    var previewSize = Point(1024, 1024)
    var targetSize = Point(1024, 1024)
    var selectedIndex = -1
    var lastIndex = -1

    var folderName = ""

    var loadType: Int = 0

    /** The path the crop is saved to (read as getOutputPath / getPath). */
    var savePath: String = ""

    /** Aspect ratio asked for by the caller; -1 when not given. */
    var cropRatioX: Int = -1
    var cropRatioY: Int = -1

    /** The photo to crop, set as uri. */
    val selectedPhotoUri: Uri?
        get() = uri

    fun getOutputPath(): String? = savePath

    fun getPath(): String? = savePath

    /** The busy flag, set by HGalleryActivity.setLoading. */
    fun isBusy(): Boolean = busy

    fun isUpdating(): Boolean = busy

    /**
     * Null counts as a duplicate, so it is never kept. Any kept item with the same bucketName also
     * makes it a duplicate.
     */
    private fun isDuplicate(data: MediaStoreData?): Boolean {
        if (data == null) {
            return true
        }
        for (each in uniqueItems) {
            if (data.bucketName == each.bucketName) {
                return true
            }
        }
        return false
    }

    /**
     * Rebuilds the list with one copied entry per bucket, the first in sourceItems order. A null
     * sourceItems leaves uniqueItems untouched.
     */
    fun refreshUniqueItems() {
        if (sourceItems == null) {
            return
        }
        uniqueItems.clear()
        sourceItems?.forEach {
            if (!isDuplicate(it)) {
                uniqueItems.add(MediaStoreData(it))
            }
        }
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_LOADING = 1
        const val STATE_DONE = 2
    }
}
