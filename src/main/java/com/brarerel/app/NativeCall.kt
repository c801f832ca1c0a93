/*
 * Runs the app's native WebRTC calls as a process-wide singleton that the page drives through JSON
 * `op` messages and that answers through `callMedia` commands. onPageMessage dispatches each op:
 * start asks for missing permissions and then open builds the local audio and camera tracks, while
 * connect, offer, answer and ice create or look up a Peer whose SDP steps run as main-thread
 * coroutines bridged over SdpObserver. Local camera and screen tracks go onto each peer's first
 * and second live video transceivers through syncPeerVideo, and onTrack sorts remote tracks back
 * into camera and screen by the same index. Suspended steps and posted callbacks are dropped when
 * the peers map no longer holds the same Peer object, which is how a replaced or removed peer is
 * detected mid-negotiation. Call screens read title, status and peerViews after each
 * onCallChanged.
 */
package com.brarerel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The native WebRTC engine: one peer connection per remote peer, living below
 * the WebView. The page does the signaling and hands it over as `op` messages;
 * local media, ICE and the call screen are handled here.
 *
 * Threading: PeerConnection callbacks are posted to the main thread before
 * they touch [peers], and every listener is notified on the main thread.
 */
object NativeCall {

    // --- Factory, shared by every call in the process -----------------------
    private var factory: PeerConnectionFactory? = null
    /**
     * Its context is shared by both codec factories and by every SurfaceTextureHelper; it is
     * assigned right after factory in the same try.
     */
    private var egl: EglBase? = null
    private var factoryFailed = false

    // --- The call -----------------------------------------------------------
    private var appContext: Context? = null
    /**
     * Parsed from each start message and used for every peer created during that call; stop leaves
     * it, and the next start replaces it.
     */
    private var iceServers: List<PeerConnection.IceServer> = emptyList()

    /**
     * Insertion order matters: peerViews lists participants first, then any peer not among them in
     * the order it was added.
     */
    private val peers = LinkedHashMap<String, Peer>()   // remote userId -> peer
    /**
     * Ids the page reported with their camera off; an id that is absent is drawn with its camera
     * on.
     */
    private val cameraOff = mutableSetOf<String>()
    /**
     * Ids the page reported as sharing; peerViews shows a share only once a screen track from that
     * peer has also arrived.
     */
    private val peerSharing = mutableSetOf<String>()

    /**
     * True from start until stop; connect, offer, answer and ice ops are ignored while it is
     * false, and stop returns at once.
     */
    var active = false; private set
    /**
     * Mirrors the enabled state of audioTrack; it stays false when no track could be created,
     * because setMic then returns early.
     */
    var micOn = false; private set
    /**
     * Whether the start message asked for video; it decides the camera permission request, the
     * camera start in open and the AudioRouter mode.
     */
    private var wantVideo = false
    /**
     * Either "user" or "environment"; start maps any other value to "user", and startCamera and
     * flipCamera overwrite it with the side actually opened.
     */
    var facing = "user"; private set

    /** Bumped on every start and stop, so a permission result that outlives
     *  the call that asked for it is ignored. */
    private var generation = 0

    // --- Local media --------------------------------------------------------
    private var audioSource: AudioSource? = null
    /**
     * Created once per call in open and shared by every peer; it is disposed only in stop, after
     * all peers are dropped.
     */
    private var audioTrack: AudioTrack? = null

    private var cameraSource: VideoSource? = null
    private var cameraCapturer: CameraVideoCapturer? = null
    /**
     * Non-null exactly while the camera captures; setCamera compares it with null to decide
     * whether anything needs doing.
     */
    var cameraTrack: VideoTrack? = null; private set
    private var cameraHelper: SurfaceTextureHelper? = null

    // --- Screen share -------------------------------------------------------
    private var screenSource: VideoSource? = null
    private var screenCapturer: ScreenCapturerAndroid? = null
    private var screenTrack: VideoTrack? = null
    private var screenHelper: SurfaceTextureHelper? = null
    /**
     * Kept so stopScreen can unregister the rotation listener that watchRotation registered.
     */
    private var screenRotation: DisplayManager.DisplayListener? = null

    // --- Who, so the screen has something to say ----------------------------
    var roomId: String? = null; private set
    /**
     * Filled by the info op with empty strings dropped; title, status and peerViews read these
     * lists.
     */
    var participants: List<String> = emptyList(); private set
    var invited: List<String> = emptyList(); private set
    var away: List<String> = emptyList(); private set // dropped, and never rejoined yet

    /** The one place a screen looks when it wants to react to the call. */
    interface Listener {
        fun onCallChanged()
        fun onCallEnded()
        /** A notice from the page. */
        fun onNotice(message: String)
    }

    /**
     * Assigning a listener calls onCallChanged at once, so a screen draws the current state
     * immediately; assigning null notifies nobody.
     */
    var listener: Listener? = null
        set(value) { field = value; value?.onCallChanged() }

