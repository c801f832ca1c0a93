// Stand-in for libwebrtc (io.github.webrtc-sdk:android), whose native engine cannot load on this JVM;
// a device build takes the real library instead. See README.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A connection whose descriptions are text with one m-line per transceiver (kind, direction, mid).
 * Once both descriptions are set it connects over loopback: one local candidate, onTrack for each
 * remote line that sends video, then CONNECTING and CONNECTED. Callbacks come from the engine thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** One m-line of a description. */
    private static final class Line {
        final MediaStreamTrack.MediaType kind;
        final String mid;
        final RtpTransceiver.RtpTransceiverDirection direction;

        Line(MediaStreamTrack.MediaType kind, String mid, RtpTransceiver.RtpTransceiverDirection direction) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
        }
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Set<String> tracked = new HashSet<>();
    private List<Line> remoteLines;
    private SessionDescription local;
    private SignalingState signaling = SignalingState.STABLE;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private int nextMid;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    /**
     * The stream ids are ignored and onAddTrack never fires in this stub, whereas the real library
     * ties the track to those streams and reports them to the remote side.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return add(typeOf(track), track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV).getSender();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        return add(typeOf(track), track, init.direction);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        return add(mediaType, null, init.direction);
    }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    /**
     * Constraints are ignored. The offer holds only an m-line, mid and direction for each
     * transceiver that has a mid, with no ICE credentials, fingerprint or codec list, unlike the
     * full SDP the real library writes.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        Engine.post(() -> {
            String text;
            synchronized (this) {
                for (RtpTransceiver t : transceivers) if (t.mid == null) t.mid = String.valueOf(nextMid++);
                text = state == PeerConnectionState.CLOSED ? null : describe();
            }
            if (text == null) sdpObserver.onCreateFailure("The connection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        Engine.post(() -> {
            String text;
            synchronized (this) {
                text = signaling == SignalingState.HAVE_REMOTE_OFFER ? describe() : null;
            }
            if (text == null) sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, text));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Engine.post(() -> {
            String error;
            synchronized (this) {
                error = step(sdp.type, true);
                if (error == null) local = sdp;
            }
            finish(sdpObserver, error);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Engine.post(() -> {
            String error;
            synchronized (this) {
                List<Line> lines = parse(sdp.description);
                // Only text starting with v=0 that has at least one audio or video m-line with a
                // mid is accepted. Other attributes and media kinds are skipped rather than
                // validated as the real parser does.
                error = lines == null ? "Failed to parse SessionDescription." : step(sdp.type, false);
                if (error == null) {
                    if (sdp.type == SessionDescription.Type.OFFER) associate(lines);
                    remoteLines = lines;
                }
            }
            finish(sdpObserver, error);
        });
    }

    /**
     * The candidate is only recorded and never used for connectivity, whereas the real library
     * hands it to ICE.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteLines == null || state == PeerConnectionState.CLOSED) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized SignalingState signalingState() { return signaling; }

    public synchronized PeerConnectionState connectionState() { return state; }

    public synchronized void dispose() {
        state = PeerConnectionState.CLOSED;
        signaling = SignalingState.CLOSED;
        for (RtpTransceiver t : transceivers) t.stop();
    }

    private static MediaStreamTrack.MediaType typeOf(MediaStreamTrack track) {
        return MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    private synchronized RtpTransceiver add(MediaStreamTrack.MediaType type, MediaStreamTrack track,
            RtpTransceiver.RtpTransceiverDirection direction) {
        String remoteId = factory.nextTrackId();
        MediaStreamTrack remote = type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(remoteId) : new AudioTrack(remoteId);
        RtpTransceiver transceiver = new RtpTransceiver(type, track, direction, remote);
        transceivers.add(transceiver);
        return transceiver;
    }

    /** The offer/answer steps; null when the step is allowed, else why not. */
    private String step(SessionDescription.Type type, boolean isLocal) {
        SignalingState next = null;
        if (type == SessionDescription.Type.OFFER) {
            SignalingState own = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            if (signaling == SignalingState.STABLE || signaling == own) next = own;
        } else if (type == SessionDescription.Type.ANSWER) {
            SignalingState offered = isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
            if (signaling == offered) next = SignalingState.STABLE;
        }
        if (next == null) return "Called in wrong state: " + signaling;
        signaling = next;
        return null;
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) continue;
            boolean video = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("a=mid:").append(t.mid).append("\r\n")
                    .append("a=").append(t.getDirection().sdp).append("\r\n");
        }
        return sdp.toString();
    }

    /** The m-lines of a description, or null when the text is no description. */
    private static List<Line> parse(String text) {
        if (text == null || !text.startsWith("v=0")) return null;
        List<Line> lines = new ArrayList<>();
        MediaStreamTrack.MediaType kind = null;
        String mid = null;
        RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        for (String row : (text + "\nm=end").split("\r?\n")) {
            if (row.startsWith("m=")) {
                if (kind != null && mid != null) lines.add(new Line(kind, mid, direction));
                kind = row.startsWith("m=audio ") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                        : row.startsWith("m=video ") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : null;
                mid = null;
                direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
            } else if (row.startsWith("a=mid:")) {
                mid = row.substring(6);
            } else if (row.startsWith("a=")) {
                RtpTransceiver.RtpTransceiverDirection d = RtpTransceiver.RtpTransceiverDirection.fromSdp(row.substring(2));
                if (d != null) direction = d;
            }
        }
        return lines.isEmpty() ? null : lines;
    }

    /** An offer's lines take the transceiver with their mid, else a free one of their kind, else a new one. */
    private void associate(List<Line> lines) {
        for (Line line : lines) {
            RtpTransceiver match = null;
            for (RtpTransceiver t : transceivers) if (line.mid.equals(t.mid)) match = t;
            for (RtpTransceiver t : transceivers) {
                if (match == null && t.mid == null && !t.isStopped() && t.getMediaType() == line.kind) match = t;
            }
            if (match == null) match = add(line.kind, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            match.mid = line.mid;
            try {
                nextMid = Math.max(nextMid, Integer.parseInt(line.mid) + 1);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private void finish(SdpObserver sdpObserver, String error) {
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(signalingState());
        List<RtpTransceiver> arriving = new ArrayList<>();
        boolean connecting;
        String firstMid;
        synchronized (this) {
            if (local == null || remoteLines == null || state == PeerConnectionState.CLOSED) return;
            for (Line line : remoteLines) {
                boolean sends = line.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                        || line.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
                if (line.kind != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO || !sends || !tracked.add(line.mid)) continue;
                for (RtpTransceiver t : transceivers) if (line.mid.equals(t.mid)) arriving.add(t);
            }
            // State goes from NEW straight to CONNECTED once both descriptions are set, with no
            // ICE checks and no onIceConnectionChange or onIceGatheringChange calls, unlike the
            // real library.
            connecting = state == PeerConnectionState.NEW;
            if (connecting) state = PeerConnectionState.CONNECTED;
            firstMid = remoteLines.get(0).mid;
        }
        // One fixed loopback host candidate stands in for candidate gathering, and the ICE servers
        // given at creation play no part.
        if (connecting) observer.onIceCandidate(new IceCandidate(firstMid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        for (RtpTransceiver t : arriving) observer.onTrack(t);
        if (connecting) {
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }
}
