package com.evbetra.m4kiosk

import com.evbetra.m4kiosk.helpers.getFile
import com.evbetra.m4kiosk.managers.config
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.supabase.SupabaseStandIn
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    /**
     * Gives null both for a missing key and for a JSON null.
     */
    private fun JsonObject.text(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull

    @Test
    fun signsInRegistersOnceAndRunsPendingActions() {
        // Otherwise a session stored by an earlier run would be sent to a fresh server that does
        // not know it.
        clearSupabaseSession()
        val key = "test-key"
        val server = SupabaseStandIn(key = key).apply { start() }
        try {
            // Without supabaseUrl the app starts as before and asks nothing of the server.
            startApp("""{"supabaseKey":"$key"}""")
            // Locked because the server's handler thread adds to requests under the same lock.
            assertTrue(synchronized(server) { server.requests.isEmpty() })

            val dir = getFile("remote-ls").apply { deleteRecursively(); mkdirs() }
            File(dir, "a.txt").writeText("a")
            File(dir, "b.txt").writeText("b")
            fun queue(method: String, args: String, startedAt: String? = null) = server.insert("actions", buildJsonObject {
                put("device_id", 1)
                put("method", method)
                put("args", Json.parseToJsonElement(args))
                put("started_at", startedAt)
            })
            // Queued with started_at already set, as if it had been claimed before; it must stay
            // unfinished.
            queue("set", """{"key":"remoteTest","value":"old"}""", "2020-01-01T00:00:00Z")
            queue("set", """{"key":"remoteTest","value":"done"}""")
            queue("ls", """{"dir":"remote-ls"}""")
            queue("noSuchMethod", "{}")
            val cfg = """{"supabaseUrl":"${server.url}","supabaseKey":"$key"}"""
            fun rows(t: String) = synchronized(server) { server.tables[t].orEmpty().toList() }

            startApp(cfg)
            // drop(1) skips that first action, which never gets ended_at.
            waitFor(60) { rows("actions").drop(1).all { it.text("ended_at") != null } }
            val devices = rows("devices")
            assertEquals(1, devices.size)
            // The device row belongs to the one anonymous user that the app signed up.
            assertEquals(synchronized(server) { server.users.keys.single() }, devices[0].text("user_id"))
            // The rows keep insertion order, so they match the four queue calls above.
            val (old, set, ls, bad) = rows("actions")
            for (a in listOf(set, ls, bad))
                // Each action that ran was stamped as started no later than it ended.
                assertTrue(!Instant.parse(a.text("started_at")).isAfter(Instant.parse(a.text("ended_at"))))
            assertEquals(JsonPrimitive(true), set["success"])
            assertEquals(JsonPrimitive("done"), config["remoteTest"])
            assertEquals(JsonPrimitive(true), ls["success"])
            assertEquals(setOf("a.txt", "b.txt"), ls["result"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet())
            assertEquals(JsonPrimitive(false), bad["success"])
            assertEquals(JsonPrimitive("unknown-method: noSuchMethod"), bad["result"])
            // The action already started (queued first) is left alone.
            assertEquals("2020-01-01T00:00:00Z", old.text("started_at"))
            assertNull(old.text("ended_at"))

            // A second start reuses the stored session and finds the same device row.
            fun actionReads() = synchronized(server) { server.requests.count { it.startsWith("GET /rest/v1/actions") } }
            val reads = actionReads()
            startApp(cfg)
            waitFor(60) { actionReads() > reads }
            // No second device row is added, because the stored session keeps the same user.
            assertEquals(devices, rows("devices"))
            dir.deleteRecursively()
        } finally {
            server.stop()
        }
    }
}
