package com.brarerel.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The full-screen ringing screen, over the lock screen. It closes when its call stops ringing. */
class IncomingCallActivity : AppCompatActivity() {
    var callId: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A call that no longer rings has nothing to show.
        val call = intent.getStringExtra(CallActionReceiver.EXTRA_CALL_ID)?.let { Notifications.ringing[it] }
        if (call == null) {
            finish()
            return
        }
        callId = call.callId
        current = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        setContentView(R.layout.activity_incoming_call)

        val avatar = findViewById<ImageView>(R.id.avatar)
        val letter = findViewById<TextView>(R.id.avatarLetter)
        if (call.avatar != null) {
            avatar.setImageBitmap(call.avatar)
            avatar.visibility = View.VISIBLE
            letter.visibility = View.GONE
        } else {
            letter.text = call.from.take(1).uppercase()
        }
        findViewById<TextView>(R.id.callerName).text = call.from
        findViewById<TextView>(R.id.callKind)
            .setText(if (call.video) R.string.incomingVideoCall else R.string.incomingVoiceCall)
        findViewById<TextView>(R.id.callDetail).apply {
            text = call.detail
            visibility = if (call.detail.isEmpty()) View.GONE else View.VISIBLE
        }

        findViewById<View>(R.id.answerBtn).setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction(MainActivity.ACTION_ANSWER)
                    .putExtra("callId", call.callId)
            )
            finish()
        }
        // The same path as the notification's decline: the ringing stops and the site is told.
        findViewById<View>(R.id.declineBtn).setOnClickListener {
            sendBroadcast(
                Intent(this, CallActionReceiver::class.java)
                    .setAction(CallActionReceiver.ACTION_DECLINE)
                    .putExtra(CallActionReceiver.EXTRA_CALL_ID, call.callId)
            )
            finish()
        }
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        /** The screen while it shows, else null. */
        var current: IncomingCallActivity? = null
            private set
    }
}
