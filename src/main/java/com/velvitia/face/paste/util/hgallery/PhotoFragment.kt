/*
 * Shows the selected photo in a crop-editing view, lets the user reset or confirm the crop, and
 * saves the cropped region as a JPEG before moving to the face-point screen. onCreateView marks
 * the screen busy and starts checkImageSize, which measures the photo with rotation applied or, if
 * that fails, decodes it through Glide to read its size; both paths end in loadPhotoBitmap. That
 * method records the full size in originalSize and the preview bitmap's size in loadedSize, and
 * saveCroppedImage needs both to map the crop rect onto a fresh load of the photo.
 */
package com.velvitia.face.paste.util.hgallery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.velvitia.face.paste.R
import com.velvitia.face.paste.fragment.HPhotoView
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.FileUtil
import com.velvitia.face.paste.util.GeometryUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotoFragment(
) : BaseGalleryFragment() {
    val logTag = " [ FragmentPhotos ] "

    /**
     * Set in onCreateView; later steps skip their work or show an error when it is null.
     */
    private var photoView: HPhotoView? = null
    /**
     * Full upright image size in pixels, set by loadPhotoBitmap; it stays 1024x1024 until then.
     */
    private var originalSize: Point = Point(1024, 1024)
    /**
     * Size of the bitmap Glide actually delivered for the preview; saveCroppedImage treats the
     * crop rect as being in this bitmap's coordinates.
     */
    private var loadedSize: Point = Point(1024, 1024)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.inflateRootView(inflater, container, R.layout.fragment_photos)
        rootView?.let { root ->
            photoView = root.findViewById(R.id.photoview)

            root.findViewById<View>(R.id.btn_close).setOnClickListener {
                hostActivity?.handleBack()
            }
            root.findViewById<View>(R.id.btn_reset).setOnClickListener { resetCrop() }
            root.findViewById<View>(R.id.btn_confirm).setOnClickListener { confirmCrop() }
        }

        // Busy is cleared only after face detection reports back or a Glide load fails.
        setBusy(true, true)
        if (viewModel.selectedPhotoUri == null) {
            hostActivity?.showErrorDialog("Failed to load image")
        } else {
            checkImageSize(viewModel.selectedPhotoUri!!)
        }
        return rootView
    }

    private fun loadPhotoBitmap(width: Int, height: Int, imageUri: Uri) {
        // Glide callbacks can arrive after the fragment is leaving or detached, and
        // requireActivity would throw then.
        if (isRemoving || activity == null) return
        val photoView: HPhotoView = this@PhotoFragment.photoView ?: return

        originalSize.set(width, height)

        val maxScreenSize =
            GeometryUtils.getWindowSize(requireActivity())
        val screenSize =
            Size(
                (maxScreenSize.width * 0.9f).toInt(),
                (maxScreenSize.height * 0.75f).toInt()
            )
        // Fits the photo inside the area, by the side that limits it. On a 1080x2340 window (972x1755
        // area), a 4000x3000 photo gives 972/4000 = 0.243, so the preview is 972x729.
        var ratio =
            Math.min(screenSize.width / width.toFloat(), screenSize.height / height.toFloat())
        // The preview only ever shrinks: a photo already smaller than the area, such as 800x600,
        // keeps its own size.
        if (ratio > 1.0f) ratio = 1.0f
        val bmpSize =
            Point((width * ratio).toInt(), (height * ratio).toInt())

        " @@ screenSize : $screenSize, scaleScreen : $ratio, bmpSize : $bmpSize".log(
            logTag
        )
        // override sets a target size that Glide downsamples toward, so the delivered bitmap can
        // differ from bmpSize; that is why loadedSize is read from the result.
        val requestOptions =
            RequestOptions()
                .override(bmpSize.x, bmpSize.y)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true)

        Glide.with(requireContext())
            .asBitmap()
            .load(imageUri)
            .apply(requestOptions)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    " ========== Glide resource : ${resource.width}, ${resource.height}".log(
                        logTag
                    )

                    if (isRemoving || activity == null) return

                    loadedSize.set(resource.width, resource.height)
                    try {
                        // The view receives its own ARGB_8888 copy, so it never holds the bitmap
                        // that Glide manages and may reuse once the request is cleared.
                        val bitmap = Bitmap.createBitmap(resource.width, resource.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        canvas.drawBitmap(resource, 0f, 0f, null)
                        photoView.setBitmap(bitmap)
                        photoView.setOriginalSize(originalSize)
                        photoView.setCurrentModeForCropEdit(HPhotoView.MODE_CROP_EDIT)

                        // Busy is cleared whether detection succeeds or not, and the matrix is
                        // recomputed only after the view already has its bitmap and original size.
                        photoView.detectFaces(requireActivity(), object : HPhotoView.FaceParseCallback {
                            override fun onFaceParsed(success: Boolean) {
                                if (isRemoving || activity == null) return
                                photoView.recomputeMatrix()
                                photoView.updateAndInvalidate()
                                setBusy(false)
                            }
                        })
                    } catch (e: OutOfMemoryError) {
                        // An OutOfMemoryError while allocating or drawing the copy shows a message
                        // instead of crashing the app.
                        hostActivity?.showErrorDialog("Low memory. Please exit and relaunch the app.")
                    }

                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    setBusy(false)
                }

                // Nothing to release, since the view keeps its own copy and not the Glide
                // resource.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })

    }

    private fun checkImageSize(imageUri: Uri) {
        // getImageSizeFromUri suspends on the IO dispatcher, and work resumes on the main thread,
        // where the Glide calls and view updates run.
        lifecycleScope.launch(Dispatchers.Main) {
            val imageSize = HGalleryUtil.getImageSizeFromUri(requireActivity().applicationContext, imageUri)
            // A null result means the stream couldn't be opened or decoded; Glide then decodes the
            // image, and that bitmap's dimensions are passed on as the original size.
            if (imageSize == null) {
                loadImageInfo(imageUri)
            } else {
                // Quarter-turn orientations swap width and height, so the size matches the upright
                // image that Glide decodes.
                val rotSize = HGalleryUtil.getImageSizeWithRotation(
                    requireActivity().applicationContext,
                    imageUri,
                    imageSize.first,
                    imageSize.second
                )
                " ======> getImageSizeFromUri : ${imageSize.first}, ${imageSize.second}, rotSize : ${rotSize.first}, ${rotSize.second}".log(
                    logTag
                )
                loadPhotoBitmap(rotSize.first, rotSize.second, imageUri)
            }
        }
    }

    /**
     * The decoded bitmap is used only for its width and height, which go to loadPhotoBitmap; that
     * method then makes a second, size-limited request for the preview.
     */
    fun loadImageInfo(imageUri: Uri) {
        val imageRequestOptions =
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .skipMemoryCache(true)
                .downsample(DownsampleStrategy.AT_MOST)

        Glide.with(requireContext())
            .asBitmap()
            .load(imageUri)
            .apply(imageRequestOptions)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    loadPhotoBitmap(resource.width, resource.height, imageUri)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    hostActivity?.showErrorDialog("Failed to load image info.")
                    super.onLoadFailed(errorDrawable)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    private fun confirmCrop() {
        // Taps are ignored while the screen is busy or leaving, so nothing happens during loading
        // or saving.
        if (viewModel.isBusy() || isRemoving) return
        val rectCrop = photoView?.mRectCrop
        if (rectCrop == null) {
            hostActivity?.showErrorDialog("Couldn't find rect information. Please try again")
            return
        }

        saveCroppedImage(rectCrop)
    }

    private fun resetCrop() {
        if (viewModel.isBusy() || isRemoving) return
        photoView?.toggleSelectAll()
    }

    private fun saveCroppedImage(rect: RectF) {
        if (isRemoving || viewModel.isBusy()) return
        val savePath = viewModel.getOutputPath()

        if (viewModel.selectedPhotoUri == null || savePath.isNullOrEmpty()) {
            hostActivity?.showErrorDialog("Original image load failed. Please try again")
            return
        }

        val maxOutputSize = AppGlobals.getOutSizeForPref(requireActivity())

        val outputSize = GeometryUtils.shrinkToMax(originalSize.x, originalSize.y, maxOutputSize)
        var modRectSize = Point()
        var modImageSize = Point()
        // Scale of the crop rect relative to the preview bitmap, kept at least at the output/original ratio
        var sampleScale = if (rect.width() > rect.height()) {
            rect.width() / loadedSize.x.toFloat()
        } else {
            rect.height() / loadedSize.y.toFloat()
        }
        // A zero-sized crop would make the modImageSize division infinite, so the scale is kept
        // positive before the minimum is applied.
        if (sampleScale <= 0f) sampleScale = 0.1f

        // With a 4000x3000 photo and a 2000x1500 output this is 0.5: a crop covering the whole
        // preview keeps scale 1.0 and reloads at 2000x1500, while a small crop at 0.2 is raised to
        // 0.5 and reloads at 4000x3000.
        val minSampleScale = Math.max(outputSize.x / originalSize.x.toFloat(), outputSize.y / originalSize.y.toFloat())
        // With sampleScale >= minSampleScale, modImageSize never exceeds originalSize.
        if (sampleScale < minSampleScale) sampleScale = minSampleScale

        // The full-image size at which the crop region comes out near outputSize. If the output is
        // 2000x1500 and a 729-wide crop sits on a 972-wide preview (0.75), the reload size is
        // 2666x2000, and the crop covers about 2000 px of it.
        modImageSize = Point((outputSize.x / sampleScale).toInt(), (outputSize.y / sampleScale).toInt())
        // reloadScale turns preview lengths into reload lengths; a 972-wide preview with a
        // 2666-wide reload gives about 2.74, so a 729x547 crop becomes about 2000x1500.
        val reloadScale = modImageSize.x / loadedSize.x.toFloat()
        modRectSize = Point((rect.width() * reloadScale).toInt(), (rect.height() * reloadScale).toInt())

        " loaded Bitmap : $loadedSize, rect : $rect".log(logTag)
        " modImageSize : $modImageSize, modRect: $modRectSize".log(logTag)
        " orgImageSize : $originalSize".log(logTag)

        // The bitmap Glide delivers may differ from modImageSize, so the mapping below uses the
        // delivered width and height.
        val requestBuilder = Glide.with(requireContext())
            .asBitmap()
            .load(viewModel.selectedPhotoUri)
            .override(modImageSize.x, modImageSize.y)
        setBusy(true, true)
        requestBuilder.into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    "  s3 modRectSize : $modRectSize, modImageSize: $modImageSize, loaded size: ${resource.width}, ${resource.height}".log(
                        logTag
                    )

                    // Map the crop rect from the preview bitmap onto the reloaded bitmap
                    val scaleX: Float = (resource.width / loadedSize.x.toFloat())
                    val scaleY: Float = (resource.height / loadedSize.y.toFloat())

                    // Each edge is scaled and truncated on its own, so the region's width can
                    // differ by a pixel from its scaled width.
                    val modRect = Rect(
                        (rect.left * scaleX).toInt(),
                        (rect.top * scaleY).toInt(),
                        (rect.right * scaleX).toInt(),
                        (rect.bottom * scaleY).toInt()
                    )

                    // The region is drawn at its own size at the origin, so no further scaling
                    // happens while copying.
                    val destRect = Rect(
                        0,
                        0,
                        modRect.width(),
                        modRect.height()
                    )

                    val bitmap = Bitmap.createBitmap(
                        destRect.width(),
                        destRect.height(),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)

                    canvas.drawBitmap(resource, modRect, destRect, null)
                    // The JPEG is written on the main thread, and the copy is recycled only after
                    // saveJpeg returns; the Glide resource is left to Glide.
                    FileUtil.saveJpeg(savePath, bitmap)
                    bitmap.recycle()
                    setBusy(false)
                    // Navigation happens only after a successful reload; a failed reload clears
                    // busy and stays on this screen.
                    hostActivity?.showFacePointFragment()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    setBusy(false)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }
}
