/*
 * Routes call audio: start enters communication mode and picks a first output, setSpeaker switches
 * between speaker, headset and earpiece, and stop returns to normal mode. On Android 12 and later
 * a concrete device from availableCommunicationDevices is chosen, while older versions only toggle
 * speakerphone. State is process-wide, so start and stop bracket one call and setSpeaker runs in
 * between.
 */
package com.brarerel.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Keeps the call on the voice path and decides where the audio comes out.
 *
 * MODE_IN_COMMUNICATION puts the call on the communication route instead of
 * the media path.
 *
 * Earpiece vs speaker is only our decision to make when nothing is wired up,
 * so turning the speaker off prefers a connected headset over the earpiece.
 */
object AudioRouter {
    /**
     * Records the last requested route even when no matching device was found, and is reset only
     * by stop.
     */
    var speakerOn = false
        private set

    /**
     * Set only after an AudioManager was obtained in start, so stop undoes only what start changed
     * and a second stop does nothing.
     */
    private var active = false

    /**
     * Types counted as a headset both when picking a route and when choosing the video default;
     * the BLE type is only added from Android 12.
     */
    private val HEADSETS = buildSet {
        add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        add(AudioDeviceInfo.TYPE_USB_HEADSET)
        add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(AudioDeviceInfo.TYPE_BLE_HEADSET)
    }

    fun start(context: Context, video: Boolean) {
        val am = manager(context) ?: return
        active = true
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // A video call defaults to the speaker unless a headset is connected.
        setSpeaker(context, video && !headsetConnected(context))
    }

    fun setSpeaker(context: Context, on: Boolean) {
        val am = manager(context) ?: return
        speakerOn = on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            am.isSpeakerphoneOn = on
            return
        }
        val devices = am.availableCommunicationDevices
        val target = if (on) {
            devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        } else {
            // Without this, "earpiece" stops meaning anything the moment a headset is on.
            devices.firstOrNull { it.type in HEADSETS }
                ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
        }
        // If no device matches, the route is left as it was while speakerOn already reports the
        // request.
        if (target != null) am.setCommunicationDevice(target)
    }

    fun stop(context: Context) {
        if (!active) return
        active = false
        val am = manager(context) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
        else @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
        am.mode = AudioManager.MODE_NORMAL
        speakerOn = false
    }

    private fun headsetConnected(context: Context) =
        manager(context)?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { it.type in HEADSETS } ?: false

    private fun manager(context: Context) =
        context.getSystemService(AudioManager::class.java)
}
