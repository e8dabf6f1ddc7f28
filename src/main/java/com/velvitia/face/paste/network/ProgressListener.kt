package com.velvitia.face.paste.network

/**
 * Told how far an ItemParse has got (ItemParse reports 50 when the server answers result "1").
 */
fun interface ProgressListener {
    fun onProgress(progress: Int)
}
