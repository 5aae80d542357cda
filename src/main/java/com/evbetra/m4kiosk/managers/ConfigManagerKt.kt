/*
 * Top-level shortcuts to the shared ConfigManager and its current data.
 */
@file:JvmName("ConfigManagerKt")

package com.evbetra.m4kiosk.managers

import kotlinx.serialization.json.JsonObject

val config: ConfigManager get() = ConfigManager.getInstance()
val configData: JsonObject get() = config.data
