package com.evbetra.m4kiosk

import android.os.Looper
import com.evbetra.m4kiosk.helpers.getFile
import com.evbetra.m4kiosk.helpers.setContext
import com.evbetra.m4kiosk.managers.config
import com.evbetra.m4kiosk.webView.CustomWebView
import com.evbetra.m4kiosk.webView.webViews
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until the condition holds (background work posts back to it). */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Writes config.json as the app stores it, then starts MainActivity the way Android does. */
fun startApp(configJson: String = "{}"): ActivityController<MainActivity> {
    runBlocking { config.save() }
    setContext(RuntimeEnvironment.getApplication())
    getFile("config.json").writeText(configJson)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitFor { webViews.any() }
    return controller
}

val webView: CustomWebView get() = webViews.first()
