package com.evbetra.m4kiosk

import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.helpers.readAsset
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withoutUrlShowsBuiltInPageWithScripts() {
        startApp("""{"injectJs":"window.injected = 42;"}""")
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        // With no url, the page is loaded as data with the asset folder as its base, so relative
        // asset links resolve.
        assertEquals("file:///android_asset/", load.baseUrl)
        assertTrue(load.data.contains("Chargement..."))
        // m4k.js is inlined into the page, followed by injectJs.
        assertTrue(load.data.contains(readAsset("m4k.js")))
        assertTrue(load.data.contains("window.injected = 42;"))
    }

    @Test
    fun withUrlLoadsItAddingHttps() {
        startApp("""{"url":"example.org/kiosk"}""")
        assertEquals("https://example.org/kiosk", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun destroyedBeforeSetupEndsClosesCleanly() {
        ioc.bind(MediaEventReceiver::class, null) // none registered yet, as at the app's first start
        // Destroyed right after create, before setup ends; the test passes when nothing throws.
        Robolectric.buildActivity(MainActivity::class.java).create().destroy()
    }
}
