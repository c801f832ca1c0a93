/*
 * Plays the WebView engine losing its render process during a call and checks the app's recovery
 * through its WebViewClient. The old WebView is destroyed and a new one takes its place in
 * webContainer. The new one loads the app path, and the call state is cleared and CallService
 * stopped.
 */
package com.brarerel.app

import android.Manifest
import android.view.View
import android.webkit.RenderProcessGoneDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RenderGoneTest : AppTest() {
    @Test
    fun `a gone render process rebuilds the WebView, loads the app, and ends the call that ran in it`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch().get()
        page("https://voice-host.example/rooms/1")
        bridge.callState("""{"state":"in-call","peers":["ann"]}""")
        idle()
        assertTrue(WebViewHolder.inCall)
        val old = web

        // Returning true tells the WebView engine that the app has dealt with the loss; false
        // would let the engine end the app's process.
        assertTrue(client.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertNotSame(old, web)
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertSame(activity.findViewById<View>(R.id.webContainer), web.parent)
        assertEquals("https://voice-host.example/app", loaded)
        assertFalse(WebViewHolder.inCall)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
