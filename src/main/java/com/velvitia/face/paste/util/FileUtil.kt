/*
 * Resolves storage directories, preferring external storage when it is mounted and otherwise
 * falling back to internal storage, and builds timestamped JPEG paths inside them. Bitmaps are
 * written to plain files as JPEG or WebP, or inserted into MediaStore. saveBitmapToGallery uses
 * MediaStore on Android 10 and later; on older versions it writes into a public Pictures subfolder
 * and requests a media scan. The remaining helpers decode, check and delete single files.
 */
package com.velvitia.face.paste.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtil {
    private val TAG: String = "[ FileUtil ]"
    val tag: String
        get() = FileUtil.TAG

    @JvmStatic
    fun getAppFilesDir(context: Context): File? {
        var dir: File? = null
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            dir = context.getExternalFilesDir(null)
        } else {
            dir = context.filesDir
        }
        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdir(); // 폴더가 존재하지 않으면 만들어준다.
            }
        }
        return dir
    }

    @JvmStatic
    fun getShareImagePath(context: Context): String {
        // Throws if no files directory is available. The fixed name means each share overwrites
        // the previous image.
        return getAppFilesDir(context)!!.getAbsolutePath() + File.separator + "IMG_SHARE.jpg"
    }

    /**
     * Falls back from external cache to internal cache and finally to the crop directory. Unlike
     * the other helpers, it uses mkdirs, so missing parents are created too.
     */
    fun getCacheDirectory(context: Context): File? {
        var dir: File? = null
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) { //외부 저장소 경로
            dir = context.externalCacheDir
        }
        if (dir == null) { //외부 저장소 사용 불가능일 경우에 내부 저장소 경로로 설정
            dir = context.getCacheDir()
        }
        if (dir == null) {
            return getCropDirectory(context)
        }
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun getCropDirectory(context: Context): File? {
        var dir: File? = null
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) { //외부 저장소 경로
            dir = context.getExternalFilesDir("crop")
        } else { //외부 저장소 사용 불가능일 경우에 내부 저장소 경로로 설정
            dir = context.getDir("crop", Context.MODE_PRIVATE)
        }
        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdir(); // 폴더가 존재하지 않으면 만들어준다.
            }
        }
        return dir
    }

    @JvmStatic
    fun createCropImagePath(context: Context): String? {
        // Create an image file name
        val dir = getCropDirectory(context) ?: return null

        // The pattern has one-second resolution, so two calls within the same second produce the
        // same path, and a later save overwrites the earlier file.
        val timeStamp = SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date())
        val imageFileName = "IMG_" + timeStamp + ".jpg";
        return dir.getPath() + File.separator + imageFileName
    }

    @JvmStatic
    fun createImagePath(context: Context, appPath: String): String? {
        val dir = getPublicPicturesDir(context, appPath)
        if (dir == null) return null
        val timeStamp = SimpleDateFormat("yyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "IMG_" + timeStamp + ".jpg";
        return dir.getPath() + File.separator + imageFileName
    }

    /**
     * Returns null when external storage is not mounted or when the app subfolder cannot be
     * created.
     */
    private fun getPublicPicturesDir(
        context: Context,
        appPath: String
    ): File? {
        var dir: File? = null
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) { //외부 저장소 경로
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        }
        if (dir == null) {
            return null
        }
        dir = File(dir.absolutePath + File.separator + appPath)
        if (!dir.exists()) {
            if (!dir.mkdirs()) return null
        }
        return dir
    }

    /** Returns false when the file could not be written. */
    @JvmStatic
    fun saveJpeg(path: String, bmp: Bitmap): Boolean {
        val file = File(path)
        try {
            // The result of createNewFile is ignored. FileOutputStream truncates an existing file,
            // so the file is replaced either way.
            file.createNewFile()
            val out: OutputStream = FileOutputStream(file)
            val written = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()
            // Returns the compress result, so false also covers an encoder failure after the file
            // was created.
            return written
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
        }
        return false
    }

    /** Returns false when the file could not be written. */
    fun saveWebp(path: String, bmp: Bitmap): Boolean {
        val file = File(path)
        try {
            file.createNewFile()
            val out: OutputStream = FileOutputStream(file)
            // Uses WEBP at quality 100 and follows the same success rules as saveJpeg.
            val written = bmp.compress(Bitmap.CompressFormat.WEBP, 100, out)
            out.close()
            return written
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
        }
        return false
    }

    fun fileExists(filePath: String?): Boolean {
        val file = File(filePath)
        return file.exists()
    }

    @JvmStatic
    fun saveBitmapToGallery(context: Context, bmp: Bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The year pattern here has two digits, unlike createImagePath. The toast shows only
            // the file name, because MediaStore decides the location.
            val timeStamp = SimpleDateFormat("yyMMdd_HHmmss", Locale.KOREAN).format(Date())
            val imageFileName = "IMG_" + timeStamp + ".jpg";
            saveImageToMediaStore(context, "FacePaste", imageFileName, bmp)
            Toast.makeText(context, "Saved : " + imageFileName, Toast.LENGTH_SHORT).show()
        } else {
            val appFolder: String = AppGlobals.appFolder
            val path: String? = createImagePath(context, appFolder)
            // Returns without a toast when no path is available or the write fails.
            if (path == null || !saveJpeg(path, bmp)) return
            val file = File(path)
            // The scan broadcast makes the new file visible to gallery apps on these older
            // versions.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
            Toast.makeText(context, "Saved : " + path, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Inserts the row with IS_PENDING set so other apps do not see a half-written image, writes
     * the bitmap through a file descriptor, then clears IS_PENDING to publish it.
     * VOLUME_EXTERNAL_PRIMARY needs Android 10, which saveBitmapToGallery checks before calling.
     * Throws IOException when the collection or the new row cannot be created.
     */
    fun saveImageToMediaStore(
        context: Context,
        pathName: String,
        fileName: String,
        bmp: Bitmap,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
    ) {
        val cr = context.contentResolver ?: return
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.IS_PENDING, true)
        val uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            ?: throw IOException("Failed to create collection")
        val imageUri = cr.insert(uri, values)
            ?: throw IOException("Failed to create new image URI")
        cr.openFileDescriptor(imageUri, "w", null).use { fd ->
            FileOutputStream(fd!!.fileDescriptor).use { out ->
                bmp.compress(format, 100, out)
                out.close()
                cr.update(imageUri, values, null, null)
            }
        }
        // Everything went well above, publish it!
        values.clear()
        // This last update sends only IS_PENDING, so the image is published without changing the
        // other columns.
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        cr.update(imageUri, values, null, null)
    }

    /**
     * Decodes into a mutable ARGB_8888 bitmap so callers can draw on it. A missing or undecodable
     * file yields null.
     */
    fun decodeBitmap(path: String): Bitmap? {
        try {
            return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
                this.inPremultiplied = true
                this.inPreferredConfig = Bitmap.Config.ARGB_8888
                this.inMutable = true
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    fun deleteFile(path: String?): Boolean {
        if ((path == null) || (path.length == 0)) return false
        val file = File(path)
        // Returns false for directories and for paths that do not exist. Otherwise it returns the
        // result of delete.
        if (file.exists() && !file.isDirectory) {
            return file.delete()
        }
        return false
    }
}
