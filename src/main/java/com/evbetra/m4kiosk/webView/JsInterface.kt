package com.evbetra.m4kiosk.webView

import android.webkit.JavascriptInterface
import com.evbetra.m4kiosk.helpers.ImageResizeOptions
import com.evbetra.m4kiosk.helpers.IntentOptions
import com.evbetra.m4kiosk.helpers.LOG_INFO
import com.evbetra.m4kiosk.helpers.anyToJson
import com.evbetra.m4kiosk.helpers.copyAssets
import com.evbetra.m4kiosk.helpers.cp
import com.evbetra.m4kiosk.helpers.deviceInfo
import com.evbetra.m4kiosk.helpers.download
import com.evbetra.m4kiosk.helpers.emptyJsonObject
import com.evbetra.m4kiosk.helpers.getFileInfo
import com.evbetra.m4kiosk.helpers.getInstalledPackageNames
import com.evbetra.m4kiosk.helpers.getLogger
import com.evbetra.m4kiosk.helpers.getPackageInfo
import com.evbetra.m4kiosk.helpers.imageResize
import com.evbetra.m4kiosk.helpers.installApk
import com.evbetra.m4kiosk.helpers.ioc
import com.evbetra.m4kiosk.helpers.log
import com.evbetra.m4kiosk.helpers.ls
import com.evbetra.m4kiosk.helpers.mkdir
import com.evbetra.m4kiosk.helpers.mv
import com.evbetra.m4kiosk.helpers.nArray
import com.evbetra.m4kiosk.helpers.nBoolean
import com.evbetra.m4kiosk.helpers.nObject
import com.evbetra.m4kiosk.helpers.nString
import com.evbetra.m4kiosk.helpers.parseJsonObject
import com.evbetra.m4kiosk.helpers.pdfToImages
import com.evbetra.m4kiosk.helpers.rElement
import com.evbetra.m4kiosk.helpers.rObject
import com.evbetra.m4kiosk.helpers.rString
import com.evbetra.m4kiosk.helpers.read
import com.evbetra.m4kiosk.helpers.rm
import com.evbetra.m4kiosk.helpers.sh
import com.evbetra.m4kiosk.helpers.showMessage
import com.evbetra.m4kiosk.helpers.startIntent
import com.evbetra.m4kiosk.helpers.su
import com.evbetra.m4kiosk.helpers.toJson
import com.evbetra.m4kiosk.helpers.toJsonString
import com.evbetra.m4kiosk.helpers.toStringList
import com.evbetra.m4kiosk.helpers.unzip
import com.evbetra.m4kiosk.helpers.write
import com.evbetra.m4kiosk.helpers.zip
import com.evbetra.m4kiosk.kiosk.delayAutoRestart
import com.evbetra.m4kiosk.kiosk.openAutoStart
import com.evbetra.m4kiosk.managers.AppManager
import com.evbetra.m4kiosk.managers.config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private val optionsJson = Json { ignoreUnknownKeys = true }

private fun resizeOptions(args: JsonObject): ImageResizeOptions =
    optionsJson.decodeFromJsonElement(ImageResizeOptions.serializer(), args.nObject("options") ?: emptyJsonObject)

/**
 * Runs one bridge method with its arguments, named as the helper's parameters; throws on error.
 */
suspend fun callMethod(method: String, args: JsonObject): JsonElement = anyToJson(when (method) {
    "data" -> config.data
    "get" -> config[args.rString("key")]
    "set" -> config.set(args.rString("key"), args.rElement("value"))
    "merge" -> config.merge(args.rObject("changes"))
    "replace" -> config.replace(args.rObject("values"))
    "clear" -> config.clear()
    "save" -> config.save()
    "load" -> config.load()
    "fileInfo" -> getFileInfo(args.rString("file")).toJson()
    "mkdir" -> mkdir(args.rString("file"))
    "ls" -> ls(args.rString("dir"), args.nBoolean("recursive") ?: false)
    "cp" -> cp(args.rString("from"), args.rString("to"))
    "mv" -> mv(args.rString("from"), args.rString("to"))
    "rm" -> rm(args.rString("path"))
    "read" -> read(args.rString("path"), args.nString("encoding") ?: "utf8")
    "write" -> write(args.rString("file"), args.rString("content"), args.nString("encoding") ?: "utf8",
        args.nBoolean("append") ?: false)
    "copyAssets" -> copyAssets(args.nString("path") ?: "")
    "download" -> download(args.rString("url"), args.rString("dest"))
    "zip" -> zip(args.rString("sourceDir"), args.nString("zipFile"), args.nBoolean("uncompressed") ?: false)
    "unzip" -> unzip(args.rString("zipFile"), args.nString("extractDir"))
    "sh" -> sh(args.rString("cmd")).toJson()
    "su" -> su(args.rString("cmd")).toJson()
    "info" -> deviceInfo.json
    "restart" -> ioc.resolve<AppManager>().restart()
    "exit" -> ioc.resolve<AppManager>().exit()
    "reboot" -> ioc.resolve<AppManager>().reboot()
    "reload" -> webViewsReload()
    "showConfig" -> showConfig()
    "showMessage" -> showMessage(args.rString("message"))
    "log" -> log(args.nString("tag") ?: "page", args.nString("level") ?: LOG_INFO, args.rString("message"), args["data"])
    "installedPackages" -> getInstalledPackageNames()
    "packageInfo" -> getPackageInfo(args.rString("packageName"))
    "startIntent" -> {
        delayAutoRestart()
        startIntent(IntentOptions(args))
    }
    "installApk" -> installApk(args.rString("apkPath"))
    "pdfToImages" -> pdfToImages(args.rString("path"), args.nArray("pages")?.toStringList(), resizeOptions(args))
        .map { it.toJson() }
    "resize" -> imageResize(args.rString("path"), resizeOptions(args))
    "openAutoStart" -> {
        delayAutoRestart()
        openAutoStart()
    }
    else -> throw Exception("unknown-method: $method")
})

/**
 * The _m4k object of the pages: m4k.js calls it, and the answer goes back to m4k._answer.
 */
class JsInterface(private val webView: CustomWebView) {
    private val logger = getLogger("JsInterface")

    @JavascriptInterface
    fun call(id: String, method: String, args: String) {
        logger.debug("call id=$id method=$method")
        CoroutineScope(Dispatchers.IO).launch {
            val answer = try {
                "null, " + callMethod(method, args.parseJsonObject()).toJsonString()
            } catch (e: Throwable) {
                logger.error("call $method", e)
                (e.message ?: e.toString()).toJson().toJsonString() + ", null"
            }
            webView.eval("m4k._answer(${id.toJson().toJsonString()}, $answer)")
        }
    }
}
