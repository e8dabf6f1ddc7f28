package filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.velvitia.face.paste.ProcessActivity
import com.velvitia.face.paste.surface.ViewModelMain

/**
 * The preset filters of the strip (uid 3000 + preset): each renders the source through a colour
 * matrix into a new bitmap of the same size. The source is left unchanged.
 */
class FilterEngine {
    companion object {
        const val PRESET_SEPIA = 1
        const val PRESET_WARM = 2
        const val PRESET_COOL = 3
        const val PRESET_VINTAGE = 4

        /** Null when preset names no preset, so nothing is applied. */
        fun createPresetBitmap(
            activity: ProcessActivity,
            preset: Int,
            viewModel: ViewModelMain,
            bitmap: Bitmap
        ): Bitmap? {
            val matrix = presetMatrix(preset) ?: return null
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint()
            paint.colorFilter = ColorMatrixColorFilter(matrix)
            Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
            return result
        }

        private fun presetMatrix(preset: Int): ColorMatrix? {
            return when (preset) {
                PRESET_SEPIA -> ColorMatrix(
                    floatArrayOf(
                        0.393f, 0.769f, 0.189f, 0f, 0f,
                        0.349f, 0.686f, 0.168f, 0f, 0f,
                        0.272f, 0.534f, 0.131f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )

                PRESET_WARM -> ColorMatrix(
                    floatArrayOf(
                        1.1f, 0f, 0f, 0f, 10f,
                        0f, 1f, 0f, 0f, 0f,
                        0f, 0f, 0.85f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )

                PRESET_COOL -> ColorMatrix(
                    floatArrayOf(
                        0.9f, 0f, 0f, 0f, 0f,
                        0f, 1f, 0f, 0f, 0f,
                        0f, 0f, 1.15f, 0f, 10f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )

                PRESET_VINTAGE -> ColorMatrix().apply {
                    setSaturation(0.5f)
                    postConcat(
                        ColorMatrix(
                            floatArrayOf(
                                0.9f, 0f, 0f, 0f, 25f,
                                0f, 0.85f, 0f, 0f, 20f,
                                0f, 0f, 0.75f, 0f, 15f,
                                0f, 0f, 0f, 1f, 0f
                            )
                        )
                    )
                }

                else -> null
            }
        }
    }
}
