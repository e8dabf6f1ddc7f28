/*
 * Holds the state of one request and its parsed reply for subclasses, which supply parseData and
 * onComplete. A caller sets baseUrl, directly or through setUrlType, plus json, and ItemParser
 * then passes the reply's result pair to onResult, the payload to parseData, and calls onComplete
 * last. The result code and text reach result and resultString from JSON through onResult or from
 * XML tags through applyTagValues.
 */
package com.velvitia.face.paste.network

import android.content.Context
import org.json.JSONObject

abstract class ItemParse {
    private val logTag = " [ ItemParse ] "
    var started = false
    var appName: String? = null
    var baseUrl: String? = null
    var params: Map<*, *>? = null
    var message: String? = null
    var finished = false
    protected var resultOk = false
    protected var progressListener: ProgressListener? = null
    var json = ""
    var valid = true
    var pending = true
    protected var success = true
    protected var resultKey = ""
    protected var resultValue = ""

    var result = ""

    var resultString = ""

    constructor(listener: ProgressListener?) {
        progressListener = listener
    }

    fun setUrlType(type: ApiUrls.Endpoint) {
        baseUrl = ApiUrls.getUrl(type)
    }

    fun clearPending() {
        pending = false
    }

    // Resolves a relative path with leading ".." parts against the base URL.
    protected fun resolveUrl(imgUrl: String): String {
        val pathItems = imgUrl.split("/".toRegex())
            .toTypedArray()
        val urlItems = baseUrl!!.split("/".toRegex())
            .toTypedArray()
        var parentLevels = 0
        while (parentLevels < pathItems.size && pathItems[parentLevels] == "..") {
            parentLevels++
        }
        val httpUrl = StringBuilder(urlItems[0])
        var i = 1
        val size = urlItems.size - parentLevels - 1
        while (i < size) {
            httpUrl.append("/").append(urlItems[i])
            i++
        }
        for (j in parentLevels..pathItems.size - 1) {
            httpUrl.append("/").append(pathItems[j])
        }
        return httpUrl.toString()
    }

    protected fun applyTag(context: Context?, tag: XmlTag) {
        applyTagValues(context, tag, true)
    }

    protected fun applyTagValues(
        context: Context?,
        tag: XmlTag, clear: Boolean
    ) {
        resultKey = tag.tagName
        // A literal "null" text is stored as an empty string.
        resultValue = if (tag.text != null && "null" != tag.text) tag.text else ""
        // A result of "1" sets resultOk and clears success. Any code other than "0" clears
        // success. "0" leaves both flags as they were. In each case the text is kept in result.
        if (resultKey == "result") {
            if ("1" == resultValue) {
                success = false
                resultOk = true
            } else if ("0" != resultValue) {
                success = false
            }
            result = resultValue
        } else if (resultKey == "result_string") {
            resultString = resultValue
        }
    }

    protected fun handleResult(
        context: Context?, res: String,
        resString: String
    ): Boolean {
        this.result = res
        this.resultString = resString
        // Only code "1" reports progress 50 and returns true. Every other code just stores the
        // values.
        if ("1" == res) {
            progressListener?.onProgress(50)
            return true
        }
        return false
    }

    fun reset() {}

    // Stores the result and returns true when the result code is "1".
    fun onResult(
        context: Context?, result: String,
        resultString: String
    ): Boolean {
        return handleResult(context, result, resultString)
    }

    abstract fun parseData(json: JSONObject?)
    abstract fun onComplete()
}
