package com.evbetra.m4kiosk

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import com.evbetra.m4kiosk.helpers.context
import com.evbetra.m4kiosk.helpers.emptyJsonObject
import com.evbetra.m4kiosk.helpers.getFile
import com.evbetra.m4kiosk.helpers.isLogDirInit
import com.evbetra.m4kiosk.helpers.readAsset
import com.evbetra.m4kiosk.managers.config
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Duration
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private fun lastEval() = shadowOf(webView).lastEvaluatedJavascript ?: ""

    @Test
    fun configChangeSavedReadBackNullRemovedBindingOnChange() {
        startApp("""{"a":1}""")
        config["b"] = "x"
        config["a"] = null as String?
        val file = getFile("config.json")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the save delay, on Robolectric's clock
        waitFor { file.readText() == """{"b":"x"}""" }
        runBlocking { config.save() } // lets the debounced save finish (it clears isUpdated on main)
        config.data = emptyJsonObject
        runBlocking { config.load() }
        assertEquals(JsonPrimitive("x"), config["b"])
        var calls = 0
        config.bind("b") { calls++ }
        config.merge(buildJsonObject { put("b", "y") })
        config.merge(buildJsonObject { put("b", "y"); put("c", 1) })
        assertEquals(2, calls) // once on bind, once for the change, not for the unchanged merge
        config.bind("b") {}
    }

    @Test
    fun fetchedHtmlGetsScriptsAfterHeadOtherAnswersPassThrough() {
        startApp("""{"injectJs":"window.injected = 42;"}""")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun serve(path: String, type: String, body: String) = server.createContext(path) { ex ->
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        serve("/page", "text/html; charset=utf-8", "<html><head><title>t</title></head><body>x</body></html>")
        serve("/img.png", "image/png", "PNG")
        server.createContext("/me") { ex -> // a page for a signed-in user, as its cookie and headers tell
            val body = "<html><head></head><body>${ex.requestHeaders.getFirst("Cookie")} ${ex.requestHeaders.getFirst("Accept-Language")}</body></html>"
            ex.responseHeaders.add("Content-Type", "text/html")
            ex.responseHeaders.add("Set-Cookie", "seen=1")
            ex.sendResponseHeaders(200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            fun get(path: String, headers: Map<String, String> = emptyMap()) = webView.webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
                override fun getUrl() = Uri.parse("$base$path")
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = headers
            })
            val html = get("/page")!!.data.bufferedReader().readText()
            val head = html.substringBefore("<title>")
            assertTrue(head.startsWith("<html><head>\n<script>\n" + readAsset("m4k.js")))
            assertTrue(head.contains("<script>\nwindow.injected = 42;\n</script>"))
            assertTrue(html.endsWith("<title>t</title></head><body>x</body></html>"))
            assertNull(get("/img.png"))
            CookieManager.getInstance().setCookie(base, "sid=abc")
            val me = get("/me", mapOf("Accept-Language" to "fr"))!!.data.bufferedReader().readText()
            assertTrue(me.endsWith("<body>sid=abc fr</body></html>"))
            assertTrue(CookieManager.getInstance().getCookie(base).contains("seen=1"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun touchAndMediaMountReachPageAsSignals() {
        startApp()
        val t = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 120f, 0))
        waitFor { lastEval().contains("\"type\":\"touch\"") }
        assertTrue(lastEval().contains("m4k.signal({\"action\":\"down\",\"x\":100.0,\"y\":120.0,"))
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb1")))
        waitFor { lastEval().contains("\"type\":\"storage\"") }
        assertTrue(lastEval().contains("m4k.signal({\"action\":\"mounted\",\"path\":\"/mnt/usb1\",\"type\":\"storage\"})"))
    }

    @Test
    fun consoleMessageLoggedAsJsonLineInHourlyFileAndPermissionGranted() {
        isLogDirInit = false // the log dir follows this test's context, as GetLogger.kt sets it
        startApp()
        val dir = context.getExternalFilesDir("logs")!!
        val chrome = shadowOf(webView).webChromeClient!!
        chrome.onConsoleMessage(ConsoleMessage("page says hi", "page.js", 3, ConsoleMessage.MessageLevel.WARNING))
        fun line() = dir.listFiles()!!.filter { it.name.matches(Regex("\\d{10}\\.log")) }
            .flatMap(File::readLines).firstOrNull { it.contains("page says hi") }
        waitFor { line() != null }
        val arr = JSONArray(line())
        assertEquals(listOf("CustomWebView", "warn", "page says hi"), listOf(arr[1], arr[2], arr[3]))
        assertTrue(arr.getString(0).matches(Regex("\\d{4}-\\d\\d-\\d\\dT.*Z")) && arr.getString(4).contains("page.js"))
        var granted: Array<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("http://127.0.0.1/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())
    }
}
