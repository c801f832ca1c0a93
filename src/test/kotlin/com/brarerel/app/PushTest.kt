/*
 * Checks the bridge's push calls against the permission state, the token kept in Prefs and the
 * notification settings, with results sent back to the page as the "pushResult" command. Each test
 * waits for the token or launches on the app's /app page first, because another origin reads only
 * "unsupported" and an empty token.
 */
package com.brarerel.app

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * The token is stored in Prefs asynchronously after app start, so this polls until it is
     * non-empty.
     */
    private fun token(): String {
        await("the token") { Prefs.fcmToken(app).isNotEmpty() }
        return Prefs.fcmToken(app)
    }

    @Test
    fun `the token is kept at app start, and only the trusted page reads status and token`() {
        val token = token()
        launch()
        page("https://voice-host.example/app")
        // Status is "default" before POST_NOTIFICATIONS is granted and "granted" after it.
        assertEquals("default", bridge.pushStatus())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", bridge.pushStatus())
        assertEquals(token, bridge.pushToken())

        page("https://evil.example/")
        assertEquals("unsupported", bridge.pushStatus())
        assertEquals("", bridge.pushToken())
    }

    @Test
    fun `enablePush asks for the permission, a grant gives granted with the token, disablePush turns it off`() {
        val token = token()
        val activity = launch().get()
        page("https://voice-host.example/app")
        bridge.enablePush()
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission result is forwarded to the page as "pushResult" with the status and the
        // token, both JSON-quoted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        await("pushResult") { command("pushResult") != null }
        assertEquals("\"granted\",\"$token\"", command("pushResult"))

        // disablePush turns status back to "default" even though the permission is still granted.
        bridge.disablePush()
        assertEquals("default", bridge.pushStatus())
        // Clearing the recorded scripts lets the next await see only the new pushResult.
        RecordingShadowWebView.scripts.clear()
        bridge.enablePush()
        await("pushResult") { command("pushResult") != null }
        assertEquals("granted", bridge.pushStatus())
    }

    @Test
    fun `a refusal with no rationale left is denied for good, and notifications switched off open the settings`() {
        val activity = launch().get()
        page("https://voice-host.example/app")
        bridge.enablePush()
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        // A denial with no rationale to show is recorded in Prefs as denied for good.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("\"denied\",\"\"", command("pushResult"))
        assertTrue(Prefs.notificationsDenied(app))

        Prefs.setNotificationsDenied(app, false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission is granted but notifications are switched off, so enablePush opens the
        // app's notification settings and reports "denied".
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        RecordingShadowWebView.scripts.clear()
        bridge.enablePush()
        idle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals("\"denied\",\"\"", command("pushResult"))
        assertEquals("denied", bridge.pushStatus())
    }
}
