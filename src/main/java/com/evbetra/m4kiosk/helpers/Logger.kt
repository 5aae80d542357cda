package com.evbetra.m4kiosk.helpers

/**
 * Every level forwards to log with the tag and a lowercase level name.
 */
class Logger internal constructor(val tag: String) {
    fun debug(message: String, data: Any? = null) = log(tag, "debug", message, data)
    fun info(message: String, data: Any? = null) = log(tag, "info", message, data)
    fun warn(message: String, data: Any? = null) = log(tag, "warn", message, data)
    fun error(message: String, data: Any? = null) = log(tag, "error", message, data)
}
