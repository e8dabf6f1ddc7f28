/*
 * Runs an ItemParse request tied to a lifecycle. execute starts a coroutine in the lifecycle
 * scope, and httpPost posts to the item's baseUrl on the IO dispatcher. The reply text is stored
 * in itemParse.json, and ItemParser.parse then runs on the main dispatcher, so the item's
 * parseData and onComplete run on the main thread. The context, item and app name are fixed at
 * construction and shared by every execute call.
 */
package com.velvitia.face.paste.network

import android.content.ContentValues
import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.velvitia.face.paste.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkLifecycleScope(
    pLifeScope: LifecycleCoroutineScope,
    pContext: Context,
    pItemParse: ItemParse, pAppName: String
) {
    private var logTag = " [ NetLifeScope ] "
    var itemParse: ItemParse
    var context: Context
    var appName: String
    var lifeScope: LifecycleCoroutineScope

    init {
        lifeScope = pLifeScope
        context = pContext
        itemParse = pItemParse
        appName = pAppName

    }


    fun execute() {
        // The lifecycle scope cancels this coroutine once its lifecycle is destroyed.
        lifeScope.launch(block = {
            val json: String = httpPost()
            itemParse.json = json
            withContext(
                block = {
                    ItemParser.parse(context, itemParse)
                },
                context = Dispatchers.Main
            )
        })
    }

    /**
     * Form values are built only when appName is non-empty. With an empty name, null is passed to
     * the poster instead. The work runs on Dispatchers.IO to keep the post off the main thread.
     */
    private suspend fun httpPost(): String = withContext(
        block = {
            var contentValue: ContentValues? = null
            if (appName.length > 0) {
                val config = context.getResources().getConfiguration()
                // The device locale is sent in its toString form, such as en_US.
                val locale = config.locale
                contentValue = ContentValues()
                contentValue.put("app_tag", appName)
                // app_version comes from the build's version name.
                contentValue.put(
                    "app_version",
                    BuildConfig.VERSION_NAME
                )
                contentValue.put(
                    "device_locale",
                    locale.toString()
                )
            }
            var json: String? = HttpPoster().post(itemParse.baseUrl, contentValue)
            // Fallback response used when the request returns nothing
            if (json == null) {
                // The substitute reply carries result "0", so handleResult reports no progress.
                // Its data object holds ad page numbers, six ma_ entries with ma_count 6, and five
                // spb entries with spb_count 5, so parseData still receives a payload.
                json =
                    "{\"result\":\"0\"" + "," + "\"result_string\":" + "\"suceess\"" + "," + "\"data\":" + "{" + "\"adpage_1\":12,\"adpage_2\":11,\"adpage_3\":12," + "\"ma_icon0\":\"http:\\/\\/intro.example\\/common\\/icon96_photosurgery.jpg\"" + "," + "\"ma_title0\":\"Body Plastic Surgery\"" + "," + "\"ma_uri0\":\"market:\\/\\/details?id=com.sample.photo.surgery\"" + "," + "\"ma_icon1\":\"http:\\/\\/intro.example\\/common\\/icon96_faceblender.jpg\"" + "," + "\"ma_title1\":\"Multi Face Blender\",\"ma_uri1\":\"market:\\/\\/details?id=com.example.face.blender\",\"ma_icon2\":\"http:\\/\\/intro.example\\/common\\/icon96_facepaste.jpg\",\"ma_title2\":\"Face Paste\",\"ma_uri2\":\"market:\\/\\/details?id=com.example.face.paste\",\"ma_icon3\":\"http:\\/\\/intro.example\\/common\\/icon96_facemixo.jpg\",\"ma_title3\":\"Mixo - Face affinity score\",\"ma_uri3\":\"market:\\/\\/details?id=com.sample.face.mixo\",\"ma_icon4\":\"http:\\/\\/intro.example\\/common\\/icon96_beautyselfie.jpg\",\"ma_title4\":\"Beauty Selfie\",\"ma_uri4\":\"market:\\/\\/details?id=com.example.photo.selfie\",\"ma_icon5\":\"http:\\/\\/intro.example\\/common\\/icon96_animalmorph.jpg\",\"ma_title5\":\"Zooface - GIF Animal Morph\"," + "\"ma_uri5\":\"market:\\/\\/details?id=com.sample.animal.morph\"," + "\"ma_count\":6," + "\"spbicon_0\":\"http:\\/\\/intro.example\\/common\\/icon96_beautyselfie.jpg\",\"spbtitle_0\":\"Beauty Selfie\",\"spburi_0\":\"market:\\/\\/details?id=com.example.photo.selfie\",\"spbicon_1\":\"http:\\/\\/intro.example\\/common\\/icon96_facepaste.jpg\",\"spbtitle_1\":\"Face Paste\",\"spburi_1\":\"market:\\/\\/details?id=com.example.face.paste\",\"spbicon_2\":\"http:\\/\\/intro.example\\/common\\/icon96_photosurgery.jpg\",\"spbtitle_2\":\"Body Plastic Surgery\",\"spburi_2\":\"market:\\/\\/details?id=com.sample.photo.surgery\",\"spbicon_3\":\"http:\\/\\/intro.example\\/common\\/icon96_animalmorph.jpg\",\"spbtitle_3\":\"Zooface - GIF Animal Morph\",\"spburi_3\":\"market:\\/\\/details?id=com.sample.animal.morph\",\"spbicon_4\":\"http:\\/\\/intro.example\\/common\\/icon96_faceblender.jpg\",\"spbtitle_4\":\"Multi Face Blender\",\"spburi_4\":\"market:\\/\\/details?id=com.example.face.blender\"" + "," + "\"spb_count\":5}}"
            }
            json
        },
        context = Dispatchers.IO
    )
}
