/*
 * Exposes device, storage, file and app-control operations to page JavaScript through methods
 * marked @JavascriptInterface. The web view calls these methods on a background thread. Work that
 * touches views or WebView state is therefore posted to the main thread through onMain, which
 * returns before that work runs. Calls that must hand a value back use runBlocking to wait for it.
 * Device facts come from deviceInfo, settings from configData and config, and restart and exit go
 * to the AppManager resolved from ioc.
 */
package com.evbetra.m4kiosk.webView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebStorage
import androidx.lifecycle.Lifecycle
import com.evbetra.m4kiosk.helpers.context
import com.evbetra.m4kiosk.helpers.deviceInfo
import com.evbetra.m4kiosk.helpers.download
import com.evbetra.m4kiosk.helpers.getActivity
import com.evbetra.m4kiosk.helpers.getFragmentActivity
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.helpers.ls
import com.evbetra.m4kiosk.helpers.mkdir
import com.evbetra.m4kiosk.helpers.nString
import com.evbetra.m4kiosk.helpers.showMessage
import com.evbetra.m4kiosk.helpers.toJson
import com.evbetra.m4kiosk.helpers.toJsonString
import com.evbetra.m4kiosk.kiosk.delayAutoRestart
import com.evbetra.m4kiosk.kiosk.startApplication
import com.evbetra.m4kiosk.managers.AppManager
import com.evbetra.m4kiosk.managers.config
import com.evbetra.m4kiosk.managers.configData
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FullyInterface(private val webView: CustomWebView) {

    /**
     * Scripts bound to a signal type; webViewsSignal runs them when that signal reaches the page.
     */
    val bindings: MutableMap<String, MutableList<String>> = mutableMapOf()

    @JavascriptInterface
    fun setMessageOverlay(message: String) {
        showMessage(message)
    }

    /**
     * Each clear call only posts its work, so the page regains control before the data is actually
     * cleared.
     */
    @JavascriptInterface
    fun clearWebstorage() = onMain { WebStorage.getInstance().deleteAllData() }

    @JavascriptInterface
    fun clearFormData() = onMain { webView.clearFormData() }

    @JavascriptInterface
    fun clearCookies() = onMain { CookieManager.getInstance().removeAllCookies(null) }

    @JavascriptInterface
    fun clearHistory() = onMain { webView.clearHistory() }

    /**
     * The true argument makes clearCache remove disk cache files as well as memory cache.
     */
    @JavascriptInterface
    fun clearCache() = onMain { webView.clearCache(true) }

    @JavascriptInterface
    fun restartApp() {
        ioc.resolve<AppManager>().restart()
    }

    @JavascriptInterface
    fun loadStartUrl() {
        onMain { webView.loadStart() }
    }

    @JavascriptInterface
    fun downloadFile(url: String, dir: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                mkdir(dir)
                download(url, "$dir/${Uri.parse(url).lastPathSegment}")
            } catch (e: Exception) {
                webView.logger.error("downloadFile $url", e)
            }
        }
    }

    @JavascriptInterface
    fun createFolder(dir: String) {
        // runBlocking makes the JavaScript call wait until mkdir has finished.
        runBlocking { mkdir(dir) }
    }

    @JavascriptInterface
    fun getFileList(dir: String): String = runBlocking { ls(dir).toJson().toJsonString() }

    @JavascriptInterface
    fun bringToBackground() {
        // delayAutoRestart runs on the calling thread before the move to the back is posted to the
        // main thread.
        delayAutoRestart()
        onMain { getActivity().moveTaskToBack(true) }
    }

    @JavascriptInterface
    fun bringToForeground() = startApplication()

    /**
     * True while the activity is STARTED or RESUMED.
     */
    @JavascriptInterface
    fun isInForeground(): Boolean = getFragmentActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    @JavascriptInterface
    fun exit() {
        ioc.resolve<AppManager>().exit()
    }

    /**
     * Missing values become "" so JavaScript always receives a string.
     */
    @JavascriptInterface
    fun getIp4Address(): String = deviceInfo.ip ?: ""

    @JavascriptInterface
    fun getAndroidVersion(): String = deviceInfo.os ?: ""

    @JavascriptInterface
    fun getFullyVersion(): String = deviceInfo.software ?: ""

    @JavascriptInterface
    fun getAndroidSdk(): String = deviceInfo.sdk ?: ""

    @JavascriptInterface
    fun getWebviewVersion(): String = deviceInfo.webView ?: ""

    /**
     * An unknown size is reported as 1000; Double maps to a JavaScript number.
     */
    @JavascriptInterface
    fun getDisplayWidth(): Double = (deviceInfo.width ?: 1000).toDouble()

    @JavascriptInterface
    fun getDisplayHeight(): Double = (deviceInfo.height ?: 1000).toDouble()

    /**
     * A missing key yields "" rather than null.
     */
    @JavascriptInterface
    fun getStringSetting(key: String): String = configData.nString(key) ?: ""

    @JavascriptInterface
    fun setStringSetting(key: String, value: String) {
        config.set(key, value)
    }

    @JavascriptInterface
    fun isNetworkConnected(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // False when there is no active network, since capabilities is then null, or when that
        // network lacks internet capability.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Blocks the calling JavaScript thread while the main thread draws the web view, so the page
     * gets the finished image as the return value.
     */
    @JavascriptInterface
    fun getScreenshotPngBase64(): String = runBlocking(Dispatchers.Main.immediate) {
        // maxOf keeps both sizes at least 1, because createBitmap rejects a zero width or height,
        // as before layout.
        val bitmap = Bitmap.createBitmap(maxOf(webView.width, 1), maxOf(webView.height, 1), Bitmap.Config.ARGB_8888)
        webView.draw(Canvas(bitmap))
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        // The bitmap is recycled only after compress has copied its pixels into png.
        bitmap.recycle()
        // NO_WRAP yields one line with no newlines, ready for a data URL.
        Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }

    @JavascriptInterface
    fun bind(event: String, script: String) {
        // Scripts for the same event accumulate in call order; binding the same script twice
        // stores it twice.
        bindings.getOrPut(event) { mutableListOf() }.add(script)
    }

    /**
     * Fire and forget: each call makes a fresh scope, and nothing waits for the block or cancels
     * it.
     */
    private fun onMain(block: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch { block() }
    }
}
