package com.velvitia.face.paste

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import com.velvitia.face.paste.surface.ResultSurfaceView
import com.velvitia.face.paste.util.AppGlobals
import com.velvitia.face.paste.util.FileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.functions.Function0

class ProcessActivity {
    class ViewModelFactoryProvider(
        private val activity: ComponentActivity
    ) : Function0<ViewModelProvider.Factory> {
        override fun invoke(): ViewModelProvider.Factory {
            val viewModelFactory = activity.defaultViewModelProviderFactory
            return viewModelFactory
        }
    }
    class ViewModelStoreProvider(
        private val activity: ComponentActivity
    ) : Function0<ViewModelStore> {
        override fun invoke(): ViewModelStore {
            val viewModelStore = activity.viewModelStore
            return viewModelStore
        }
    }
    class CreationExtrasProvider(
        private val producer: (() -> CreationExtras?)?,
        private val activity: ComponentActivity
    ) : Function0<CreationExtras> {
        /**
         * A missing producer, or one that returns null, falls back to the activity's default
         * extras.
         */
        override fun invoke(): CreationExtras {
            val creationExtras = producer?.invoke()
            if (creationExtras == null) {
                val default = activity.defaultViewModelCreationExtras
                return default
            }

            return creationExtras
        }
    }
    class FilterPositionAction(
        private val setFilterSelect: Boolean,
        private val activity: ProcessActivity,
        private val position: filter.FilterParams,
        private val bitmap: Bitmap
    ) {
        suspend fun run() {
            var value: Bitmap? = null
            // The preset branch may yield null, in which case nothing is applied and the
            // main-thread step never runs.
            value = if (setFilterSelect) {
                // preset filter ids are offset by 3000
                filter.FilterEngine.createPresetBitmap(
                    activity,
                    position.uid - 3000,
                    activity.viewModel,
                    bitmap
                )
            } else {
                // The filter writes into a separate target of the same width and height, so the
                // source bitmap is left unchanged.
                val filtered = Bitmap.createBitmap(
                    bitmap.width,
                    bitmap.height,
                    Bitmap.Config.ARGB_8888
                )
                val processing = AppGlobals.processing
                processing.applyFilter(
                    bitmap, filtered,
                    position.brightness,
                    position.contrast,
                    position.saturation,
                    position.gamma
                )
                filtered
            }
            if (value == null) {
                return
            }
            // Bitmap work runs in the caller's context; only the view updates below are switched
            // to the main thread.
            withContext(Dispatchers.Main) {
                FilterPositionApplyAction(activity, value, setFilterSelect, position).run()
            }
        }

        class FilterPositionApplyAction(
            private val activity: ProcessActivity,
            private val bitmap: Bitmap,
            private val setFilterSelect: Boolean,
            private val position: filter.FilterParams
        ) {
            fun run() {
                val result = activity.resultView
                if (result != null) {
                    result.setEffectModeBitmap(bitmap)
                }
                activity.setProgress(false)
                val seek = activity.radiusSeekBar
                if (seek != null) {
                    // Presets pin the seek bar at maxSize, while manual filters restore the
                    // current radius.
                    seek.progress = if (setFilterSelect) activity.maxSize else activity.radius
                }
                val result_filter = activity.resultView
                if (result_filter != null) {
                    val seek_filter = activity.radiusSeekBar
                    // The seek bar value is read back so the view gets the same value just set
                    // above; without a seek bar it falls back to radius.
                    result_filter.setFilterProgressValue(
                        if (seek_filter != null) seek_filter.progress else activity.radius
                    )
                }
                val result_uid = activity.resultView
                if (result_uid != null) {
                    result_uid.setFilterUid(position.uid)
                }
                // Invalidation comes last, so the redraw sees the new bitmap, progress value and
                // uid together.
                val result_invalidate = activity.resultView
                if (result_invalidate != null) {
                    result_invalidate.invalidate()
                }
            }
        }
    }
    /**
     * Decodes the stored paste image off the main thread, then shows it or reports failure on the
     * main thread.
     */
    class PasteReloadAction(
        private val path: String?,
        private val resultView: ResultSurfaceView,
        private val activity: ProcessActivity
    ) {
        suspend fun run() {
            val bitmap = FileUtil.decodeBitmap(path)
            withContext(Dispatchers.Main) {
                PasteReloadApplyAction(bitmap, resultView, activity).run()
            }
        }

        class PasteReloadApplyAction(
            private val bitmap: Bitmap?,
            private val resultView: ResultSurfaceView,
            private val activity: ProcessActivity
        ) {
            fun run() {
                if (bitmap != null) {
                    resultView.setBitmapPasteBackground(bitmap)
                    resultView.invalidate()
                    activity.highlightTab(1)
                } else {
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.toast_load_paste_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Progress is cleared whether or not decoding succeeded.
                activity.setProgress(false)
            }
        }
    }
    class PasteNextAction(
        private val resultView: ResultSurfaceView,
        private val activity: ProcessActivity
    ) {
        suspend fun run() {
            val bitmap = resultView.createPasteBitmap()
            withContext(Dispatchers.Main) {
                PasteNextApplyAction(bitmap, activity, resultView).run()
            }
        }

        class PasteNextApplyAction(
            private val bitmap: Bitmap?,
            private val activity: ProcessActivity,
            private val resultView: ResultSurfaceView
        ) {
            fun run() {
                if (bitmap != null) {
                    val path = activity.viewModel.buildPath(activity)
                    // Any earlier file at this path is removed before the new image is written.
                    FileUtil.deleteFile(path)
                    FileUtil.saveWebp(path, bitmap)
                    // The saved bitmap also becomes the paste background, so the view matches the
                    // file on disk.
                    resultView.setBitmapPasteBackground(bitmap)
                    activity.findViewById<View>(R.id.loading_overlay).setVisibility(View.GONE)
                    activity.setPanel(R.id.success_panel, true)
                    activity.findViewById<TextView>(R.id.result_status).setText(R.string.status_paste_ready)
                    val handler = activity.handler
                    if (handler != null) {
                        // Message 1 is sent only after a successful save.
                        handler.sendEmptyMessage(1)
                    }
                    activity.highlightTab(1)
                } else {
                    activity.findViewById<View>(R.id.loading_overlay).setVisibility(View.GONE)
                    activity.setState(4)
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.toast_next_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                activity.setProgress(false)
            }
        }
    }
    class SkinTuneAction(
        private val resultView: ResultSurfaceView,
        private val amount: Int,
        private val activity: ProcessActivity
    ) {
        suspend fun run() {
            // A null effect bitmap ends the action before anything is switched to the main thread.
            val value = resultView.createEffectBitmap(amount) ?: return
            withContext(Dispatchers.Main) {
                SkinTuneApplyAction(resultView, value, activity).run()
            }
        }

        class SkinTuneApplyAction(
            private val resultView: ResultSurfaceView,
            private val bitmap: Bitmap,
            private val activity: ProcessActivity
        ) {
            fun run() {
                resultView.updateEffectBitmap(bitmap)
                // Recycling right after the hand-off means updateEffectBitmap must not keep this
                // bitmap for later drawing; once recycled it cannot be read again.
                bitmap.recycle()
                activity.setProgress(false)
                // Progress is hidden before listeners are told the result changed.
                activity.notifyResultUpdated()
            }
        }
    }
}
