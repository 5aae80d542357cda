package com.evbetra.m4kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import com.evbetra.m4kiosk.helpers.context
import com.evbetra.m4kiosk.helpers.getLogger
import com.evbetra.m4kiosk.webView.webViewsSignal
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MediaEventReceiver : BroadcastReceiver() {

    private val logger = getLogger("MediaEventReceiver")
    private var registeredOn: Context? = null

    /**
     * Exceptions are caught and logged so a bad broadcast never crashes the app.
     */
    override fun onReceive(context: Context, intent: Intent) {
        logger.debug("onReceive ${intent.action} ${intent.data?.path}")
        try {
            // A missing data URI yields the string "null" rather than a null path.
            val mountedPath = intent.data?.path.toString()
            val mountAction = when (intent.action) {
                Intent.ACTION_MEDIA_REMOVED -> "removed"
                Intent.ACTION_MEDIA_MOUNTED -> "mounted"
                Intent.ACTION_MEDIA_UNMOUNTED -> "unmounted"
                Intent.ACTION_MEDIA_EJECT -> "eject"
                else -> intent.action.toString()
            }
            Toast.makeText(context, "M4Kiosk Event $mountAction $mountedPath", Toast.LENGTH_SHORT)
                .show()
            val data = buildJsonObject {
                put("action", mountAction)
                put("path", mountedPath)
            }
            logger.info("EventService Receive $mountAction $mountedPath", data)
            // Forwards {action, path} to the web views as a "storage" signal.
            webViewsSignal("storage", data)
        } catch (e: Exception) {
            logger.error("onReceive", e)
        }
    }

    fun register() {
        logger.debug("register")
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED)
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT)
        // Media broadcasts carry a file: URI; without this scheme the filter matches none of them.
        intentFilter.addDataScheme("file")
        // Registered on the shared context; unregister must use the same instance.
        context.registerReceiver(this, intentFilter)
        registeredOn = context
    }

    fun unregister() {
        logger.debug("unregister")
        registeredOn?.unregisterReceiver(this)
        registeredOn = null
    }

}
