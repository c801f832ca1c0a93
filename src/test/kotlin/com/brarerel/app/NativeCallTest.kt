/*
 * Sends callMedia JSON as the page would and reads back what the app posts to the page, through
 * media() and lastMedia(op). Each test starts from a launched activity on the /app page with
 * microphone and camera granted. Media work finishes asynchronously, so await polls until the
 * expected message appears. candidatesTaken uses reflection to reach NativeCall's private peers
 * map and each peer's PeerConnection, and counts the ICE candidates actually added to it.
 */
package com.brarerel.app

import android.Manifest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection

/** The native call as the page drives it through Bridge.callMedia, over the org.webrtc stand-in. */
class NativeCallTest : AppTest() {
    @Before
    fun callPage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        launch()
        page("https://voice-host.example/app")
    }

    /**
     * Reads the "state" object of the newest message with that op, and throws if no such message
     * has been posted.
     */
    private fun state(op: String = "state") = lastMedia(op)!!.getJSONObject("state")

    /**
     * The newest outgoing signal of the given kind to the given peer, or null if none has been
     * sent.
     */
    private fun signal(to: String, kind: String) =
        media().lastOrNull { it.optString("op") == "signal" && it.optString("to") == to && it.optString("kind") == kind }

    /** What the remote peer's engine holds of the candidates it was given. */
    @Suppress("UNCHECKED_CAST")
    private fun candidatesTaken(peer: String): Int {
        // Looked up by the names "peers", "getPc" and "remoteCandidates" at run time, so renaming
        // any of them breaks this helper only when the tests run.
        val peers = NativeCall::class.java.getDeclaredField("peers").apply { isAccessible = true }.get(NativeCall) as Map<String, Any>
        val pc = peers.getValue(peer).javaClass.getDeclaredMethod("getPc").invoke(peers[peer]) as PeerConnection
        return (PeerConnection::class.java.getDeclaredField("remoteCandidates").apply { isAccessible = true }.get(pc) as List<*>).size
    }

    private fun ice(from: String) =
        callMedia("""{"op":"ice","from":"$from","candidate":{"candidate":"candidate:9 1 udp 1 127.0.0.1 5000 typ host","sdpMid":"0","sdpMLineIndex":0}}""")

    @Test
    fun `start reports the local media, and mic, camera and flip report their new state`() {
        // Without video the first report has audio and mic on, the camera off and facing "user".
        callMedia("""{"op":"start","video":false}""")
        await("started") { lastMedia("started") != null }
        state("started").let {
            assertTrue(it.getBoolean("audio"))
            assertTrue(it.getBoolean("mic"))
            assertFalse(it.getBoolean("camera"))
            assertEquals("user", it.getString("facing"))
        }
        // Starting again with video and "environment" replaces the local media, which the new
        // report's camera and facing show.
        callMedia("""{"op":"start","video":true,"facing":"environment"}""")
        await("started with video") { state("started").getBoolean("camera") }
        assertEquals("environment", state("started").getString("facing"))

        // The mic and camera changes are read right after callMedia without waiting, while the
        // flip needs an await before its new facing is reported.
        callMedia("""{"op":"mic","on":false}""")
        assertFalse(state().getBoolean("mic"))
        callMedia("""{"op":"mic","on":true}""")
        assertTrue(state().getBoolean("mic"))
        callMedia("""{"op":"camera","on":false}""")
        assertFalse(state().getBoolean("camera"))
        callMedia("""{"op":"camera","on":true}""")
        assertTrue(state().getBoolean("camera"))
        callMedia("""{"op":"flip"}""")
        await("the flip") { state().getString("facing") == "user" }
    }

    @Test
    fun `a connected peer is offered and answered, an offer is answered, ICE is taken before and after the description`() {
        callMedia("""{"op":"start"}""")
        await("started") { lastMedia("started") != null }
        callMedia("""{"op":"connect","peer":"bob"}""")
        await("the offer") { signal("bob", "offer") != null }
        val offer = signal("bob", "offer")!!.getString("sdp")
        assertTrue(offer.contains("m=audio") && offer.contains("m=video"))
        // A candidate that arrives before the remote description is held rather than added (0),
        // added once the answer is set (1), and a later one is added at once (2).
        ice("bob")
        assertEquals(0, candidatesTaken("bob"))
        // The offer's own SDP is sent back as bob's answer, which is enough for the peer to report
        // "connected".
        callMedia(JSONObject().put("op", "answer").put("from", "bob").put("sdp", offer).toString())
        await("bob connected") { media().any { it.optString("op") == "peerState" && it.optString("state") == "connected" } }
        assertEquals(1, candidatesTaken("bob"))
        ice("bob")
        assertEquals(2, candidatesTaken("bob"))
        assertTrue(signal("bob", "ice") != null)

        // An offer from an unknown peer creates it and answers it, and carl's early candidate is
        // added after its description, giving 1.
        callMedia(JSONObject().put("op", "offer").put("from", "carl").put("sdp", offer).toString())
        ice("carl")
        await("the answer") { signal("carl", "answer") != null }
        assertEquals(1, candidatesTaken("carl"))
        // Peer views are listed in the order the peers were added, bob then carl.
        assertEquals(listOf("bob", "carl"), NativeCall.peerViews().map { it.id })
    }

    @Test
    fun `a malformed message is dropped, a peer with a bad answer is removed, after stop signalling is dropped`() {
        // Invalid JSON is dropped without any reply to the page.
        bridge.callMedia("{not json")
        idle()
        assertTrue(media().isEmpty())

        callMedia("""{"op":"start"}""")
        await("started") { lastMedia("started") != null }
        callMedia("""{"op":"connect","peer":"dave"}""")
        await("the offer") { signal("dave", "offer") != null }
        // An answer whose SDP cannot be applied removes the peer and its view.
        callMedia("""{"op":"answer","from":"dave","sdp":"no description"}""")
        await("dave removed") { NativeCall.peerViews().isEmpty() }

        // Stop clears the active flag, the camera track and the mic state.
        callMedia("""{"op":"stop"}""")
        assertFalse(NativeCall.active)
        assertNull(NativeCall.cameraTrack)
        assertFalse(NativeCall.micOn)
        callMedia("""{"op":"connect","peer":"eve"}""")
        // The sleep lets any background work for the late connect run before checking that no
        // offer to eve was sent.
        Thread.sleep(100)
        idle()
        assertNull(signal("eve", "offer"))
        assertTrue(NativeCall.peerViews().isEmpty())
    }
}
