package com.evbetra.m4kiosk

import android.os.Looper
import android.view.View
import com.evbetra.m4kiosk.helpers.getFile
import com.evbetra.m4kiosk.helpers.setContext
import com.evbetra.m4kiosk.managers.config
import com.evbetra.m4kiosk.webView.CustomWebView
import com.evbetra.m4kiosk.webView.JsInterface
import com.evbetra.m4kiosk.webView.webViews
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import java.util.prefs.Preferences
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
        // Checked after the condition, so a condition that already holds passes even at the
        // deadline.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Writes config.json as the app stores it, then starts MainActivity the way Android does. */
fun startApp(configJson: String = "{}"): ActivityController<MainActivity> {
    // Runs before the file write below, so the configJson written there is what MainActivity
    // reads.
    runBlocking { config.save() }
    setContext(RuntimeEnvironment.getApplication())
    getFile("config.json").writeText(configJson)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitFor { webViews.any() }
    return controller
}

val webView: CustomWebView get() = webViews.first()

private var callId = 0

/** Calls the `_m4k` bridge as a page does; returns [error, result] from `m4k._answer`. */
fun bridge(method: String, args: String = "{}"): JsonArray {
    // Ids t1, t2, ... are unique within the run, so an answer to an earlier call cannot match
    // head.
    val id = "t${++callId}"
    val head = "m4k._answer(\"$id\", "
    (shadowOf(webView).getJavascriptInterface("_m4k") as JsInterface).call(id, method, args)
    waitFor(30) { shadowOf(webView).lastEvaluatedJavascript?.startsWith(head) == true }
    // The call is m4k._answer("id", error, result); removing head and ")" and wrapping the rest in
    // [] gives [error, result].
    return Json.parseToJsonElement("[" + shadowOf(webView).lastEvaluatedJavascript.removePrefix(head).removeSuffix(")") + "]").jsonArray
}

/** startApp, then sizes the web view as its layout params say (Robolectric's WebView drops setFrame, so stays 0x0). */
fun startWithSizedWebView() = startApp().also {
    // Sets the right and bottom edges directly; left and top stay 0, so the width and height equal
    // the layout params.
    for ((field, size) in listOf("mRight" to webView.layoutParams.width, "mBottom" to webView.layoutParams.height))
        View::class.java.getDeclaredField(field).apply { isAccessible = true }.setInt(webView, size)
}

/** Forgets the Supabase session that supabase-kt keeps in java.util.prefs, so no old token is reused. */
fun clearSupabaseSession() = Preferences.userRoot().run {
    // Removes only the keys with the sb- prefix; other preferences stay.
    keys().filter { it.startsWith("sb-") }.forEach { remove(it) }
    flush()
}
