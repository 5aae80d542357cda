/*
 * Watches page loads in a CustomWebView and rewrites HTML pages as they arrive. Every page start
 * and finish calls idleReset, and every finish also evaluates the m4kControl.js asset on the main
 * thread. shouldInterceptRequest passes each request to intercept. For plain GET http(s) requests,
 * intercept fetches the resource itself, sending the web view's headers and cookies and storing
 * returned cookies in CookieManager. For a 2xx text/html answer it splices the web view's
 * scriptToInject into the page through injectScript; whenever intercept yields null, the default
 * handling lets the web view load the resource normally.
 */
package com.evbetra.m4kiosk.webView

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evbetra.m4kiosk.helpers.readAsset
import com.evbetra.m4kiosk.managers.idleReset
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CustomWebViewClient(val webView: CustomWebView): WebViewClient() {

    val logger = webView.logger

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        logger.info("onPageStarted $webView $url")
        idleReset()
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        logger.info("onPageFinished $webView $url")
        idleReset()
        // The script is evaluated after every finished load, so it runs again on each navigation;
        // Dispatchers.Main keeps eval on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val m4kControlJs = readAsset("m4kControl.js")
            logger.debug("inject m4kControl.js ${m4kControlJs.length}")
            webView.eval(m4kControlJs)
        }
    }

    /**
     * Returns html with scriptToInject spliced in once, or the unchanged html on any exception.
     * Example: for "<html><head lang=x><title>" the "<head" match is at 6 and the next ">" at 18,
     * so the script goes in at index 19, right before "<title>".
     */
    private fun injectScript(html: String): String {
        var res = html
        try {
            logger.debug("injectScript($html)")
            // after the opening <head ...> tag, else before </head>, else at the very start
            var injectIndex = html.indexOf("<head", ignoreCase = true).takeIf { it > 0 }
                ?.let { html.indexOf(">", it) + 1 }
                ?: html.indexOf("</head", ignoreCase = true).takeIf { it > 0 }
            // With neither tag found, the script is prepended at index 0.
            injectIndex = injectIndex ?: 0
            logger.debug("injectScript injectIndex=$injectIndex")
            res = html.substring(0, injectIndex) + webView.scriptToInject + html.substring(injectIndex)
            logger.debug("injectScript htmlInjected=$res")
        }
        catch(ex: Exception) {
            logger.error("injectScript", ex)
            res = html
        }
        return res
    }

    /**
     * Returns a replacement response or null, and null makes the web view fetch the resource
     * itself: for non-GET methods, non-http(s) schemes such as data: or file:, non-2xx codes,
     * non-HTML content and any exception.
     */
    private fun intercept(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        val method = request.method.uppercase()
        logger.debug("intercept $method ${request.url}")
        var res: WebResourceResponse? = null
        if (method != "GET") return res
        val url = request.url.toString()
        if (url.startsWith("https://") || url.startsWith("http://")) {
            logger.debug("intercept start $method $url")
            val con = URL(url).openConnection() as HttpURLConnection
            var stream: InputStream? = null
            try {
                con.requestMethod = "GET"
                con.connectTimeout = 15_000
                con.readTimeout = 15_000
                // the web view's own headers and cookies go with the refetch, and its cookies come back
                request.requestHeaders.forEach { (name, value) -> con.setRequestProperty(name, value) }
                CookieManager.getInstance().getCookie(url)?.let { con.setRequestProperty("Cookie", it) }
                // Reading responseCode sends the request, so headers and cookies have to be set
                // before this line.
                val responseCode = con.responseCode
                // Cookies are stored under con.url, which after a followed redirect is the final
                // URL rather than the requested one.
                con.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
                    .forEach { CookieManager.getInstance().setCookie(con.url.toString(), it) }
                logger.debug("intercept responseCode=$responseCode")
                if (responseCode !in 200..299) return res
                val contentType = con.contentType
                logger.debug("intercept contentType=${contentType}")
                // startsWith also accepts values such as "text/html; charset=utf-8"; a null
                // content type throws and ends in the catch with a null result.
                if (!contentType!!.startsWith("text/html")) return res
                stream = con.inputStream
                // The body is read as UTF-8, and the replacement below is encoded and declared as
                // UTF-8 as well, so the two agree.
                var html = stream!!.bufferedReader(Charsets.UTF_8).readText()
                logger.debug("intercept html=$html")
                html = injectScript(html)
                res = WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    ByteArrayInputStream(html.toByteArray(Charsets.UTF_8))
                )
            }
            catch(ex: Exception) {
                logger.error("intercept", ex)
                res = null
            }
            finally {
                // Runs on every path, including the early returns for non-2xx and non-HTML
                // answers.
                stream?.close()
                con.disconnect()
            }
        }
        return res
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        val res = intercept(view, request)
        return res ?: super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        logger.error("Received Error $webView ${request?.url}", error)
    }
}
