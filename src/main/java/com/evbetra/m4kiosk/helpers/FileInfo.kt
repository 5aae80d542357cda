/*
 * Describes one file and serialises it to JSON, including a file URL built from its path.
 */
package com.evbetra.m4kiosk.helpers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class FileInfo(
    val type: String, val path: String, val mimeType: String,
    val size: Long, val accessed: Long, val modified: Long, val created: Long,
    val width: Int?, val height: Int?
) {
    val url = "file://$path"
    fun toJson(): JsonObject = buildJsonObject {
        put("url", url)
        put("type", type)
        put("path", path)
        put("mimeType", mimeType)
        put("size", size)
        put("accessed", accessed)
        put("modified", modified)
        put("created", created)
        // Missing dimensions are left out of the object rather than written as null.
        if (width != null) put("width", width)
        if (height != null) put("height", height)
    }
}
