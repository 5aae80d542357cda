/*
 * Handles app restart, app exit and device reboot. restart saves the config, relaunches this
 * package's launch intent in a cleared task, then ends the process; exit calls delayAutoRestart,
 * finishes all activities and ends the process; reboot passes "reboot" to su.
 */
package com.evbetra.m4kiosk.managers

import android.content.Intent
import com.evbetra.m4kiosk.helpers.Logger
import com.evbetra.m4kiosk.helpers.getActivity
import com.evbetra.m4kiosk.helpers.getLogger
import com.evbetra.m4kiosk.helpers.su
import com.evbetra.m4kiosk.kiosk.delayAutoRestart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppManager {
    
    private val logger: Logger = getLogger("AppManager")

    fun restart() {
        logger.info("restart")
        // Saving and relaunching run in a coroutine on the main dispatcher, so restart returns
        // before the process ends.
        CoroutineScope(Dispatchers.Main).launch {
            val config = ConfigManager.getInstance()
            config.save()
            val context = getActivity()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(intent)
            // The new activity is started before the current process exits.
            Runtime.getRuntime().exit(0)
        }
    }

    fun exit() {
        logger.info("exit")
        // Called before exit(0), since nothing after that line runs.
        delayAutoRestart()
        getActivity().finishAffinity()
        Runtime.getRuntime().exit(0)
    }

    suspend fun reboot() {
        logger.info("reboot")
        val execResp = su("reboot")
        // A nonzero code becomes an Exception carrying the command output; code 0 returns
        // normally.
        if (execResp.code != 0) throw(Exception(execResp.out))
    }
}
