/*
 * Holds the app's configuration as one JSON object, stores it in a file and passes value changes
 * to per-key listeners. Writes go through merge, replace, clear or the typed set operators. Each
 * one assigns data and then schedules a debounced save on the main looper. The data setter
 * compares old and new objects and calls the bound callback for each key that changed. load reads
 * the file into data, unless unsaved edits are pending, in which case it writes them out instead.
 */
package com.evbetra.m4kiosk.managers

import android.os.Handler
import android.os.Looper
import com.evbetra.m4kiosk.helpers.diff
import com.evbetra.m4kiosk.helpers.emptyJsonObject
import com.evbetra.m4kiosk.helpers.getFile
import com.evbetra.m4kiosk.helpers.getLogger
import com.evbetra.m4kiosk.helpers.nArray
import com.evbetra.m4kiosk.helpers.nBoolean
import com.evbetra.m4kiosk.helpers.nDouble
import com.evbetra.m4kiosk.helpers.nFloat
import com.evbetra.m4kiosk.helpers.nInt
import com.evbetra.m4kiosk.helpers.nLong
import com.evbetra.m4kiosk.helpers.nObject
import com.evbetra.m4kiosk.helpers.nString
import com.evbetra.m4kiosk.helpers.merge
import com.evbetra.m4kiosk.helpers.parseJsonObject
import com.evbetra.m4kiosk.helpers.read
import com.evbetra.m4kiosk.helpers.removeNulls
import com.evbetra.m4kiosk.helpers.toJson
import com.evbetra.m4kiosk.helpers.toJsonString
import com.evbetra.m4kiosk.helpers.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

class ConfigManager private constructor() {

    private val logger = getLogger("config")

