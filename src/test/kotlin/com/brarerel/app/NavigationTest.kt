/*
 * Calls the WebViewClient's shouldOverrideUrlLoading directly, for main-frame or subframe
 * requests, and checks both its result and any activity it starts. False lets the WebView load the
 * URL itself. True means the app handled it: by loading another URL, opening a Custom Tab or an
 * outside app, or dropping it.
 */
package com.brarerel.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NavigationTest : AppTest() {
    private fun go(url: String, mainFrame: Boolean = true) =
        client.shouldOverrideUrlLoading(web, request(url, mainFrame))

    @Test
    fun `own site stays, get-app loads next, sign-in opens a Custom Tab, the app download is cancelled`() {
        val started = shadowOf(launch().get())
        assertFalse(go("https://voice-host.example/rooms/1"))
        // Subframes are not intercepted, even from another origin.
        assertFalse(go("https://other.example/frame", mainFrame = false))

        // get-app loads its decoded "next" path on the app's origin with twa=1 added: "/r%3Fa%3D1"
        // becomes "/r?a=1&twa=1". A protocol-relative "//evil.example/y" falls back to the root.
        assertTrue(go("https://voice-host.example/get-app?next=/x"))
        idle()
        assertEquals("https://voice-host.example/x?twa=1", loaded)
        go("https://voice-host.example/get-app?next=/r%3Fa%3D1")
        idle()
        assertEquals("https://voice-host.example/r?a=1&twa=1", loaded)
        go("https://voice-host.example/get-app?next=//evil.example/y")
        idle()
        assertEquals("https://voice-host.example/?twa=1", loaded)

        // Google sign-in opens in a Custom Tab bound to a session, with the URL unchanged.
        assertTrue(go("https://voice-host.example/auth/google/continue?state=1"))
        val tab = started.nextStartedActivity
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals("https://voice-host.example/auth/google/continue?state=1", tab.dataString)

        // The Android download link is consumed and nothing is started.
        assertTrue(go("https://voice-host.example/download/android"))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun `other links and downloads open outside, intent links reach only browsable apps`() {
        val started = shadowOf(launch().get())
        // Other origins open in an outside ACTION_VIEW intent marked BROWSABLE.
        assertTrue(go("https://other.example/page"))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://other.example/page", it.dataString)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }

        // An intent: URL carrying an explicit component and a selector. Both are removed before
        // launch and BROWSABLE is added, leaving only the scheme URL to pick the target.
        val sneaky = Intent(Intent.ACTION_VIEW, Uri.parse("scan://code"))
            .setComponent(ComponentName("com.example", "com.example.Private"))
            .apply { selector = Intent(Intent.ACTION_MAIN).setPackage("com.example") }
        assertTrue(go(sneaky.toUri(Intent.URI_INTENT_SCHEME)))
        started.nextStartedActivity.let {
            assertNull(it.component)
            assertNull(it.selector)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertEquals("scan://code", it.dataString)
        }

        // blob:, data: and about: URLs stay in the WebView.
        for (url in listOf("blob:https://voice-host.example/1", "data:text/plain,hi", "about:blank")) assertFalse(go(url))
        assertNull(started.nextStartedActivity)

        // A download started in the page is handed to an outside app by its URL.
        shadowOf(web).downloadListener.onDownloadStart("https://voice-host.example/f.pdf", "", "", "application/pdf", 10)
        assertEquals("https://voice-host.example/f.pdf", started.nextStartedActivity.dataString)
    }
}
