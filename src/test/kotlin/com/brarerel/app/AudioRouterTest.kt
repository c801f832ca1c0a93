package com.brarerel.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

class AudioRouterTest : AppTest() {
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Test
    fun `a video call starts on the speaker unless a headset is on, speaker off prefers the headset, stop returns to normal`() {
        val am = app.getSystemService(AudioManager::class.java)
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))

        AudioRouter.start(app, video = true)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertTrue(AudioRouter.speakerOn)
        assertEquals(speaker, am.communicationDevice)
        AudioRouter.setSpeaker(app, false)
        assertEquals(earpiece, am.communicationDevice)

        shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker, headset))
        shadowOf(am).setOutputDevices(listOf(headset))
        AudioRouter.setSpeaker(app, true)
        AudioRouter.setSpeaker(app, false)
        assertEquals(headset, am.communicationDevice)
        AudioRouter.stop(app)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertFalse(AudioRouter.speakerOn)

        AudioRouter.start(app, video = true)
        assertFalse(AudioRouter.speakerOn)
        assertEquals(headset, am.communicationDevice)
        AudioRouter.stop(app)
    }
}
