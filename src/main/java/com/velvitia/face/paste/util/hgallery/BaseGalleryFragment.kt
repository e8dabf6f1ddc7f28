/*
 * Base for gallery fragments: it holds an inflated rootView, gets a MediaGalleryViewModel scoped
 * to the host activity so fragments there share one instance, and forwards busy state to
 * HGalleryActivity.
 */
package com.velvitia.face.paste.util.hgallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.velvitia.face.paste.HGalleryActivity

abstract class BaseGalleryFragment : Fragment() {

    protected var rootView: View? = null

    val viewModel: MediaGalleryViewModel by activityViewModels()

    protected fun inflateRootView(inflater: LayoutInflater, parent: ViewGroup?, layoutId: Int) {
        rootView = inflater.inflate(layoutId, parent, false)
    }

    /**
     * Null while the fragment is being removed or has no activity; otherwise the cast throws if
     * the host is not an HGalleryActivity.
     */
    protected val hostActivity: HGalleryActivity?
        get() {
            if (isRemoving || activity == null) {
                return null
            }
            return requireActivity() as HGalleryActivity
        }

    protected fun setBusy(isBusy: Boolean, isCancelable: Boolean = true) {
        if (isRemoving || activity == null) {
            return
        }
        hostActivity?.setLoading(isBusy, isCancelable)
    }
}
