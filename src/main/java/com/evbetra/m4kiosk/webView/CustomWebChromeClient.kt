/*
 * Routes page events from a CustomWebView into that view's logger. Permission requests are granted
 * in full. Console messages are forwarded with the view id, source and line number attached, and
 * each severity is mapped onto a logger level.
 */
package com.evbetra.m4kiosk.webView

import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CustomWebChromeClient(val webView: CustomWebView) : WebChromeClient() {
    val logger = webView.logger

    override fun onPermissionRequest(request: PermissionRequest) {
        logger.info("onPermissionRequest")
        // Grants every resource the page asked for, with no prompt shown to the user.
        request.grant(request.resources)
    }

    override fun onConsoleMessage(log: ConsoleMessage): Boolean {
        val level = log.messageLevel()
        val message = log.message()
        val data = buildJsonObject {
            put("id", webView.id)
            put("src", log.sourceId())
            put("line", log.lineNumber())
        }

        // DEBUG and TIP both go to debug and LOG goes to info; any unlisted level goes to error
        // with the level prefixed to the message.
        if (level === ConsoleMessage.MessageLevel.DEBUG) logger.debug(message, data)
        else if (level === ConsoleMessage.MessageLevel.TIP) logger.debug(message, data)
        else if (level === ConsoleMessage.MessageLevel.LOG) logger.info(message, data)
        else if (level === ConsoleMessage.MessageLevel.WARNING) logger.warn(message, data)
        else if (level === ConsoleMessage.MessageLevel.ERROR) logger.error(message, data)
        else logger.error("level=$level $message", data)

        // Returning true marks the message as handled, so WebView does not also print it itself.
        return true
    }
}
