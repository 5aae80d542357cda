/*
 * Brings MainActivity to the front from the app context, but only once the shared next-allowed
 * restart time has passed.
 */
package com.evbetra.m4kiosk.kiosk

import android.content.Intent
import com.evbetra.m4kiosk.MainActivity
import com.evbetra.m4kiosk.helpers.getContext
import com.evbetra.m4kiosk.helpers.getLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun startApplication() {
    val logger = getLogger("startApplication")

    try {
        val nextAllowedRestartTime = nextAllowedRestartTime
        val time = System.currentTimeMillis()
        // The comparison is strict and in milliseconds: a stored 1000 against now 1001 restarts,
        // but 1001 against 1001 does not.
        val canRestart = nextAllowedRestartTime < time
        logger.debug("nextAllowedRestartTime=$nextAllowedRestartTime time=$time canRestart=$canRestart")
        if (canRestart) {
            CoroutineScope(Dispatchers.Main).launch {
                logger.debug("IO")
                withContext(Dispatchers.IO) {
                    try {
                        val context = getContext()
                        val i = Intent(context, MainActivity::class.java)
                        // NEW_TASK lets the start work from a context that is not an activity.
                        // CLEAR_TOP removes activities above an existing MainActivity instead of
                        // stacking another copy.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(i)
                        logger.debug("startApplication ok")
                    } catch (e: Exception) {
                        // Failures while starting are logged here and never reach the outer catch,
                        // which only covers building and launching the coroutine.
                        logger.error("startApplication ko", e)
                    }
                }
            }
        }
    } catch (e: Exception) {
        logger.error("startApplication coroutine ko", e)
    }
}
