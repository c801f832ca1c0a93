/*
 * Drives a call from the page's bridge to the foreground CallService and checks the service's
 * notification, how it updates and when the service stops. Each test grants RECORD_AUDIO, launches
 * the activity and points the page at the app's own origin. Bridge calls take effect only from
 * that origin, as the later calls from another origin show. Every bridge call is followed by
 * idle() so the posted work has run before runCallService() or any notification check. Pending
 * intents are inspected through Robolectric shadows, and they are sent only where a button's
 * effect is under test.
 */
package com.brarerel.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A call in the page: the foreground service, its notification and the notification's buttons. */
class CallServiceTest : AppTest() {
    /**
     * A getter rather than a stored value, so each read sees the shadow's current channels and
     * posted notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * True only when FLAG_IMMUTABLE was among the flags the PendingIntent was created with; the
     * bitwise and is nonzero only if that bit is set.
     */
    private fun immutable(pi: PendingIntent) = shadowOf(pi).flags and PendingIntent.FLAG_IMMUTABLE != 0

    @Test
    fun `a call in the page runs CallService in the foreground with its notification, idle stops it`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        page("https://voice-host.example/app")
        // The room ID "42" becomes the notification title "Call room #42".
        bridge.callState("""{"state":"in-call","roomId":"42","video":false}""")
        idle()
        val service = runCallService()
        assertTrue(CallService.running)
        val channels = notifications.notificationChannels.associateBy { it.id }
        // All four channels exist once a call has started, so adding or renaming a channel changes
        // this expected set.
        assertEquals(setOf("calls", "ongoing", "messages", "updates"), channels.keys)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channels.getValue("calls").importance)
        assertEquals(app.getString(R.string.channelOngoing), channels.getValue("ongoing").name)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("ongoing", n.channelId)
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        assertEquals("Call room #42", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.ongoingCallText), n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Tapping the notification goes to MainActivity with ACTION_SHOW_CALL, and its one action
        // is Hang up, sent as a broadcast action.
        assertEquals(MainActivity.ACTION_SHOW_CALL, shadowOf(n.contentIntent).savedIntent.action)
        assertEquals(1, n.actions.size)
        assertEquals(app.getString(R.string.hangUp), n.actions[0].title)
        assertEquals(CallActionReceiver.ACTION_HANG_UP, shadowOf(n.actions[0].actionIntent).savedIntent.action)
        assertTrue(immutable(n.contentIntent) && immutable(n.actions[0].actionIntent))

        // A second in-call state is an update: no new service start, and notification 2 is
        // reposted. Empty peer names are dropped and the rest are joined with ", ", so
        // ["ann","","bob"] gives "ann, bob".
        bridge.callState("""{"state":"in-call","peers":["ann","","bob"]}""")
        idle()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("ann, bob", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE))

        // An idle state from another origin is ignored, so the service keeps running.
        page("https://evil.example/")
        bridge.callState("""{"state":"idle"}""")
        idle()
        assertNull(shadowOf(app).nextStoppedService)
        page("https://voice-host.example/app")
        bridge.callState("""{"state":"idle"}""")
        idle()
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun `hang up reaches the page or stops the service without one, stop sharing ends the share`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        page("https://voice-host.example/app")
        bridge.callState("""{"state":"in-call","roomId":"42"}""")
        idle()
        val service = runCallService()
        // The Hang up intent is kept, so it can be sent again later, after the page is gone.
        val hangUp = shadowOf(service).lastForegroundNotification.actions[0].actionIntent
        hangUp.send()
        idle()
        // While the page exists, hang up is passed to it as a "hangUp" command with an empty
        // argument, and the service stays up.
        assertEquals("", command("hangUp"))
        assertNull(shadowOf(app).nextStoppedService)

        // Starts the native call as the page would. The await is needed because the "started"
        // callMedia report arrives asynchronously.
        NativeCall.onPageMessage(app, JSONObject("""{"op":"start"}"""))
        await("the call") { command("callMedia")?.contains("started") == true }
        // A RESULT_OK code with an empty Intent stands in for the capture consent.
        // runCallService() must then run so the service switches to the sharing notification.
        CallService.startScreen(app, WebViewHolder.callTitle, false, Activity.RESULT_OK, Intent())
        runCallService()
        assertTrue(NativeCall.sharing)
        val sharing = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.sharingScreenText), sharing.extras.getString(Notification.EXTRA_TEXT))
        // The sharing notification has a second action, and sending it ends the share.
        sharing.actions[1].actionIntent.send()
        idle()
        assertFalse(NativeCall.sharing)

        // With no page left, the same Hang up intent stops CallService itself.
        WebViewHolder.destroy()
        hangUp.send()
        idle()
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