    companion object {
        private const val FILENAME = "config.json"
        // Milliseconds the debounced save waits after the last change; a new change within this
        // window restarts the wait.
        private const val SAVE_DELAY = 100L

        @Volatile
        private var instance: ConfigManager? = null

        fun getInstance(): ConfigManager {
            return instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that race on first access
                // from building two instances.
                instance ?: ConfigManager().also { instance = it }
            }
        }
    }

    private val saveHandler = Handler(Looper.getMainLooper())
    private var saveRunnable: Runnable? = null
    /**
     * Set to true by a change and cleared by a successful write; save skips the file when it is
     * false, and load saves instead of reading when it is true.
     */
    private var isUpdated = false

    var data: JsonObject = emptyJsonObject
        set(newData) {
            // The diff is taken before the assignment, and notifications run after it, so
            // callbacks that call get(key) see the new data.
            val changes = field.diff(newData)
            field = newData
            changes.keys.forEach { changeKey ->
                notify(changeKey)
            }
        }

    /**
     * Holds one callback per key; binding the same key again replaces the earlier callback.
     */
    private val bindingCallbacks: MutableMap<String, (JsonElement?) -> Unit> = mutableMapOf()

    suspend fun load() {
        logger.info("load")
        try {
            // Pending in-memory edits take priority over the file, because reading now would
            // replace them with the older file contents.
            if (isUpdated) {
                save()
                return
            }
            logger.debug("load FILENAME=$FILENAME")
            val filePath = getFile(FILENAME)
            val json = read(filePath, "utf8")
            if (json != null) {
                logger.debug("load json $json")
                // Assigning through the setter notifies bound callbacks for each changed key, but
                // it does not set isUpdated, so a load on its own never schedules a save.
                data = json.parseJsonObject()
                logger.debug("load data " + data.toJsonString())
                val playlist = data["playlist"]
                logger.debug("load data " + playlist?.toJsonString())
            } else {
                logger.warn("load json empty")
            }
        } catch (e: Exception) {
            logger.error("load $FILENAME", e)
        }
    }

    suspend fun save() {
        try {
            logger.debug("save isUpdated=$isUpdated")
            // A direct call cancels any scheduled save, so the same data is not written twice.
            saveRunnable?.let { saveHandler.removeCallbacks(it) }
            if (isUpdated) {
                logger.info("save")
                val filePath = getFile(FILENAME)
                logger.debug("save path=${filePath.path}")
                val json = data.toJsonString()
                logger.debug("save json", json)
                val length = write(filePath, json, "utf8")
                logger.debug("save size", length)
                // Cleared only after write returns; if writing throws, the flag stays set and the
                // next save or load tries again.
                isUpdated = false
            }
        } catch (e: Exception) {
            logger.error("save error", e)
        }
    }

    // Debounced save: each change restarts the SAVE_DELAY timer
    private fun signalUpdated() {
        logger.debug("signalUpdated")
        isUpdated = true
        saveRunnable?.let { saveHandler.removeCallbacks(it) }
        saveRunnable = Runnable {
            // Handler runnables cannot suspend, so save runs in a coroutine on the main
            // dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                save()
            }
        }
        saveHandler.postDelayed(saveRunnable!!, SAVE_DELAY)
    }

    fun merge(changes: JsonObject) {
        logger.debug("merge $changes")
        // The result passes through removeNulls before assignment, so the setter diffs and
        // notifies against the cleaned object; the typed set overloads send JsonNull for a null
        // value into this path.
        data = data.merge(changes).removeNulls()
        signalUpdated()
    }

    fun replace(values: JsonObject) {
        logger.debug("replace $values")
        data = values.removeNulls()
        signalUpdated()
    }

    operator fun get(key: String): JsonElement? {
        val value = data[key]
        val type = value?.let { value::class.java.name }
        logger.debug("get $key: $type = $value")
        return value
    }

    operator fun set(key: String, value: JsonElement) {
        val changes = buildJsonObject {
            put(key, value)
        }
        merge(changes)
    }

    /**
     * A null value becomes JsonNull and then takes the same merge path as any JSON value.
     */
    operator fun set(key: String, value: String?) {
        set(key, value?.toJson() ?: JsonNull)
    }

    operator fun set(key: String, value: Boolean?) {
        set(key, value?.toJson() ?: JsonNull)
    }

    operator fun set(key: String, value: Double?) {
        set(key, value?.toJson() ?: JsonNull)
    }

    operator fun set(key: String, value: Float?) {
        set(key, value?.toJson() ?: JsonNull)
    }

    operator fun set(key: String, value: Long?) {
        set(key, value?.toJson() ?: JsonNull)
    }

    operator fun set(key: String, value: Int?) {
        set(key, value?.toJson() ?: JsonNull)
    }

    fun clear() {
        logger.debug("clear")
        // For each key the diff reports, the bound callback receives null from get, because the
        // object is now empty.
        data = emptyJsonObject
        signalUpdated()
    }

    fun bind(key: String, callback: (JsonElement?) -> Unit) {
        // The callback receives the current value, or null if the key is absent, before it is
        // registered, so callers need no separate first read.
        callback(get(key))
        bindingCallbacks[key] = callback
    }

    /**
     * The typed binds convert values through the n* accessors, and a missing key passes null to
     * cb.
     */
    fun bindObject(key: String, cb: (JsonObject?) -> Unit) {
        bind(key) { value ->
            cb(value?.nObject)
        }
    }

    fun bindArray(key: String, cb: (JsonArray?) -> Unit) {
        bind(key) { value ->
            cb(value?.nArray)
        }
    }

    fun bindString(key: String, cb: (String?) -> Unit) {
        bind(key) { value ->
            cb(value?.nString)
        }
    }

    fun bindBoolean(key: String, cb: (Boolean?) -> Unit) {
        bind(key) { value ->
            cb(value?.nBoolean)
        }
    }

    fun bindDouble(key: String, cb: (Double?) -> Unit) {
        bind(key) { value ->
            cb(value?.nDouble)
        }
    }

    fun bindFloat(key: String, cb: (Float?) -> Unit) {
        bind(key) { value ->
            cb(value?.nFloat)
        }
    }

    fun bindLong(key: String, cb: (Long?) -> Unit) {
        bind(key) { value ->
            cb(value?.nLong)
        }
    }

    fun bindInt(key: String, cb: (Int?) -> Unit) {
        bind(key) { value ->
            cb(value?.nInt)
        }
    }

    private fun notify(key: String) {
        try {
            // The callback receives the value read back from data, not the diff entry.
            bindingCallbacks[key]?.let { callback ->
                callback(get(key))
            }
        } catch (e: Exception) {
            // A throwing callback is logged and swallowed, so the setter's loop still notifies the
            // remaining changed keys.
            logger.error("notify $key", e)
        }
    }
}
