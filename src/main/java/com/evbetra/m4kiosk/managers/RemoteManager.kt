package com.evbetra.m4kiosk.managers

import com.evbetra.m4kiosk.helpers.deviceInfo
import com.evbetra.m4kiosk.helpers.getLogger
import com.evbetra.m4kiosk.helpers.nString
import com.evbetra.m4kiosk.webView.callMethod
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant

/**
 * Takes commands from a Supabase backend: signs in anonymously, registers this device in `devices`
 * and runs its pending `actions` through the bridge's method table, writing the results back.
 */
class RemoteManager {

    val logger = getLogger("RemoteManager")

    private var client: SupabaseClient? = null

    // Session status can emit again while a refresh runs; the lock keeps an action from running
    // twice.
    private val refreshMutex = Mutex()

    fun init() {
        logger.info("init")
        val url = configData.nString("supabaseUrl")
        val key = configData.nString("supabaseKey")
        if (url == null || key == null) {
            logger.warn("init no supabaseUrl or supabaseKey")
            return
        }
        val client = createSupabaseClient(url, key) {
            install(Auth)
            install(Postgrest)
        }
        this.client = client
        CoroutineScope(Dispatchers.IO).launch {
            client.auth.sessionStatus.collect(SessionStatusCollector(this@RemoteManager))
        }
    }

    suspend fun refresh() {
        refreshMutex.withLock {
            val client = client ?: return
            try {
                val session = client.auth.currentSessionOrNull()
                if (session == null) {
                    // The Authenticated status that follows calls refresh again.
                    logger.info("refresh signInAnonymously")
                    client.auth.signInAnonymously()
                    return
                }
                val userId = session.user?.id ?: throw Exception("no user in session")
                val devices = client.from("devices")
                val device = devices.select {
                    filter { DeviceDto::userId eq userId }
                }.decodeList<DeviceDto>().firstOrNull() ?: run {
                    logger.info("refresh insert device userId=$userId")
                    devices.insert(DeviceDto(userId = userId, info = deviceInfo.json)) { select() }
                        .decodeSingle<DeviceDto>()
                }
                logger.debug("refresh device id=${device.id}")
                val actions = client.from("actions").select {
                    filter {
                        ActionDto::deviceId eq device.id
                        ActionDto::startedAt isExact null
                    }
                    order("id", Order.ASCENDING)
                }.decodeList<ActionDto>()
                actions.forEach { startAction(client, it) }
            } catch (e: Exception) {
                logger.error("refresh", e)
            }
        }
    }

    private suspend fun startAction(client: SupabaseClient, action: ActionDto) {
        logger.info("startAction id=${action.id} method=${action.method}")
        val actions = client.from("actions")
        actions.update({ ActionDto::startedAt setTo Instant.now().toString() }) {
            filter { ActionDto::id eq action.id }
        }
        // A failing method still gets its row closed, with the error's message as the result.
        val (success, result) = try {
            true to callMethod(action.method, action.args)
        } catch (e: Throwable) {
            logger.error("startAction id=${action.id}", e)
            false to JsonPrimitive(e.message ?: e.toString())
        }
        actions.update({
            ActionDto::endedAt setTo Instant.now().toString()
            ActionDto::success setTo success
            ActionDto::result setTo result
        }) {
            filter { ActionDto::id eq action.id }
        }
    }
}
