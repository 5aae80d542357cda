/*
 * Each entry becomes a JSON array that goes to logcat at a matching priority and is appended, on
 * an IO coroutine, to an hourly file in a shared log directory. The directory starts as a public
 * Documents folder until the first setLogDir call replaces it. log returns before the line reaches
 * disk.
 */
package com.evbetra.m4kiosk.helpers

import android.content.Context
import android.os.Environment
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

const val LOG_WARN = "warn"
const val LOG_ERROR = "error"
const val LOG_INFO = "info"
const val LOG_DEBUG = "debug"

const val MAX_LOG_FILES = 10
const val MAX_LOG_FILE_SIZE = 5 * 1024 * 1024  // 5 MB
/**
 * Set by the first setLogDir call, so later calls leave the directory unchanged.
 */
var isLogDirInit = false
private val logDirRef: AtomicReference<File> = AtomicReference(
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "app_logs")
)

fun setLogDir(context: Context, dir: String = "logs") {
    if (isLogDirInit) return
    isLogDirInit = true
    // Falls back to internal storage when getExternalFilesDir returns null.
    val baseDir = context.getExternalFilesDir(dir) ?: File(context.filesDir, dir)
    logDirRef.set(baseDir)
    baseDir.mkdirs()
}

private val logDir: File get() = logDirRef.get()

private fun getIsoTimestamp(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    // The pattern writes a literal Z, so the zone must be UTC.
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(Date())
}

private val loggerScope = CoroutineScope(Dispatchers.IO)

private fun cleanupOldLogs() {
    try {
        // A null listing ends cleanup quietly, and only .log files are counted.
        val files = logDir.listFiles { f -> f.name.endsWith(".log") } ?: return

        files.sortByDescending { it.lastModified() }

        // The list is sorted newest first, so every file after the tenth is deleted.
        files.drop(MAX_LOG_FILES).forEach { it.delete() }
    } catch (e: Exception) {
        Log.e("Logger", "Cleanup logs error: ${e.message}")
    }
}

fun log(tag: String, level: String, message: String, data: Any? = null) {
    val levelLc = level.lowercase(Locale.ROOT)
    // Fields are timestamp, tag, lowercased level and message, plus data only when it is non-null,
    // so readers see four or five elements.
    val arr = JSONArray().apply {
        put(getIsoTimestamp())
        put(tag)
        put(levelLc)
        put(message)
        if (data != null) put(data)
    }
    val logJson = arr.toString()

    when (levelLc) {
        LOG_INFO -> Log.i(tag, logJson)
        LOG_WARN -> Log.w(tag, logJson)
        LOG_DEBUG -> Log.d(tag, logJson)
        LOG_ERROR -> Log.e(tag, logJson)
        else -> Log.i(tag, logJson)
    }

    loggerScope.launch {
        try {
            // On average one call in 100 prunes old files.
            if ((0..99).random(Random) == 0) {
                cleanupOldLogs()
            }

            // The file name uses the default time zone, unlike the UTC entry timestamp, so every
            // entry in the same local hour shares one file.
            val baseName = SimpleDateFormat("yyyyMMddHH", Locale.getDefault()).format(Date())
            var logFile = File(logDir, "$baseName.log")

            if (!logFile.exists()) {
                logFile.parentFile?.mkdirs()
            }

            BufferedWriter(OutputStreamWriter(FileOutputStream(logFile, true))).use { writer ->
                writer.append(logJson)
                writer.append("\n")
                writer.flush()
            }
        } catch (e: Exception) {
            Log.e("Logger", "write log error : ${e.message}")
        }
    }
}

fun getLogger(tag: String): Logger = Logger(tag)
