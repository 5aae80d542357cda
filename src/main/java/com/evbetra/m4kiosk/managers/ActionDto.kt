package com.evbetra.m4kiosk.managers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A row of the `actions` table: a bridge method queued for a device, with the times and outcome
 * written back once it has run.
 */
@Serializable
data class ActionDto(
    val id: Long,
    @SerialName("device_id") val deviceId: Long,
    val method: String,
    val args: JsonObject,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    val success: Boolean? = null,
    val result: JsonElement? = null,
)
