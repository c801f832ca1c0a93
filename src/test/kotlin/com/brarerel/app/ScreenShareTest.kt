package com.brarerel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreenShareTest : AppTest() {
    @Test
    fun `the page's screen share asks for consent only in a live call, and the consent reaches CallService`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch().get()
        page("https://voice-host.example/app")
        bridge.startScreenShare()
        idle()
        assertEquals("\"denied\"", command("screenShare"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        bridge.callState("""{"state":"in-call","roomId":"9","video":true}""")
        idle()
        runCallService()
        bridge.startScreenShare()
        idle()
        val refused = shadowOf(activity).nextStartedActivityForResult
        RecordingShadowWebView.scripts.clear()
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertEquals("\"denied\"", command("screenShare"))

        bridge.startScreenShare()
        idle()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val start = shadowOf(app).peekNextStartedService()
        assertEquals("com.brarerel.app.SCREEN", start.action)
        assertEquals(Activity.RESULT_OK, start.getIntExtra("resultCode", 0))
        // Robolectric has no MediaProjection: ScreenShare can't capture, so the page hears of the
        // error and the call's service goes on without the screen.
        val service = runCallService()
        assertEquals("\"error\"", command("screenShare"))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        assertTrue(CallService.running)
    }
}
