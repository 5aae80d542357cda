/*
 * Gathers a snapshot of device details in the constructor and exposes them both as nullable fields
 * and as a JSON object. Each probe runs in its own try block, so one that fails leaves only its
 * own field null and the others are still filled.
 */
package com.evbetra.m4kiosk.helpers

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager

import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteOrder

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeviceInfo {
    var webView: String? = null
    var software: String? = null
    var ip: String? = null
    var width: Int? = null
    var height: Int? = null
    var storage: String? = null
    var model: String? = null
    var architecture: String? = null
    var os: String? = null
    var sdk: String? = null

    /**
     * Values are read only here, once per instance, and json reports whatever the fields hold at
     * the time it is read.
     */
    init {
        val context = getContext()
        try {
            webView = context.packageManager.getPackageInfo("com.android.webview", 0).versionName
        } catch (_: Exception) {}
        try {
            software = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {}
        try {
            val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var ip = manager.connectionInfo.ipAddress
            // WifiManager reports the address in little-endian order
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) ip = Integer.reverseBytes(ip)
            this.ip = InetAddress.getByAddress(BigInteger.valueOf(ip.toLong()).toByteArray()).hostAddress
        } catch (_: Exception) {}
        try {
            val metrics = DisplayMetrics()
            val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            manager.defaultDisplay.getMetrics(metrics)
            width = metrics.widthPixels
            height = metrics.heightPixels
        } catch (_: Exception) {}
        try {
            val stat = StatFs(context.dataDir.path)
            val block = stat.blockSizeLong
            val count = stat.blockCountLong
            // This is the total size of the partition that holds the data directory, rounded down
            // to whole GiB. For example, 25,000,000 blocks of 4096 bytes make 102.4e9 bytes, which
            // gives "95Go".
            storage = "${count * block / (1024 * 1024 * 1024)}Go";
        } catch (_: Exception) {}
        try {
            model = Build.MODEL
        } catch (_: Exception) {}
        try {
            val abis = Build.SUPPORTED_ABIS
            architecture = abis.joinToString(";")
        } catch (_: Exception) {}
        try {
            // There is no separator, so release 13 becomes "Android13".
            os = "Android" + Build.VERSION.RELEASE
            sdk = Build.VERSION.SDK_INT.toString()
        } catch (_: Exception) {}
    }

    /**
     * The object is rebuilt on each access, and null fields are written as JSON null rather than
     * left out.
     */
    val json get() = buildJsonObject {
        put("webView", webView)
        put("software", software)
        put("os", os)
        put("sdk", sdk)
        put("ip", ip)
        put("width", width)
        put("height", height)
        put("storage", storage)
        put("model", model)
        put("architecture", architecture)
    }
}
