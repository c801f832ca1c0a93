/*
 * Keeps one WebView alive across activity instances, so a running call can outlast the activity
 * that showed it. An activity takes the view with obtain and gives it back with release, and the
 * view's context wrapper is repointed each time. JSON call-state reports from the page drive the
 * call service and the notification. If the activity has already released the view, the view is
 * destroyed once the call ends. Client and Chrome send navigation, load errors, permissions and
 * file choosing to whichever activity is attached, and a crashed renderer tears the view down so
 * the activity can build a new one.
 */
package com.brarerel.app

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

object WebViewHolder {

    var webView: WebView? = null
        private set

    var activity: MainActivity? = null
        private set

    /**
     * Context the WebView was built with. Its base is swapped to the current activity or to the
     * application context, so a released activity is not kept as the view's context.
     */
    private var wrapper: MutableContextWrapper? = null

    var firstPageShown = false
        private set

    val inCall get() = _inCall
    /**
     * Written by onCallState and onRenderProcessGone, and read by release and retryCallService.
     */
    @Volatile private var _inCall = false
    val callTitle get() = _callTitle
    private var _callTitle = ""
    val callVideo get() = _callVideo
    private var _callVideo = false

    /** Current top-level page URL. */
    @Volatile
    var pageUrl: String? = null
        private set

    /** True while the top-level page is the own site's /app page. */
    fun onAppPage(): Boolean = Site.isOwn(pageUrl) && Uri.parse(pageUrl).path == "/app"

    /** Dispatch a command to window.call9meNative on the current page, if it has installed one. */
    fun command(name: String, vararg args: Any): Boolean {
        // Returns true whenever a view exists, even if the page installed no handler. The script's
        // result is discarded.
        val view = webView ?: return false
        // For example, command("mute", true) produces
        // window.call9meNative&&window.call9meNative.mute&&window.call9meNative.mute(true). String
        // arguments are quoted as JSON literals, and other arguments use toString.
        val js = "window.call9meNative&&window.call9meNative.$name&&window.call9meNative.$name(" +
            args.joinToString(",") { arg ->
                if (arg is String) JSONObject.quote(arg) else arg.toString()
            } + ")"
        view.evaluateJavascript(js, null)
        return true
    }

    fun obtain(activity: MainActivity): WebView {
        WebViewHolder.activity = activity
        val existing = webView
        if (existing != null) {
            // A view can have only one parent, so it is detached from the old activity's layout
            // before the caller adds it.
            wrapper?.baseContext = activity
            (existing.parent as? ViewGroup)?.removeView(existing)
            return existing
        }
        // A new view is configured before it is stored, so configure sees the freshly built view.
        val ctx = MutableContextWrapper(activity)
        val view = WebView(ctx)
        configure(view, activity.applicationContext)
        wrapper = ctx
        webView = view
        return view
    }

    fun release(activity: MainActivity) {
        // Ignores a release from an activity that no longer holds the view, such as an old
        // activity finishing after a new one has called obtain.
        if (WebViewHolder.activity !== activity) return
        WebViewHolder.activity = null
        webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        wrapper?.baseContext = activity.applicationContext
        // During a call the detached view stays alive on the application context. onCallState
        // destroys it later, when the call ends.
        if (!_inCall) destroy()
    }

    fun destroy() {
        // Resets the page flags so the next obtain starts fresh. _inCall is left as it is.
        ScreenShare.stop()
        NativeCall.stop()
        webView?.apply {
            stopLoading()
            destroy()
        }
        webView = null
        wrapper = null
        firstPageShown = false
        pageUrl = null
    }

    fun load(url: String) {
        webView?.loadUrl(Site.url(url))
    }

