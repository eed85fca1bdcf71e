/* Stand-in for Google's WebRTC media engine (its native code cannot load on the JVM); only the members this app calls. */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every call is answered at once on the caller's thread with no network: setting a local
 * description emits one made-up loopback host candidate per m= line, and CONNECTED is reported as
 * soon as both descriptions are set, whereas WebRTC gathers real candidates and runs connectivity
 * checks asynchronously.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public enum SignalingState { STABLE }

    public enum IceGatheringState { NEW }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    private static final String AUDIO = "audio 9 UDP/TLS/RTP/SAVPF 111";
    private static final String VIDEO = "video 9 UDP/TLS/RTP/SAVPF 96";

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The candidate is only stored; WebRTC would use it for connectivity checks, and here it never
     * affects the CONNECTED report.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    public List<IceCandidate> getRemoteCandidates() {
        return remoteCandidates;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(constraints)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(constraints)));
    }

    /** A description with no m= section is refused, as the engine refuses it. */
    private static boolean refused(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.description != null && sdp.description.contains("m=")) {
            return false;
        }
        sdpObserver.onSetFailure("SessionDescription has no m= section");
        return true;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (refused(sdpObserver, sdp)) {
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        int index = 0;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                observer.onIceCandidate(new IceCandidate(String.valueOf(index), index,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host"));
                index++;
            }
        }
        reportConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (refused(sdpObserver, sdp)) {
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = "";
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                MediaStream stream = streams.get(ids[0]);
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                    streams.put(ids[0], stream);
                }
                if (kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(ids[1]));
                } else {
                    stream.addTrack(new VideoTrack(ids[1]));
                }
            }
        }
        for (MediaStream stream : streams.values()) {
            observer.onAddStream(stream);
        }
        reportConnected();
    }

    public void close() {
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    /**
     * Frees nothing; WebRTC releases the native connection here.
     */
    public void dispose() {
    }

    private void reportConnected() {
        if (localDescription != null && remoteDescription != null) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    /**
     * The SDP carries only m=, c=, mid and msid or recvonly lines, without the codec, ICE
     * credential and fingerprint lines that WebRTC puts in an offer or answer.
     */
    private String buildSdp(MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                appendSection(sdp, AUDIO, mid++, stream, track);
                hasAudio = true;
            }
            for (VideoTrack track : stream.videoTracks) {
                appendSection(sdp, VIDEO, mid++, stream, track);
                hasVideo = true;
            }
        }
        // A kind asked for in the constraints with no local track gets a receive-only section.
        if (!hasAudio && asks(constraints, "OfferToReceiveAudio")) {
            appendSection(sdp, AUDIO, mid++, null, null);
        }
        if (!hasVideo && asks(constraints, "OfferToReceiveVideo")) {
            appendSection(sdp, VIDEO, mid, null, null);
        }
        return sdp.toString();
    }

    private static boolean asks(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.key.equals(key) && pair.value.equals("true")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void appendSection(StringBuilder sdp, String media, int mid, MediaStream stream, MediaStreamTrack track) {
        sdp.append("m=").append(media).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n");
        if (stream == null) {
            sdp.append("a=recvonly\r\n");
        } else {
            sdp.append("a=msid:").append(stream.getId()).append(" ").append(track.id()).append("\r\n");
        }
    }
}
