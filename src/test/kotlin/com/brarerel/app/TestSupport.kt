package com.brarerel.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import site.SiteServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** The first view of the type in this view's tree, for views built in code without ids. */
fun <T : android.view.View> android.view.View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}

/** Keeps every script the app hands the page, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/**
 * The app as Android runs it: the Application from the manifest, MainActivity from an intent, the
 * page's part played through the bridge, the WebView engine's through its clients.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<*>>()
    private var service: ServiceController<CallService>? = null

    @Before
    fun clearScripts() = RecordingShadowWebView.scripts.clear()

    /** Process-wide objects outlive a test here, so each test ends the way the app's process would. */
    @After
    fun endProcess() {
        WebViewHolder.onCallState(app, """{"state":"idle"}""")
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        service?.destroy()
        WebViewHolder.destroy()
        Notifications.ringing.clear()
        for ((name, value) in listOf("lastCheck" to 0L, "busy" to false, "ready" to null, "awaitingPermission" to null, "dialog" to null)) {
            Updater::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        idle()
    }

    fun <T : android.app.Activity> track(c: ActivityController<T>) = c.also { controllers.add(it) }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        track(Robolectric.buildActivity(MainActivity::class.java, intent).setup())

    /** Android running the CallService start that the app asked for last. */
    fun runCallService(): CallService {
        val start = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, start.component!!.className)
        val running = service ?: Robolectric.buildService(CallService::class.java, start).create().also { service = it }
        return running.withIntent(start).startCommand(0, 1).get()
    }

    val web: WebView get() = WebViewHolder.webView!!
    val client: WebViewClient get() = shadowOf(web).webViewClient
    val bridge: Bridge get() = shadowOf(web).getJavascriptInterface("Call9meAndroid") as Bridge
    val loaded: String? get() = shadowOf(web).lastLoadedUrl
    val scripts: List<String> get() = RecordingShadowWebView.scripts

    /** The WebView engine loading a page, as far as the app hears of it. */
    fun page(url: String) {
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
        idle()
    }

    /** The command the page received last under this name, as its arguments' text. */
    fun command(name: String): String? =
        scripts.lastOrNull { it.contains("call9meNative.$name(") }?.substringAfter("call9meNative.$name(")?.dropLast(1)

    /** The callMedia messages the page received, in order. */
    fun media(): List<JSONObject> = scripts.mapNotNull { js ->
        js.substringAfter("call9meNative.callMedia(", "").takeIf { it.isNotEmpty() }
            ?.let { JSONObject(JSONArray("[" + it.dropLast(1) + "]").getString(0)) }
    }

    fun lastMedia(op: String) = media().lastOrNull { it.optString("op") == op }

    /** A trusted page drives the native call, as the site's call code does. */
    fun callMedia(json: String) {
        bridge.callMedia(json)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** Lets the app's own threads (network, the WebRTC engine) finish and their results land. */
    fun await(what: String = "condition", done: () -> Boolean) {
        val end = System.nanoTime() + Duration.ofSeconds(10).toNanos()
        while (true) {
            idle()
            if (done()) return
            if (System.nanoTime() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun request(url: String, mainFrame: Boolean = true, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        }
}

/** A run against the site's stand-in (stubs/site), started on this machine for each test. */
abstract class SiteTest : AppTest() {
    lateinit var root: java.io.File
    lateinit var site: SiteServer

    @Before
    fun startSite() {
        root = kotlin.io.path.createTempDirectory("site").toFile()
        site = SiteServer(root.toPath(), java.nio.file.Paths.get(System.getProperty("site.keystore")), 443).start()
    }

    @After
    fun stopSite() = site.stop()

    fun file(path: String, text: String) = java.io.File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    fun requested(what: String) = site.requests.count { it == what }
}
