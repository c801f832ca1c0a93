/*
 * Starts MainActivity through the package's launcher intent and follows the start page through the
 * loading view, the offline view after a timeout, and Retry.
 */
package com.brarerel.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun `launch asks for the start page, shows the offline view after the timeout, and Retry loads again`() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val activity = launch(launcher).get()
        val loading = activity.findViewById<View>(R.id.loading)
        val offline = activity.findViewById<View>(R.id.offline)
        assertEquals("https://voice-host.example/", loaded)
        assertEquals(View.VISIBLE, loading.visibility)

        // The offline timeout lies between 19 and 20 seconds after launch: it is still hidden at
        // 19 000 ms and shown at 20 000 ms.
        idleFor(19_000)
        assertEquals(View.GONE, offline.visibility)
        idleFor(1_000)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, loading.visibility)

        // Retry swaps the offline view back to loading and reloads the WebView exactly once.
        activity.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }
}
