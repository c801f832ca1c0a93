/*
 * Checks LocalUi's store against a local server that plays the site, calling
 * shouldInterceptRequest on the WebViewClient and on the service worker client directly. The app
 * shell is fetched once per session cookie. It is then served from the store and moves startPath
 * from the root to /app. Versioned assets are stored on first fetch, while fonts are stored only
 * after a background fetch. The notification's decline posts with the WebView's cookie. Fetch
 * counts come from the server's request log.
 */
package com.brarerel.app

import android.content.Intent
import android.webkit.CookieManager
import host.ShadowServiceWorkerController
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** LocalUi's store of the app shell, front-end assets and fonts, and the decline post, against the site's stand-in. */
class SiteDataTest : SiteTest() {
    /**
     * The server's log entry for a shell fetch, as method, host and path.
     */
    private val shellFetch = "GET voice-host.example/app"

    /**
     * Sets the session cookie, in the WebView's cookie jar, that the stored shell belongs to.
     */
    private fun session(sid: String) = CookieManager.getInstance().setCookie(Site.base, "c9m_sid=$sid")

    private fun intercept(url: String, mainFrame: Boolean = false) =
        client.shouldInterceptRequest(web, request(url, mainFrame))

    @Test
    fun `the shell is stored per session and served from the store, and a redirect forgets it`() {
        file("app.html", "<html>shell</html>")
        file("sessions.txt", "s1\n")
        launch()
        session("s1")
        // No shell is stored for this session yet, so the app starts at the root path.
        assertEquals("/", LocalUi.startPath())
        page("https://voice-host.example/app")
        // Loading the app page stores the shell in the background; startPath turns to /app once it
        // lands, after exactly one fetch.
        await("the stored shell") { LocalUi.startPath() == "/app" }
        assertEquals(1, requested(shellFetch))

        val served = intercept("https://voice-host.example/app", mainFrame = true)!!
        assertEquals("<html>shell</html>", served.data.readBytes().decodeToString())
        // A request through the service worker client that accepts HTML gets the same stored
        // shell.
        val worker = ShadowServiceWorkerController.client!!.shouldInterceptRequest(
            request("https://voice-host.example/app", mainFrame = false, headers = mapOf("Accept" to "text/html")))
        assertEquals("<html>shell</html>", worker!!.data.readBytes().decodeToString())

        // The two serves refresh the shell for the next visit; one fetch runs at a time.
        await("the refreshes") {
            (LocalUi::class.java.getDeclaredField("shellRefresh").apply { isAccessible = true }.get(null) as Future<*>).isDone
        }
        // Under a new session the stored shell belongs to s1, so startPath is back at the root.
        session("s2")
        assertEquals("/", LocalUi.startPath())
        page("https://voice-host.example/app")
        // Loading the page under s2 makes the store forget the shell: once that lands, even
        // switching back to s1 gives the root path.
        await("the forgotten shell") {
            session("s1")
            LocalUi.startPath() == "/"
        }
    }

    @Test
    fun `a versioned asset is fetched once and then served from the store, an unversioned one is left to the network`() {
        file("js/app.js", "console.log(1)")
        launch()
        val url = "https://voice-host.example/js/app.js?v=7"
        // The same versioned URL read twice gives the same text with one fetch, so the second read
        // came from the store.
        assertEquals("console.log(1)", intercept(url)!!.data.readBytes().decodeToString())
        assertEquals("console.log(1)", intercept(url)!!.data.readBytes().decodeToString())
        assertEquals(1, requested("GET voice-host.example/js/app.js?v=7"))
        // Without a version query the request is not intercepted, and null leaves it to the
        // WebView's own network.
        assertNull(intercept("https://voice-host.example/js/app.js"))
    }

    @Test
    fun `a font is left to the network while the store fills, then served from the store with CORS`() {
        file("fonts.googleapis.com/css2", "@font-face{}")
        launch()
        val url = "https://fonts.googleapis.com/css2?family=Inter"
        // The first request is not held up: null lets the network serve it while the app fetches
        // the stylesheet itself.
        assertNull(intercept(url))
        await("the stored stylesheet") { requested("GET fonts.googleapis.com/css2?family=Inter") == 1 }
        // The store can fill after the server has logged the fetch, so this polls until the
        // request is intercepted.
        await("the store") { intercept(url) != null }
        val served = intercept(url)!!
        assertEquals("text/css", served.mimeType)
        // The wildcard CORS header lets the page read the stored stylesheet across origins.
        assertEquals("*", served.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("@font-face{}", served.data.readBytes().decodeToString())
    }

    @Test
    fun `the notification's decline posts to the site with the WebView's cookie`() {
        launch()
        session("s1")
        // The decline reaches CallActionReceiver as the broadcast of the notification's action
        // would, carrying the call id.
        app.sendBroadcast(Intent(app, CallActionReceiver::class.java)
            .setAction(CallActionReceiver.ACTION_DECLINE).putExtra(CallActionReceiver.EXTRA_CALL_ID, "c7"))
        idle()
        await("the decline") { site.posts.isNotEmpty() }
        // Exactly one post, to the call's decline path, with the cookie set for the site.
        val post = site.posts.single()
        assertEquals("/api/calls/c7/decline", post.path)
        assertEquals("c9m_sid=s1", post.cookie)
    }
}
