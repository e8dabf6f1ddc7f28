/*
 * Chooses how to pick an image from the saved "key_list_set_gallery" preference, and returns the
 * intent paired with a flag that is true only for the in-app HGalleryActivity. A stored value of 0
 * or below means the system photo picker on Android 13 and later, and the in-app gallery on older
 * versions. A value of 2 means the photo picker, and any other positive value means the
 * ACTION_PICK gallery app.
 */
package com.velvitia.face.paste.util

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import androidx.preference.PreferenceManager
import com.velvitia.face.paste.HGalleryActivity

object GalleryIntentFactory {

    private fun createPhotoPickerIntent(): Intent {
        val intent: Intent
        // ACTION_PICK_IMAGES exists from Android 13. Older versions get the same ACTION_PICK
        // intent that createGalleryAppIntent builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = Intent(MediaStore.ACTION_PICK_IMAGES)
            intent.setType("image/*");
        } else {
            intent = Intent(
                Intent.ACTION_PICK
            ).apply { setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*") }
        }
        return intent
    }

    private fun createGalleryAppIntent() = Intent(
        Intent.ACTION_PICK
    ).apply { setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*") }

    private fun createHGalleryIntent(
        activity: Activity,
        isImagePicker: Boolean
    ): Intent {
        val intent = Intent(activity, HGalleryActivity::class.java)
        // Picker launches carry no load-type extra.
        if (!isImagePicker) {
            intent.putExtra(HGalleryActivity.EXTRA_LOAD_TYPE, 2)
        }
        return intent
    }

    fun getGalleryIntent(
        activity: Activity,
        isImagePicker: Boolean = false
    ): Pair<Intent, Boolean> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val def = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "2" else "0"
        val value = prefs.getString("key_list_set_gallery", def) ?: def
        // A non-numeric stored value makes parseInt throw NumberFormatException.
        val idx = Integer.parseInt(value)

        var galleryChoice: Int
        if (idx <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                galleryChoice = 2
            } else {
                galleryChoice = 0
            }
        } else {
            galleryChoice = idx
        }


        return when (galleryChoice) {
            2 -> Pair(createPhotoPickerIntent(), false)
            0 -> Pair(createHGalleryIntent(activity, isImagePicker), true)
            else -> Pair(createGalleryAppIntent(), false)
        }
    }
}
