package com.velvitia.face.paste.network

import android.content.Context
import com.velvitia.face.paste.util.PrefsManager
import org.json.JSONObject

/**
 * Stores the app configuration from the header request (the server's "data", or
 * NetworkLifecycleScope's built-in one when there is no answer) as intro_data with the time as
 * intro_date, where AppGlobals.loadIntroConfig reads it.
 */
class IntroConfigParse(context: Context, listener: ProgressListener?) : ItemParse(listener) {
    private val appContext: Context = context.applicationContext

    init {
        setUrlType(ApiUrls.Endpoint.GET_HEADER)
    }

    override fun parseData(json: JSONObject?) {
        if (json == null) return
        val prefs = PrefsManager(appContext)
        prefs.putString(PrefsManager.INTRO_DATA_KEY, json.toString())
        prefs.putLong(PrefsManager.INTRO_DATE_KEY, System.currentTimeMillis())
    }

    override fun onComplete() {
        finished = true
    }
}
