package com.evbetra.m4kiosk

import android.graphics.*
import android.view.MotionEvent
import android.view.View
import com.evbetra.m4kiosk.helpers.ImageResizeOptions
import com.evbetra.m4kiosk.helpers.getFile
import com.evbetra.m4kiosk.helpers.imageResize
import com.evbetra.m4kiosk.helpers.waitPDFBoxReady
import com.evbetra.m4kiosk.webView.JsInterface
import com.tom_roush.pdfbox.pdmodel.*
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    @Test
    fun pdfToImagesRendersEachPageSizedByMinMax() {
        startApp()
        // PDFBox must finish getting ready before PDDocument is used.
        runBlocking { waitPDFBoxReady() }
        PDDocument().use { doc ->
            // page 1 shrinks to fit max 100x100; page 2 grows to reach min 40x40 (min wins over max)
            for ((w, h, c) in listOf(Triple(200f, 100f, Color.RED), Triple(10f, 80f, Color.BLUE))) {
                val page = PDPage(PDRectangle(w, h)).also { doc.addPage(it) }
                PDPageContentStream(doc, page).use {
                    it.setNonStrokingColor(Color.red(c), Color.green(c), Color.blue(c))
                    it.addRect(0f, 0f, w, h); it.fill()
                }
            }
            doc.save(getFile("doc.pdf").apply { parentFile!!.mkdirs() })
        }
        val (error, result) = bridge("pdfToImages",
            """{"path":"doc.pdf","options":{"dest":"pages","format":"png","wMin":40,"hMin":40,"wMax":100,"hMax":100}}""")
        assertEquals(JsonNull, error)
        val images = result.jsonArray.map { it.jsonObject }
        assertEquals(listOf(1, 2).map { getFile("pages/doc.$it.png").path }, images.map { it["path"]!!.jsonPrimitive.content })
        // Page 1: 200x100 is scaled by min(100/200, 100/100) = 0.5, giving 100x50. Page 2: 10x80
        // must reach 40 wide, a scale of 4, giving 40x320, past hMax because min wins.
        val expected = listOf(listOf(100, 50) to Color.RED, listOf(40, 320) to Color.BLUE)
        for ((image, sizeAndColour) in images.zip(expected)) {
            val (size, colour) = sizeAndColour
            assertEquals(size, listOf("width", "height").map { image[it]!!.jsonPrimitive.int })
            val bitmap = BitmapFactory.decodeFile(image["path"]!!.jsonPrimitive.content)
            assertEquals(size, listOf(bitmap.width, bitmap.height))
            // Checks the centre pixel, so edge rounding does not matter.
            assertEquals(colour, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        }
    }

    @Test
    fun resizeScalesAndChoosesFormat() {
        startApp()
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        getFile("img.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun resize(options: String): Pair<String, List<Any>> {
            val (error, result) = bridge("resize", """{"path":"img.png","options":$options}""")
            assertEquals(JsonNull, error)
            val path = result.jsonPrimitive.content
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, o)
            return path.substringAfterLast('/') to listOf(o.outWidth, o.outHeight, o.outMimeType)
        }
        // 200x100 fitted into 50x50 is scaled by 0.25, giving 50x25; dest sets the file name.
        assertEquals("small.png" to listOf(50, 25, "image/png"), resize("""{"dest":"small.png","wMax":50,"hMax":50}"""))
        // Without dest, the source name is kept with the new format's extension. The image also
        // grows: a scale of 2 into 400x400 gives 400x200.
        assertEquals("img.jpg" to listOf(400, 200, "image/jpeg"), resize("""{"format":"jpg","wMax":400,"hMax":400}"""))
        // cancelled in one of its waits, a resize ends as cancelled, not as failed
        assertNull(runBlocking { withTimeoutOrNull(300) { imageResize("img.png", ImageResizeOptions(dest = "c.png")) } })
    }

    @Test
    fun cornerTapsOpenConfigPageWhoseSaveLoadsNewUrl() {
        startWithSizedWebView()
        val first = webView
        assertTrue(first.width > 0 && first.height > 0)
        // Five taps at (1,1), the top-left corner, open the config page.
        repeat(5) { first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)) }
        waitFor { webView !== first }
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.baseUrl.contains("page=config"))
        // the page's save button: replace, save, reload
        assertEquals(JsonNull, bridge("replace", """{"values":{"url":"example.org/new"}}""")[0])
        assertEquals(JsonNull, bridge("save")[0])
        (shadowOf(webView).getJavascriptInterface("_m4k") as JsInterface).call("r", "reload", "{}")
        waitFor { shadowOf(webView).lastLoadedUrl == "https://example.org/new" }
        assertTrue(getFile("config.json").readText().contains("example.org/new"))
    }
}
