package com.evbetra.m4kiosk.managers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A row of the `devices` table: one per signed-in user; id is null until the backend assigns it.
 */
@Serializable
data class DeviceDto(
    val id: Long? = null,
    @SerialName("user_id") val userId: String,
    val info: JsonObject,
)
