// A stand-in for the Supabase backend, for tests and the start example. It listens on loopback
// only (127.0.0.1, a random port) and keeps its users, tokens and tables in memory. It serves what
// RemoteManager's supabase-kt calls use: anonymous sign-in (POST /auth/v1/signup), session refresh
// (POST /auth/v1/token?grant_type=refresh_token), and PostgREST reads, inserts and updates under
// /rest/v1 with the eq and is.null filters and order. Every answer is computed from its state.
package stubs.supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

/**
 * Requests are handled one at a time under this object's lock; tests that read or seed [tables]
 * while the app runs synchronize on the stand-in too.
 */
class SupabaseStandIn(val key: String = "stand-in-key") {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Table name to rows; a missing table reads as empty. */
    val tables: MutableMap<String, MutableList<JsonObject>> = mutableMapOf()

    /** User id to user object. */
    val users: MutableMap<String, JsonObject> = mutableMapOf()

    /** Each request as "METHOD path?query", in arrival order. */
    val requests: MutableList<String> = mutableListOf()

    /** Lifetime of issued access tokens, in seconds. */
    var expiresIn = 3600L

    private val accessTokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** Adds a row, giving it the next id when it has none, as a POST does. */
    @Synchronized
    fun insert(table: String, row: JsonObject): JsonObject {
        val rows = tables.getOrPut(table) { mutableListOf() }
        val id = row["id"]
        val stored = if (id == null || id == JsonNull) {
            val nextId = (rows.mapNotNull { it["id"]?.jsonPrimitive?.longOrNull }.maxOrNull() ?: 0) + 1
            JsonObject(row + ("id" to JsonPrimitive(nextId)))
        } else row
        rows.add(stored)
        return stored
    }

    private class Reply(val status: Int, val body: JsonElement?)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath
            requests.add(exchange.requestMethod + " " + path + (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""))
            when {
                exchange.requestHeaders.getFirst("apikey") != key -> failure(401, "invalid apikey")
                path.startsWith("/auth/v1/") -> auth(exchange, path.removePrefix("/auth/v1/"))
                path.startsWith("/rest/v1/") -> rest(exchange, path.removePrefix("/rest/v1/"))
                else -> failure(404, "not found")
            }
        } catch (e: Exception) {
            failure(400, e.message ?: e.toString())
        }
        val bytes = reply.body?.let { Json.encodeToString(JsonElement.serializer(), it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    // Errors in the shapes that supabase-kt decodes: GoTrue's {code, error_code, msg} under /auth,
    // PostgREST's {code, message, details, hint} elsewhere.
    private fun failure(status: Int, message: String) = Reply(status, buildJsonObject {
        put("code", status)
        put("error_code", "stand_in_error")
        put("msg", message)
    })

    private fun restFailure(status: Int, message: String) = Reply(status, buildJsonObject {
        put("code", "PGRST$status")
        put("message", message)
        put("details", JsonNull)
        put("hint", JsonNull)
    })

    private fun body(exchange: HttpExchange): JsonElement? =
        exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) }

    private fun query(exchange: HttpExchange): List<Pair<String, String>> =
        exchange.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.map {
            val (name, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        } ?: emptyList()

    private fun auth(exchange: HttpExchange, path: String): Reply = when {
        // Anonymous sign-in: a sign-up without email or phone.
        exchange.requestMethod == "POST" && path == "signup" -> {
            val id = UUID.randomUUID().toString()
            users[id] = buildJsonObject {
                put("id", id)
                put("aud", "authenticated")
                put("role", "authenticated")
                put("is_anonymous", true)
                put("created_at", Instant.now().toString())
            }
            session(id)
        }
        exchange.requestMethod == "POST" && path == "token" -> {
            val grantType = query(exchange).firstOrNull { it.first == "grant_type" }?.second
            val token = body(exchange)?.jsonObject?.get("refresh_token")?.jsonPrimitive?.contentOrNull
            val userId = refreshTokens.remove(token)
            if (grantType != "refresh_token" || userId == null) failure(400, "invalid refresh token")
            else session(userId)
        }
        else -> failure(404, "not found")
    }

    private fun session(userId: String): Reply {
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        accessTokens[accessToken] = userId
        refreshTokens[refreshToken] = userId
        return Reply(200, buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "bearer")
            put("expires_in", expiresIn)
            put("expires_at", Instant.now().epochSecond + expiresIn)
            put("refresh_token", refreshToken)
            put("user", users.getValue(userId))
        })
    }

    private fun rest(exchange: HttpExchange, table: String): Reply {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer != key && bearer !in accessTokens) return restFailure(401, "invalid token")
        val params = query(exchange)
        val representation = exchange.requestHeaders["Prefer"].orEmpty()
            .flatMap { it.split(",") }.any { it.trim() == "return=representation" }
        // Any table name is served and created empty; real PostgREST answers an unknown table with
        // an error.
        val rows = tables.getOrPut(table) { mutableListOf() }
        // Parameters other than select, columns and order are filters: col=eq.value or col=is.null.
        val filters = params.filter { it.first !in listOf("select", "columns", "order") }
        // Real PostgREST also accepts column lists here.
        if (params.any { it.first == "select" && it.second != "*" }) return restFailure(400, "only select=* is served")
        // Other PostgREST operators, such as gt or in, fail here with 400.
        filters.firstOrNull { !it.second.startsWith("eq.") && it.second != "is.null" }
            ?.let { return restFailure(400, "filter not served: ${it.first}=${it.second}") }
        val matching = rows.indices.filter { i -> filters.all { (name, value) -> matches(rows[i], name, value) } }
        return when (exchange.requestMethod) {
            "GET" -> Reply(200, JsonArray(order(matching.map { rows[it] }, params)))
            "POST" -> {
                val body = body(exchange)
                // columns=a,b names the keys of each posted object that are inserted.
                val columns = params.firstOrNull { it.first == "columns" }?.second?.split(",")
                val inserted = (if (body is JsonArray) body.map { it.jsonObject } else listOf(body!!.jsonObject))
                    .map { row -> insert(table, if (columns == null) row else JsonObject(row.filterKeys { it in columns })) }
                Reply(201, if (representation) JsonArray(inserted) else null)
            }
            "PATCH" -> {
                val changes = body(exchange)!!.jsonObject
                matching.forEach { rows[it] = JsonObject(rows[it] + changes) }
                if (representation) Reply(200, JsonArray(matching.map { rows[it] })) else Reply(204, null)
            }
            else -> restFailure(405, "method not allowed")
        }
    }

    private fun matches(row: JsonObject, name: String, value: String): Boolean =
        if (value == "is.null") row[name] == null || row[name] == JsonNull
        else (row[name] as? JsonPrimitive)?.contentOrNull == value.removePrefix("eq.")

    // order=col.asc or col.desc, optionally followed by .nullsfirst or .nullslast (ignored).
    private fun order(rows: List<JsonObject>, params: List<Pair<String, String>>): List<JsonObject> {
        val order = params.firstOrNull { it.first == "order" }?.second ?: return rows
        val (column, direction) = (order.split(".") + "asc").take(2)
        // Nulls sort first ascending and last descending, the reverse of PostgreSQL's defaults.
        val sorted = rows.sortedWith(compareBy(
            { (it[column] as? JsonPrimitive)?.longOrNull },
            { (it[column] as? JsonPrimitive)?.contentOrNull },
        ))
        return if (direction == "desc") sorted.reversed() else sorted
    }
}
