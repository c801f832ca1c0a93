/*
 * Queues JSON POST requests to paths resolved by Site.url and runs them on one background thread,
 * then reports success through an optional callback on the main thread. The cookie is read on the
 * calling thread before the request is queued, so a cookie change made after post returns does not
 * affect that request.
 */
package com.brarerel.app

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

// Fire-and-report JSON POSTs to the site, carrying the WebView's cookies.
object ServerApi {

    /**
     * A single thread means requests run one at a time, in the order post was called.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun post(path: String, body: JSONObject? = null, done: ((ok: Boolean) -> Unit)? = null) {
        val cookie = try {
            CookieManager.getInstance().getCookie(Site.base)
        } catch (e: Exception) {
            null
        }
        executor.execute {
            val ok = try {
                val connection = (URL(Site.url(path)).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", Site.userAgentTag)
                    if (cookie != null) setRequestProperty("Cookie", cookie)
                    doOutput = true
                }
                val code = try {
                    // A null body is sent as an empty JSON object, {}.
                    connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
                // Any status outside 2xx, or any exception such as a connect or read timeout after
                // 10 seconds, reports false.
                code in 200..299
            } catch (e: Exception) {
                false
            }
            if (done != null) main.post { done(ok) }
        }
    }
}
