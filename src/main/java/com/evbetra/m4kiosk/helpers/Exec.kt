/*
 * Runs a command, waits for it to finish and returns its stdout, stderr and exit code. su and sh
 * are shorthands for exec with root turned on or off.
 */
package com.evbetra.m4kiosk.helpers

import java.io.DataOutputStream

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun su (cmd: String): ExecResponse = exec(cmd, true)

suspend fun sh (cmd: String): ExecResponse = exec(cmd, false)

suspend fun exec(cmd: String, root: Boolean = false): ExecResponse = withContext(
    Dispatchers.IO) {
    val logger = getLogger("exec")
    logger.debug("cmd=$cmd root=$root")
    val process: Process
    // The command is written to su's stdin and followed by exit, so the root shell ends and its
    // output streams reach end of input.
    if (root) {
        process = Runtime.getRuntime().exec("su")
        val os = DataOutputStream(process.outputStream)
        os.writeBytes("$cmd\n")
        os.writeBytes("exit\n")
        os.flush()
    } else {
        // Runtime.exec splits this string on whitespace, with no shell quoting or pipes.
        process = Runtime.getRuntime().exec(cmd)
    }
    logger.debug("read" )
    // Stderr is read beside stdout, so a process filling the stderr buffer first does not stall.
    val errRead = async { process.errorStream.bufferedReader(Charsets.UTF_8).readText() }
    val out: String = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
    val err: String = errRead.await()
    process.waitFor()
    val code = process.exitValue()
    process.destroy()
    logger.debug("cmd=$cmd; root=$root; out=$out; err=$err; code=$code")
    ExecResponse(cmd, out, err, code)
}
