package com.evbetra.m4kiosk.webView

import android.webkit.JavascriptInterface
import com.evbetra.m4kiosk.helpers.deviceInfo
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.helpers.nString
import com.evbetra.m4kiosk.helpers.showMessage
import com.evbetra.m4kiosk.managers.AppManager
import com.evbetra.m4kiosk.managers.config
import com.evbetra.m4kiosk.managers.configData

class FullyInterface(private val webView: CustomWebView) {

    @JavascriptInterface
    fun setMessageOverlay(message: String) {
        showMessage(message)
    }

    @JavascriptInterface
    fun clearWebstorage() {}

    @JavascriptInterface
    fun clearFormData() {}

    @JavascriptInterface
    fun clearCookies() {}

    @JavascriptInterface
    fun clearHistory() {}

    @JavascriptInterface
    fun clearCache() {}

    @JavascriptInterface
    fun restartApp() {
        (ioc.resolve(AppManager::class) as AppManager).restart()
    }

    @JavascriptInterface
    fun loadStartUrl() {
        webView.loadStart()
    }

    @JavascriptInterface
    fun downloadFile(url: String, dir: String) {}

    @JavascriptInterface
    fun createFolder(dir: String) {}

    @JavascriptInterface
    fun getFileList(dir: String): String = "[]"

    @JavascriptInterface
    fun bringToBackground() {}

    @JavascriptInterface
    fun bringToForeground() {}

    @JavascriptInterface
    fun isInForeground(): Boolean = true

    @JavascriptInterface
    fun exit() {
        (ioc.resolve(AppManager::class) as AppManager).exit()
    }

    @JavascriptInterface
    fun getIp4Address(): String = deviceInfo.ip

    @JavascriptInterface
    fun getAndroidVersion(): String = deviceInfo.os

    @JavascriptInterface
    fun getFullyVersion(): String = deviceInfo.software

    @JavascriptInterface
    fun getAndroidSdk(): String = deviceInfo.sdk

    @JavascriptInterface
    fun getWebviewVersion(): String = deviceInfo.webView

    @JavascriptInterface
    fun getDisplayWidth(): Double = (deviceInfo.width ?: 1000).toDouble()

    @JavascriptInterface
    fun getDisplayHeight(): Double = (deviceInfo.height ?: 1000).toDouble()

    @JavascriptInterface
    fun getStringSetting(key: String): String = nString(configData, key)

    @JavascriptInterface
    fun setStringSetting(key: String, value: String) {
        config.set(key, value)
    }

    @JavascriptInterface
    fun isNetworkConnected(): Boolean = true

    @JavascriptInterface
    fun getScreenshotPngBase64() {}

    @JavascriptInterface
    fun bind(cb: String, script: String) {}
}
