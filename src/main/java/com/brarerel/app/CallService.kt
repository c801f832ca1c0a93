/*
 * Runs the call as a foreground service. The companion's start, startScreen, screenStopped and
 * stop are the entry points, and each start lands in onStartCommand, which re-declares the
 * foreground notification and service types. While running, the instance is kept in the companion
 * so later starts only refresh the notification. The instance also holds a timed partial wake lock
 * and a low-latency Wi-Fi lock until onDestroy. Screen capture consent arrives as an intent extra
 * and is handed to NativeCall or ScreenShare only after the mediaProjection type is declared.
 */
package com.brarerel.app

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

/**
 * The foreground service that keeps a call alive while the screen is off.
 *
 * Started only from the page's call-state bridge. A refused foreground start is
 * swallowed, and the call goes on without the service.
 */
class CallService : Service() {

    private var video = false
    private var title = ""
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /** When the service started; the notification's timer is drawn from this. */
    private val since = System.currentTimeMillis()

    /** Whether the screen is being captured, which changes the notification and the service type. */
    private var sharing = false

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every start, including a restart for screen sharing, replaces the title and video flag from
     * the intent; a missing title falls back to the ongoing-call string.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        title = intent?.getStringExtra(EXTRA_TITLE) ?: getString(R.string.ongoingCall)
        video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false

        // Capture data is read only from an ACTION_SCREEN start, so a plain start clears sharing.
        val data = if (intent?.action == ACTION_SCREEN) {
            IntentCompat.getParcelableExtra(intent, EXTRA_RESULT_DATA, Intent::class.java)
        } else null

        // A screen capture start needs the mediaProjection type on this very start.
        sharing = data != null

        if (!foreground()) {
            if (data != null) WebViewHolder.command("screenShare", "error")
            // Retries without mediaProjection only for an already running instance, whose call
            // should survive a refused capture; a fresh instance just stops.
            sharing = false
            // An already running instance may still be kept in the foreground without sharing.
            if (instance == null || !foreground()) stopSelf()
            return START_NOT_STICKY
        }

        // Set only after the foreground start succeeded, so running means the service is actually
        // in the foreground.
        instance = this
        holdLocks()

        if (data != null) {
            val code = intent?.getIntExtra(EXTRA_RESULT_CODE, 0) ?: 0
            // A native call that owns the call also owns the screen capture.
            val ok = if (NativeCall.active) NativeCall.startScreen(this, data)
            else ScreenShare.start(this, code, data)
            // onScreenStopped clears sharing and re-declares the service without mediaProjection.
            if (!ok) {
                WebViewHolder.command("screenShare", "error")
                onScreenStopped()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Called on every start and when capture ends; reusing ID replaces the existing notification
     * and the declared types with the current title, video and sharing values.
     */
    private fun foreground(): Boolean = try {
        ServiceCompat.startForeground(this, ID, Notifications.ongoingCall(this, title, video, since, sharing),
            types(this, video, sharing))
        true
    } catch (e: Exception) {
        // The system can refuse the foreground start; that is not worth letting the process die over.
        false
    }

    /**
     * Does nothing unless a capture was active, so repeated stop signals cause no extra foreground
     * call.
     */
    private fun onScreenStopped() {
        if (!sharing) return
        sharing = false
        // Refresh the notification and the service type now that capture has ended.
        if (!foreground()) stopSelf()
    }

    /**
     * Skips unchanged values, and only reposts the notification while leaving the declared service
     * types as they were; with notifications disabled nothing is posted.
     */
    private fun update(title: String, video: Boolean) {
        if (title == this.title && video == this.video) return
        this.title = title
        this.video = video
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            NotificationManagerCompat.from(this)
                .notify(ID, Notifications.ongoingCall(this, title, video, since, sharing))
        }
    }

    /**
     * Each lock is created once per instance, so repeated starts do not stack acquisitions.
     */
    private fun holdLocks() {
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The time bound keeps a leaked call from pinning the phone indefinitely.
            // The value to hold CPU wake for is 4 hours (14,400,000ms)
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "call9me:call")
                .apply { acquire(4 * 60 * 60 * 1000L) }
        }
        if (wifiLock == null) {
            // The low-latency mode exists from Android 10; older versions fall back to
            // high-performance mode.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                WifiManager.WIFI_MODE_FULL_LOW_LATENCY else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(mode, "call9me:call").apply { acquire() }
        }
    }

    override fun onDestroy() {
        instance = null
        ScreenShare.stop()
        // isHeld is checked because the timed wake lock may already have expired.
        wakeLock?.let { if (it.isHeld) it.release() }
        wifiLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        wifiLock = null
        super.onDestroy()
    }

    companion object {
        private const val ID = 2
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_TITLE = "title"
        private const val ACTION_SCREEN = "com.brarerel.app.SCREEN"
        private const val EXTRA_RESULT_CODE = "resultCode"
        private const val EXTRA_RESULT_DATA = "resultData"

        /** Non-null while the service is running. */
        private var instance: CallService? = null
        /**
         * True between a successful foreground start and onDestroy.
         */
        val running get() = instance != null

        /**
         * Example: on Android 14, an audio call without the microphone permission gives types 0,
         * so no service is started.
         */
        fun start(context: Context, title: String, video: Boolean) {
            val live = instance
            if (live != null) {
                // Already running: only refresh the notification.
                live.update(title, video)
                return
            }
            // On Android 14+ a foreground service needs a type backed by a granted
            // permission, so don't start it without one.
            if (types(context, video) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return

            val intent = Intent(context, CallService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_VIDEO, video)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                // The call goes on without the service.
            }
        }

        /**
         * Starts (or restarts) the service with the screen capture consent, so the
         * mediaProjection type and the projection come up together.
         */
        fun startScreen(context: Context, title: String, video: Boolean, code: Int, data: Intent) {
            // Sent even when the service is already running, so onStartCommand re-declares the
            // foreground with mediaProjection before capture starts.
            val intent = Intent(context, CallService::class.java)
                .setAction(ACTION_SCREEN)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_VIDEO, video)
                .putExtra(EXTRA_RESULT_CODE, code)
                .putExtra(EXTRA_RESULT_DATA, data)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                // The page is waiting for a screen track that is not coming.
                WebViewHolder.command("screenShare", "error")
            }
        }

        fun screenStopped(context: Context) {
            // Without a running service there is nothing to update.
            instance?.onScreenStopped()
        }

        private fun granted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        /**
         * The foreground service types to declare: mediaProjection while sharing, and
         * microphone and camera only when their runtime permissions are granted.
         */
        private fun types(context: Context, video: Boolean, sharing: Boolean = false): Int {
            // Below Android 10 no types are declared, and Android 10 only gets mediaProjection;
            // from Android 11, microphone and camera are added per permission. Example: Android
            // 11, sharing, audio granted and video false gives MEDIA_PROJECTION or MICROPHONE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
            var type = if (sharing) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return type
            if (granted(context, Manifest.permission.RECORD_AUDIO)) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (video && granted(context, Manifest.permission.CAMERA)) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            return type
        }

        fun stop(context: Context) {
            // stopService leads to onDestroy, which clears the instance, stops ScreenShare and
            // releases both locks.
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
