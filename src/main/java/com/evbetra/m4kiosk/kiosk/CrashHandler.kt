package com.evbetra.m4kiosk.kiosk

import com.evbetra.m4kiosk.helpers.getLogger

/**
 * Becomes the default uncaught-exception handler when created: logs the exception, restarts the
 * app, then hands the exception on to the handler it replaced.
 */
class CrashHandler : Thread.UncaughtExceptionHandler {
    private val logger = getLogger("CrashHandler")
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, e: Throwable) {
        logger.error("uncaughtException thread=${thread.name}", e)
        startApplication()
        previousHandler?.uncaughtException(thread, e)
    }
}
