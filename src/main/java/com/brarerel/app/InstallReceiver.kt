package com.brarerel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast
import androidx.core.content.IntentCompat

/**
 * The installer's result for one of Updater's sessions. A confirm step shows at once while the
 * app is on screen, else waits in a notification; success needs nothing.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The installer always says how it went; a result without a status reads as success.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java) ?: return
                if (Updater.appVisible) {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    Notifications.updateReady(context, confirm)
                }
            }
            else -> if (Updater.appVisible) {
                Toast.makeText(context, R.string.updateFailed, Toast.LENGTH_LONG).show()
            }
        }
    }
}
