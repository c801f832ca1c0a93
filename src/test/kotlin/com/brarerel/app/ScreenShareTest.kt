/*
 * Drives the page's screen share end to end, with native graphics and a fixed phone-sized screen.
 * The page asks through the bridge, the user answers the consent activity, and CallService runs as
 * a media-projection foreground service. Frames reach the page as Base64 JPEG text over the
 * WebViewCompat message listener. The helpers build on one another: inCall sets up a live call
 * with its service running, and share then grants consent and runs the service's next start.
 * Answers to the page's commands are read back from the scripts the app evaluated in the WebView.
 */
package com.brarerel.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import host.ShadowWebViewCompat
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The page's screen share, with the stand-ins for the device's capture and the WebView package. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreenShareTest : AppTest() {
    /** The frames that the page receives. */
    private val frames = mutableListOf<String>()
    /**
     * Stands in for the page's end of the message channel; frames must arrive as text, so any
     * binary post fails the test.
     */
    private val page = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            frames.add(message)
        }

        override fun postMessage(arrayBuffer: ByteArray) = throw AssertionError("no ArrayBuffer messages here")
    }

    /** The page posting to the app's message listener, from the site's origin in the main frame. */
    private fun fromPage(message: String, origin: String = Site.base) =
        ShadowWebViewCompat.listeners[web]!!.onPostMessage(web, WebMessageCompat(message), Uri.parse(origin), true, page)

    /** The page asks to share, and the user grants the consent that this opens. */
    private fun share(activity: Activity): CallService {
        bridge.startScreenShare()
        idle()
        // The consent screen is the last activity started for a result; answering it RESULT_OK
        // with an empty Intent plays the user's grant.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        // The grant makes the app start CallService again, and runCallService hands that start to
        // the same service controller.
        return runCallService()
    }

    /**
     * The text of the service's latest foreground notification, which tells a share apart from a
     * plain call.
     */
    private fun CallService.text() = shadowOf(this).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

    private fun inCall(): Activity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch().get()
        page("https://voice-host.example/app")
        bridge.callState("""{"state":"in-call","roomId":"9","video":true}""")
        idle()
        // The call's start asks for CallService; running it here makes the service exist before
        // any share.
        runCallService()
        return activity
    }

    @Test
    fun `the page's screen share asks for consent only in a live call, and a granted one shares the screen`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch().get()
        page("https://voice-host.example/app")
        bridge.startScreenShare()
        idle()
        // Without a call the request is denied at once, and no consent screen opens.
        assertEquals("\"denied\"", command("screenShare"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        bridge.callState("""{"state":"in-call","roomId":"9","video":true}""")
        idle()
        runCallService()
        // Support is reported only while the loaded page is on the site's origin; a foreign page
        // sees false.
        assertTrue(bridge.screenShareSupported())
        page("https://evil.example/")
        assertFalse(bridge.screenShareSupported())
        page("https://voice-host.example/app")
        bridge.startScreenShare()
        idle()
        val refused = shadowOf(activity).nextStartedActivityForResult
        // Clearing the recorded scripts makes the denied answer below come from the cancelled
        // consent rather than the earlier refusal.
        RecordingShadowWebView.scripts.clear()
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertEquals("\"denied\"", command("screenShare"))

        val service = share(activity)
        assertEquals("\"started\"", command("screenShare"))
        // The share needs the media-projection type on the foreground service.
        assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)
        assertEquals(app.getString(R.string.sharingScreenText), service.text())
        // The notification gains a second action, at index 1, for stopping the share.
        assertEquals(app.getString(R.string.stopSharing), shadowOf(service).lastForegroundNotification.actions[1].title)
    }

    @Test
    fun `the page's hello gets a JPEG of the screen, and the next frame only after its ack`() {
        share(inCall())
        // A hello from a foreign origin must be ignored: after both looper time and real time
        // pass, no frame has arrived.
        fromPage("hello", "https://evil.example")
        idleFor(100)
        // Real sleep gives the app's own capture thread time, which looper time alone does not.
        Thread.sleep(200)
        idle()
        assertEquals(0, frames.size)
        fromPage("hello")
        idleFor(100)
        await("the first frame") { frames.size == 1 }
        val jpeg = Base64.decode(frames[0], Base64.DEFAULT)
        val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The sizes match the configured screen of 1233 by 2673 px (411 by 891 dp at three px per
        // dp) scaled to a longer side of 1280: 1233 × 1280 / 2673 ≈ 590.
        assertEquals(1280, frame.height)
        assertEquals(590, frame.width)
        // The WebView draws no page here, so the screen shows the window's background.
        val shown = app.getColor(R.color.windowBackground)
        // Checks the centre pixel (295, 640) one channel at a time, shifting by 16, 8 and 0 bits
        // for red, green and blue. Each channel must be within 8 of the background colour, which
        // allows for JPEG loss.
        assertTrue(listOf(16, 8, 0).all { abs((frame.getPixel(295, 640) shr it and 255) - (shown shr it and 255)) <= 8 })

        // Half a second without an ack brings no second frame; the next one comes only after the
        // page's ack.
        idleFor(500)
        Thread.sleep(200)
        idle()
        assertEquals(1, frames.size)
        fromPage("ack")
        await("the next frame") { frames.size == 2 }
    }

    @Test
    fun `the page's stop, the notification's Stop sharing and the call's end each end the share`() {
        val activity = inCall()
        val service = share(activity)
        bridge.stopScreenShare()
        idle()
        assertEquals("\"ended\"", command("screenShare"))
        assertEquals(app.getString(R.string.ongoingCallText), service.text())

        share(activity)
        // Sending the Stop sharing action's PendingIntent plays the user's tap on the
        // notification.
        shadowOf(service).lastForegroundNotification.actions[1].actionIntent.send()
        idle()
        assertEquals("\"ended\"", command("screenShare"))
        assertEquals(app.getString(R.string.ongoingCallText), service.text())
        // With the share over, the notification is back to its single action.
        assertEquals(1, shadowOf(service).lastForegroundNotification.actions.size)

        share(activity)
        assertEquals("\"started\"", command("screenShare"))
        // The call's end alone also ends the share and clears ScreenShare.active.
        bridge.callState("""{"state":"idle"}""")
        idle()
        assertEquals("\"ended\"", command("screenShare"))
        assertFalse(ScreenShare.active)
    }
}
