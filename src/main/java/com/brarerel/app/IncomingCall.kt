package com.brarerel.app

import android.graphics.Bitmap

/**
 * Everything the incoming-call screen shows and acts on, in one value.
 */
data class IncomingCall(
    val callId: String,
    val from: String,
    val video: Boolean,
    val detail: String,
    val avatar: Bitmap?
)
