/*
 * Drives the app's WebChromeClient directly with hand-made requests and chooser parameters. Camera
 * and microphone are granted only to the site's origin and only for resources whose Android
 * permission is held. The app asks Android for just the missing permissions first. The file
 * chooser keeps one pending callback: a superseded one is ended with null, and the picker's result
 * is delivered at most once.
 */
package com.brarerel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The page's asks that go through the WebChromeClient: camera and microphone, and files. */
class WebChromeTest : AppTest() {
    /**
     * The chrome client the app set on the current WebView.
     */
    private val chrome: WebChromeClient get() = shadowOf(web).webChromeClient

    /**
     * Records what the app grants or denies, so the test can read the answer without a real
     * WebView.
     */
    private class Request(private val origin: String, private vararg val asked: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun `the site's request asks Android only for what is missing and grants only what is held`() {
        val activity = launch().get()
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Audio is already held, so only the camera is missing.
        val partly = Request("https://voice-host.example/", video, audio)
        chrome.onPermissionRequest(partly)
        val asked = shadowOf(activity).lastRequestedPermission
        // Only CAMERA is asked for, and denying it must not fail the whole request.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // The held audio is still granted, and the missing camera is reported in a toast.
        assertEquals(listOf(audio), partly.granted)
        assertEquals(activity.getString(R.string.permissionNeeded), ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With both permissions held, video and audio are granted without a prompt, and the MIDI
        // resource is left out of the grant.
        val held = Request("https://voice-host.example/", video, audio, "android.webkit.resource.MIDI_SYSEX")
        chrome.onPermissionRequest(held)
        assertEquals(listOf(video, audio), held.granted)

        // A foreign origin is denied outright, with nothing granted.
        val foreign = Request("https://evil.example/", video)
        chrome.onPermissionRequest(foreign)
        assertTrue(foreign.denied)
        assertNull(foreign.granted)
    }

    @Test
    fun `the chooser's result reaches the page once, and a second chooser ends the first as cancelled`() {
        val activity = launch().get()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val first = mutableListOf<Array<Uri>?>()
        val second = mutableListOf<Array<Uri>?>()
        // Opening a second chooser answers the first callback with null, which the WebView takes
        // as a cancel.
        assertTrue(chrome.onShowFileChooser(web, { first.add(it) }, params))
        assertTrue(chrome.onShowFileChooser(web, { second.add(it) }, params))
        assertEquals(1, first.size)
        assertNull(first[0])

        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A repeated result for the same picker is ignored: the second callback gets exactly one
        // value, and the first gets no more.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(1, second.size)
        assertArrayEquals(arrayOf(picked), second[0])
        assertEquals(1, first.size)
    }
}
