package com.brarerel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The app's start as Android makes it, with Robolectric as the host: the Application that the
 * manifest names, then the activity that the manifest gives the launcher intent, or a VIEW intent
 * of the URL in -Dstart.url. It prints what the screen holds and the URL the WebView was asked for.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val url = System.getProperty("start.url").orEmpty()
        val intent = if (url.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: error("no activity of the app takes $intent")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val screen = when {
            shows(R.id.offline) -> "the offline view"
            shows(R.id.loading) -> "the loading view"
            else -> "the web view"
        }
        println("Application: ${app.javaClass.name}")
        println("Activity: ${activity.javaClass.name}, started with ${intent.action}${if (url.isEmpty()) "" else " $url"}")
        println("Screen: $screen")
        println("WebView asked for: ${WebViewHolder.webView?.let { shadowOf(it).lastLoadedUrl }}")
    }
}

fun main() {
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
