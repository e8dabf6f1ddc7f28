/*
 * Walks one ItemParse through its reply: it parses json, reports the result pair, hands over the
 * payload, and then signals completion.
 */
package com.velvitia.face.paste.network

import android.content.Context
import org.json.JSONObject

object ItemParser {
    fun parse(context: Context?, itemParse: ItemParse) {
        try {
            val root = JSONObject(itemParse.json)
            // These defaults mean that a reply missing either result key, or failing to parse,
            // leaves result at "-1".
            itemParse.result = "-1"
            itemParse.resultString = ""
            if (!root.isNull("result") && !root.isNull("result_string")) {
                val result = root.getString("result")
                val resultString = root.getString("result_string")
                itemParse.onResult(context, result, resultString)
            }
            if (!root.isNull("data")) {
                val dataChild = root.getJSONObject("data")
                itemParse.parseData(dataChild)
            } else {
                // Without a data object, the whole root is the payload.
                itemParse.parseData(root)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when parsing or parseData throws, because the exception is only printed.
        itemParse.onComplete()
    }
}
