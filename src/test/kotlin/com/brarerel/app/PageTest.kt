/*
 * Checks what MainActivity does around the page by driving the activity, the WebView shadow, the
 * WebViewClient and the bridge directly. Covers back handling, incoming links and actions, offline
 * handling and setTheme.
 */
package com.brarerel.app

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What MainActivity does around the page: back, links and actions, offline, theme. */
class PageTest : AppTest() {
    @Test
    fun `back goes back in the page history, else the task moves back and the activity stays`() {
        val activity = launch().get()
        // With history the back press goes back in the page; without it the task moves back while
        // the activity stays alive.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `links and actions load only the own site`() {
        // A launch link to another origin is replaced by the start page.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")))
        assertEquals("https://voice-host.example/", loaded)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://voice-host.example/r/5")))
        assertEquals("https://voice-host.example/r/5", loaded)
        // ACTION_OPEN_URL resolves a relative path against the app's origin and ignores other
        // origins. ACTION_SHOW_CALL loads nothing.
        controller.newIntent(Intent(MainActivity.ACTION_OPEN_URL).putExtra(MainActivity.EXTRA_URL, "/settings"))
        assertEquals("https://voice-host.example/settings", loaded)
        controller.newIntent(Intent(MainActivity.ACTION_OPEN_URL).putExtra(MainActivity.EXTRA_URL, "https://voice-host.example/a"))
        assertEquals("https://voice-host.example/a", loaded)
        controller.newIntent(Intent(MainActivity.ACTION_OPEN_URL).putExtra(MainActivity.EXTRA_URL, "https://evil.example/a"))
        controller.newIntent(Intent(MainActivity.ACTION_SHOW_CALL))
        assertEquals("https://voice-host.example/a", loaded)
    }

    @Test
    fun `a main-frame error or a 5xx shows the offline view, a 4xx page still shows, Retry reloads`() {
        val activity = launch().get()
        val offline = activity.findViewById<View>(R.id.offline)
        val url = "https://voice-host.example/"
        // Builds a response with just the status code under test, for the start URL, as a
        // main-frame or subframe request.
        fun http(code: Int, mainFrame: Boolean = true) = client.onReceivedHttpError(
            web, request(url, mainFrame), WebResourceResponse("text/html", "utf-8", code, "x", emptyMap(), null)
        )
        // A 404 before the page finishes leaves the page shown and hides the loading view.
        http(404)
        page(url)
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        // A subframe 503 is ignored, while a main-frame 503 shows the offline view.
        http(503, mainFrame = false)
        assertEquals(View.GONE, offline.visibility)
        http(503)
        assertEquals(View.VISIBLE, offline.visibility)

        activity.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)

        // A network error such as a failed host lookup also shows the offline view.
        client.onReceivedError(web, request(url), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals(View.VISIBLE, offline.visibility)
    }

    @Test
    fun `the page's setTheme sets the backgrounds and the bars, another origin's does nothing`() {
        val activity = launch().get()
        val root = activity.findViewById<View>(R.id.root)
        val bars = WindowCompat.getInsetsController(activity.window, root)
        // Throws if the root's background is not a ColorDrawable.
        fun background() = (root.background as ColorDrawable).color
        page("https://voice-host.example/app")
        // setTheme(true) sets its background color and dark-content bars; setTheme(false) sets the
        // other color and light-content bars.
        bridge.setTheme(true)
        idle()
        assertEquals(0xFF0B0E1A.toInt(), background())
        assertFalse(bars.isAppearanceLightStatusBars)
        bridge.setTheme(false)
        idle()
        assertEquals(0xFFF3F5FB.toInt(), background())
        assertTrue(bars.isAppearanceLightNavigationBars)

        // From another origin setTheme changes nothing.
        page("https://evil.example/")
        bridge.setTheme(true)
        idle()
        assertEquals(0xFFF3F5FB.toInt(), background())
    }
}
