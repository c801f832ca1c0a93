package com.brarerel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging

/** Push through Firebase Cloud Messaging, and the words the page gets for its state. */
object Push {
    fun available(context: Context) = BuildConfig.FIREBASE

    // The permission exists from Android 13; before it, notifications need no grant.
    fun permissionGranted(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun status(context: Context): String {
        if (!available(context)) return "unsupported"
        val granted = permissionGranted(context)
        // Switched off in the system settings counts only once the permission is held, so a
        // permission not asked for yet still reads "default".
        if (Prefs.notificationsDenied(context) ||
            (granted && !NotificationManagerCompat.from(context).areNotificationsEnabled())
        ) return "denied"
        return if (granted && !Prefs.pushOff(context)) "granted" else "default"
    }

    /** Asks Firebase for the token and keeps it; done gets it, or "" when there is none, on the main thread. */
    fun fetchToken(context: Context, done: ((String) -> Unit)? = null) {
        val app = context.applicationContext
        if (!available(app)) {
            done?.invoke("")
            return
        }
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result.orEmpty() else ""
                if (token.isNotEmpty()) Prefs.setFcmToken(app, token)
                done?.invoke(token)
            }
        } catch (e: Exception) {
            // Firebase is not set up in this process.
            done?.invoke("")
        }
    }
}
