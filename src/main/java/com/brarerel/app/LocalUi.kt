package com.brarerel.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Serves the app shell (/app), the front-end assets and Google Fonts
 * from local storage where possible. The shell is cached per session and
 * refreshed in the background; fonts are kept in a cache on disk.
 *
 * Anything not available locally falls back to the network.
 */
object LocalUi {

    private const val SESSION_COOKIE = "c9m_sid"
    /**
     * Paths are compared exactly: "/app/" or "/app/x" are not the shell.
     */
    private const val SHELL_PATH = "/app"

    /** Caps how long the main document is held back for a fresh shell. */
    private const val SHELL_WAIT_S = 3L

    /** Re-fetch the Google Fonts stylesheets this often without blocking startup. */
    private const val FONT_REFRESH_MS = 7L * 24 * 60 * 60 * 1000

    private lateinit var appContext: Context
    private lateinit var dir: File
    /**
     * Shell fetches and font downloads share these two threads, so work can queue behind a slow
     * fetch.
     */
    private val io = Executors.newFixedThreadPool(2)
    private val lock = Any()

    /** Updated whenever a page finished loading: keeps the cookies available off the UI thread. */
    @Volatile
    private var cookieHeader: String? = null

    /**
     * User-Agent sent with background requests; should match the one the
     * WebView reports.
     */
    @Volatile
    var userAgent: String = Site.userAgentTag

    /**
     * Version of the front-end assets bundled in the APK
     * (assets/web/version.txt); a matching `?v=` query value identifies
     * the bundled copy.
     */
    private val bundledVersion: String by lazy {
        try { appContext.assets.open("web/version.txt").bufferedReader().use { it.readText().trim() } }
        catch (_: Exception) { "" }
    }