    fun onCallState(context: Context, json: String) {
        val st = try {
            // Malformed JSON is ignored and the previous call state is kept.
            JSONObject(json)
        } catch (e: Exception) {
            return
        }
        // Any state other than "in-call", including a missing one, counts as out of call.
        _inCall = st.optString("state") == "in-call"
        if (_inCall) {
            // The isNull check keeps a JSON null from becoming the text "null". For example,
            // roomId 42 gives "Call room #42". With no room, peers ["a","","b"] give "a, b", and
            // with neither the string resource is used.
            val room = if (st.isNull("roomId")) "" else st.optString("roomId")
            val peers = st.optJSONArray("peers")
                ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() } }
                .orEmpty()
            _callTitle = when {
                room.isNotEmpty() -> "Call room #$room"
                peers.isNotEmpty() -> peers.joinToString(", ")
                else -> context.getString(R.string.ongoingCall)
            }
            _callVideo = st.optBoolean("video")
            CallService.start(context, _callTitle, _callVideo)
        } else {
            ScreenShare.stop()
            NativeCall.stop()
            CallService.stop(context)
            Updater.installIfIdle(context)
        }
        activity?.onCallStateChanged(_inCall)
        // This is where a view kept alive for a call is finally destroyed, after its activity has
        // released it.
        if (!_inCall && activity == null) destroy()
    }

    /** Restarts the call service while a call is still running. */
    fun retryCallService(context: Context) {
        // Does nothing when the page last reported no call.
        if (_inCall) CallService.start(context, _callTitle, _callVideo)
    }

    private fun configure(view: WebView, appContext: Context) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            // Append the app's tag to the user agent.
            userAgentString = "$userAgentString ${Site.userAgentTag}"
        }
        // Read after the tag is appended, so LocalUi gets the final user agent string.
        LocalUi.userAgent = view.settings.userAgentString
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)
        ) {
            // Service-worker requests carry no main-frame flag, so an Accept header containing
            // text/html is treated as a page load.
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(object : ServiceWorkerClientCompat() {
                override fun shouldInterceptRequest(request: WebResourceRequest) =
                    LocalUi.intercept(
                        request,
                        request.requestHeaders.entries
                            .firstOrNull { it.key.equals("Accept", true) }
                            ?.value
                            ?.contains("text/html") == true,
                    )
            })
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.settings, false)
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are refused for this view only, while cookie acceptance is set
            // on the shared CookieManager.
            setAcceptThirdPartyCookies(view, false)
        }
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.isVerticalScrollBarEnabled = false

        // The bridge gets the application context, not the activity, because the view outlives
        // activity swaps.
        view.addJavascriptInterface(Bridge(appContext), "Call9meAndroid")
        ScreenShare.install(view)

        view.webViewClient = Client()
        view.webChromeClient = Chrome()
        // Downloads are dropped when no activity is attached.
        view.setDownloadListener { url, _, _, _, _ ->
            activity?.openExternal(Uri.parse(url))
        }
    }

    private class Client : WebViewClient() {
        /**
         * Set by a main-frame failure and cleared when the next page starts. It stops an error
         * page from counting as shown.
         */
        private var httpError = false

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations always stay inside the WebView.
            if (!request.isForMainFrame) return false
            val url = request.url
            if (Site.isOwn(url)) {
                // The Google sign-in continuation opens in a Custom Tab.
                if (url.path?.startsWith("/auth/google/continue") == true) {
                    activity?.openCustomTab(url)
                    return true
                }
                // /get-app loads the local path given in "next" (or "/"), marked with twa=1.
                if (url.path == "/get-app") {
                    val next = url.getQueryParameter("next")
                        ?.takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/"
                    // Posted so the new load starts after this callback has returned.
                    view.post { load("$next${if (next.contains('?')) "&" else "?"}twa=1") }
                    return true
                }
                // Returning true cancels this navigation without opening anything.
                if (url.path == "/download/android") return true
                return false
            }
            if (url.scheme == "blob" || url.scheme == "data" || url.scheme == "about") return false
            // Other foreign schemes open outside the app. The navigation is still cancelled if no
            // activity is attached.
            activity?.openExternal(url)
            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
            LocalUi.intercept(request, request.isForMainFrame)

        override fun onPageCommitVisible(view: WebView, url: String?) {
            if (!httpError) {
                // Commit usually fires before onPageFinished, so the activity can react earlier.
                firstPageShown = true
                activity?.onPageVisible()
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            httpError = false
            // Updated at start, so onAppPage already reflects the page that is loading.
            pageUrl = url
            // Stop any screen share or native call of the previous page.
            ScreenShare.stop()
            NativeCall.stop()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            pageUrl = url
            CookieManager.getInstance().flush()
            LocalUi.onPageLoaded(url)
            if (!httpError) {
                firstPageShown = true
                activity?.onPageShown()
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                httpError = true
                activity?.showOffline()
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // Only server errors mark the page offline. 4xx pages are still shown.
            if (request.isForMainFrame && response.statusCode >= 500) {
                httpError = true
                activity?.showOffline()
            }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Captured before teardown, because the activity gets notified after the holder is
            // cleared.
            val current = activity
            // Tear down only if this is still the held WebView.
            if (webView === view) {
                ScreenShare.stop()
                NativeCall.stop()
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                webView = null
                wrapper = null
                firstPageShown = false
                // The page that ran the call is gone, so the call ends with it: its service and
                // notification stop, and the screen is told, as when the page ends a call.
                if (_inCall) {
                    _inCall = false
                    // view.context is the wrapper, which is still usable after the view is
                    // destroyed.
                    CallService.stop(view.context)
                    current?.onCallStateChanged(false)
                }
            }
            // Called even when the crashed view was already replaced.
            current?.recreateWebView()
            // true = we handled it and the app stays alive.
            return true
        }
    }

    private class Chrome : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            // Requests from other origins are denied without asking the user.
            if (!Site.isOwn(request.origin)) {
                request.deny()
                return
            }
            val current = activity
            if (current != null) current.requestWebPermissions(request) else request.deny()
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Returning false when no activity is attached tells WebView that no chooser was
            // opened.
            return activity?.openFileChooser(filePathCallback, fileChooserParams) ?: false
        }
    }
}
