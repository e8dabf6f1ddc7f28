/*
 * Loads the device's images from MediaStore on a background thread and hands them to a loader
 * client, sorted by modification date with the newest first. loadInBackground calls queryImages,
 * which passes the image columns to queryMediaStore. queryMediaStore builds a query Bundle with
 * buildQueryArgs and turns each cursor row into a MediaStoreData. onStartLoading re-delivers any
 * cached list, forces a load when content changed or nothing is cached, and registers one
 * observer. onReset and onAbandon unregister that observer.
 */
package com.velvitia.face.paste.util.hgallery

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.core.database.getStringOrNull
import androidx.loader.content.AsyncTaskLoader

class MediaStoreDataLoader(context: Context) : AsyncTaskLoader<List<MediaStoreData>>(context) {

    companion object {
        /**
         * Columns requested from the provider; queryMediaStore requires both date columns to be
         * present.
         */
        private val PROJECTION = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.ORIENTATION
        )

        /**
         * Sorts in descending order: with data1 at 100 and data2 at 200, 200.compareTo(100) is 1,
         * so data1 is placed after data2.
         */
        private fun compareByDate(data1: MediaStoreData, data2: MediaStoreData): Int =
            data2.dateModified.compareTo(data1.dateModified)
    }

    private var loadedData: List<MediaStoreData>? = null
    /**
     * Guards registerObservers so the observer is registered only once per start/reset cycle.
     */
    private var observing = false

    /**
     * On a change this observer calls onContentChanged, which forces a load while started or sets
     * the flag that onStartLoading reads.
     */
    private val observer = ForceLoadContentObserver()

    /**
     * The provider query already orders rows by DATE_MODIFIED descending, and this sort orders
     * them again in memory by the same key.
     */
    override fun loadInBackground(): List<MediaStoreData> {
        val data = mutableListOf<MediaStoreData>()
        
        // Query images only
        data.addAll(queryImages())
        
        // Sort by date modified (most recent first)
        data.sortWith { data1, data2 -> compareByDate(data1, data2) }
        
        return data
    }

    private fun queryImages(): List<MediaStoreData> {
        return queryMediaStore(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            PROJECTION,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStoreData.MediaType.IMAGE
        )
    }

    /**
     * A limit or offset below zero leaves that argument out of the query Bundle, so by default
     * every matching row is returned.
     */
    private fun queryMediaStore(
        contentUri: Uri,
        projection: Array<String>,
        sortOrder: String,
        idColumn: String,
        dateTakenColumn: String,
        dateModifiedColumn: String,
        mimeColumn: String,
        bucketColumn: String,
        orientationColumn: String,
        defaultMediaType: MediaStoreData.MediaType,
        limit: Int = -1,
        offset: Int = -1
    ): List<MediaStoreData> {
        val result = mutableListOf<MediaStoreData>()

        // A null selection and null selection arguments apply no filter, so every row in
        // contentUri is queried.
        val query = buildQueryArgs(null, null, sortOrder, limit, offset)

        context.contentResolver.query(
            contentUri,
            projection,
            query,
            null
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(idColumn)
            // Throws IllegalArgumentException when a date column is missing, whereas the other
            // lookups return -1.
            val dateTakenIndex = cursor.getColumnIndexOrThrow(dateTakenColumn)
            val dateModifiedIndex = cursor.getColumnIndexOrThrow(dateModifiedColumn)
            val mimeIndex = cursor.getColumnIndex(mimeColumn)
            val bucketIndex = cursor.getColumnIndex(bucketColumn)
            val orientationIndex = cursor.getColumnIndex(orientationColumn)

            // Returns from queryMediaStore with an empty list, and use still closes the cursor.
            if (idIndex < 0) return result

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIndex)
                val dateTaken = cursor.getLong(dateTakenIndex)
                val dateModified = cursor.getLong(dateModifiedIndex)
                val mime = cursor.getString(mimeIndex)
                // Appends the row id to the collection URI, so id 42 becomes the collection URI
                // followed by "/42".
                val uri = Uri.withAppendedPath(contentUri, id.toString())
                // Use bucket display name if available, otherwise extract folder from URI
                val album = if (bucketIndex >= 0) {
                    cursor.getStringOrNull(bucketIndex) ?: "media"
                } else {
                    uri.toString().split("/").let { parts ->
                        if (parts.size > 2) parts[parts.size - 2] else "media"
                    }
                }
                
                // An empty bucket name is also replaced with "media".
                val bucketName = if (album.isEmpty()) "media" else album
                // Orientation falls back to 0 when the column is absent.
                val orientation = if (orientationIndex >= 0) cursor.getInt(orientationIndex) else 0

                result.add(
                    MediaStoreData(
                        id,
                        uri,
                        bucketName,
                        mime,
                        dateTaken,
                        dateModified,
                        orientation,
                        defaultMediaType
                    )
                )
            }
        }

        return result
    }

    private fun registerObservers() {
        if (!observing) {
            val resolver = context.contentResolver
            // With notifyForDescendants set to false, notifications are received only for this URI
            // itself, not for the URIs of individual items.
            resolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                false,
                observer
            )
            resolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                false,
                observer
            )
            observing = true
        }
    }

    private fun unregisterObservers() {
        if (observing) {
            observing = false
            // A single unregister call removes the observer from both the image and video
            // registrations.
            context.contentResolver.unregisterContentObserver(observer)
        }
    }

    override fun deliverResult(data: List<MediaStoreData>?) {
        // Results that finish after a reset or stop are dropped instead of being delivered.
        if (isReset || !isStarted) return
        super.deliverResult(data)
    }

    override fun onStartLoading() {
        loadedData?.let { deliverResult(it) }
        // takeContentChanged also clears the pending-change flag, so each change causes at most
        // one reload here.
        if (takeContentChanged() || loadedData == null) {
            forceLoad()
        }
        registerObservers()
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    override fun onReset() {
        // Stops any running load, clears the cache and drops the observer, so the next start
        // reloads from scratch.
        super.onReset()
        onStopLoading()
        loadedData = null
        unregisterObservers()
    }

    override fun onAbandon() {
        super.onAbandon()
        unregisterObservers()
    }

    /**
     * The sort direction is always descending; only the column comes from orderBy.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun buildQueryArgs(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String,
        limit: Int = -1,
        offset: Int = -1
    ): Bundle = Bundle().apply {
            // Add limit argument if specified
            if (limit >= 0) {
                // These ContentResolver query-argument keys are read by the Bundle-based query
                // overload used in queryMediaStore.
                putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            }
            
            // Add offset argument if specified
            if (offset >= 0) {
                putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
            }
            
            putStringArray(
                ContentResolver.QUERY_ARG_SORT_COLUMNS,
                arrayOf(orderBy)
            )
            putInt(
                ContentResolver.QUERY_ARG_SORT_DIRECTION,
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
            )

            // Selection and its arguments are added only when provided; queryMediaStore passes
            // null for both.
            if (selection != null) {
                putString(
                    ContentResolver.QUERY_ARG_SQL_SELECTION, selection
                )
            }
            if (selectionArgs != null) {
                putStringArray(
                    ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                    selectionArgs
                )
            }
        }
}
