package com.evbetra.m4kiosk

import com.evbetra.m4kiosk.helpers.parseJson
import com.evbetra.m4kiosk.helpers.parseJsonObject
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.supabase.SupabaseStandIn

/**
 * The start (README): does the host's part. Starts MainActivity with the config file given by
 * -Dconfig; with -Dactions=FILE (a JSON array of {method, args}) the Supabase stand-in is started,
 * the config pointed at it and the actions queued for the device. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // -Dconfig is required; without it File gets null and throws.
        var config = File(System.getProperty("config")).readText().parseJsonObject()
        val actionsFile = System.getProperty("actions")
        val server = actionsFile?.let { SupabaseStandIn() }
        if (server != null) {
            server.start()
            clearSupabaseSession()
            File(actionsFile).readText().parseJson().jsonArray.forEach {
                // Every action goes to device 1, the id that the first device row receives from
                // insert.
                server.insert("actions", JsonObject(it.jsonObject + ("device_id" to JsonPrimitive(1))))
            }
            // Keeps the file's other keys and overrides both Supabase keys.
            config = JsonObject(config + mapOf("supabaseUrl" to JsonPrimitive(server.url),
                "supabaseKey" to JsonPrimitive(server.key)))
        }
        // App logs go to stdout only while the app runs.
        ShadowLog.stream = System.out
        startApp(config.toString())
        // Runs for about 5 s: 50 rounds of idling the main looper, then sleeping 100 ms.
        repeat(50) { waitFor { true }; Thread.sleep(100) }
        ShadowLog.stream = null
        val shadow = shadowOf(webView)
        println("== web view asked to load: " + (shadow.lastLoadedUrl
            ?: "${shadow.lastLoadDataWithBaseURL.baseUrl}\n${shadow.lastLoadDataWithBaseURL.data}"))
        server?.let {
            // Locked because the server thread may still be writing.
            synchronized(it) { println("== Supabase stand-in tables: ${it.tables}") }
            it.stop()
        }
    }
}
