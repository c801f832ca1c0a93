package com.brarerel.app

import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part that Robolectric lacks: on Android 13 and later the device's WebView takes the
 * darkening setting, which androidx.webkit hands to the WebView package; there is none here.
 */
@Implements(WebSettingsCompat::class)
class ShadowWebSettingsCompat {
    companion object {
        var darkeningAllowed: Boolean? = null

        @JvmStatic
        @Implementation
        fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean) {
            darkeningAllowed = allow
        }
    }
}
