/*
 * Hosts the kiosk's web views inside a FrameLayout resolved from ioc, plus a WebView subclass that
 * loads either the configured URL or an inline page carrying injected scripts. Touches on any view
 * are forwarded to every page as "touch" signals through webViewsSignal. That function evaluates
 * an m4k.signal call, then any scripts bound to the signal type in fullyInterface.bindings.
 * webViewsReload destroys all current views and builds one full-screen view keyed "control", which
 * loads either the start page or the config page. A CustomWebView needs init before it loads
 * anything, because init sets the clients, builds scriptToInject and applies the settings and
 * JavaScript interfaces.
 */
package com.evbetra.m4kiosk.webView

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.allViews
import com.evbetra.m4kiosk.helpers.context
import com.evbetra.m4kiosk.helpers.emptyJsonObject
import com.evbetra.m4kiosk.helpers.getLogger
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.helpers.merge
import com.evbetra.m4kiosk.helpers.nBoolean
import com.evbetra.m4kiosk.helpers.nInt
import com.evbetra.m4kiosk.helpers.nString
import com.evbetra.m4kiosk.helpers.readAsset
import com.evbetra.m4kiosk.helpers.screenMetrics
import com.evbetra.m4kiosk.helpers.setViewPosition
import com.evbetra.m4kiosk.managers.configData
import com.evbetra.m4kiosk.managers.idleReset
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Recomputed on every access, so it always reflects the container's current children, walked
 * lazily.
 */
val views: Sequence<View> get() = ioc.resolve<FrameLayout>().allViews
/**
 * Unchecked cast: a plain WebView here throws ClassCastException.
 */
val WebView.custom: CustomWebView get() = this as CustomWebView
/**
 * Skips every view in the container tree that is not a CustomWebView.
 */
val webViews: Sequence<CustomWebView> get() = views.mapNotNull { it as? CustomWebView }

fun webViewsSignal(type: String, data: JsonObject = emptyJsonObject) {
    // The merged JSON is interpolated as text straight into the script as an object literal.
    val signal = data.merge(
        buildJsonObject {
            put("type", type)
        }
    )
    // An undefined m4k throws a ReferenceError inside the try, so pages without the script only
    // log to the console.
    val script = "try { if (m4k) m4k.signal($signal); } catch(e) { console.error('m4k.signal', e); }"
    getLogger("viewsSignal").info("type=$type data=$data")
    // Fire-and-forget on Main, since eval is suspending; each eval waits for its result, so
    // scripts run in order, view after view.
    CoroutineScope(Dispatchers.Main).launch {
        webViews.forEach { webView ->
            webView.eval(script)
            // Scripts registered for this signal type run after the generic signal, in the same
            // view.
            webView.fullyInterface.bindings[type]?.forEach { webView.eval(it) }
        }
    }
}

/**
 * Always leaves exactly one web view in the container, whatever was there before.
 */
