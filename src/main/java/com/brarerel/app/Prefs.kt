package com.brarerel.app

import android.content.Context

/** The app's own settings: the push token and the user's push choices. */
object Prefs {
    private fun prefs(context: Context) =
        context.getSharedPreferences("call9me", Context.MODE_PRIVATE)

    fun fcmToken(context: Context): String = prefs(context).getString("fcmToken", null).orEmpty()

    fun setFcmToken(context: Context, token: String) =
        prefs(context).edit().putString("fcmToken", token).apply()

    /** The user turned push off from the page; notifications from push are not shown. */
    fun pushOff(context: Context) = prefs(context).getBoolean("pushOff", false)

    fun setPushOff(context: Context, off: Boolean) =
        prefs(context).edit().putBoolean("pushOff", off).apply()

    /** Android will no longer ask for the notification permission. */
    fun notificationsDenied(context: Context) = prefs(context).getBoolean("notificationsDenied", false)

    fun setNotificationsDenied(context: Context, denied: Boolean) =
        prefs(context).edit().putBoolean("notificationsDenied", denied).apply()
}
