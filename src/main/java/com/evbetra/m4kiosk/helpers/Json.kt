/*
 * Reads typed values out of kotlinx.serialization JSON trees by key or index, and builds, cleans,
 * merges, compares and serializes JSON objects. The n-prefixed accessors return null when the key
 * or index is absent, the element has another shape, or the primitive's content does not convert.
 * Each r-prefixed accessor calls its n counterpart and passes the result to required, which throws
 * and tells a missing entry apart from a mistyped one. anyToJson and the toJson extensions call
 * each other to convert nested lists and maps.
 */
package com.evbetra.m4kiosk.helpers

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * One immutable empty object, shared by every user, so it can be reused instead of building a new
 * one each time.
 */
val emptyJsonObject = buildJsonObject {}

val JsonElement.nObject: JsonObject? get() = this as? JsonObject
val JsonElement.nArray: JsonArray? get() = this as? JsonArray
/**
 * Unlike the JsonObject and JsonArray overloads, these go through jsonPrimitive, which throws
 * rather than returning null when the element is an object or array.
 */
val JsonElement.nString: String? get() = jsonPrimitive.contentOrNull
val JsonElement.nBoolean: Boolean? get() = jsonPrimitive.booleanOrNull
val JsonElement.nDouble: Double? get() = jsonPrimitive.doubleOrNull
val JsonElement.nFloat: Float? get() = jsonPrimitive.floatOrNull
val JsonElement.nLong: Long? get() = jsonPrimitive.longOrNull
val JsonElement.nInt: Int? get() = jsonPrimitive.intOrNull