    // --- The mesh's guardrails ----------------------------------------------
    private const val DISCONNECT_GRACE_MS = 4_000L
    /**
     * An offerer that goes DISCONNECTED waits DISCONNECT_GRACE_MS before restarting ICE; on FAILED
     * it restarts at once, up to MAX_ICE_RESTARTS times, and reaching CONNECTED resets the count.
     */
    private const val MAX_ICE_RESTARTS = 3

    // --- Screen share budget ------------------------------------------------
    private const val SCREEN_MAX_EDGE = 1920
    /**
     * Screen capture is scaled so its longer edge is at most SCREEN_MAX_EDGE pixels and runs at
     * SCREEN_FPS, both at start and after a rotation.
     */
    private const val SCREEN_FPS = 15

    // -----------------------------------------------------------------------
    // Bridge in
    // -----------------------------------------------------------------------

    fun onPageMessage(context: Context, message: JSONObject) {
        // Every message refreshes the remembered application context, which showCallScreen,
        // setCamera, stopScreen, stop and title rely on later.
        val app = context.applicationContext
        appContext = app

        // Unknown or missing ops fall through and are ignored; connect, offer, answer and ice also
        // need an active call, while the other ops are dispatched in any state.
        when (message.optString("op")) {
            "start" -> start(app, message)
            "stop" -> stop()
            "show" -> showCallScreen()

            "connect" -> if (active) connect(message.optString("peer"))
            "removePeer" -> removePeer(message.optString("peer"))

            "offer" -> if (active) onOffer(message.optString("from"), message.optString("sdp"))
            "answer" -> if (active) onAnswer(message.optString("from"), message.optString("sdp"))
            "ice" -> if (active) onIce(message.optString("from"), message.optJSONObject("candidate"))

            "mic" -> setMic(message.optBoolean("on"))
            "camera" -> setCamera(message.optBoolean("on"))
            "flip" -> flipCamera()
            "screen" -> if (message.optBoolean("on")) requestScreenShare() else stopScreen()

            "peerCamera" -> {
                val id = message.optString("peer")
                // optBoolean defaults to false, so a message without an on field marks the peer's
                // camera as off.
                if (message.optBoolean("on")) cameraOff.remove(id) else cameraOff.add(id)
                notifyChanged()
            }
            "peerScreen" -> {
                val id = message.optString("peer")
                // Without a sharing field the peer is taken as not sharing.
                if (message.optBoolean("sharing")) peerSharing.add(id) else peerSharing.remove(id)
                notifyChanged()
            }

            "info" -> {
                // Both an empty string and an explicit JSON null leave roomId null, which lets
                // title and status fall back to the participant lists.
                roomId = message.optString("roomId").takeIf { it.isNotEmpty() && !message.isNull("roomId") }
                // A missing array becomes an empty list, so each info message replaces all three
                // lists instead of merging into them.
                participants = strings(message.optJSONArray("participants"))
                invited = strings(message.optJSONArray("invited"))
                away = strings(message.optJSONArray("away"))
                notifyChanged()
            }

            "notice" -> listener?.onNotice(message.optString("message"))
        }
    }

