/*
 * Snapshots the parser's current element: its name and attribute name/value pairs are copied at
 * construction, while text starts empty for the caller to fill.
 */
package com.velvitia.face.paste.network

import org.xmlpull.v1.XmlPullParser

class XmlTag {
    @JvmField
    var tagName: String
    var attrNames: Array<String?>? = null
    var attrValues: Array<String?>? = null

    @JvmField
    var text: String = ""

    constructor(parser: XmlPullParser) {
        tagName = parser.name
        val count = parser.attributeCount
        // With no attributes, both arrays stay null.
        if (count != 0) {
            attrNames = arrayOfNulls(count)
            attrValues = arrayOfNulls(count)
            for (i in 0 until count) {
                attrNames!![i] = parser.getAttributeName(i)
                attrValues!![i] = parser.getAttributeValue(i)
            }
        }
    }

    fun getAttrValue(attrName: String): String? {
        if (attrNames != null) {
            // Returns the first matching value, or null when the name is absent or there are no
            // attributes.
            for (i in attrNames!!.indices) if (attrNames!![i] == attrName) return attrValues!![i]
        }
        return null
    }
}
