package com.brarerel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.URL

/**
 * Push messages from the site: an incoming call rings, its end stops the ringing, and a message
 * shows a notification. Firebase calls this off the main thread, so the avatar is fetched here.
 */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Prefs.setFcmToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"]
        // Ending a call's ringing is never held back; nothing new shows while push is off.
        if (type == "call_end") {
            data["callId"]?.let { Notifications.stopRinging(this, it) }
            return
        }
        if (Prefs.pushOff(this)) return
        when (type) {
            "call" -> {
                val callId = data["callId"] ?: return
                Notifications.ring(
                    this,
                    IncomingCall(
                        callId,
                        data["from"].orEmpty(),
                        data["video"] == "true",
                        data["detail"].orEmpty(),
                        avatar(data["avatar"]),
                    ),
                )
            }
            "message" -> Notifications.message(this, data["title"].orEmpty(), data["body"].orEmpty(), data["url"])
        }
    }

    // A picture that can't be had leaves the caller's letter instead.
    private fun avatar(url: String?): Bitmap? = try {
        url?.let { URL(it).openStream().use(BitmapFactory::decodeStream) }
    } catch (e: Exception) {
        null
    }
}
