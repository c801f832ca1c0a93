/*
 * Plays the app's self-update against the local site. The site holds a version file and a package
 * under download/android, the shadow package manager switches the install permission, and the
 * installer's result comes back as the broadcast the platform would send to InstallReceiver. While
 * the app is visible, a newer version is offered in a dialog, and the user is sent to the
 * unknown-sources setting when needed. The update then downloads behind a progress dialog and
 * commits. Hidden with the permission held, it downloads silently and commits only when no call
 * runs. Commits are counted as recorded broadcasts with the update action.
 */
package com.brarerel.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UpdateTest : SiteTest() {
    /**
     * Server log entries for the version check and the package download.
     */
    private val versionCheck = "GET voice-host.example/download/android/version"
    private val download = "GET voice-host.example/download/android"

    private fun release(code: Long) {
        File(root, "download/android").mkdirs()
        // 1,572,864 bytes is 1.5 × 1,048,576, which gives the 1.5 that the offer text must show as
        // the size.
        File(root, "download/android/package.apk").writeBytes(ByteArray(1_572_864) { it.toByte() })
        // The tests below treat 2900600 as newer than the installed app and 2900509 as not. The
        // bracketed date in versionName must stay out of the offer.
        file("download/android/version.properties", "versionCode=$code\nversionName=1.0.1 (2026-12-01)\n")
    }

    private fun installs(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun committed() = shadowOf(app).broadcastIntents.count { it.action == "com.brarerel.app.UPDATE_INSTALLED" }

    @Test
    fun `a newer version is offered, asks for the install permission, downloads with progress, commits, and confirms`() {
        release(2900600)
        // Without the install permission, accepting the offer first opens the setting and shows a
        // toast.
        installs(false)
        val main = launch()
        await("the offer") { dialog() != null }
        val offer = dialog()!!
        val text = offer.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(text, text.contains("1.0.1") && text.contains("1.5") && !text.contains("2026"))
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main.get()).nextStartedActivity.action)
        assertEquals(app.getString(R.string.updateAllowInstall), ShadowToast.getTextOfLatestToast())

        installs(true)
        // Coming back from the setting with the permission now held resumes the update under a new
        // progress dialog.
        main.pause().stop().restart().resume()
        val progress = dialog()!!
        assertNotSame(offer, progress)
        // The commit follows the finished download, with the progress bar left at 100 and the
        // package fetched once.
        await("the commit") { committed() == 1 && !progress.isShowing }
        assertEquals(100, progress.window!!.decorView.find(ProgressBar::class.java)!!.progress)
        assertEquals(1, requested(download))

        // The installer asks the user: its confirm screen shows while the app is on screen.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION)
        // While the app is visible, it starts the installer's confirm intent itself.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // An aborted install ends in the updateFailed toast.
        installerSays(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(app.getString(R.string.updateFailed), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The confirm intent the installer hands back; the tests match only its action.
     */
    private val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")

    /** The installer's result for the app's last session, as the platform sends it. */
    private fun installerSays(status: Int) {
        // Builds the broadcast with the newest session id as request code and the same component,
        // action and package as the app's. FLAG_UPDATE_CURRENT then matches the app's
        // PendingIntent, and send fills in the status and the confirm intent as extras.
        val session = app.packageManager.packageInstaller.mySessions.last().sessionId
        PendingIntent.getBroadcast(app, session,
            Intent(app, InstallReceiver::class.java).setAction("com.brarerel.app.UPDATE_INSTALLED").setPackage(app.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ).send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm))
        idle()
    }

    @Test
    fun `a version that is not newer offers nothing, and a failed download shows updateFailed`() {
        release(2900509)
        // Launched then hidden, the check still runs once; the real sleep gives a late offer time
        // to land before the test asserts there is none.
        launch().pause().stop()
        await("the check") { requested(versionCheck) == 1 }
        Thread.sleep(100)
        idle()
        assertEquals(null, dialog())

        release(2900600)
        // Clears lastCheck, as the teardown does, so the second launch runs a new check.
        Updater::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }.set(null, 0L)
        installs(false)
        launch()
        await("the offer") { dialog() != null }
        // With the package gone from the site, the download fails and nothing is committed.
        File(root, "download/android/package.apk").delete()
        installs(true)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the failure") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.updateFailed) }
        assertEquals(0, committed())
    }

    @Test
    fun `with the permission held it downloads quietly and commits only once the app is hidden and no call runs`() {
        release(2900600)
        installs(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val main = launch()
        page("https://voice-host.example/app")
        // With the permission held, the download starts on its own with no dialog and does not
        // commit while the app is on screen.
        await("the download") { requested(download) == 1 }
        Thread.sleep(200)
        idle()
        assertEquals(null, dialog())
        assertEquals(0, committed())

        // Hidden during a call, the commit still waits; only the idle state releases it.
        bridge.callState("""{"state":"in-call","roomId":"1"}""")
        idle()
        main.pause().stop()
        Thread.sleep(200)
        idle()
        assertEquals(0, committed())
        bridge.callState("""{"state":"idle"}""")
        await("the commit") { committed() == 1 }
        assertFalse(Updater.appVisible)

        // Hidden, the confirm step waits in a notification.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION)
        // While the app is hidden, no activity starts; a single notification on the updates
        // channel holds the confirm intent.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        val ready = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("updates", ready.channelId)
        assertEquals(app.getString(R.string.updateReadyTitle), ready.extras.getString("android.title"))
        assertEquals(confirm.action, shadowOf(ready.contentIntent).savedIntent.action)
    }
}