    /**
     * Read without the lock in shell(), so writes from refreshShell() must be visible across
     * threads.
     */
    @Volatile
    private var shellRefresh: Future<*>? = null
    private val main = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        appContext = context.applicationContext
        // Not backed up: the shell is tied to the signed-in session.
        dir = File(appContext.noBackupFilesDir, "localui").also { it.mkdirs() }
    }

    /** Remembers the session cookies for requests made off the UI thread. */
    fun snapshotCookies() {
        // Any failure reading the jar leaves no snapshot, which counts as no session.
        cookieHeader = try { CookieManager.getInstance().getCookie(Site.base) } catch (_: Exception) { null }
    }

    /** Call whenever a page finished loading: fetches the app shell if none is on record for this session. */
    fun onPageLoaded(url: String?) {
        snapshotCookies()
        // Only a load of this site's /app can trigger a fetch. Before init() nothing happens.
        if (!::dir.isInitialized || !Site.isOwn(url) || Uri.parse(url).path != SHELL_PATH) return
        val sid = sessionId()
        if (sid != null && !hasShell(sid)) {
            // No shell on record for this session — fetch one.
            refreshShell()
        }
    }

    /** A shell is usable here only if one was captured for precisely this session. */
    private fun hasShell(sid: String): Boolean = synchronized(lock) {
        // Only the SHA-1 of the session ID is kept on disk, never the ID itself.
        shellFile.exists() && shellKeyFile.exists() && shellKeyFile.readText() == sha1(sid)
    }

    /** Where startup should point the WebView: /app only if a shell for this very session is on record. */
    fun startPath(): String {
        // Before init() there is no store, so startup always goes to the root.
        if (!::dir.isInitialized) return "/"
        snapshotCookies()
        val sid = sessionId() ?: return "/"
        return if (hasShell(sid)) SHELL_PATH else "/"
    }

    /** Serves requests that can come from local storage. null = fetch normally. */
    fun intercept(request: WebResourceRequest, mainFrame: Boolean): WebResourceResponse? {
        // Non-GET requests always go to the network. Any exception below also yields null, which
        // means a normal fetch.
        if (!::dir.isInitialized || request.method != "GET") return null
        val uri = request.url
        return try {
            when {
                // The main document is served from the shell cached for this
                // session, refreshed in the background.
                Site.isOwn(uri) && mainFrame && uri.path == SHELL_PATH -> shell()

                // Front-end assets: served from the build the APK shipped with
                // when the version matches, otherwise from the store; the
                // network is only asked when neither can deliver.
                Site.isOwn(uri) && isFrontEnd(uri.path) -> frontEnd(uri)

                uri.scheme == "https" &&
                    (uri.host == "fonts.googleapis.com" || uri.host == "fonts.gstatic.com") -> font(uri)

                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    // The captured header contains all incoming cookies, but only the
    // session ID matters here: it scopes the store and authorizes the
    // background refresh.
    private fun sessionId(): String? {
        val cookie = cookieHeader ?: return null
        // The value is everything after the first '='. A cookie with an empty value counts as no
        // session.
        return cookie.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotEmpty() }
    }

    // --- app shell (/app) ----------------------------------------------------

    private val shellFile: File get() = File(dir, "app.html")
    private val shellKeyFile: File get() = File(dir, "app.key")

    /** The shell's bytes if one exists for precisely this session ID, else null. */
    private fun cachedShell(): ByteArray? {
        val sid = sessionId() ?: return null
        synchronized(lock) {
            if (!shellFile.exists() || !shellKeyFile.exists()) return null
            // A shell without its key is unusable (the owner is unknown).
            return if (shellKeyFile.readText() == sha1(sid)) shellFile.readBytes() else null
        }
    }

    private fun shell(): WebResourceResponse? {
        // Wait until the fresh shell has arrived (or has failed), but only
        // briefly: without a shell the WebView falls back to the network.
        shellRefresh?.let {
            try {
                // Timeout, failure and cancellation are all ignored. The page then gets whatever
                // shell is on disk, or the network.
                it.get(SHELL_WAIT_S, TimeUnit.SECONDS)
            } catch (_: Exception) {
            }
        }
        val body = cachedShell()
        // This runs after the read, so this response carries the older shell and the fresh one is
        // used on the next visit.
        refreshShell()                      // for the next visit in any case
        return if (body != null) html(body) else null
    }

    /** Fetches a shell for the current session in the background if none is running yet. */
    private fun refreshShell() {
        val sid = sessionId() ?: return
        synchronized(lock) {
            // Only one fetch runs at a time. A finished or absent Future lets a new one start.
            if (shellRefresh?.isDone == false) return
            shellRefresh = io.submit { fetchShell(sid) }
        }
    }

    /** Our own connection (no redirect following), carrying the cookies; we share the WebView's user agent. */
    private fun fetchShell(sid: String) {
        val cookie = cookieHeader ?: return
        val conn = URL(Site.url(SHELL_PATH)).openConnection() as HttpURLConnection
        try {
            // A 3xx must reach the status check below, so that a redirect to a sign-in page clears
            // the shell instead of being stored as one.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("Cookie", cookie)
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept", "text/html")
            val code = conn.responseCode
            // Hand cookies the server set on to the WebView's cookie jar,
            // as a WebView load would have.
            val setCookies = conn.headerFields.entries
                .filter { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
                .flatMap { it.value }
            if (setCookies.isNotEmpty()) {
                // The cookie jar is updated on the main looper. The snapshot afterwards makes
                // later background requests send the new cookies.
                main.post {
                    try {
                        val jar = CookieManager.getInstance()
                        setCookies.forEach { jar.setCookie(Site.base, it) }
                        jar.flush()
                    } catch (_: Exception) {
                        // Runs on the main thread, outside intercept()'s
                        // guard: a failing CookieManager must not crash it.
                    }
                    snapshotCookies()
                }
            }
            when {
                // Any other status, such as 500, leaves an existing shell in place. An exception
                // thrown here ends up in the Future, where shell() swallows it.
                code == 200 -> {
                    val body = conn.inputStream.use { it.readBytes() }
                    synchronized(lock) {
                        writeAtomically(shellFile, body)
                        // Shell and key are written under the lock, so hasShell() and
                        // cachedShell() never see one without the other.
                        shellKeyFile.writeText(sha1(sid))
                    }
                }
                // Redirected or refused: nothing of the app must linger
                // locally.
                code in 300..399 || code == 401 || code == 403 -> forgetShell()
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Removes the shell — logout or evident change of session. */
    fun forgetShell() {
        synchronized(lock) {
            shellFile.delete()
            shellKeyFile.delete()
        }
    }

    /**
     * no-store keeps the WebView from caching a session-bound page itself.
     */
    private fun html(body: ByteArray): WebResourceResponse = WebResourceResponse(
        "text/html", "utf-8", 200, "OK",
        mapOf("Cache-Control" to "no-store"),
        body.inputStream()
    )

    // --- front-end assets (/js, /css) ------------------------------------------

    private fun isFrontEnd(path: String?): Boolean =
        path != null && !path.contains("..") &&
            (path.startsWith("/js/") || path.startsWith("/css/")) &&
            (path.endsWith(".js") || path.endsWith(".css"))

    private fun frontEnd(uri: Uri): WebResourceResponse? {
        val path = uri.path ?: return null
        val v = uri.getQueryParameter("v")
        // Chunks under /js/chunks/ are served without a `?v=`; any other
        // asset without one goes to the network.
        val chunk = path.startsWith("/js/chunks/")
        // Without a version there is no way to tell which copy is wanted.
        if (!chunk && v == null) return null
        val mime = if (path.endsWith(".css")) "text/css" else "text/javascript"

        // The build in the APK, before anything is fetched.
        if (chunk || v == bundledVersion) bundled(path)?.let { return stream(mime, it) }

        // A file fetched earlier.
        val url = uri.toString()
        // A copy stored under exactly this URL, including its query.
        stored(url)?.let { return stream(mime, it.inputStream()) }

        // As the WebView itself would: download, hand over, remember. Only
        // files on the back end's own domain ever get here.
        val body = download(url) ?: return null
        store(url, body)
        return stream(mime, body.inputStream())
    }

    /** assets/web/... mirrors the URL path under /js/ and /css/. */
    private fun bundled(path: String): InputStream? = try {
        appContext.assets.open("web$path")
    } catch (_: Exception) {
        null
    }

    // --- Google Fonts ----------------------------------------------------------

    // Only stylesheets and known font formats are served locally.
    private fun font(uri: Uri): WebResourceResponse? {
        val url = uri.toString()
        // ".woff2" is tested before ".woff" because ".woff" is also a substring of ".woff2".
        val mime = when {
            uri.host == "fonts.googleapis.com" -> "text/css"
            url.contains(".woff2") -> "font/woff2"
            url.contains(".woff") -> "font/woff"
            url.contains(".ttf") -> "font/ttf"
            else -> return null                 // unknown font format: let the WebView fetch it
        }

        val file = stored(url)
        if (file != null) {
            // Refresh stale stylesheets in the background.
            if (uri.host == "fonts.googleapis.com" &&
                System.currentTimeMillis() - file.lastModified() > FONT_REFRESH_MS) {
                // The current request still gets the old file; the refreshed copy is used next
                // time.
                io.execute { download(url)?.let { store(url, it) } }
            }
            // The fonts come from another origin than the page.
            return stream(mime, file.inputStream(), cors = true)
        }
        // Not cached yet: the WebView fetches this one itself; it will be
        // found next time.
        io.execute { download(url)?.let { store(url, it) } }
        // This first request is fetched by the WebView while the background download fills the
        // store in parallel.
        return null
    }

    private fun entry(key: String): Pair<File, File> {
        // The hash covers the URL without its query, so every `?v=` of one asset shares a single
        // slot. /js/a.js?v=2 and /js/a.js?v=3 land in the same .bin, and storing v=3 replaces v=2.
        val h = sha1(key.substringBefore('?'))
        return File(dir, "$h.bin") to File(dir, "$h.url")
    }

    /** Returns the stored file only if it really belongs to this URL. */
    private fun stored(key: String): File? {
        val (bin, keyFile) = entry(key)
        return synchronized(lock) {
            // Comparing the full URL, query included, means a slot holding another version is
            // treated as missing rather than served.
            if (bin.exists() && keyFile.exists() && keyFile.readText() == key) bin else null
        }
    }

    private fun store(key: String, body: ByteArray) {
        val (bin, keyFile) = entry(key)
        synchronized(lock) {
            writeAtomically(bin, body)
            keyFile.writeText(key)          // key last: the file only counts once both exist
        }
    }

    /** Background download without the WebView's cookies. */
    private fun download(url: String): ByteArray? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.setRequestProperty("User-Agent", userAgent)
            // Only a 200 body is returned, so nothing else is ever stored. No Cookie header is set
            // here.
            if (conn.responseCode == 200) conn.inputStream.use { it.readBytes() } else null
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun stream(mime: String, body: InputStream, cors: Boolean = false): WebResourceResponse {
        // no-cache makes the WebView revalidate, which brings it back through intercept().
        val headers = mutableMapOf("Cache-Control" to "no-cache")
        // Lets the page read font files served for another origin.
        if (cors) headers["Access-Control-Allow-Origin"] = "*"
        return WebResourceResponse(mime, "utf-8", 200, "OK", headers, body)
    }

    /** A store file is only complete once rename() has put it in place, so a half-written entry is never served. */
    private fun writeAtomically(target: File, body: ByteArray) {
        // The temporary file sits in the same directory, so the rename stays on one filesystem.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeBytes(body)
        // If the rename fails, remove the old file and try again.
        if (!tmp.renameTo(target)) {
            // Some platforms refuse to rename over an existing file. Deleting first allows a
            // second attempt.
            target.delete()
            tmp.renameTo(target)
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 40 characters for SHA-1's 20 bytes.
     */
    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
