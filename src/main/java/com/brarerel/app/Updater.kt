/*
 * Checks the site for a newer release of the app, downloads the package into a PackageInstaller
 * session and commits it, with the commit result sent as a broadcast to InstallReceiver.
 * onAppShown starts a version fetch on a single background thread and handles the result in a post
 * to the main looper. On Android 12 and later, when installs are allowed, the package is written
 * without a prompt and held in ready until installIfIdle finds the app hidden and no call running.
 * Otherwise the user is offered a dialog, sent to the unknown-sources settings if needed, and
 * shown a progress dialog while the package is downloaded and committed at once. The flags busy,
 * ready, lastCheck and awaitingPermission tie these steps together and stop checks and downloads
 * from overlapping.
 */
package com.brarerel.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object Updater {

    // version info and the package itself are both served by the site
    private val api get() = Site.url("/download/android/version")
    private val apk get() = Site.url("/download/android")
    /**
     * 60 × 60,000 ms = 3,600,000 ms, so a successful check is repeated at most once an hour.
     */
    private const val CHECK_EVERY_MS = 60 * 60_000L
    private const val ACTION_INSTALLED = "com.brarerel.app.UPDATE_INSTALLED"

    // version code of this build; only newer releases are offered
    private const val CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE.toLong()

    // readable from outside; volatile so readers off the main thread see
    // the latest value
    @Volatile var appVisible = false
        private set
    /**
     * Time of the last successful fetch; failed session writes and commits set it back to 0, so
     * the next showing checks again at once.
     */
    private var lastCheck = 0L
    /**
     * Kept in the singleton, so it stays true for the life of the process.
     */
    private var cleanedUp = false
    // a session has been written and is held until the app is in the
    // background: committing it during a call would bring up the install
    // prompt over the call screen
    private var ready: Ready? = null
    private var dialog: AlertDialog? = null
    /**
     * Set before background work is queued and cleared in its main-thread post, so a second fetch
     * or download cannot start while one is in flight.
     */
    private var busy = false
    // an interactive install waits on unknown-source permission before it runs
    private var awaitingPermission: Release? = null

    /**
     * One thread runs fetches, session writes and commits in order, so two of them never run at
     * the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun onAppShown(activity: MainActivity) {
        appVisible = true
        val app = activity.applicationContext
        if (!cleanedUp) {
            cleanedUp = true
            abandonLeftovers(app)
        }
        // While a release waits on permission, this branch runs instead of a version check; if
        // permission is still missing, the waiting release is dropped and no check runs on this
        // showing.
        awaitingPermission?.let {
            awaitingPermission = null
            if (canInstall(activity)) {
                downloadNow(activity, it)
                return
            }
        } ?: run {
            val now = System.currentTimeMillis()
            // No check while work is in flight, a session is already staged, a call is active, or
            // less than an hour has passed.
            if (busy || ready != null || WebViewHolder.inCall || now - lastCheck < CHECK_EVERY_MS) return
            busy = true
            executor.execute {
                val release = fetchRelease()
                main.post {
                    busy = false
                    // A failed fetch leaves lastCheck alone, so the next showing tries again.
                    if (release == null) return@post
                    lastCheck = System.currentTimeMillis()
                    // optLong gives 0 for a missing versionCode, so a reply without one is never
                    // offered.
                    if (release.versionCode <= CURRENT_VERSION_CODE) return@post
                    if (canUpdateSilently(app)) {
                        downloadQuietly(app, release)
                    } else if (!activity.isFinishing && !activity.isDestroyed && !WebViewHolder.inCall) {
                        offer(activity, release)
                    }
                }
            }
        }
    }

    fun onAppHidden(context: Context) {
        appVisible = false
        installIfIdle(context)
    }

    // commits the staged session once the app is in the background and no
    // call is on any screen; clearing ready first keeps it to one commit
    // per session
    fun installIfIdle(context: Context) {
        val pending = ready ?: return
        // CallActivity.current being set means a call screen exists even if the web view flag is
        // clear.
        if (appVisible || WebViewHolder.inCall || CallActivity.current != null) return
        ready = null
        val app = context.applicationContext
        executor.execute {
            try {
                app.packageManager.packageInstaller.openSession(pending.sessionId).use { session ->
                    session.commit(resultIntent(app, pending.sessionId))
                }
            } catch (_: Exception) {
                // stale or rejected right now: allow a fresh check next time; the stamp is
                // the main thread's, as in downloadQuietly
                main.post { lastCheck = 0L }
            }
        }
    }

    /**
     * setRequireUserAction, used for silent sessions, exists only from API 31.
     */
    private fun canUpdateSilently(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canInstall(context)

    /**
     * Below API 26 there is no per-app install permission, so the check is treated as passed.
     */
    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    private fun fetchRelease(): Release? = try {
        // Any failure, such as a timeout, a non-200 reply or bad JSON, ends in null rather than an
        // exception.
        val conn = URL(api).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("User-Agent", Site.userAgentTag)
        val body = try {
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            conn.disconnect()
        }
        body?.let { parse(it) }
    } catch (_: Exception) {
        null
    }

    private fun parse(body: String): Release? = try {
        val json = JSONObject(body)
        val versionCode = json.optLong("versionCode")
        // Keeps text up to the first space: "2.3.1 beta" becomes "2.3.1"; a name without a space
        // is kept whole.
        val versionName = json.optString("versionName").substringBefore(' ')
        // Bytes to megabytes with one decimal: 5,242,880 gives "5.0". The separator follows the
        // default locale.
        val sizeMb = "%.1f".format(json.optLong("size") / 1024.0 / 1024.0)
        Release(versionCode, versionName, sizeMb)
    } catch (_: Exception) {
        null
    }

    private fun downloadQuietly(context: Context, release: Release) {
        busy = true
        executor.execute {
            val sessionId = try {
                // No progress is shown for a background download.
                writeSession(context, silent = true) { }
            } catch (_: Exception) {
                null
            }
            main.post {
                busy = false
                if (sessionId == null) {
                    lastCheck = 0L
                    return@post
                }
                // From here the commit waits on installIfIdle, either now or from onAppHidden.
                ready = Ready(sessionId, release.versionCode)
                installIfIdle(context)
                // if the app is still on screen the commit waits for
                // onAppHidden
            }
        }
    }

    // sessions left over from an earlier run are abandoned once per process
    private fun abandonLeftovers(context: Context) {
        val installer = context.packageManager.packageInstaller
        // mySessions lists only sessions created by this app; a failure on one does not stop the
        // rest.
        for (mine in installer.mySessions) {
            try {
                installer.abandonSession(mine.sessionId)
            } catch (_: Exception) {
            }
        }
    }

    private fun offer(activity: MainActivity, release: Release) {
        // Stops a second dialog stacking on one already shown.
        if (dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.updateTitle)
            .setMessage(activity.getString(R.string.updateText, release.versionName, release.sizeMb))
            .setPositiveButton(R.string.updateNow) { _, _ -> install(activity, release) }
            .setNegativeButton(R.string.updateLater, null)
            .show()
    }

    private fun install(activity: MainActivity, release: Release) {
        if (!canInstall(activity)) {
            // remembered so onAppShown can resume once the user returns
            // from the settings screen
            awaitingPermission = release
            Toast.makeText(activity, R.string.updateAllowInstall, Toast.LENGTH_LONG).show()
            activity.openSettings(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            return
        }
        downloadNow(activity, release)
    }

    private fun downloadNow(activity: MainActivity, release: Release) {
        // Ignores a second tap, or a tap while a quiet download is running.
        if (busy) return
        busy = true
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            .apply { max = 100 }
        val label = TextView(activity).apply { setText(R.string.updateDownloading) }
        // 20 dp in pixels: at density 2.0 this is 40 px, with 20 px at the bottom.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad / 2)
            addView(label)
            addView(bar)
        }
        // Not cancelable, so the user cannot dismiss it while the download runs; it is closed in
        // the final post.
        val progress = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.updateTitle))
            .setView(box)
            .setCancelable(false)
            .show()

        val app = activity.applicationContext
        executor.execute {
            val ok = try {
                // writeSession reports only changed percentages, so at most about 101 progress
                // posts are made.
                val sessionId = writeSession(app, silent = false) { percent ->
                    main.post { bar.progress = percent }
                }
                // Committed straight away; the platform install prompt appears because this
                // session was not made silent.
                app.packageManager.packageInstaller.openSession(sessionId).use { session ->
                    session.commit(resultIntent(app, sessionId))
                }
                true
            } catch (_: Exception) {
                false
            }
            // The dismiss is guarded because the activity may have gone away during the download.
            main.post {
                busy = false
                try {
                    progress.dismiss()
                } catch (_: Exception) {
                }
                // on success the platform prompt takes over — nothing to say
                if (!ok) Toast.makeText(app, R.string.updateFailed, Toast.LENGTH_LONG).show()
            }
        }
    }

    // downloads the package into a new install session; on failure the
    // session is abandoned and the error rethrown
    private fun writeSession(context: Context, silent: Boolean,
                             onProgress: (Int) -> Unit): Int {
        val installer = context.packageManager.packageInstaller
        // The session is limited to this app's own package name, so it can only update this app.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Marks the source as a downloaded file, which is available only from API 33.
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
        }
        if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Asks for an install without a prompt; the option exists only from API 31.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // Opened outside the try, so the finally below disconnects it on every path.
        val conn = URL(apk).openConnection() as HttpURLConnection
        // Created before the try, so the catch below can abandon this exact session.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("User-Agent", Site.userAgentTag)
                // A non-200 reply throws here, and the catch abandons the half-made session.
                if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                // -1 when the server sends no length; openWrite accepts -1 as unknown size.
                val total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    session.openWrite("call9me.apk", 0, total).use { output ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        var last = -1
                        while (true) {
                            val read = input.read(buf)
                            if (read < 0) break
                            output.write(buf, 0, read)
                            done += read
                            // For example, 3 MB done of 12 MB gives 25; with an unknown total the
                            // value stays 0.
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            if (percent != last) {
                                last = percent
                                onProgress(percent)
                            }
                        }
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(output)
                    }
                }
            }
            return sessionId
        } catch (e: Exception) {
            try {
                installer.abandonSession(sessionId)
            } catch (_: Exception) {
            }
            throw e
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Using sessionId as the request code gives each session its own PendingIntent;
     * FLAG_UPDATE_CURRENT refreshes one that already exists.
     */
    private fun resultIntent(context: Context, sessionId: Int): IntentSender =
        PendingIntent.getBroadcast(
            context, sessionId,
            Intent(context, InstallReceiver::class.java)
                .setAction(ACTION_INSTALLED).setPackage(context.packageName),
            mutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT
        ).intentSender

    /**
     * The installer fills status extras into this intent, so it must be mutable; FLAG_MUTABLE
     * exists only from API 31.
     */
    private fun mutableFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0

    /**
     * Parsed version reply: versionCode is compared with this build, while the name and size are
     * only shown in the offer dialog.
     */
    private data class Release(val versionCode: Long, val versionName: String, val sizeMb: String)

    /**
     * A fully written session waiting for a quiet moment to commit.
     */
    private data class Ready(val sessionId: Int, val versionCode: Long)
}
