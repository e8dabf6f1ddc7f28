package filter

/**
 * The items of the filter strip: uid 1 = no filter, uids below 3000 = table filters (the four
 * lookup tables of FilterParams, as native-lib reads them: a luma curve, a second luma curve, the
 * chroma gain by luma in 1/256, and a U/V curve), uids from 3000 = FilterEngine presets
 * (uid - 3000). Every item starts in thumb state 1 (preview to be written), except the first
 * preset, state 2, which the forward button scrolls to.
 */
object FilterCatalog {
    private fun table(f: (Int) -> Float): IntArray {
        return IntArray(256) { i -> f(i).toInt().coerceIn(0, 255) }
    }

    private val identity: IntArray
        get() = table { it.toFloat() }

    /** Chroma gain in 1/256 for every luma; 256 leaves the colours unchanged. */
    private fun gain(value: Int): IntArray {
        return IntArray(256) { value }
    }

    private fun add(adapter: FilterAdapter, uid: Int, name: String, state: Int,
                    brightness: IntArray = identity, contrast: IntArray = identity,
                    saturation: IntArray = gain(256), gamma: IntArray = identity) {
        adapter.addItem(FilterParams(uid, name, state, brightness, contrast, saturation, gamma))
    }

    fun fill(adapter: FilterAdapter) {
        add(adapter, 1, "Original", 1)
        add(adapter, 2, "Bright", 1, brightness = table { it + 30f })
        add(adapter, 3, "Dark", 1, brightness = table { it - 30f })
        add(adapter, 4, "Contrast", 1, contrast = table { (it - 128) * 1.3f + 128 })
        add(adapter, 5, "Soft", 1, brightness = table { it + 10f }, contrast = table { (it - 128) * 0.75f + 128 })
        add(adapter, 6, "Vivid", 1, saturation = gain(384))
        add(adapter, 7, "Mono", 1, saturation = gain(0))
        add(adapter, 8, "Fade", 1, brightness = table { 30 + it * 0.8f }, gamma = table { (it - 128) * 0.6f + 128 })
        add(adapter, 3000 + FilterEngine.PRESET_SEPIA, "Sepia", 2)
        add(adapter, 3000 + FilterEngine.PRESET_WARM, "Warm", 1)
        add(adapter, 3000 + FilterEngine.PRESET_COOL, "Cool", 1)
        add(adapter, 3000 + FilterEngine.PRESET_VINTAGE, "Vintage", 1)
        adapter.notifyDataSetChanged()
    }
}
