/*
 * Serializes a Jackson style tree to JSON text, rewrites each quoted string that is exactly a #
 * followed by three or six characters through ColorUtils, and parses the text back into a new
 * tree. A failure to serialize or reparse, or a reparse that is not an object, returns the input
 * node unchanged.
 */
package app.basemap

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import app.log.ColorUtils
import java.io.IOException

/**
 * Rewrites the hex colors (`#rgb` and `#rrggbb`) in the style node through [ColorUtils];
 * three-digit colors get each digit doubled before conversion.
 */
object ColorStyleConverter {

    @JvmStatic
    fun normalizeStyleColors(root: ObjectNode): ObjectNode {
        val rootString = try {
            ObjectMappers.getSharedMapper().writeValueAsString(root)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return root
        }

        val builder = StringBuilder(rootString)
        var pos = -1
        // The scan matches object keys as well as values. Each replacement starts after pos, so
        // pos stays valid even when the replacement changes the text length.
        while (++pos < builder.length) {
            val startPos = pos + 1
            // A quote in the last position has no following character to test.
            if (startPos >= builder.length) {
                continue
            }

            if (builder[pos] == '"' && builder[startPos] == '#') {
                // A quote exactly four characters after the # marks a three-digit color. Otherwise
                // a quote seven characters after it marks a six-digit one.
                var endPos = startPos + 4
                if (endPos < builder.length && builder[endPos] == '"') {
                    val subString = builder.substring(startPos, endPos)
                    // "#abc" gives "#aabbcc" before conversion. A null result from
                    // convertColor leaves the text as it was.
                    convertColor("#" + subString.substring(1).map { "$it$it" }.joinToString(""))?.let { color ->
                        builder.replace(startPos, endPos, color)
                    }
                } else {
                    endPos = startPos + 7
                    if (endPos < builder.length && builder[endPos] == '"') {
                        convertColor(builder.substring(startPos, endPos))?.let { color ->
                            builder.replace(startPos, endPos, color)
                        }
                    }
                }
            }
        }

        return try {
            ObjectMappers.getSharedMapper().readTree(builder.toString()) as? ObjectNode
        } catch (ex: IOException) {
            ex.printStackTrace()
            root
        } ?: root
    }

    /**
     * Yields null when ColorUtils.parseColor rejects the text. Otherwise the parsed color goes
     * through toRgba and is formatted by toHexString.
     */
    private fun convertColor(color: String): String? {
        return ColorUtils.parseColor(color)?.let { ColorUtils.toHexString(ColorUtils.toRgba(it)) }
    }

}