fun webViewsReload(isShowConfig: Boolean = false) {
    val logger = getLogger("viewsReload")
    logger.info("isShowConfig=${isShowConfig}")
    CoroutineScope(Dispatchers.Main).launch {
        val container = ioc.resolve<FrameLayout>()
        // snapshot taken before the container is emptied
        val views = webViews.toList()
        logger.debug("removeAllViews")
        // Views are detached from the container before being destroyed.
        container.removeAllViews()
        // The background colours mark progress: black during teardown, gray while building, white
        // once loading has started.
        container.setBackgroundColor(Color.BLACK)
        logger.debug("destroy webViews")
        views.forEach { it.destroy() }
        container.setBackgroundColor(Color.GRAY)
        val dm = screenMetrics
        val sw = dm.widthPixels
        val sh = dm.heightPixels
        // Built from the application context rather than the caller's context.
        val webView = CustomWebView(context.applicationContext)
        // Must precede loading so clients, interfaces and scriptToInject exist when the page
        // starts.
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

/**
 * WebView that forwards touches as signals, opens the config page on a corner tap sequence and
 * applies settings from a JSON config.
 */
class CustomWebView (context : Context) : WebView(context) {
    val logger = getLogger("CustomWebView")

    // -----------------------------------------------------
    // Instance
    // -----------------------------------------------------
    var key = "control"
    /**
     * Replaced by the object passed to applyConfig.
     */
    var config = emptyJsonObject
    /**
     * injectJs comes from the global configData, not from the config argument, which only feeds
     * applyConfig.
     */
    fun init(key:String,config:JsonObject) {
        this.key = key
        this.webViewClient = CustomWebViewClient(this)
        this.webChromeClient = CustomWebChromeClient(this)
        var m4kJs = readAsset("m4k.js")
        var injectJs = configData.nString("injectJs") ?: ""
        // With injectJs "x=1" the head gets two script blocks, m4k.js first, then x=1; a missing
        // or empty injectJs gives only the m4k.js block.
        if (injectJs != "") scriptToInject = "\n"+"<script>"+"\n"+m4kJs+"\n"+"</script>"+"\n"+
                                             "<script>"+"\n"+injectJs+"\n"+"</script>"+"\n"
        else scriptToInject = "\n"+"<script>"+"\n"+m4kJs+"\n"+"</script>"+"\n"
        applyConfig(config)
    }

    /**
     * Tracks the current run of corner taps and the time of the last one.
     */
    private var cornerTouchCount = 0
    private var lastTouchTime = 0L
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event skips all handling but is still passed to super.
        if (event == null) logger.debug("TouchEvent null")
        else {
            logger.debug("TouchEvent ${event.x} ${event.y} action:${event.action}")
            // Every non-null touch, of any action, calls idleReset.
            idleReset()
            val action = when (event.action) {
                MotionEvent.ACTION_DOWN -> "down"
                MotionEvent.ACTION_UP -> "up"
                MotionEvent.ACTION_MOVE -> "move"
                else -> "${event.action}"
            }
            val x = event.x
            val y = event.y
            val xRatio = x / width
            val yRatio = y / height
            logger.debug("onTouchEvent action=$action xRatio=$xRatio yRatio=$yRatio")
            // Five quick taps (under 500 ms apart) in a screen corner open the config page
            if((event.action == MotionEvent.ACTION_DOWN)) {
                // Both ratios must be within 5% of an edge: on a 1000x800 view, a tap at (30, 780)
                // gives xRatio 0.03 and yRatio 0.975, which counts as a corner.
                if (((xRatio < 0.05f) || (xRatio > 0.95f)) && ((yRatio < 0.05f) || (yRatio > 0.95f))) {
                    val current = System.currentTimeMillis()
                    // A gap over 500 ms restarts the run, so this tap becomes the first of a new
                    // run.
                    if ((current - lastTouchTime) > 500)  cornerTouchCount = 0
                    lastTouchTime = current
                    cornerTouchCount++
                    logger.debug("onTouchEvent corner touch $current $cornerTouchCount")
                    // The count is cleared before showConfig, which reloads the container and
                    // destroys this view.
                    if (cornerTouchCount >= 5) {
                        logger.info("onTouchEvent tree corner touch")
                        cornerTouchCount = 0
                        showConfig()
                    }
                }
            }
            logger.debug("onTouchEvent $action $x $y (${width}/${height})")
            val signal = buildJsonObject {
                put("action", action)
                put("x", x)
                put("y", y)
                put("xRatio", xRatio)
                put("yRatio", yRatio)
            }
            // Sent for every action, including move, to all views, this one included.
            webViewsSignal("touch",signal)
            // Releases are routed through performClick so click handling runs on finger-up.
            if (event.action == MotionEvent.ACTION_UP) {
                this.performClick()
            }
        }
        // The page still receives the event normally after the signal is sent.
        return super.onTouchEvent(event)
    }
    override fun performClick(): Boolean {
        logger.debug("performClick")
        return super.performClick()
    }

    // -----------------------------------------------------
    // JavaScript interface
    // -----------------------------------------------------
    private val jsInterface = JsInterface(this)
    /**
     * Public because webViewsSignal reads its bindings to find per-type scripts.
     */
    val fullyInterface = FullyInterface(this)

    // -----------------------------------------------------
    // Javascript to inject
    // -----------------------------------------------------
    var scriptToInject = ""

    // -----------------------------------------------------
    // To String
    // -----------------------------------------------------
    override fun toString() : String {
        // Includes the view id so log lines can tell views apart.
        return "CustomWebView"+id
    }

    // -----------------------------------------------------
    // Load
    // -----------------------------------------------------
    companion object {
        /**
         * getDefaultHtml puts scriptToInject in place of the __INJECT__ marker in the head.
         */
        val DEFAULT_HTML = """
            <!doctype html>
            <html lang="en">
              <head>
                <meta charset="UTF-8" />
                <meta name="viewport" content="width=device-width, initial-scale=1.0" />
                __INJECT__
              </head>
              <body>
                <div id="m4kLoading" style="font-size:2rem;">Chargement...</div>  
              </body>
            </html>
            """.trim().trimIndent()
    }
    /**
     * If init has not run, scriptToInject is empty and the page gets no scripts.
     */
    private fun getDefaultHtml() : String { return DEFAULT_HTML.replace("__INJECT__",scriptToInject) }

    fun loadStart() {
        this.clearHistory()
        val url = configData.nString("url")
        when {
            // A null or empty url falls through to the inline default page.
            url != null && url.isNotEmpty() -> {
                logger.info("loadStart url=${this.getUrl()}")
                if (url.startsWith("http")) this.loadUrl(url)
                else this.loadUrl("https://$url")
            }
            else -> {
                logger.info("loadStart default")
                // The asset base URL lets relative references in the inline page resolve against
                // the app's assets.
                this.loadDataWithBaseURL("file:///android_asset/",getDefaultHtml(),"text/html","UTF-8",null)
            }
        }
    }
    fun loadConfig() {
        logger.info("loadConfig")
        this.clearHistory()
        // Same HTML as the default page; only the base URL differs, and its page=config query is
        // visible to scripts through the document location.
        this.loadDataWithBaseURL("file:///android_asset/index.html?page=config",getDefaultHtml(),"text/html","UTF-8",null)
    }

    // -----------------------------------------------------
    // Config
    // -----------------------------------------------------
    fun applyConfig(config : JsonObject) {
        logger.info("applyConfig")
        this.config = config
        // Exposes the two objects to page scripts as the globals _m4k and fully.
        this.addJavascriptInterface(jsInterface,"_m4k")
        this.addJavascriptInterface(fullyInterface,"fully")
        // Scale 100 is the default unless initialScale is given.
        this.setInitialScale(100)
        config.nInt("initialScale")?.let { value ->
            this.setInitialScale(value)
        }
        this.setBackgroundColor(Color.TRANSPARENT)
        val s = settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.allowContentAccess = true
        s.allowFileAccess = true
        s.mediaPlaybackRequiresUserGesture = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Process-wide switch affecting every WebView; debuggingEnabled can turn it off below.
        WebView.setWebContentsDebuggingEnabled(true)
        s.setSupportMultipleWindows(false)
        s.setSupportZoom(false)
        s.setBuiltInZoomControls(false)
        s.setDisplayZoomControls(false)
        this.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        this.overScrollMode = WebView.OVER_SCROLL_NEVER
        this.setBackgroundColor(Color.TRANSPARENT);
        config.nBoolean("debuggingEnabled") .let { value -> if (value != null) WebView.setWebContentsDebuggingEnabled(value) }
        config.nBoolean("multipleWindows")  .let { value -> if (value != null) s.setSupportMultipleWindows(value) }
        config.nBoolean("supportZoom")         .let { value -> if (value != null) s.setSupportZoom(value) }
        // zoomControls drives both the built-in zoom controls and their display.
        config.nBoolean("zoomControls")         .let { value -> if (value != null) s.setBuiltInZoomControls(value) }
        config.nBoolean("domStorageEnabled")   .let { value -> if (value != null) s.domStorageEnabled = value }
        config.nBoolean("loadWithOverviewMode").let { value -> if (value != null) s.loadWithOverviewMode = value }
        config.nBoolean("useWideViewPort")     .let { value -> if (value != null) s.useWideViewPort = value }
        config.nBoolean("allowContentAccess")  .let { value -> if (value != null) s.allowContentAccess = value }
        config.nBoolean("allowFileAccess")     .let { value -> if (value != null) s.allowFileAccess = value }
        config.nInt("textZoom")               .let { value -> if (value != null) s.textZoom = value }
        config.nBoolean("zoomControls")        .let { value -> if (value != null) s.setDisplayZoomControls(value) }
        config.nBoolean("playbackRequiresUser").let { value -> if (value != null) s.mediaPlaybackRequiresUserGesture =  value }
        // "never" and "compatible" pick their modes; any other string means always allow.
        config.nString("mixedMode").let { value -> if (value != null) { s.mixedContentMode = if (value == "never" ) WebSettings.MIXED_CONTENT_NEVER_ALLOW else if (value == "compatible" ) WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE else WebSettings.MIXED_CONTENT_ALWAYS_ALLOW }}
    }

    // -----------------------------------------------------
    // Eval
    // -----------------------------------------------------
    suspend fun eval(script: String, callback: ValueCallback<String>?=null) = withContext(Dispatchers.Main) {
        suspendCoroutine<String> { cont -> evaluateJavascript(script) { callback?.onReceiveValue(it); cont.resume(it ?: "") }}
    }

}
