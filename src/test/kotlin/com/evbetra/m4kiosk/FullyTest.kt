package com.evbetra.m4kiosk

import android.graphics.BitmapFactory
import android.util.Base64
import com.evbetra.m4kiosk.helpers.getFile
import com.evbetra.m4kiosk.webView.FullyInterface
import com.evbetra.m4kiosk.webView.webViewsSignal
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FullyTest {
    /**
     * A getter rather than a stored value, so it reads the interface of whatever web view is
     * current each time it is used.
     */
    private val fully get() = shadowOf(webView).getJavascriptInterface("fully") as FullyInterface

    @Test
    fun settingsFilesAndCache() {
        startApp()
        fully.setStringSetting("title", "Hall")
        assertEquals("Hall", fully.getStringSetting("title"))
        // An unknown key reads as an empty string, not null.
        assertEquals("", fully.getStringSetting("missing"))
        getFile("www/list/sub").mkdirs()
        getFile("www/list/a.txt").writeText("a")
        assertEquals(setOf("a.txt", "sub"),
            Json.parseToJsonElement(fully.getFileList("www/list")).jsonArray.map { it.jsonPrimitive.content }.toSet())
        fully.clearCache()
        // The clear is not seen at once, so the test polls the main looper for it.
        waitFor { shadowOf(webView).wasClearCacheCalled() }
    }

    @Test
    fun bindRunsScriptOnlyOnItsSignal() {
        startApp()
        fully.bind("touch", "window.touched = 1")
        val shadow = shadowOf(webView)
        for ((type, runs) in listOf("other" to false, "touch" to true)) {
            webViewsSignal(type)
            waitFor { shadow.lastEvaluatedJavascript?.contains("m4k.signal({\"type\":\"$type\"") == true }
            // Answers the m4k.signal evaluation as the page would; only after that answer is the
            // bound script run or skipped.
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue("null")
            // One idle pass lets the work that follows the answer run.
            waitFor { true }
            // For "other" the last script is still the m4k.signal call, so the equality is false,
            // as expected.
            assertEquals(runs, shadow.lastEvaluatedJavascript == "window.touched = 1")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshotIsPngOfPageAndForegroundFollowsLifecycle() {
        val controller = startWithSizedWebView()
        val png = Base64.decode(fully.getScreenshotPngBase64(), Base64.DEFAULT)
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(png, 0, png.size, o)
        assertEquals(listOf("image/png", webView.width, webView.height), listOf(o.outMimeType, o.outWidth, o.outHeight))
        // Rules out a 0x0 view, where the size check above would pass with nothing drawn.
        assertTrue(webView.width > 0)
        assertTrue(fully.isInForeground())
        controller.pause().stop()
        assertFalse(fully.isInForeground())
    }
}
