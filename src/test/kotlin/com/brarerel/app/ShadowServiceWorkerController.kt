package com.brarerel.app

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part that Robolectric lacks: the framework's service-worker controller needs the
 * WebView provider. This one keeps the client that the app sets, so a run can play the service
 * worker's requests.
 */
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
