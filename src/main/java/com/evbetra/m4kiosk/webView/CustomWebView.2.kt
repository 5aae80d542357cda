package com.evbetra.m4kiosk.webView

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.allViews
import com.evbetra.m4kiosk.helpers.emptyJsonObject
import com.evbetra.m4kiosk.helpers.getLogger
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.helpers.context
import com.evbetra.m4kiosk.helpers.merge
import com.evbetra.m4kiosk.helpers.screenMetrics
import com.evbetra.m4kiosk.helpers.setViewPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

val views: Sequence<View> get() = (ioc.resolve(FrameLayout::class) as FrameLayout).allViews
val WebView.custom: CustomWebView get() = this as CustomWebView
val webViews: Sequence<CustomWebView> get() = views.mapNotNull { it as? CustomWebView }

fun webViewsSignal(type: String, data: JsonObject = emptyJsonObject) {
    val signal = merge(
        data,
        buildJsonObject {
            put("type", type)
        }
    )
    val script = "try { if (m4k) m4k.signal($signal); } catch(e) { console.error('m4k.signal', e); }"
    getLogger("viewsSignal").info("type=$type data=$data")
    CoroutineScope(Dispatchers.Main).launch {
        webViews.forEach { webView ->
            webView.eval(script)
        }
    }
}

fun webViewsReload(isShowConfig: Boolean = false) {
    val logger = getLogger("viewsReload")
    logger.info("isShowConfig=${isShowConfig}")
    CoroutineScope(Dispatchers.Main).launch {
        val container = ioc.resolve(FrameLayout::class) as FrameLayout
        // snapshot taken before the container is emptied
        val views = webViews.toList()
        logger.debug("removeAllViews")
        container.removeAllViews()
        container.setBackgroundColor(Color.BLACK)
        logger.debug("destroy webViews")
        views.forEach { it.destroy() }
        container.setBackgroundColor(Color.GRAY)
        val dm = screenMetrics
        val sw = dm.widthPixels
        val sh = dm.heightPixels
        val webView = CustomWebView(context.applicationContext)
        webView.init("control", emptyJsonObject)
        container.addView(webView)
        webView.setViewPosition(0F, 0F, 1F, 1F, sw, sh)
        if (isShowConfig) webView.loadConfig() else webView.loadStart()
        container.setBackgroundColor(Color.WHITE)
    }
}

fun showConfig() {
    val logger = getLogger("showConfig")
    logger.info("launch")
    webViewsReload(true)
}
