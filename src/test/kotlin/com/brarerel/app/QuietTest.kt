/*
 * Checks the app's quiet timer through MainActivity's lifecycle on Robolectric's paused main
 * looper. Hiding the activity starts a 15-second countdown, and when it ends the WebView is paused
 * and the page gets background(true). Showing the activity again before then cancels the
 * countdown. While the page reports a call, no countdown starts; it starts when the page reports
 * idle.
 */
package com.brarerel.app

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class QuietTest : AppTest() {
    @Test
    fun `15 s after the app is hidden the page goes to the background and the WebView pauses, sooner back cancels it`() {
        val controller = launch()
        page("https://voice-host.example/app")
        controller.pause().stop()
        // Ten seconds is under the limit, so the resume below must cancel the pending timer;
        // otherwise the twenty seconds after it would fire it.
        idleFor(10_000)
        controller.restart().resume()
        idleFor(20_000)
        assertFalse(shadowOf(web).wasOnPauseCalled())
        assertEquals("false", command("background"))

        controller.pause().stop()
        // Fourteen seconds and then one more bracket the limit: nothing has happened at 14 s, and
        // the pause lands at 15 s.
        idleFor(14_000)
        assertFalse(shadowOf(web).wasOnPauseCalled())
        idleFor(1_000)
        assertTrue(shadowOf(web).wasOnPauseCalled())
        assertEquals("true", command("background"))
    }

    @Test
    fun `during a call nothing goes quiet, and the timer starts when the call ends`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = launch()
        page("https://voice-host.example/app")
        bridge.callState("""{"state":"in-call","roomId":"7"}""")
        idle()
        controller.pause().stop()
        idleFor(60_000)
        assertFalse(shadowOf(web).wasOnPauseCalled())

        bridge.callState("""{"state":"idle"}""")
        idle()
        idleFor(15_000)
        assertTrue(shadowOf(web).wasOnPauseCalled())
    }
}
