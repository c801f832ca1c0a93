package com.brarerel.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Display
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayOutputStream

object ScreenShare {

    private const val MAX_EDGE = 1280
    /**
     * At least 66 ms between posted frames, so about 15 frames per second at most.
     */
    private const val MIN_FRAME_MS = 66L
    /**
     * A lost ack holds back the next frame for at most this long.
     */
    private const val ACK_TIMEOUT_MS = 1000L
    private const val JPEG_QUALITY = 70

    @Volatile
    private var replyProxy: JavaScriptReplyProxy? = null
    private var binary = false // ArrayBuffer messages supported: frames go out as raw bytes, not base64
    private var worker: Handler? = null
    private var thread: HandlerThread? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reused for every frame and reset before each encode; only touched on the worker.
     */
    private val jpeg = ByteArrayOutputStream(256 * 1024)
    private var appContext: Context? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    private var size = Size(0, 0, 0)
    private var lastFrameAt = 0L // uptime of the last frame posted (not acked); rate cap
    private var awaitingAckSince = 0L // uptime of the frame still waiting for its ack, 0 when none
    /**
     * Image-available events, acks and retries collapse into a single pending pull.
     */
    private var pullScheduled = false

    val active get() = projection != null

    fun supported() = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    // The page says "hello" to register its reply proxy and "ack"s each frame it has received.
    fun install(view: WebView) {
        if (!supported()) return
        binary = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)
        // The origin rule limits the listener to pages under Site.base; the callback still rejects
        // subframes and any origin that Site.isOwn does not accept.
        WebViewCompat.addWebMessageListener(view, "call9meScreen", setOf(Site.base)) { _, message, origin, isMain, proxy ->
            if (!isMain || !Site.isOwn(origin)) return@addWebMessageListener
            when (message.data) {
                "ack" -> if (proxy === replyProxy) worker?.post { // acks from a stale proxy are ignored
                    awaitingAckSince = 0L
                    schedulePull(0)
                }
                "hello" -> { // page (re)load: the newest proxy replaces the old one
                    replyProxy = proxy
                    // Frames that came before the page had no one to go to; the screen may not
                    // change again, so the newest one is sent now.
                    worker?.post { schedulePull(0) }
                }
            }
        }
    }

    fun start(context: Context, code: Int, data: Intent): Boolean {
        val oldThread = thread
        stop() // a second grant replaces the first
        // The old worker finishes its frame and releases its reader and bitmap before the new one
        // starts, as both use the same bitmap, jpeg buffer and fields.
        oldThread?.join()
        val manager = context.getSystemService(MediaProjectionManager::class.java) ?: return false
        val proj = try {
            manager.getMediaProjection(code, data)
        } catch (e: Exception) {
            null
        } ?: return false
        // Application context only: the capture outlives the Activity.
        val app = context.applicationContext
        val thread = HandlerThread("call9me-screen").also { it.start() } // capture and encoding run off the main thread
        val worker = Handler(thread.looper)
        appContext = app
        projection = proj
        this.thread = thread
        this.worker = worker
        // Cleared so ack or rate state from an earlier grant does not delay the first frame.
        awaitingAckSince = 0
        lastFrameAt = 0
        pullScheduled = false

        // The system may end the projection on its own; tear everything down with it.
        proj.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // The identity check keeps a callback from a replaced projection from stopping the
                // newer one.
                main.post { if (projection === proj) stop() }
            }
        }, main)

        size = measure(app)
        val r = newReader(size, worker)
        reader = r
        display = try {
            proj.createVirtualDisplay("call9me-screen", size.width, size.height, size.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, worker)
        } catch (e: Exception) {
            null
        } ?: return stop().let { false }

        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayChanged(displayId: Int) {
                if (displayId == Display.DEFAULT_DISPLAY) resize()
            }

            override fun onDisplayAdded(displayId: Int) {}
            override fun onDisplayRemoved(displayId: Int) {}
        }
        // The listener runs on the worker, so resize and pull never run at the same time.
        app.getSystemService(DisplayManager::class.java)?.registerDisplayListener(listener, worker)
        displayListener = listener

        WebViewHolder.command("screenShare", "started")
        return true
    }

    fun stop() {
        // Clearing projection first makes a second call return at once.
        val proj = projection ?: return
        projection = null
        val app = appContext
        displayListener?.let { app?.getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(it) }
        displayListener = null
        display?.release()
        display = null
        try {
            proj.stop()
        } catch (e: Exception) {
        }

        // Reader and bitmap are released on the worker, after any frame already queued
        // there; the thread quits behind them.
        val r = reader
        val t = thread
        val w = worker
        reader = null
        thread = null
        worker = null
        w?.post {
            r?.close()
            bitmap?.recycle()
            bitmap = null
            t?.quitSafely()
        }
        WebViewHolder.command("screenShare", "ended")
        if (app != null) CallService.screenStopped(app)
    }

    // The longer edge is capped at MAX_EDGE; the aspect ratio is kept.
    private fun measure(context: Context): Size {
        val metrics = DisplayMetrics()
        context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)?.getRealMetrics(metrics)
        // A missing display leaves metrics at zero; the floor of 2 avoids dividing by zero.
        val w = metrics.widthPixels.coerceAtLeast(2)
        val h = metrics.heightPixels.coerceAtLeast(2)
        // Example: a 1080x2400 screen at 420 dpi gives scale 0.533, so 576x1280 at 224 dpi.
        val scale = minOf(1f, MAX_EDGE.toFloat() / maxOf(w, h))
        // Even dimensions.
        return Size(((w * scale).toInt() / 2 * 2).coerceAtLeast(2), ((h * scale).toInt() / 2 * 2).coerceAtLeast(2), (metrics.densityDpi * scale).toInt().coerceAtLeast(1))
    }

    private fun newReader(size: Size, worker: Handler): ImageReader {
        // Two buffers let acquireLatestImage drop an older frame for the newest.
        val r = ImageReader.newInstance(size.width, size.height, PixelFormat.RGBA_8888, 2)
        // Only schedules; the actual acquire goes through the ack and rate checks in pull.
        r.setOnImageAvailableListener({ schedulePull(0) }, worker)
        return r
    }

    // Runs on the worker (the display listener's handler): the display gets a reader of
    // the new size, then the old reader is closed.
    private fun resize() {
        val context = appContext ?: return
        val display = display ?: return
        val worker = worker ?: return
        val measured = measure(context)
        if (measured == size) return
        size = measured
        val old = reader
        val next = newReader(measured, worker)
        reader = next
        // The display moves to the new surface before the old reader is closed, so it never draws
        // into a closed surface.
        display.resize(measured.width, measured.height, measured.dpi)
        display.surface = next.surface
        old?.close()
    }

    private val pullTask = Runnable { pullScheduled = false; pull() }

    private fun schedulePull(overridingDelay: Long) {
        val worker = worker ?: return
        // The new delay overrides the pending pull's, so an ack does not wait out a retry.
        if (pullScheduled) worker.removeCallbacks(pullTask)
        pullScheduled = true
        // The flag is cleared before pull runs so pull can schedule itself again.
        worker.postDelayed(pullTask, overridingDelay)
    }

    private var bitmap: Bitmap? = null

    private fun pull() {
        val reader = reader ?: return
        val proxy = replyProxy ?: return // no page to send frames to
        val now = SystemClock.uptimeMillis()
        // While the previous frame is unacknowledged (up to ACK_TIMEOUT_MS), wait instead
        // of acquiring a new one.
        if (awaitingAckSince != 0L && now - awaitingAckSince < ACK_TIMEOUT_MS) {
            // Example: waiting 400 ms so far means a retry in 600 ms.
            return schedulePull(ACK_TIMEOUT_MS - (now - awaitingAckSince))
        }
        // With lastFrameAt at 0 the wait is negative and the first frame goes out at once.
        val wait = MIN_FRAME_MS - (now - lastFrameAt)
        if (wait > 0) return schedulePull(wait) // frame rate cap
        val image = try {
            reader.acquireLatestImage()
        } catch (e: Exception) {
            null
        } ?: return

        // The frame is encoded on the worker and handed to the main thread as finished JPEG bytes.
        val buffer = try {
            image.use { img ->
                val plane = img.planes[0]
                // Rows may be padded: the bitmap is as wide as the row stride, then cropped.
                val padded = plane.rowStride / plane.pixelStride
                // Reused while the size matches; otherwise the old bitmap is recycled and a new
                // one created.
                val frameBitmap = bitmap?.takeIf { it.width == padded && it.height == img.height }
                    ?: bitmap?.recycle().let { Bitmap.createBitmap(padded, img.height, Bitmap.Config.ARGB_8888).also { b -> bitmap = b } }
                frameBitmap.copyPixelsFromBuffer(plane.buffer)
                (if (padded == img.width) frameBitmap else Bitmap.createBitmap(frameBitmap, 0, 0, img.width, img.height))
                    .let { frame ->
                        jpeg.reset()
                        frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg)
                        if (frame !== frameBitmap) frame.recycle() // the crop is a temporary copy
                    }
                // A copy, so the next encode can reset jpeg while main still holds these bytes.
                jpeg.toByteArray()
            }
        } catch (e: Exception) {
            null
        } ?: return
        // Set only after a successful encode; a failed frame does not throttle the next one.
        lastFrameAt = now
        awaitingAckSince = now

        val binary = binary
        main.post {
            // A dropped frame leaves awaitingAckSince set, so the next one waits up to
            // ACK_TIMEOUT_MS.
            if (projection == null || replyProxy !== proxy) return@post // stopped or page changed while queued
            try {
                if (binary) proxy.postMessage(buffer) else proxy.postMessage(Base64.encodeToString(buffer, Base64.NO_WRAP))
            } catch (e: Exception) {
            }
        }
    }

    private data class Size(val width: Int, val height: Int, val dpi: Int)
}
