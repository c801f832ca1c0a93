package com.brarerel.app

import android.net.Uri

object Site {
    val host = "voice-host.example"

    val base = "https://$host"

    // Only the version token before the first space goes into the tag.
    val userAgentTag = "Call9meAndroid/" + BuildConfig.VERSION_NAME.substringBefore(' ')

    /**
     * Anything starting with "http" passes unchanged; "/x" becomes base + "/x".
     */
    fun url(path: String) = if (path.startsWith("http")) path else base + path

    // Both scheme and host must match.
    fun isOwn(uri: Uri?) =
        uri != null && uri.scheme == "https" && uri.host.equals(host, ignoreCase = true)

    // Uri.parse throws on null, so a null string is rejected first.
    fun isOwn(url: String?) = url != null && isOwn(Uri.parse(url))
}
