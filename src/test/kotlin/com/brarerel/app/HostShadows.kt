package com.brarerel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// The host's parts that Robolectric lacks because it has no WebView package: on a device these
// come from the installed WebView.

/** Keeps the service-worker client that the app sets, so a run can play the service worker's requests. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        var client: ServiceWorkerClient? = null

        private val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null

            override fun setServiceWorkerClient(c: ServiceWorkerClient?) {
                client = c
            }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}

/** On Android 13 and later androidx.webkit hands the darkening setting to the WebView package. */
@Implements(WebSettingsCompat::class)
class ShadowWebSettingsCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean) = Unit
    }
}

/** The WebView package reads the picked files out of the chooser's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