fun JsonObject.nElement(key: String): JsonElement? = this[key]
fun JsonObject.nPrimitive(key: String): JsonPrimitive? = this[key] as? JsonPrimitive
fun JsonObject.nObject(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.nArray(key: String): JsonArray? = this[key] as? JsonArray
/**
 * The numeric and boolean variants parse the primitive's content whether or not it was quoted, so
 * {"n":"7"} gives nInt("n") == 7; JsonNull yields null for all of them.
 */
fun JsonObject.nString(key: String): String? = nPrimitive(key)?.contentOrNull
fun JsonObject.nBoolean(key: String): Boolean? = nPrimitive(key)?.booleanOrNull
fun JsonObject.nDouble(key: String): Double? = nPrimitive(key)?.doubleOrNull
fun JsonObject.nFloat(key: String): Float? = nPrimitive(key)?.floatOrNull
fun JsonObject.nLong(key: String): Long? = nPrimitive(key)?.longOrNull
fun JsonObject.nInt(key: String): Int? = nPrimitive(key)?.intOrNull

/**
 * Only the null case of value throws; containsKey picks the message. Example:
 * {"a":null}.rString("a") finds "a" present with null content and reports "'a' is not a String",
 * while a missing "a" reports "not found".
 */
fun <T> JsonObject.required(key: String, value: T?, typeName: String): T =
    value ?: throw if (containsKey(key))
        Exception("JsonObject '$key' is not a $typeName")
    else
        Exception("JsonObject '$key' not found")

/**
 * A key holding JsonNull returns JsonNull here, because nElement returns the element itself
 * without inspecting it.
 */
fun JsonObject.rElement(key: String): JsonElement =
    required(key, nElement(key), "JsonElement")

fun JsonObject.rPrimitive(key: String): JsonPrimitive =
    required(key, nPrimitive(key), "JsonPrimitive")

fun JsonObject.rObject(key: String): JsonObject =
    required(key, nObject(key), "Object")

fun JsonObject.rArray(key: String): JsonArray =
    required(key, nArray(key), "Array")

fun JsonObject.rString(key: String): String =
    required(key, nString(key), "String")

fun JsonObject.rBoolean(key: String): Boolean =
    required(key, nBoolean(key), "Boolean")

fun JsonObject.rDouble(key: String): Double =
    required(key, nDouble(key), "Double")

fun JsonObject.rFloat(key: String): Float =
    required(key, nFloat(key), "Float")

fun JsonObject.rLong(key: String): Long =
    required(key, nLong(key), "Long")

fun JsonObject.rInt(key: String): Int =
    required(key, nInt(key), "Int")

fun JsonArray.nElement(i: Int): JsonElement? = getOrNull(i)
fun JsonArray.nPrimitive(i: Int): JsonPrimitive? = getOrNull(i) as? JsonPrimitive
fun JsonArray.nObject(i: Int): JsonObject? = getOrNull(i) as? JsonObject
fun JsonArray.nArray(i: Int): JsonArray? = getOrNull(i) as? JsonArray
fun JsonArray.nString(i: Int): String? = nPrimitive(i)?.contentOrNull
fun JsonArray.nBoolean(i: Int): Boolean? = nPrimitive(i)?.booleanOrNull
fun JsonArray.nDouble(i: Int): Double? = nPrimitive(i)?.doubleOrNull
fun JsonArray.nFloat(i: Int): Float? = nPrimitive(i)?.floatOrNull
fun JsonArray.nLong(i: Int): Long? = nPrimitive(i)?.longOrNull
fun JsonArray.nInt(i: Int): Int? = nPrimitive(i)?.intOrNull

/**
 * getOrNull(i) being non-null means i is within bounds, so a negative or too large index reports
 * "not found" and an in-range element of the wrong type reports "is not a".
 */
fun <T> JsonArray.required(i: Int, value: T?, typeName: String): T =
    value ?: throw if (getOrNull(i) != null)
        Exception("JsonObject '$i' is not a $typeName")
    else
        Exception("JsonObject '$i' not found")

fun JsonArray.rElement(i: Int): JsonElement =
    required(i, nElement(i), "JsonElement")

fun JsonArray.rPrimitive(i: Int): JsonPrimitive =
    required(i, nPrimitive(i), "JsonPrimitive")

fun JsonArray.rObject(i: Int): JsonObject =
    required(i, nObject(i), "Object")

fun JsonArray.rArray(i: Int): JsonArray =
    required(i, nArray(i), "Array")

fun JsonArray.rString(i: Int): String =
    required(i, nString(i), "String")

fun JsonArray.rBoolean(i: Int): Boolean =
    required(i, nBoolean(i), "Boolean")

fun JsonArray.rDouble(i: Int): Double =
    required(i, nDouble(i), "Double")

fun JsonArray.rFloat(i: Int): Float =
    required(i, nFloat(i), "Float")

fun JsonArray.rLong(i: Int): Long =
    required(i, nLong(i), "Long")

fun JsonArray.rInt(i: Int): Int =
    required(i, nInt(i), "Int")

/**
 * Drops only top-level JsonNull values; nulls inside nested objects or arrays are kept.
 */
fun JsonObject.removeNulls(): JsonObject =
    buildJsonObject { forEach { key, value ->
        if (value != JsonNull) put(key, value)
    }}

/**
 * Shallow merge in which other wins: {"a":1,"b":2}.merge({"b":3,"c":4}) gives {"a":1,"b":3,"c":4},
 * with nested objects replaced whole rather than merged.
 */
fun JsonObject.merge(other: JsonObject): JsonObject =
    buildJsonObject {
        forEach { key, value -> put(key, value) }
        other.forEach { key, value -> put(key, value) }
    }

fun String.parseJson(): JsonElement = Json.parseToJsonElement(this)
/**
 * Throws if the text is not valid JSON or its root is not an object.
 */
fun String.parseJsonObject(): JsonObject = parseJson().jsonObject

fun String.toJson(): JsonPrimitive = JsonPrimitive(this)
fun Boolean.toJson(): JsonPrimitive = JsonPrimitive(this)
fun Number.toJson(): JsonPrimitive = JsonPrimitive(this)
fun List<*>.toJson(): JsonArray = buildJsonArray { forEach { add(anyToJson(it)) } }
fun Array<String>.toJson(): JsonArray = buildJsonArray { forEach { add(anyToJson(it)) } }
/**
 * Consumes the iterator, so it cannot be reused afterwards.
 */
fun Iterator<String>.toJson(): JsonArray = buildJsonArray { forEach { add(anyToJson(it)) } }
/**
 * Keys become their toString(), so distinct keys with equal string forms collapse to the last one
 * put.
 */
fun Map<*, *>.toJson(): JsonObject = buildJsonObject { forEach { (k, v) -> put(k.toString(), anyToJson(v)) } }

fun anyToJson(value: Any?): JsonElement = when {
    value == null -> JsonNull
    // Checked before List and Map because JsonArray and JsonObject implement those interfaces;
    // this keeps them as they are instead of rebuilding them.
    value is JsonElement -> value
    value is List<*> -> value.toJson()
    value is Map<*, *> -> value.toJson()
    value is String -> value.toJson()
    value is Number -> value.toJson()
    value is Boolean -> value.toJson()
    value is Unit -> JsonNull
    else -> JsonPrimitive(value.toString())
}

fun JsonElement.toJsonString(): String = Json.encodeToString(JsonElement.serializer(), this)

/**
 * Null entries are dropped and numbers or booleans become their text, so ["a",null,1] gives
 * ["a","1"]; a nested object or array makes jsonPrimitive throw.
 */
fun JsonArray.toStringList(): List<String> = mapNotNull { it.jsonPrimitive.contentOrNull }

/**
 * Builds a patch that turns this into other: changed or new keys take other's value, and keys
 * missing from other map to JsonNull. Example: {"a":1,"b":2}.diff({"a":1,"c":3}) gives
 * {"c":3,"b":null}.
 */
fun JsonObject.diff(other: JsonObject) = buildJsonObject {
    // Add or update keys based on the other JsonObject
    other.forEach { (key, value) ->
        val thisValue = this@diff[key]
        // Uses structural equality, so a nested value that differs anywhere is put whole.
        if (thisValue == null || thisValue != value) {
            put(key, value)
        }
    }

    // Keys of this object that the other object lacks are set to null
    this@diff.keys.forEach { key ->
        if (!other.containsKey(key)) {
            // A key that other holds with an explicit JsonNull gives the same output as a removed
            // key.
            put(key, JsonNull)
        }
    }
}
