package com.evbetra.m4kiosk

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import com.evbetra.m4kiosk.helpers.getFile
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.kiosk.nextAllowedRestartTime
import com.evbetra.m4kiosk.managers.config
import com.evbetra.m4kiosk.webView.JsInterface
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private var restartTime = 0L

    @Before fun start() {
        restartTime = nextAllowedRestartTime
        startApp()
    }

    @After fun restore() {
        nextAllowedRestartTime = restartTime
    }

    /** (error, result) of a page's call. */
    private fun call(method: String, args: String = "{}") = bridge(method, args).let { it[0] to it[1] }

    private fun result(method: String, args: String = "{}"): JsonElement {
        val (error, result) = call(method, args)
        assertEquals(JsonNull, error)
        return result
    }

    private fun error(method: String, args: String = "{}"): String {
        val (error, result) = call(method, args)
        assertEquals(JsonNull, result)
        return error.jsonPrimitive.content
    }

    private fun str(e: JsonElement) = e.jsonPrimitive.content

    @Test fun configCalls() {
        val before = config.data
        try {
            result("set", """{"key":"a","value":1}""")
            assertEquals(JsonPrimitive(1), result("get", """{"key":"a"}"""))
            result("merge", """{"changes":{"b":"x","a":null}}""")
            assertEquals(Json.parseToJsonElement("""{"b":"x"}"""), result("data"))
            result("replace", """{"values":{"c":true}}""")
            assertEquals(Json.parseToJsonElement("""{"c":true}"""), result("data"))
            result("clear")
            assertEquals(Json.parseToJsonElement("{}"), result("data"))
            result("set", """{"key":"k","value":"v"}""")
            result("save")
            assertEquals("""{"k":"v"}""", getFile("config.json").readText())
            getFile("config.json").writeText("""{"k":"w"}""")
            result("load")
            assertEquals(JsonPrimitive("w"), result("get", """{"key":"k"}"""))
        } finally {
            config.replace(before)
            result("save")
        }
    }

    @Test fun files() {
        assertEquals(6L, result("write", """{"file":"bt/a.txt","content":"héllo"}""").jsonPrimitive.content.toLong())
        assertEquals("héllo", str(result("read", """{"path":"bt/a.txt"}""")))
        assertEquals("aMOpbGxv", str(result("read", """{"path":"bt/a.txt","encoding":"base64"}""")))
        result("write", """{"file":"bt/sub/b.bin","content":"eHl6","encoding":"base64"}""")
        assertEquals("xyz", str(result("read", """{"path":"bt/sub/b.bin"}""")))
        assertEquals(JsonPrimitive(true), result("mkdir", """{"file":"bt/empty"}"""))
        result("cp", """{"from":"bt/a.txt","to":"bt/c.txt"}""")
        result("mv", """{"from":"bt/c.txt","to":"bt/d.txt"}""")
        assertEquals("", str(result("fileInfo", """{"file":"bt/c.txt"}""").jsonObject["type"]!!))
        val info = result("fileInfo", """{"file":"bt/d.txt"}""").jsonObject
        assertEquals("file", str(info["type"]!!))
        assertEquals("6", str(info["size"]!!))
        assertEquals("héllo", getFile("bt/d.txt").readText())
        assertEquals(JsonPrimitive(true), result("rm", """{"path":"bt/d.txt"}"""))
        assertTrue(!getFile("bt/d.txt").exists())
        val list = result("ls", """{"dir":"bt","recursive":true}""")
        assertEquals(listOf("a.txt", "empty", "sub", "sub/b.bin"), list.jsonArray.map(::str))
        result("zip", """{"sourceDir":"bt","zipFile":"@cache/bt.zip"}""")
        result("unzip", """{"zipFile":"@cache/bt.zip","extractDir":"bt2"}""")
        assertEquals(list, result("ls", """{"dir":"bt2","recursive":true}"""))
        assertEquals("xyz", getFile("bt2/sub/b.bin").readText())
        assertEquals("héllo", getFile("bt2/a.txt").readText())
        result("zip", """{"sourceDir":"bt"}""") // the default archive, bt/bt.zip, is not zipped into itself
        result("unzip", """{"zipFile":"bt/bt.zip","extractDir":"bt3"}""")
        assertEquals(list, result("ls", """{"dir":"bt3","recursive":true}"""))
    }

    @Test fun downloadFromLocalServer() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/f") { ex ->
            val body = "payload".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/f"
            assertEquals("7", str(result("download", """{"url":"$url","dest":"dl.txt"}""")))
            assertEquals("payload", getFile("dl.txt").readText())
        } finally {
            server.stop(0)
        }
    }

    @Test fun shAnswersOutAndCode() {
        val answer = result("sh", """{"cmd":"echo hi"}""").jsonObject
        assertEquals("hi\n", str(answer["out"]!!))
        assertEquals("0", str(answer["code"]!!))
    }

    @Test fun infoHasDeviceInfoKeys() {
        val info = result("info").jsonObject
        assertEquals(setOf("webView", "software", "os", "sdk", "ip", "width", "height", "storage", "model",
            "architecture"), info.keys)
        assertEquals("35", str(info["sdk"]!!))
    }

    @Test fun packages() {
        val app = RuntimeEnvironment.getApplication()
        val info = result("packageInfo", """{"packageName":"${app.packageName}"}""").jsonObject
        assertEquals(app.packageName, str(info["packageName"]!!))
        assertTrue(info["activities"]!!.jsonArray.any { str(it.jsonObject["name"]!!) == MainActivity::class.java.name })
        val filters = info["intentFilters"]!!.jsonArray.single { str(it.jsonObject["activity"]!!) == MainActivity::class.java.name }
        assertTrue(filters.jsonObject["filters"]!!.jsonArray.all { Intent.ACTION_MAIN in it.jsonObject["actions"]!!.jsonArray.map(::str) })

        while (shadowOf(app).nextStartedActivity != null) Unit
        result("startIntent", """{"component":"${app.packageName}/.MainActivity"}""")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("not-resolved", error("startIntent", """{"action":"com.evbetra.test.NO_SUCH_ACTION"}"""))
        assertNull(shadowOf(app).nextStartedActivity)

        val viewer = ComponentName("com.evbetra.viewer", "com.evbetra.viewer.Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("https")
            addDataType("application/pdf")
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        result("startIntent", """{"action":"${Intent.ACTION_VIEW}","uri":"https://example.org/plan.pdf","type":"application/pdf"}""")
        val started = shadowOf(app).nextStartedActivity
        assertEquals("https://example.org/plan.pdf", started.data.toString())
        assertEquals("application/pdf", started.type)
    }

    @Test fun installApkRefusesNonApk() {
        getFile("bad.apk").writeText("not an apk")
        assertTrue(error("installApk", """{"apkPath":"bad.apk"}""").startsWith("not-valid-apk"))
    }

    @Test fun showMessageShowsAndRemoves() {
        val root = ioc.resolve<FrameLayout>()
        fun shown() = root.children.filterIsInstance<TextView>().map { it.text.toString() }.toList()
        result("showMessage", """{"message":"Bonjour"}""")
        waitFor { shown() == listOf("Bonjour") }
        result("showMessage", """{"message":""}""")
        waitFor { shown().isEmpty() }
    }

    @Test fun errorsAreAnswered() {
        assertTrue(error("nope").contains("nope"))
        assertTrue(error("ls", """{"dir":"missing"}""").contains("is not a directory"))
        assertTrue(error("zip", """{"sourceDir":"missing"}""").contains("directory"))
        getFile("part/a.txt").apply { parentFile!!.mkdirs() }.writeText("x".repeat(1000))
        result("zip", """{"sourceDir":"part","zipFile":"part.zip"}""")
        getFile("part.zip").run { writeBytes(readBytes().copyOf(40)) }
        assertTrue(error("unzip", """{"zipFile":"part.zip","extractDir":"part"}""").startsWith("unzip error"))
    }
}
