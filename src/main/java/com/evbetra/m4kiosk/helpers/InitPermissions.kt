package com.evbetra.m4kiosk.helpers

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for the permissions that the manifest requests and that are not granted yet.
 */
fun initPermissions(activity: Activity) {
    val logger = getLogger("initPermissions")
    val requested = activity.packageManager
        .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions ?: return
    val missing = requested.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }
    logger.info("missing=$missing")
    if (missing.isNotEmpty()) ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1)
}
