/*
 * Loads the image at the view model's path with Glide, copies or scales it to a new bitmap, runs
 * ML Kit contour detection on it, and hands the bitmap and a FaceInfo2 to a FacePointImageView for
 * point editing. The controls follow the image view's mode (eye, mouth or paste): the primary
 * button steps back or leaves, and the confirm button advances through toggleViewMode. A
 * TouchPadView feeds drag offsets into the image view and is shown while a face point is hit.
 * mBitmap and mImageView are shared across async callbacks and click handlers, and handlers return
 * early when either is missing. When the last toggle reports no further mode, the edited face
 * data, bitmap size and path go back to the host activity as its result.
 */
package com.velvitia.face.paste.util.hgallery.facepoint

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Key
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.velvitia.base.faceinfo.FaceInfo2
import com.velvitia.base.textview.AutoResizeTextView
import com.velvitia.face.paste.CoverActivity
import com.velvitia.face.paste.FacePointActivity
import com.velvitia.face.paste.HelpActivity
import com.velvitia.face.paste.R
import com.velvitia.face.paste.facepoint.FaceContourBuilder2
import com.velvitia.face.paste.facepoint.FacePointHitListener
import com.velvitia.face.paste.facepoint.FacePointImageView
import com.velvitia.face.paste.facepoint.FacePointListener
import com.velvitia.face.paste.facepoint.TouchPadView
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.GeometryUtils
import com.velvitia.face.paste.util.hgallery.BaseGalleryFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.pow
import kotlin.math.sqrt

class FacePointFragment : BaseGalleryFragment() {
    val mLogTag = " [ FragmentFP ] "

    var mTouchPad: TouchPadView? = null
    var mImageView: FacePointImageView? = null
    var mBitmap: Bitmap? = null

