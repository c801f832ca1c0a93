/*
 * Hands data maps to a freshly created PushService, the way Firebase delivers them, and checks the
 * notifications it posts and what their intents do. A call push posts notification 1, tagged with
 * the callId, on the "calls" channel. Its full-screen intent opens IncomingCallActivity, and
 * screen() builds that activity from the intent saved in the notification. A call_end push for the
 * same ID cancels the notification and finishes the screen. Message pushes post on "messages", and
 * their content intents are replayed into MainActivity with newIntent to see which URL loads.
 */
package com.brarerel.app

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push messages as the host hands them to the app's messaging service. */
class IncomingCallTest : AppTest() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Creates a new service instance for every push and calls onMessageReceived directly, so the
     * notifications can be checked as soon as it returns.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(bundleOf(*data)))

    /**
     * An audio call from "ann" whose ID is the only thing that varies between rings.
     */
    private fun ring(callId: String) = push("type" to "call", "callId" to callId, "from" to "ann", "video" to "false")

    /**
     * setup() creates, starts and resumes the activity from the exact intent the call notification
     * holds.
     */
    private fun screen(callId: String) = track(
        Robolectric.buildActivity(IncomingCallActivity::class.java,
            shadowOf(notifications.getNotification(callId, 1).fullScreenIntent).savedIntent).setup()
    ).get()

    @Test
    fun `a call rings with its full-screen screen and both actions, and its end stops the ringing and the screen`() {
        // Includes an avatar URL, yet the screen is expected to keep the image view GONE and show
        // the letter avatar, the upper-cased first letter of "from": "ann" gives "A".
        push("type" to "call", "callId" to "c1", "from" to "ann", "video" to "true", "detail" to "Room 5",
            "avatar" to "https://voice-host.example/none.png")
        val n = notifications.getNotification("c1", 1)
        assertEquals("calls", n.channelId)
        assertEquals("ann", n.extras.getString("android.title"))
        assertEquals(app.getString(R.string.incomingVideoCall), n.extras.getString("android.text"))
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        val decline = shadowOf(n.actions[0].actionIntent)
        // Decline is a broadcast to CallActionReceiver carrying the call ID. Answer opens
        // MainActivity with ACTION_ANSWER and a "callId" extra.
        assertTrue(decline.isBroadcast)
        assertEquals(CallActionReceiver.ACTION_DECLINE, decline.savedIntent.action)
        assertEquals("c1", decline.savedIntent.getStringExtra(CallActionReceiver.EXTRA_CALL_ID))
        val answer = shadowOf(n.actions[1].actionIntent)
        assertEquals(MainActivity.ACTION_ANSWER, answer.savedIntent.action)
        assertEquals("c1", answer.savedIntent.getStringExtra("callId"))

        val activity = screen("c1")
        assertEquals("ann", activity.findViewById<TextView>(R.id.callerName).text)
        assertEquals("A", activity.findViewById<TextView>(R.id.avatarLetter).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.avatar).visibility)
        assertEquals("Room 5", activity.findViewById<TextView>(R.id.callDetail).text)
        assertEquals(app.getString(R.string.incomingVideoCall), activity.findViewById<TextView>(R.id.callKind).text)

        // call_end matches the call by its ID, and it both clears the ringing notification and
        // finishes the open screen.
        push("type" to "call_end", "callId" to "c1")
        assertNull(notifications.getNotification("c1", 1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `answer stops the ringing and the page answers, decline stops it, a decline without an ID is ignored`() {
        val main = launch()
        page("https://voice-host.example/")
        ring("c2")
        val screen = screen("c2")
        screen.findViewById<View>(R.id.answerBtn).performClick()
        val answer = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, answer.component!!.className)
        // The page is not on /app yet, so answering loads /app with the ID as the answer query
        // parameter, and the ringing and the screen both end.
        main.newIntent(answer)
        assertEquals("https://voice-host.example/app?answer=c2", loaded)
        assertNull(notifications.getNotification("c2", 1))
        assertTrue(screen.isFinishing)

        page("https://voice-host.example/app")
        ring("c3")
        // Once the page is on /app, answering is sent to the page as an "answer" command whose
        // argument is the JSON-quoted ID.
        main.newIntent(shadowOf(notifications.getNotification("c3", 1).actions[1].actionIntent).savedIntent)
        assertEquals("\"c3\"", command("answer"))

        ring("c4")
        // The screen's decline button sends the broadcast, and idle() lets the receiver cancel
        // notification c4.
        screen("c4").findViewById<View>(R.id.declineBtn).performClick()
        idle()
        assertNull(notifications.getNotification("c4", 1))

        ring("c5")
        // A decline broadcast with no EXTRA_CALL_ID cancels nothing, so c5 keeps ringing.
        app.sendBroadcast(Intent(app, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_DECLINE))
        idle()
        assertTrue(notifications.getNotification("c5", 1) != null)
    }

    @Test
    fun `a message shows a notification whose tap loads its URL in the app, and nothing shows while push is off`() {
        val main = launch()
        push("type" to "message", "title" to "Ann", "body" to "Hi", "url" to "/chat/1")
        val n = notifications.allNotifications.single()
        assertEquals("messages", n.channelId)
        assertEquals("Hi", n.extras.getString("android.text"))
        main.newIntent(shadowOf(n.contentIntent).savedIntent)
        // The message's relative URL "/chat/1" is resolved against the app's origin.
        assertEquals("https://voice-host.example/chat/1", loaded)

        // A URL on another origin is not loaded, so the previous page stays.
        push("type" to "message", "title" to "Eve", "body" to "Look", "url" to "https://evil.example/")
        main.newIntent(shadowOf(notifications.allNotifications.last().contentIntent).savedIntent)
        assertEquals("https://voice-host.example/chat/1", loaded)

        // With push switched off, neither a message nor a call posts anything, and only the two
        // earlier message notifications remain.
        Prefs.setPushOff(app, true)
        push("type" to "message", "title" to "Ann", "body" to "Again")
        ring("c6")
        assertEquals(2, notifications.allNotifications.size)
    }
}
