/*
 * Returns the screen size in pixels from the activity's window manager. From Android R on, it sets
 * only the width and height from the window bounds, while older versions fill every field from the
 * display's real metrics.
 */
package com.evbetra.m4kiosk.helpers

import android.os.Build
import android.util.DisplayMetrics

fun getScreenMetrics(): DisplayMetrics {
    val metrics = DisplayMetrics()
    val windowManager = getActivity().windowManager
    @Suppress("DEPRECATION")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        metrics.widthPixels = windowMetrics.bounds.width()
        metrics.heightPixels = windowMetrics.bounds.height()
    } else {
        val display = windowManager.defaultDisplay
        display.getRealMetrics(metrics)
    }
    return metrics
}
