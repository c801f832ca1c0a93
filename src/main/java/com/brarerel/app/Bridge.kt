/*
 * Exposes a JavascriptInterface object whose methods the page calls. Each method first checks that
 * the current page URL belongs to Site, then either answers directly or posts the work to the main
 * thread. Getters give neutral answers to other pages, and commands from other pages are ignored.
 * Results that take time, such as push or screen-share outcomes, go back to the page through
 * WebViewHolder.command.
 */
package com.brarerel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * The object the web page talks to.
 *
 * WebView exposes the object to whatever page is currently loaded, so every call checks the
 * live page URL and trusts only our own site. The push token in particular must not be
 * readable by any other page.
 */
class Bridge(private val context: Context) {

    /**
     * Bridge methods are invoked off the main thread, so anything that touches the activity,
     * WebView or services is posted here.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun trusted(): Boolean = Site.isOwn(WebViewHolder.pageUrl)

    @JavascriptInterface
    fun pushStatus(): String = if (trusted()) Push.status(context) else "unsupported"

    @JavascriptInterface
    fun pushToken(): String = if (trusted()) Prefs.fcmToken(context) else ""

    /** On demand, so the permission prompt is not shown at launch. */
    @JavascriptInterface
    fun enablePush() {
        if (!trusted()) return
        main.post {
            val activity = WebViewHolder.activity
            if (activity != null) {
                activity.enablePush()
            } else {
                // No activity to ask from: report the current status instead.
                WebViewHolder.command("pushResult", Push.status(context), "")
            }
        }
    }

    @JavascriptInterface
    fun disablePush() {
        if (trusted()) Prefs.setPushOff(context, true)
    }

    /** The page's call-state machine drives the foreground service. */
    @JavascriptInterface
    fun callState(json: String) {
        if (!trusted()) return
        // The JSON is passed on unparsed, and WebViewHolder.onCallState reads it on the main
        // thread.
        main.post { WebViewHolder.onCallState(context, json) }
    }

    @JavascriptInterface
    fun screenShareSupported(): Boolean = trusted() && ScreenShare.supported()

    @JavascriptInterface
    fun startScreenShare() {
        if (!trusted()) return
        main.post {
            val activity = WebViewHolder.activity
            when {
                // An existing capture is reported as started before the in-call check, so a
                // repeated request never opens a second picker.
                ScreenShare.active -> WebViewHolder.command("screenShare", "started")
                activity == null || !WebViewHolder.inCall ->
                    // Never raise the picker outside a live call.
                    WebViewHolder.command("screenShare", "denied")
                else -> activity.requestScreenShare()
            }
        }
    }

    @JavascriptInterface
    fun stopScreenShare() {
        if (!trusted()) return
        main.post { ScreenShare.stop() }
    }

    @JavascriptInterface
    fun setTheme(dark: Boolean) {
        if (trusted()) main.post { WebViewHolder.activity?.applyTheme(dark) }
    }

    /**
     * Native calls. A malformed message is dropped instead of becoming a crash.
     */
    @JavascriptInterface
    fun nativeCallsSupported(): Boolean = trusted() && NativeCall.supported(context)

    @JavascriptInterface
    fun callMedia(json: String) {
        if (!trusted()) return
        // Parsing happens on the bridge thread, so the main thread only ever receives a valid
        // JSONObject.
        val msg = try { JSONObject(json) } catch (e: Exception) { return }
        main.post { NativeCall.onPageMessage(context, msg) }
    }
}
