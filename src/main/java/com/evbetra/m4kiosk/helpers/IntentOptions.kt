package com.evbetra.m4kiosk.helpers

import android.content.ComponentName
import android.net.Uri
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * What startIntent reads, taken from a call's JSON; extras become plain String, Int, Long, Double
 * or Boolean values.
 */
class IntentOptions(private val json: JsonObject) {
    val action = json.nString("action")
    val uri = json.nString("uri")?.let { Uri.parse(it) }
    val type = json.nString("type")
    val packageName = json.nString("packageName")
    val component = json.nString("component")?.let { ComponentName.unflattenFromString(it) }
    val flagNames = json.nArray("flagNames")?.toStringList()
    val flags = json.nInt("flags")
    val categories = json.nArray("categories")?.toStringList()
    val extras: Map<String, Any>? = json.nObject("extras")?.mapValues { (_, element) ->
        val value = element.jsonPrimitive
        if (value.isString) value.content
        else value.booleanOrNull ?: value.intOrNull ?: value.longOrNull ?: value.doubleOrNull ?: value.content
    }

    fun toJson(): JsonObject = json
}