    /**
     * Set to true only when a contour was built from an ML Kit face; showFaceImage reads it to
     * decide whether to jump straight into paste mode.
     */
    var mFaceDetected = false
    /**
     * Glide signature made from the creation time to the second, so a fragment created in another
     * second keys its load apart from cached results for the same path; it is fixed for the
     * fragment's lifetime.
     */
    var mCacheKey: Key = ObjectKey(SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date()))

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        inflateRootView(inflater, container, R.layout.activity_face_point_2)

        // If rootView is null, no views or listeners are bound, and later handlers return early on
        // the null mImageView.
        rootView?.run {
            findViewById<View>(R.id.primary_button).setOnClickListener { view ->
                onPrimaryClick()
            }

            findViewById<View>(R.id.confirm_button).setOnClickListener { view ->
                onConfirmClick()
            }

            findViewById<View>(R.id.face_help_button).setOnClickListener { view ->
                onHelpClick()
            }

            // The cast throws if the layout holds a different view type under this id.
            mTouchPad = findViewById<View>(R.id.tpv_face) as TouchPadView

            mImageView = findViewById<View>(R.id.iv_face) as FacePointImageView

            // mTouchPad and mImageView must be assigned first, because setupListeners registers
            // callbacks on them and skips any that are null.
            setupListeners(this)
        }

        // loadBitmap is asynchronous, so busy stays on until showFaceImage clears it, and this
        // first updateControls reflects whatever mode the image view starts in.
        setBusy(true)
        loadBitmap()
        updateControls()

        return rootView
    }

    /**
     * Maps the current mode to button labels, icons, hint and status text; a mode other than these
     * three leaves the controls unchanged.
     */
    private fun updateControls() {
        val imageView = mImageView ?: return

        val root = rootView ?: return

        val primaryButton = root.findViewById<TextView>(R.id.primary_text)
        val confirmButton = root.findViewById<TextView>(R.id.confirm_text)
        val modeIcon = root.findViewById<ImageView>(R.id.face_mode_icon)
        val helpButton = root.findViewById<ImageView>(R.id.face_help_button)
        val hintText = root.findViewById<TextView>(R.id.hint_text)

        val viewMode = imageView.currentViewMode

        when (viewMode) {
            FacePointImageView.MODE_EYE -> {
                primaryButton.setText(android.R.string.cancel)
                confirmButton.setText(R.string.list_manual_fix)
                primaryButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_cancel_white_18dp, 0, 0, 0
                )
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_list_white_18dp, 0, 0, 0
                )
                modeIcon.setImageResource(R.drawable.ic_help_outline_white_18dp)
                hintText.setText(R.string.message_face_point_manual_help)
                setStatusText(R.string.message_face_hit_face)
                helpButton.setVisibility(View.VISIBLE)
            }

            FacePointImageView.MODE_MOUTH -> {
                primaryButton.setText(R.string.list_manual_back)
                confirmButton.setText(R.string.list_manual_fix)
                primaryButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_arrow_back_white_18dp, 0, 0, 0
                )
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_list_white_18dp, 0, 0, 0
                )
                modeIcon.setImageResource(R.drawable.ic_zoom_out_map_white_18dp)
                hintText.setText(R.string.message_face_manual_help)
                setStatusText(R.string.message_face_manual_message)
                helpButton.setVisibility(View.VISIBLE)
            }

            FacePointImageView.MODE_PASTE -> {
                primaryButton.setText(R.string.list_manual_redo)
                confirmButton.setText(android.R.string.ok)
                primaryButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_arrow_back_white_18dp, 0, 0, 0
                )
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_done_white_18dp, 0, 0, 0
                )
                modeIcon.setImageResource(R.drawable.ic_done_all_white_18dp)
                hintText.setText(R.string.message_face_manual_help_confirm)
                setStatusText(R.string.message_face_manual_message_confirm)
                helpButton.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Does nothing if the host, image view, face editor or bitmap is unavailable, so the activity
     * stays open in that case.
     */
    private fun returnResult() {
        val activity = hostActivity ?: return
        val imageView = mImageView ?: return
        val faceInfo = imageView.faceEditor ?: return
        val bitmap = mBitmap ?: return
        if (bitmap.isRecycled) return

        // The face size and arrays must be refreshed before dataArray/auxArray, or the
        // intent would carry stale values.
        imageView.updateFaceInfoSize()
        faceInfo.commit()

        // Width and height are those of the in-memory bitmap, which is the same size FaceInfo2 was
        // built with in runFaceDetection, not necessarily the source file's size.
        val data = Intent().apply {
            putExtra(FacePointActivity.EXTRA_RESULT_PATH, viewModel.getPath())
            putExtra(FacePointActivity.EXTRA_DATA_ARRAY, faceInfo.dataArray())
            putExtra(FacePointActivity.EXTRA_WIDTH, bitmap.getWidth())
            putExtra(FacePointActivity.EXTRA_HEIGHT, bitmap.getHeight())
            putExtra(FacePointActivity.EXTRA_AUX_ARRAY, faceInfo.auxArray())
        }

        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }

    private fun onPrimaryClick() {
        // Every button handler ignores clicks while the view model reports an update in progress.
        if (viewModel.isUpdating()) return

        val imageView = mImageView ?: return
        val root = rootView ?: return

        val viewMode = imageView.currentViewMode

        // Eye mode leaves through the host's back stack; mouth and paste modes return the image
        // view to eye mode and refresh help and controls.
        when (viewMode) {
            FacePointImageView.MODE_EYE -> {
                hostActivity?.clearBackStack()
            }

            FacePointImageView.MODE_MOUTH -> {
                imageView.restoreEyeMode()
                imageView.showHelpIfNeeded(
                        requireActivity().applicationContext, requireContext(), requireActivity()
                )
                updateControls()
            }

            FacePointImageView.MODE_PASTE -> {
                // Hides the drag pad before leaving paste mode; elsewhere its visibility is set
                // only by the face point hit listener.
                root.findViewById<View>(R.id.tpv_face).visibility = View.GONE

                imageView.restoreEyeMode()
                imageView.showHelpIfNeeded(
                        requireActivity().applicationContext, requireContext(), requireActivity()
                )
                updateControls()
            }
        }
    }

    private fun onHelpClick() {
        if (viewModel.isUpdating()) return

        val imageView = mImageView ?: return
        val viewMode = imageView.currentViewMode
        // Same help as FacePointActivity.openHelp: HelpActivity for modes 0 and 1, CoverActivity
        // for paste mode.
        when (viewMode) {
            // The mode value itself is passed as the help type, so HelpActivity receives the raw
            // mode constant.
            FacePointImageView.MODE_EYE, FacePointImageView.MODE_MOUTH ->
                startActivity(Intent(requireContext(), HelpActivity::class.java).putExtra(HelpActivity.HELP_TYPE_KEY, viewMode))
            FacePointImageView.MODE_PASTE -> startActivity(Intent(requireContext(), CoverActivity::class.java))
        }
    }

    private fun onConfirmClick() {
        if (viewModel.isUpdating()) return

        val imageView = mImageView ?: return
        val bitmap = mBitmap ?: return
        // A live bitmap is required because returnResult reads its width and height.
        if (bitmap.isRecycled) return

        // When toggleViewMode returns false, the result is sent and the activity finishes.
        // When it returns true, the fragment stays and the controls are refreshed for the new
        // mode.
        if (!imageView.toggleViewMode()) {
            returnResult()
        }
        else {
            imageView.showHelpIfNeeded(
                    requireActivity().applicationContext, requireContext(), requireActivity()
            )
            updateControls()
        }
    }

    /**
     * Reached only from showFaceImage after a contour was found; a missing view or recycled bitmap
     * shows a toast instead of switching mode.
     */
    private fun enterPasteMode() {
        val imageView = mImageView
        val bitmap = mBitmap
        if (imageView == null || bitmap == null || bitmap.isRecycled) {
            Toast.makeText(requireContext(), "Error : Imageview not found", Toast.LENGTH_SHORT)
                    .show()
            return
        }

        imageView.startPasteMode()
        updateControls()
    }

    private fun setStatusText(resId: Int) {
        rootView?.run {
            // Resolves the string through the fragment's resources; does nothing before the root
            // view exists.
            val text = this@FacePointFragment.resources.getString(resId)
            findViewById<AutoResizeTextView>(R.id.status_text).setText(text)
        }
    }

    private fun loadBitmap() {
        val glideTarget = object : CustomTarget<Bitmap>() {
            override fun onLoadCleared(drawable: Drawable?) {
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // When fitToSide returns the source size, the bitmap is copied as mutable RGB_565;
                // otherwise it is resized with filtering. Either way mBitmap is a separate bitmap
                // from the one Glide delivered.
                val maxLengthPx = AppGlobals.getOutSizeForPref(requireActivity())
                val dimen = GeometryUtils.fitToSide(
                        resource.width, resource.height, maxLengthPx
                )

                mBitmap = if (dimen.x == resource.width && dimen.y == resource.height) {
                    resource.copy(Bitmap.Config.RGB_565, true)
                }

                else {
                    Bitmap.createScaledBitmap(resource, dimen.x, dimen.y, true)
                }

                // Bitmap.copy can return null, which ends the load here with no detection.
                val bitmap = mBitmap ?: return

                runFaceDetection(bitmap)
            }

            override fun onLoadFailed(drawable: Drawable?) {
                super.onLoadFailed(drawable)

                // The dialog is shown only while the fragment is attached and not being removed.
                if (!isRemoving && activity != null) {
                    hostActivity?.showErrorDialog("Error: could not load image")
                }
            }
        }

        // Glide.with(activity) ties the request to the activity's lifecycle; PREFER_RGB_565 asks
        // for a 2-byte-per-pixel decode, and the signature keys the load by mCacheKey.
        Glide.with(requireActivity())
                .asBitmap()
                .format(DecodeFormat.PREFER_RGB_565)
                .signature(mCacheKey)
                .load(viewModel.getPath())
                .into(glideTarget)
    }

    private fun runFaceDetection(bitmap: Bitmap) {
        // Only contours are requested, landmarks are off, accurate mode is used, and faces below
        // the 0.15 minimum size are not reported.
        val detectorOptions = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setMinFaceSize(0.15f)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .build()

        // Rotation 0 keeps detection coordinates in the bitmap's own pixel space, matching the
        // width and height given to FaceInfo2.
        val input = InputImage.fromBitmap(bitmap, 0)
        val detector = FaceDetection.getClient(detectorOptions)

        detector.process(input).addOnSuccessListener { faceList ->
            val imageHeight = input.height
            val imageWidth = input.width

            // The detector is closed in both the success and the failure listener once the task
            // finishes.
            detector.close()

            val faceInfo = if (!faceList.isNullOrEmpty()) {
                // 여러 얼굴 중 이미지 중심에서 가장 가까이 있는 얼굴 반환.
                val imageCenterPt = PointF(imageWidth / 2.0f, imageHeight / 2.0f)
                var faceIdx = 0
                var faceCenterPt = PointF()
                // Starts at width times height, far above any center distance inside the image: a
                // 1000x800 image gives 800000 against a half diagonal of about 640, so the first
                // face normally replaces it; if none does, faceIdx stays 0.
                var minLength = imageWidth * imageHeight.toDouble()

                faceList.forEachIndexed { index, face ->
                    faceCenterPt.set(
                            face.boundingBox.centerX().toFloat(), face.boundingBox.centerY().toFloat()
                    )
                    val ptLength = sqrt(
                            (imageCenterPt.x.toDouble() - faceCenterPt.x).pow(2.0) + (imageCenterPt.y.toDouble() - faceCenterPt.y).pow(
                                    2.0
                            )
                    )
                    // The comparison is strict, so of two faces at equal distance the earlier
                    // index is kept.
                    if (minLength > ptLength) {
                        minLength = ptLength
                        faceIdx = index
                    }
                }

                // If no contour can be built from the chosen face, a fallback FaceInfo2 from
                // buildFaceInfo is used and mFaceDetected stays false, so paste mode is not
                // entered automatically.
                FaceContourBuilder2.faceContour(faceList[faceIdx])?.run {
                    mFaceDetected = true
                    FaceInfo2(this, imageWidth, imageHeight)
                } ?: run {
                    mFaceDetected = false
                    FaceContourBuilder2.buildFaceInfo(imageWidth, imageHeight)
                }
            } else {
                mFaceDetected = false
                FaceContourBuilder2.buildFaceInfo(imageWidth, imageHeight)
            }

            // The listener can fire after the fragment is detached; isAdded guards the require
            // calls inside showFaceImage, which would throw otherwise.
            if (isAdded) {
                showFaceImage(bitmap, faceInfo)
            }
        }.addOnFailureListener { e ->
            val faceInfo = FaceContourBuilder2.buildFaceInfo(input.width, input.height)

            detector.close()
            mFaceDetected = false

            if (isAdded) {
                showFaceImage(bitmap, faceInfo)
            }
        }
    }

    private fun showFaceImage(bitmap: Bitmap, face: FaceInfo2?) {
        val imageView = mImageView ?: return
        // Order matters: busy is cleared, bitmap and face data are set, paste mode is entered if a
        // face was found, then help and controls refresh for the resulting mode.
        setBusy(false)

        imageView.setImageBitmap(bitmap)
        imageView.setFaceInfo(face)
        imageView.invalidate()

        if (mFaceDetected) {
            enterPasteMode()
        }

        imageView.showHelpIfNeeded(
                requireActivity().applicationContext, requireContext(), requireActivity()
        )
        updateControls()
    }

    // 면 draggable 을 이곳에서 핸들링하도록 callback handler 사용
    private fun setupListeners(root: View) {
        // Pad drag deltas move the selected face point; onFinished commits the edit when the drag
        // ends.
        with(mTouchPad) {
            this?.setCallbackOnDrag(object : FacePointListener {
                override fun onPointMoved(dx: Float, dy: Float) {
                    mImageView?.moveFacePoint(dx, dy)
                }

                override fun onFinished() {
                    mImageView?.commitEdit()
                }
            })
        }

        with(mImageView) {
            this?.setCallbackFacePointHit(object : FacePointHitListener {
                override fun onFacePointHit(hitIndex: Int) {
                    val root = this@FacePointFragment.rootView ?: return
                    val padView = root.findViewById<View>(R.id.tpv_face)

                    // A non-negative hitIndex means a point is selected, so the pad is shown; a
                    // negative one hides it.
                    padView.visibility = if (hitIndex >= 0) View.VISIBLE else View.GONE
                }

            })
        }

        with(mImageView) {
            // When the image view reports running out of memory, the host's settings dialog is
            // shown.
            this?.setCallbackOutOfMemory {
                hostActivity?.showSettingsDialog()
            }
        }
    }
}
