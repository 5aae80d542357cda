/*
 * Fixes one tag per Logger so callers log at four levels without repeating it.
 */
package com.evbetra.m4kiosk.helpers

/**
 * The internal constructor limits creation to this module.
 */
class Logger internal constructor(val tag: String) {
    fun debug(message: String, data: Any? = null) = log(tag, LOG_DEBUG, message, data)
    fun info(message: String, data: Any? = null) = log(tag, LOG_INFO, message, data)
    fun warn(message: String, data: Any? = null) = log(tag, LOG_WARN, message, data)
    fun error(message: String, data: Any? = null) = log(tag, LOG_ERROR, message, data)
}
