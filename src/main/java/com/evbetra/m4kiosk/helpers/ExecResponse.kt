/*
 * Holds the result of one command and serialises it to JSON.
 */
package com.evbetra.m4kiosk.helpers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class ExecResponse(val cmd: String, val out: String, val err: String, val code: Number) {
    fun toJson(): JsonObject = buildJsonObject {
        put("cmd", cmd)
        put("out", out)
        put("err", err)
        put("code", code)
    }
    /**
     * This uses Number equality, so it is true only for an Int zero, which is what exec supplies.
     */
    val success get() = code == 0
}
