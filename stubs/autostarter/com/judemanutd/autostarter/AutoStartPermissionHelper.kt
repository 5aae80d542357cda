// Stand-in for the autostarter library (com.github.judemanutd:autostarter), which no registry
// serves: it looks for a device maker's autostart settings screen on this device and opens it.
package com.judemanutd.autostarter

import android.content.ComponentName
import android.content.Context
import android.content.Intent

class AutoStartPermissionHelper private constructor() {

    companion object {
        val instance: AutoStartPermissionHelper by lazy { AutoStartPermissionHelper() }
    }

    // Autostart settings screens of some device makers' system apps.
    private val screens = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    )

    /**
     * Tries every maker's screen on any device; the library picks them by Build.BRAND.
     */
    private fun findScreen(context: Context): Intent? = screens
        .map { Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        .firstOrNull { context.packageManager.resolveActivity(it, 0) != null }

    fun isAutoStartPermissionAvailable(context: Context): Boolean = findScreen(context) != null

    fun getAutoStartPermission(context: Context) {
        findScreen(context)?.let { context.startActivity(it) }
    }
}