    /** True when libwebrtc could be initialized on this device; a failure is
     *  remembered and not retried. */
    @Synchronized
    fun supported(context: Context): Boolean {
        // The fast path once the factory exists; @Synchronized keeps two first calls from both
        // initializing the library.
        if (factory != null) return true
        if (factoryFailed) return false
        return try {
            val app = context.applicationContext
            // Global initialization has to run before the factory builder is used.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions(),
            )
            val eglBase = EglBase.create()
            // Asks for the device's hardware echo canceller and noise suppressor.
            val audioDevices = JavaAudioDeviceModule.builder(app)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            // The two true flags of DefaultVideoEncoderFactory enable the Intel VP8 encoder and
            // H.264 High Profile.
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDevices)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
                .createPeerConnectionFactory()
            egl = eglBase
            true
        } catch (_: Throwable) {
            // Catching Throwable means an Error, such as a failed native-library load, is also
            // remembered as a failure.
            factoryFailed = true
            false
        }
    }

    /**
     * Null until supported has succeeded; startCamera and startScreen return false without it.
     */
    val eglContext: EglBase.Context?
        get() = egl?.eglBaseContext

    val sharing: Boolean
        get() = screenTrack != null

    val localScreenShared: Boolean
        get() = sharing

    /**
     * Prefers the room as "#id", then the participants, then the invitees, then a localized
     * generic string; with no room and participants [a, b] it gives "a, b".
     */
    val title: String
        get() {
            roomId?.let { return "#$it" }
            if (participants.isNotEmpty()) return participants.joinToString(", ")
            if (invited.isNotEmpty()) return invited.joinToString(", ")
            // An empty string when no context has been remembered yet.
            return appContext?.getString(R.string.ongoingCall).orEmpty()
        }

    val status: String
        get() {
            // With nobody present, a dropped participant outranks a room, a room outranks pending
            // invites, and the last case is a call still starting.
            if (participants.isEmpty() && away.isNotEmpty()) {
                return "${away.joinToString(", ")} left · waiting for them to rejoin…"
            }
            if (participants.isEmpty() && roomId != null) return "Waiting for others to join…"
            if (participants.isEmpty() && invited.isNotEmpty()) return "Ringing…"
            if (participants.isEmpty()) return "Starting call…"

            // The + 1 counts the local user: two participants plus invitee x give "3 people ·
            // ringing x".
            val total = participants.size + 1
            return buildString {
                append("$total people")
                if (invited.isNotEmpty()) append(" · ringing ${invited.joinToString(", ")}")
            }
        }

    // -----------------------------------------------------------------------
    // Starting and ending
    // -----------------------------------------------------------------------

    private fun start(app: Context, message: JSONObject) {
        // Any previous call is torn down first, so start also works as a restart; stop bumps
        // generation as well, and this call then takes the next value.
        stop()
        // Captured so the permission callback can tell whether a later start or stop happened
        // while the sheet was up.
        val gen = ++generation

        active = true
        wantVideo = message.optBoolean("video")
        facing = if (message.optString("facing") == "environment") "environment" else "user"
        iceServers = parseIceServers(message.optJSONArray("iceServers"))

        // Only permissions not yet granted are requested; audio is always needed, the camera only
        // for a video call.
        val asked = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (wantVideo) add(Manifest.permission.CAMERA)
        }.filterNot { granted(app, it) }

        val host = WebViewHolder.activity
        // Without a host activity no sheet can be shown, so open runs at once and skips any device
        // whose permission is missing.
        if (asked.isNotEmpty() && host != null) {
            // Wait for the permission sheet before opening the devices.
            host.requestCallPermissions(asked) { if (gen == generation) open(app, gen) }
            return
        }
        open(app, gen)
    }

    private fun open(app: Context, gen: Int) {
        // When libwebrtc could not be initialized the call still starts without local tracks, and
        // createPeer will return null for every peer.
        val factory = if (supported(app)) NativeCall.factory else null

        // micOn starts true because a newly created track is enabled.
        if (factory != null && granted(app, Manifest.permission.RECORD_AUDIO)) {
            audioSource = factory.createAudioSource(MediaConstraints())
            audioTrack = factory.createAudioTrack("mic", audioSource)
            micOn = true
        }
        // startCamera returns false on its own when there is no factory or EGL context.
        if (wantVideo && granted(app, Manifest.permission.CAMERA)) {
            startCamera(app)
        }

        // A stop can have raced the grant.
        if (gen != generation) return

        // Audio routing, the started message with the first media state, the call-service retry
        // and the call screen happen only for the generation that is still current.
        AudioRouter.start(app, wantVideo)
        send(JSONObject().put("op", "started").put("state", state()))
        WebViewHolder.retryCallService(app)
        showCallScreen()
    }

    fun stop() {
        // A second stop, or a stop with no call, does nothing, which lets start call it
        // unconditionally.
        if (!active) return
        active = false
        // Invalidates any permission callback still pending from this call.
        generation++

        stopScreen(notify = false)
        // The keys are copied because dropPeer removes entries from the map during the loop.
        for (id in peers.keys.toList()) dropPeer(id)

        // The camera goes after the peers, so the syncVideoSenders inside stopCamera has no peers
        // left to update.
        stopCamera()
        audioTrack?.dispose(); audioSource?.dispose()
        audioTrack = null; audioSource = null
        micOn = false
        cameraOff.clear(); peerSharing.clear()
        roomId = null; participants = emptyList(); invited = emptyList(); away = emptyList()

        // AudioRouter is released with the remembered context, and the listener hears onCallEnded
        // last, after all state is reset.
        appContext?.let(AudioRouter::stop)
        listener?.onCallEnded()
    }

    /** Ask the page to leave the room. */
    fun hangUp() = send(JSONObject().put("op", "hangUp"))

    fun invite(userId: String) = send(JSONObject().put("op", "invite").put("to", userId))

    // -----------------------------------------------------------------------
    // Local controls
    // -----------------------------------------------------------------------

    fun setMic(on: Boolean) {
        // Without an audio track (permission denied or no factory) the control does nothing and
        // micOn stays false.
        val track = audioTrack ?: return
        // Disabling the one shared track mutes it for every peer at once, with no renegotiation.
        track.setEnabled(on)
        micOn = on
        stateChanged()
    }

    fun setCamera(on: Boolean) {
        val app = appContext ?: return
        // Returns when nothing would change: on while the camera already runs, or off while it is
        // already off.
        if (!active || on == (cameraTrack != null)) return
        if (!on) { stopCamera(); stateChanged(); return }

        if (!granted(app, Manifest.permission.CAMERA)) {
            // generation, cameraTrack and the grant are checked again when the sheet returns, so
            // an ended call or a camera started meanwhile is left alone.
            val gen = generation
            val host = WebViewHolder.activity ?: return
            host.requestCallPermissions(listOf(Manifest.permission.CAMERA)) {
                if (gen == generation && cameraTrack == null && granted(app, Manifest.permission.CAMERA)) {
                    startCamera(app); stateChanged()
                }
            }
            return
        }
        startCamera(app)
        stateChanged()
    }

    fun flipCamera() {
        // Only works while a camera captures; the new side is taken from the callback rather than
        // assumed.
        val capturer = cameraCapturer ?: return
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The switch result is posted to the main thread before touching state, like every
                // other listener call.
                main.post { facing = if (isFrontCamera) "user" else "environment"; stateChanged() }
            }
            override fun onCameraSwitchError(errorDescription: String?) {
                main.post { listener?.onNotice("Could not switch the camera.") }
            }
        })
    }

    /** Ask the call screen, or else the main activity, for the screen-capture
     *  permission. */
    fun requestScreenShare() {
        // An open call screen hosts the capture request first, otherwise the main activity; with
        // neither, nothing happens.
        if (!active || sharing) return
        val screen = CallActivity.current
        if (screen != null) { screen.requestScreenShare(); return }
        WebViewHolder.activity?.requestScreenShare()
    }

    /** Bring up the call's own screen; a no-op when there is no call or the
     *  screen is already showing. */
    fun showCallScreen() {
        val app = appContext ?: return
        if (!active || CallActivity.current != null) return
        val intent = Intent(app, CallActivity::class.java)
        val host = WebViewHolder.activity
        // From a host activity no new-task flag is needed; from the application context it is, and
        // a refused start is swallowed.
        if (host != null) {
            host.startActivity(intent)
        } else {
            try { app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
    }

    // -----------------------------------------------------------------------
    // What a screen draws
    // -----------------------------------------------------------------------

    class PeerView(
        val id: String,
        val camera: VideoTrack?,
        val screen: VideoTrack?,
        val cameraOn: Boolean,
        val sharing: Boolean,
        val state: String,
    )

    fun peerViews(): List<PeerView> {
        /**
         * The union of participants and connected peers, participants first, so a listed user with
         * no connection yet gets a tile in state "new" and an unlisted peer still shows.
         */
        val ids = LinkedHashSet<String>().apply { addAll(participants); addAll(peers.keys) }
        return ids.map { id ->
            val peer = peers[id]
            // sharing needs both the page's flag and a received screen track, so a tile never
            // shows a share it has no track for.
            PeerView(
                id = id,
                camera = peer?.camera,
                screen = peer?.screen,
                cameraOn = id !in cameraOff,
                sharing = id in peerSharing && peer?.screen != null,
                state = peer?.state ?: "new",
            )
        }
    }

    // -----------------------------------------------------------------------
    // Camera
    // -----------------------------------------------------------------------

    private fun startCamera(app: Context): Boolean {
        // Both come from a successful supported call; without either nothing is opened and false
        // is returned.
        val factory = this.factory ?: return false
        val eglContext = NativeCall.eglContext ?: return false

        // Camera2 where the device supports it, otherwise the legacy API capturing to a texture.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(app)) {
            Camera2Enumerator(app)
        } else {
            Camera1Enumerator(true)
        }
        val names = enumerator.deviceNames
        val wantFront = facing == "user"
        // Prefers a camera on the wanted side, falls back to any camera, and gives up when there
        // is none; a device with only a back camera opens it even when facing was "user".
        val name = names.firstOrNull { enumerator.isFrontFacing(it) == wantFront }
            ?: names.firstOrNull() ?: return false
        val capturer = enumerator.createCapturer(name, null) ?: return false
        // Records the side actually opened, which differs from the request after a fallback.
        facing = if (enumerator.isFrontFacing(name)) "user" else "environment"

        val helper = SurfaceTextureHelper.create("call9me-camera", eglContext)
        // false marks this as a camera source, not a screencast.
        val source = factory.createVideoSource(false)
        capturer.initialize(helper, app, source.capturerObserver)
        // Requests 1280x720 at 30 fps.
        capturer.startCapture(1280, 720, 30)

        cameraCapturer = capturer
        cameraHelper = helper
        cameraSource = source
        cameraTrack = factory.createVideoTrack("camera", source)

        // Puts the new track on every existing peer's camera line, or on its single video line,
        // without renegotiation.
        syncVideoSenders()
        return true
    }

    private fun stopCamera() {
        val track = cameraTrack ?: return
        // The track is cleared and detached from every sender, and screens are told, before
        // anything is disposed, so no sender holds a track that is being disposed.
        cameraTrack = null
        syncVideoSenders()
        notifyChanged()
        // stopCapture can be interrupted while it waits; the dispose calls after it still run.
        try { cameraCapturer?.stopCapture() } catch (_: InterruptedException) {}
        cameraCapturer?.dispose(); track.dispose(); cameraSource?.dispose(); cameraHelper?.dispose()
        cameraCapturer = null; cameraSource = null; cameraHelper = null
    }

    // -----------------------------------------------------------------------
    // Screen share
    // -----------------------------------------------------------------------

    /** Start sharing the screen with the granted projection [permission]. */
    fun startScreen(app: Context, permission: Intent): Boolean {
        val factory = NativeCall.factory ?: return false
        val eglContext = NativeCall.eglContext ?: return false
        // Fails without libwebrtc or an active call; an earlier share is then torn down without
        // notifying, so a second grant replaces the first share.
        if (!active) return false
        stopScreen(notify = false)

        val capturer = ScreenCapturerAndroid(
            permission,
            object : MediaProjection.Callback() {
                // The system can end the projection by itself; the stop is posted to the main
                // thread and notifies the page and screen.
                override fun onStop() { main.post { stopScreen() } }
            },
        )
        val helper = SurfaceTextureHelper.create("call9me-screen", eglContext)
        // true marks this source as a screencast.
        val source = factory.createVideoSource(true)
        try {
            capturer.initialize(helper, app, source.capturerObserver)
            val (width, height) = screenSize(app)
            capturer.startCapture(width, height, SCREEN_FPS)

            screenCapturer = capturer
            screenHelper = helper
            screenSource = source
            screenTrack = factory.createVideoTrack("screen", source)
            // Rotation tracking starts only once capture runs, and the track reaches every peer
            // before the page and screen hear of it.
            watchRotation(app)
            syncVideoSenders()
            stateChanged()
            return true
        } catch (_: Exception) {
            // A failed start releases only what was created here; no field was assigned yet, so
            // sharing stays false.
            capturer.dispose(); source.dispose(); helper.dispose()
            return false
        }
    }

    fun stopScreen(notify: Boolean = true) {
        // Returns quietly when not sharing; otherwise the track leaves every sender before
        // anything is disposed, as in stopCamera.
        val track = screenTrack ?: return
        screenTrack = null
        syncVideoSenders()
        notifyChanged()

        // Unregistering needs the remembered context; the listener reference is cleared either
        // way.
        screenRotation?.let { listener ->
            appContext?.let { app ->
                app.getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(listener)
            }
        }
        screenRotation = null
        // Any error from stopping the capturer is ignored so the disposal below still runs.
        try { screenCapturer?.stopCapture() } catch (_: Exception) {}
        screenCapturer?.dispose(); track.dispose(); screenSource?.dispose(); screenHelper?.dispose()
        screenCapturer = null; screenSource = null; screenHelper = null
        // The call service hears that the share ended; this runs only when a share was actually
        // stopped.
        appContext?.let { CallService.screenStopped(it) }
        // startScreen passes notify = false because it reports its own state change after
        // starting, and stop does because the call is ending.
        if (notify) stateChanged()
    }

    private fun screenSize(app: Context): Pair<Int, Int> {
        val metrics = DisplayMetrics()
        app.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
            ?.getRealMetrics(metrics)
        // At least 2 pixels each way, so a failed metrics lookup that leaves zeros still gives a
        // nonzero size and no division by zero.
        val width = metrics.widthPixels.coerceAtLeast(2)
        val height = metrics.heightPixels.coerceAtLeast(2)
        // scale only shrinks, never enlarges: a 1080x2400 display gives 1920 / 2400 = 0.8 and a
        // capture of 864x1920, while 720x1280 keeps scale 1.
        val scale = minOf(1f, SCREEN_MAX_EDGE.toFloat() / maxOf(width, height))
        // Each edge is scaled, truncated and rounded down to an even number: 1081 * 0.8 = 864.8
        // becomes 864.
        fun even(value: Int) = ((value * scale).toInt() / 2) * 2
        return even(width) to even(height)
    }

    private fun watchRotation(app: Context) {
        // size lives in the listener and is updated, so capture is reformatted only when the
        // scaled size really changes, as when a rotation turns 864x1920 into 1920x864.
        var size = screenSize(app)
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit
            override fun onDisplayRemoved(displayId: Int) = Unit
            override fun onDisplayChanged(displayId: Int) {
                if (displayId != Display.DEFAULT_DISPLAY) return
                val next = screenSize(app)
                if (next == size) return
                size = next
                screenCapturer?.changeCaptureFormat(next.first, next.second, SCREEN_FPS)
            }
        }
        // Registered on the main handler, so onDisplayChanged runs on the main thread with the
        // rest of the state.
        app.getSystemService(DisplayManager::class.java)?.registerDisplayListener(listener, main)
        screenRotation = listener
    }

    // -----------------------------------------------------------------------
    // Peers and signaling
    // -----------------------------------------------------------------------

    private fun createPeer(id: String, offerer: Boolean): Peer? {
        val factory = NativeCall.factory ?: return null
        // An existing peer with this id is disposed first, so a new connect or offer replaces it;
        // coroutines of the old peer then find a different object in peers and stop.
        dropPeer(id)

        val peer = Peer(id, offerer)
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val pc = factory.createPeerConnection(config, Observer(peer)) ?: return null
        peer.pc = pc
        // The peer enters the map before tracks are added, so Observer callbacks posted from here
        // on already match it.
        peers[id] = peer

        // Audio and camera share one stream id.
        val stream = listOf("local")
        audioTrack?.let { pc.addTrack(it, stream) }
        cameraTrack?.let { pc.addTrack(it, stream) }
        if (offerer) {
            // Offer lines for media with no local track yet: audio to receive,
            // then one video line for the camera and one for the screen.
            if (audioTrack == null) {
                pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
            }
            if (cameraTrack == null) {
                pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV))
            }
            // A screen already being shared rides the second video line; either way an offerer's
            // connection ends up with two video lines, camera first and screen second, which
            // syncPeerVideo and onTrack rely on.
            screenTrack?.let {
                pc.addTransceiver(it, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV))
            } ?: pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV))
        }
        // The new tile can show before the connection is up.
        notifyChanged()
        return peer
    }

    private fun connect(id: String) {
        val peer = createPeer(id, offerer = true) ?: return
        scope.launch {
            try {
                val offer = peer.pc.create(offer = true, MediaConstraints())
                // Creating the offer suspends, so the peer may have been replaced or removed
                // meanwhile; the identity check keeps a stale offer from being applied or sent.
                if (peers[id] !== peer) return@launch
                peer.pc.setLocal(offer)
                signal(id, "offer", offer.description)
            } catch (_: Exception) {
                // Only the current peer is reported and removed; the failure of a peer that has
                // been replaced is ignored.
                if (peers[id] === peer) { listener?.onNotice("Could not connect to $id."); removePeer(id) }
            }
        }
    }

    private fun onOffer(from: String, sdp: String) {
        // A known peer renegotiates on its existing connection, as with an ICE restart offer; an
        // unknown one gets a fresh answerer connection.
        val peer = peers[from] ?: createPeer(from, offerer = false) ?: return
        scope.launch {
            try {
                peer.pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, sdp))
                if (peers[from] !== peer) return@launch
                // From here on candidates for this peer are added directly instead of queued.
                peer.remoteSet = true

                // Open receive-only video lines that carry no track yet for
                // sending, so a camera or screen started later can use them.
                for (t in videoTransceivers(peer.pc)) {
                    if (t.sender.track() == null &&
                        t.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    ) {
                        t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    }
                }
                // Local camera and screen are attached before the answer is created, so the answer
                // can carry them on those lines.
                syncPeerVideo(peer.pc)
                // Candidates queued while the remote description was missing can be added now that
                // it is set.
                flushIce(peer)

                val answer = peer.pc.create(offer = false, MediaConstraints())
                if (peers[from] !== peer) return@launch
                peer.pc.setLocal(answer)
                signal(from, "answer", answer.description)
            } catch (_: Exception) {
                if (peers[from] === peer) { listener?.onNotice("Could not connect to $from."); removePeer(from) }
            }
        }
    }

    private fun onAnswer(from: String, sdp: String) {
        // An answer from an unknown peer is dropped.
        val peer = peers[from] ?: return
        scope.launch {
            try {
                peer.pc.setRemote(SessionDescription(SessionDescription.Type.ANSWER, sdp))
                if (peers[from] !== peer) return@launch
                peer.remoteSet = true
                flushIce(peer)
            } catch (_: Exception) {
                // A rejected answer removes the peer without the notice that a failed offer gives.
                if (peers[from] === peer) removePeer(from)
            }
        }
    }

    private fun onIce(from: String, json: JSONObject?) {
        val peer = peers[from] ?: return
        if (json == null) return
        // A missing sdpMid or candidate becomes an empty string and a missing sdpMLineIndex
        // becomes 0.
        val candidate = IceCandidate(
            json.optString("sdpMid"),
            json.optInt("sdpMLineIndex"),
            json.optString("candidate"),
        )
        // Candidates that beat the remote description wait until it is set.
        if (!peer.remoteSet) peer.pendingIce.add(candidate) else peer.pc.addIceCandidate(candidate)
    }

    private fun flushIce(peer: Peer) {
        // The queue is emptied first and then replayed in arrival order.
        val pending = peer.pendingIce.toList()
        peer.pendingIce.clear()
        for (candidate in pending) peer.pc.addIceCandidate(candidate)
    }

    private fun removePeer(id: String) {
        // removePeer also forgets the page's camera and sharing flags for the id; dropPeer alone,
        // as used when a peer is replaced, keeps them.
        dropPeer(id)
        cameraOff.remove(id)
        peerSharing.remove(id)
        notifyChanged()
    }

    private fun dropPeer(id: String) {
        val peer = peers.remove(id) ?: return
        // A pending ICE restart is cancelled so it cannot run for a dropped peer.
        peer.restartTask?.let { main.removeCallbacks(it) }
        notifyChanged()
        // The connection goes first: its dispose also disposes its receivers' tracks, camera and
        // screen among them, and would throw midway on one already disposed. Each dispose runs on
        // its own, so one failure does not skip the rest.
        runCatching { peer.pc.dispose() }
        runCatching { peer.camera?.dispose() }
        runCatching { peer.screen?.dispose() }
    }

    /** Put the current camera/screen pair on every peer. */
    private fun syncVideoSenders() {
        for (peer in peers.values) syncPeerVideo(peer.pc)
    }

    private fun syncPeerVideo(pc: PeerConnection) {
        val video = videoTransceivers(pc)
        // Index 0 is the camera line and index 1 the screen line, counted among live video
        // transceivers only.
        val camera = video.getOrNull(0)
        val screen = video.getOrNull(1)

        // With a single video line a screen share takes the camera's place on it, and the camera
        // returns once sharing stops.
        if (screen != null) {
            // false leaves track ownership with this object, so the shared local tracks outlive
            // any one peer's connection.
            camera?.sender?.setTrack(cameraTrack, false)
            screen.sender.setTrack(screenTrack, false)
        } else {
            // One m-line carries whichever of the two is showing.
            camera?.sender?.setTrack(screenTrack ?: cameraTrack, false)
        }
    }

    /** A peer's live video transceivers, in creation order; the index tells
     *  the camera line from the screen line. */
    private fun videoTransceivers(pc: PeerConnection): List<RtpTransceiver> =
        pc.transceivers.filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && !it.isStopped }

    // -----------------------------------------------------------------------
    // PeerConnection callbacks — arrive on a signaling thread
    // -----------------------------------------------------------------------

    private class Peer(val id: String, val offerer: Boolean) {
        /**
         * Assigned in createPeer right after construction and before the peer enters peers.
         */
        lateinit var pc: PeerConnection
        /**
         * Candidates received before remoteSet; flushIce empties the list.
         */
        val pendingIce = mutableListOf<IceCandidate>()
        var remoteSet = false
        /**
         * Remote video tracks, assigned by onTrack according to the transceiver's position among
         * the live video lines.
         */
        var camera: VideoTrack? = null
        var screen: VideoTrack? = null
        /**
         * The lowercased PeerConnectionState name, or "disconnected" while a FAILED connection is
         * being restarted.
         */
        var state = "new"
        /**
         * ICE restarts since the last CONNECTED; it caps restarts at MAX_ICE_RESTARTS.
         */
        var restarts = 0
        /**
         * The delayed restart still pending, cancelled on every state change and when the peer is
         * dropped.
         */
        var restartTask: Runnable? = null
    }

    /**
     * One per peer; holding the Peer lets each callback be matched against the current map entry.
     */
    private class Observer(private val peer: Peer) : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // The candidate is serialized where it arrives, then sent from the main thread only
            // while the peer is still current.
            val data = JSONObject()
                .put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
            main.post {
                if (peers[peer.id] !== peer) return@post
                // A local candidate goes to the page as a signal op of kind "ice".
                send(JSONObject().put("op", "signal").put("to", peer.id).put("kind", "ice").put("candidate", data))
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            main.post { NativeCall.onTrack(peer, transceiver) }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            main.post { NativeCall.onConnectionChange(peer, newState) }
        }

        /**
         * Renegotiation is not triggered from here; new offers come only from connect, from a
         * remote offer or from restartIce.
         */
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit    // onTrack replaces it
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
    }

    private fun onTrack(peer: Peer, transceiver: RtpTransceiver) {
        if (peers[peer.id] !== peer) return
        // Only video tracks are recorded; anything else is ignored.
        val track = transceiver.receiver.track() as? VideoTrack ?: return
        val video = videoTransceivers(peer.pc).map { it.mid }
        // The second live video line carries the screen and any other position the camera: with
        // video mids ["0", "1"], a track on "1" is the screen; a transceiver without a mid counts
        // as camera.
        if (transceiver.mid != null && video.indexOf(transceiver.mid) == 1) peer.screen = track
        else peer.camera = track
        notifyChanged()
    }

    private fun onConnectionChange(peer: Peer, newState: PeerConnection.PeerConnectionState) {
        if (peers[peer.id] !== peer) return
        // A restart scheduled by an earlier DISCONNECTED is cancelled, so a quick reconnect or a
        // failure does not run a second one.
        peer.restartTask?.let(main::removeCallbacks); peer.restartTask = null

        // CONNECTED becomes "connected", the string the page and PeerView receive.
        var state = newState.name.lowercase()
        when (newState) {
            PeerConnection.PeerConnectionState.CONNECTED -> peer.restarts = 0
            // Give a dropped connection a grace period before restarting ICE.
            PeerConnection.PeerConnectionState.DISCONNECTED -> if (peer.offerer) {
                // Only the offerer side restarts ICE here; the answerer waits for its new offer.
                val task = Runnable { restartIce(peer) }
                peer.restartTask = task
                main.postDelayed(task, DISCONNECT_GRACE_MS)
            }
            PeerConnection.PeerConnectionState.FAILED -> {
                // A restart is reported as "disconnected" rather than failed; once
                // MAX_ICE_RESTARTS restarts pass without reaching CONNECTED, FAILED goes through
                // unchanged.
                if (peer.offerer && peer.restarts < MAX_ICE_RESTARTS) {
                    restartIce(peer); state = "disconnected"
                }
            }
            else -> Unit
        }
        peer.state = state
        // The page hears every state, including a rewritten one.
        send(JSONObject().put("op", "peerState").put("peer", peer.id).put("state", state))
        notifyChanged()
    }

    private fun restartIce(peer: Peer) {
        // Skips a peer that was replaced, one that is mid-negotiation, and one that has
        // reconnected during the grace period.
        if (peers[peer.id] !== peer || peer.pc.signalingState() != PeerConnection.SignalingState.STABLE) return
        if (peer.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) return
        // Counted before the offer is made, so a restart that is still in flight counts toward the
        // limit.
        peer.restarts++
        scope.launch {
            try {
                // IceRestart makes the new offer carry fresh ICE credentials.
                val options = MediaConstraints().apply { mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true")) }
                val offer = peer.pc.create(offer = true, options)
                if (peers[peer.id] !== peer) return@launch
                peer.pc.setLocal(offer)
                signal(peer.id, "offer", offer.description)
            } catch (_: Exception) {
                // A restart that cannot be offered ends the tries, so the page hears the real
                // failed state.
                peer.restarts = MAX_ICE_RESTARTS
                onConnectionChange(peer, PeerConnection.PeerConnectionState.FAILED)
            }
        }
    }

    // -----------------------------------------------------------------------
    // Plumbing
    // -----------------------------------------------------------------------

    private fun signal(to: String, kind: String, sdp: String) =
        send(JSONObject().put("op", "signal").put("to", to).put("kind", kind).put("sdp", sdp))

    /**
     * The snapshot sent with started and every state op: audio says whether a mic track exists,
     * mic whether it is enabled.
     */
    private fun state() = JSONObject()
        .put("audio", audioTrack != null)
        .put("mic", micOn)
        .put("camera", cameraTrack != null)
        .put("sharing", screenTrack != null)
        .put("facing", facing)

    /**
     * Tells both the page and the screen; notifyChanged alone tells only the screen.
     */
    private fun stateChanged() {
        send(JSONObject().put("op", "state").put("state", state()))
        notifyChanged()
    }

    private fun notifyChanged() = listener?.onCallChanged()

    /** Sends a message to the page as a `callMedia` command. */
    private fun send(message: JSONObject) = WebViewHolder.command("callMedia", message.toString())

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun parseIceServers(array: JSONArray?): List<PeerConnection.IceServer> {
        if (array == null) return emptyList()
        // Entries that are not objects, or that have no non-empty urls, are skipped; a missing
        // username or credential becomes an empty string.
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val urls = strings(obj.optJSONArray("urls")).ifEmpty { return@mapNotNull null }
            PeerConnection.IceServer.builder(urls)
                .setUsername(obj.optString("username", ""))
                .setPassword(obj.optString("credential", ""))
                .createIceServer()
        }
    }

    private fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        // optString turns non-string entries into text, and empty entries are dropped.
        return (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }
    }

    private val main: Handler = Handler(Looper.getMainLooper())

    /** Runs the signaling coroutines on the main thread. */
    private val scope = MainScope()

    // Coroutine bridges over SdpObserver.

    private suspend fun PeerConnection.create(offer: Boolean, constraints: MediaConstraints): SessionDescription =
        suspendCancellableCoroutine { continuation ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) = continuation.resume(description)
                override fun onCreateFailure(error: String?) = continuation.resumeWithException(IllegalStateException(error))
                // A create never reports a set result, so those callbacks are ignored.
                override fun onSetSuccess() = Unit
                override fun onSetFailure(error: String?) = Unit
            }
            if (offer) createOffer(observer, constraints) else createAnswer(observer, constraints)
        }

    private suspend fun PeerConnection.setLocal(description: SessionDescription) =
        setDescription(description, local = true)

    private suspend fun PeerConnection.setRemote(description: SessionDescription) =
        setDescription(description, local = false)

    private suspend fun PeerConnection.setDescription(description: SessionDescription, local: Boolean) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val observer = object : SdpObserver {
                override fun onSetSuccess() = continuation.resume(Unit)
                override fun onSetFailure(error: String?) = continuation.resumeWithException(IllegalStateException(error))
                override fun onCreateSuccess(description: SessionDescription) = Unit
                override fun onCreateFailure(error: String?) = Unit
            }
            if (local) setLocalDescription(observer, description) else setRemoteDescription(observer, description)
        }
}
