/*
 * Base for gallery fragments that end in a pick: subclasses set viewModel, implement loadMedia and
 * call finishWithResult when the user chooses an item. Depending on the view model's loadType, the
 * pick either returns to the caller and finishes the activity or opens the crop page. A launcher
 * registered at construction handles results delivered to it.
 */
package com.velvitia.face.paste.util.hgallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.velvitia.face.paste.HGalleryActivity
import androidx.activity.result.contract.ActivityResultContracts

abstract class GalleryResultFragment: Fragment() {

    /**
     * While null, finishWithResult skips the loadType check and goes straight to the crop path.
     */
    @JvmField
    protected var viewModel: MediaGalleryViewModel? = null
    val logTag = " [ BaseGFrg ]"

    /**
     * When loadType is 2 the uri, even a null one, goes back to the caller and the activity
     * finishes. Otherwise a non-null uri opens the crop page.
     */
    protected fun finishWithResult(resultType: Int, uri: Uri?, bucketPath: String?) {
        // Return the picked uri to the caller
        viewModel?.let { vm ->
            if (vm.loadType == 2) {
                val intent = Intent()
                intent.data = uri
                requireActivity().setResult(Activity.RESULT_OK, intent)
                requireActivity().finish()
                return
            }
        }
        // 这里切换到裁剪页面
        uri ?: return
        (requireActivity() as? HGalleryActivity)?.showCropFragment(uri)
    }

    protected fun onResultPicked(resultType: Int, uri: Uri?, bucketPath: String?) {
    }

    abstract fun loadMedia(isReload: Boolean)

    var requestCode = -1

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult ->
        onActivityResult(activityResult)
    }

    fun resetRequestCode(requestCode: Int) {
        this.requestCode = requestCode
    }

    private fun onActivityResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            val data: Intent = activityResult.data ?: return
            // A missing extra reads as 0, which matches no branch, so the result is ignored; type
            // 2 finishes the host activity.
            val resultType = data.getIntExtra(HGalleryActivity.EXTRA_RESULT_TYPE, 0)
            when (resultType) {
                1 -> {
                    data.getStringExtra(HGalleryActivity.EXTRA_DELETE_PATH)
                }
                2 -> {
                    data.getStringExtra(HGalleryActivity.EXTRA_START_PATH)
                    requireActivity().finish()
                }
            }
        }

    }
}
