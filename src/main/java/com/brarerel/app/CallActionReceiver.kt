/*
 * Handles the three notification buttons by action. Hang-up goes to the page first and falls back
 * to stopping the service. Decline silences the ringing and tells the server. Stop-sharing ends
 * both possible owners of the screen capture.
 */
package com.brarerel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The notification's Hang up, Decline and Stop sharing buttons. They arrive
 * through a PendingIntent, so everything they need comes as an extra on the
 * intent.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_HANG_UP -> {
                // Prefer the page's own hang-up; stop the service only when no
                // page took the command.
                if (!WebViewHolder.command("hangUp")) CallService.stop(context)
            }
            ACTION_DECLINE -> {
                // Without a call ID the decline cannot be addressed, so the broadcast is ignored.
                val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return
                Notifications.stopRinging(context, callId)
                // goAsync keeps the broadcast alive after onReceive returns, until the server
                // callback calls finish.
                val pending = goAsync()
                ServerApi.post("/api/calls/$callId/decline") { pending.finish() }
            }
            ACTION_STOP_SHARING -> {
                // From the "you are sharing your screen" notification.
                ScreenShare.stop()
                // NativeCall may own the capture instead of ScreenShare, so both are told to stop.
                NativeCall.stopScreen()
            }
        }
    }

    companion object {
        const val ACTION_HANG_UP = "com.brarerel.app.HANG_UP"
        const val ACTION_DECLINE = "com.brarerel.app.DECLINE"
        const val ACTION_STOP_SHARING = "com.brarerel.app.STOP_SHARING"
        const val EXTRA_CALL_ID = "callId"
    }
}
