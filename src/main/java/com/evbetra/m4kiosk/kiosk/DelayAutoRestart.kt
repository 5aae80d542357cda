package com.evbetra.m4kiosk.kiosk

/**
 * Time in ms before which startApplication does not bring the app back; 0 at start.
 */
@Volatile
var nextAllowedRestartTime = 0L

/**
 * Pushes the next automatic restart one minute ahead, e.g. while another screen is shown on purpose.
 */
fun delayAutoRestart() {
    nextAllowedRestartTime = System.currentTimeMillis() + 60_000
}
