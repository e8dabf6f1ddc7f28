/*
 * Reads an image's pixel size from a content Uri and swaps it when the EXIF orientation says the
 * picture is turned a quarter turn, so callers get the upright size. The suspend reader runs on
 * the IO dispatcher and returns null on any exception. Its result is meant to be passed to the
 * rotation check, which falls back to the width and height it was given whenever the stream can't
 * be opened or read.
 */
package com.velvitia.face.paste.util.hgallery

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HGalleryUtil {
    suspend fun getImageSizeFromUri(context: Context, uri: Uri): Pair<Int, Int>? =
        withContext(Dispatchers.IO) {
            var inputStream: InputStream? = null
            return@withContext try {
                inputStream = context.contentResolver.openInputStream(uri)
                val options = BitmapFactory.Options().apply {
                    // Only the header is parsed, so no pixel memory is allocated and decodeStream
                    // returns null; the size is read from outWidth and outHeight instead.
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(inputStream, null, options)
                val width = options.outWidth
                val height = options.outHeight
                width to height
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                // Runs on success and on failure, so the stream is closed even when decoding
                // throws.
                inputStream?.close()
            }

        }

    fun getImageSizeWithRotation(context: Context, uri: Uri, width: Int, height: Int): Pair<Int, Int> {
        val contentResolver: ContentResolver = context.contentResolver
        return try {
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            if (inputStream == null) return width to height

            // The constructor reads the tags, so the stream is closed right after it.
            val exif = inputStream.use { ExifInterface(it) }
            val rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            // Rotations of 90 or 270 degrees mean the stored pixels lie sideways, so a stored
            // 4000x3000 photo is reported as 3000x4000; every other value, 180 included, keeps the
            // order.
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90 || rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                return height to width
            } else {
                return width to height
            }
        } catch (e: IOException) {
            e.printStackTrace()
            width to height
        }
    }
}

/** Writes this text to the debug log under the given tag. */
fun String.log(tag: String) {
    Log.d(tag, this)
}
