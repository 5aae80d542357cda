package com.evbetra.m4kiosk.helpers

import android.content.Context
import android.util.DisplayMetrics

val context: Context get() = getContext()
val deviceInfo: DeviceInfo get() = getDeviceInfo()
val screenMetrics: DisplayMetrics get() = getScreenMetrics()
