/*
 * Asks the user to make this app the home launcher, then opens the device's auto-start settings
 * when the AutoStartPermissionHelper library offers them. openAutoStart first awaits
 * setAsLauncher, which wraps Android calls in a coroutine that resumes once on each branch. The
 * auto-start step then runs whatever the launcher result was. A false result only logs a warning,
 * while exceptions from the auto-start step are logged and rethrown.
 */
package com.evbetra.m4kiosk.kiosk

import com.judemanutd.autostarter.AutoStartPermissionHelper
import com.evbetra.m4kiosk.helpers.getActivity
import com.evbetra.m4kiosk.helpers.getContext
import com.evbetra.m4kiosk.helpers.getLogger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

private val logger = getLogger("openAutoStart")

/**
 * Returns true when the HOME role is already held or once the role dialog or chooser has been
 * started, so true does not mean the user accepted. False comes from a missing HOME role or any
 * exception while preparing the request.
 */
private suspend fun setAsLauncher(): Boolean = suspendCancellableCoroutine { continuation ->
    logger.debug("setAsLauncher")
    val activity = getActivity()
    logger.debug("Setting app as launcher")
    try {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10+ : Use RoleManager
            val roleManager = activity.getSystemService(android.content.Context.ROLE_SERVICE) as android.app.role.RoleManager
            if (roleManager.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)) {
                if (roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) {
                    logger.debug("App is already set as launcher")
                    continuation.resume(true)
                } else {
                    // startActivity is used rather than a result call, so the user's choice in
                    // this system dialog is never awaited here.
                    val intent = roleManager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME)
                    activity.startActivity(intent)
                    logger.debug("Role request launched")
                    continuation.resume(true)
                }
            } else {
                logger.error("HOME role not available on this device")
                continuation.resume(false)
            }
        } else {
            // Older Android: Use Intent and chooser
            val intent = android.content.Intent(android.content.Intent.ACTION_MAIN)
            intent.addCategory(android.content.Intent.CATEGORY_HOME)
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT)

            // Enable the launcher activity
            val packageManager = activity.packageManager
            val componentName = android.content.ComponentName(
                activity.packageName,
                "${activity.packageName}.MainActivity"
            )
            // Enables the component named packageName plus ".MainActivity" so it can be listed in
            // the chooser. DONT_KILL_APP keeps the running process alive while the setting
            // changes.
            packageManager.setComponentEnabledSetting(
                componentName,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            )

            // Show chooser to let user select default launcher
            val chooserIntent = android.content.Intent.createChooser(intent, "Sélectionner l'application d'accueil")
            activity.startActivity(chooserIntent)
            logger.debug("Launched chooser dialog")
            continuation.resume(true)
        }
    } catch (e: Exception) {
        logger.error("Error setting app as launcher: ${e.message}")
        continuation.resume(false)
    }
}

suspend fun openAutoStart(): Unit = try {
    logger.debug("start")
    val launcherSetSuccess = setAsLauncher()
    if (!launcherSetSuccess) {
        logger.warn("Couldn't set app as launcher")
    }
    val context = getContext()
    val instance = AutoStartPermissionHelper.instance
    // The auto-start screen opens only when the library reports one for this device; otherwise
    // this step does nothing.
    if (instance.isAutoStartPermissionAvailable(context)) {
        instance.getAutoStartPermission(context)
    }
    Unit
} catch (e: Exception) {
    logger.error("error ${e.message}")
    @Suppress("TooGenericExceptionThrown")
    throw e
}
