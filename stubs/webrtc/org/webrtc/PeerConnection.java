// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection over loopback. Offers and answers are SDP text built from the local streams:
 * one m= section per media kind, with an a=msid line per local track. Setting a remote description
 * reads its a=msid lines into remote streams. ICE gets CONNECTED once both descriptions are set and
 * a remote candidate was added. Callbacks run at once, on the calling thread.
 */
public class PeerConnection {
    /**
     * These enums hold fewer constants than the real WebRTC ones; for example, there is no
     * MAXBUNDLE bundle policy and no NEW gathering state.
     */
    public enum BundlePolicy { BALANCED, MAXCOMPAT }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { DISABLED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public static class IceServer {
        /**
         * Ignores its arguments, unlike the real IceServer, which keeps the URI, username and
         * password.
         */
        public IceServer(String uri, String username, String password) {
        }
    }

    public static class RTCConfiguration {
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;

        /**
         * Ignores iceServers, which the real RTCConfiguration stores; the policy fields are only
         * kept, and the connection is never given this configuration.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    // One media section of an SDP: its kind, its mid, whether this side wants to receive it, and its
    // a=msid lines as {streamId, trackId}.
    private static class Section {
        final String kind;
        String mid;
        final boolean receive;
        final List<String[]> msids = new ArrayList<>();

        Section(String kind, String mid, boolean receive) {
            this.kind = kind;
            this.mid = mid;
            this.receive = receive;
        }
    }

    private static final AtomicInteger count = new AtomicInteger();

    // Gives each connection its own session id and candidate ports.
    private final int number = count.incrementAndGet();
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteCandidate;
    private IceConnectionState iceState = IceConnectionState.NEW;
    // Milliseconds connected, times the number of enabled remote audio or video tracks.
    private long audioMillis;
    private long videoMillis;
    private long countedUntil;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    // Offers each kind that has local tracks or that the OfferToReceive constraints ask for.
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<Section> sections = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            boolean send = false;
            for (MediaStream stream : localStreams) {
                send |= !tracks(stream, kind).isEmpty();
            }
            boolean receive = send;
            String key = kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    receive = Boolean.parseBoolean(pair.getValue());
                }
            }
            if (send || receive) {
                sections.add(new Section(kind, kind, receive));
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, toSdp(sections)));
    }

    // Answers the offered sections, receiving those the remote side sends.
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        List<Section> sections = new ArrayList<>();
        for (Section offered : parse(remoteDescription.description)) {
            sections.add(new Section(offered.kind, offered.mid, !offered.msids.isEmpty()));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, toSdp(sections)));
    }

    // Gathers one loopback host candidate per media section.
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (iceState == IceConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed.");
            return;
        }
        localDescription = sdp;
        observer.onSignalingChange(signalingState(sdp.type, "HAVE_LOCAL_"));
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        List<Section> sections = parse(sdp.description);
        for (int i = 0; i < sections.size(); i++) {
            int port = 50000 + number * 4 + i;
            // Emits a fixed loopback host candidate on port 50000 + number * 4 + i (for example,
            // 50009 for the second connection's second section), where real WebRTC gathers actual
            // network candidates after this call returns.
            observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i, "candidate:1 1 udp 2130706431 127.0.0.1 " + port + " typ host"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connectIfReady();
    }

    // The remote streams are those named by the a=msid lines; each keeps its tracks across
    // descriptions, a new one is reported by onAddStream and one no longer named by onRemoveStream.
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (iceState == IceConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed.");
            return;
        }
        remoteDescription = sdp;
        observer.onSignalingChange(signalingState(sdp.type, "HAVE_REMOTE_"));
        Map<String, MediaStream> previous = new LinkedHashMap<>(remoteStreams);
        List<MediaStream> added = new ArrayList<>();
        remoteStreams.clear();
        for (Section section : parse(sdp.description)) {
            for (String[] msid : section.msids) {
                MediaStream stream = remoteStreams.get(msid[0]);
                if (stream == null) {
                    stream = previous.remove(msid[0]);
                    if (stream == null) {
                        stream = new MediaStream(msid[0]);
                        added.add(stream);
                    }
                    remoteStreams.put(msid[0], stream);
                }
                boolean known = false;
                for (MediaStreamTrack track : tracks(stream, section.kind)) {
                    known |= track.id().equals(msid[1]);
                }
                if (!known && section.kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(msid[1]));
                } else if (!known && section.kind.equals("video")) {
                    stream.addTrack(new VideoTrack(msid[1]));
                }
            }
        }
        for (MediaStream stream : previous.values()) {
            observer.onRemoveStream(stream);
        }
        for (MediaStream stream : added) {
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (iceState == IceConnectionState.CLOSED) {
            return false;
        }
        // Accepts any candidate, even before a remote description is set, whereas real WebRTC
        // rejects candidates until one is set; the candidate's content is never read.
        remoteCandidate = true;
        connectIfReady();
        return true;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceState;
    }

    // Reports what the transport of the first media section received, under the id
    // "RTCTransport_<mid>_1": audio comes at 32 kbit/s in 50 packets a second, video at 1 Mbit/s
    // in 125 packets a second, and loopback loses nothing.
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new HashMap<>();
        synchronized (this) {
            countMedia();
            List<Section> sections = localDescription == null ? new ArrayList<Section>() : parse(localDescription.description);
            if (!sections.isEmpty()) {
                Map<String, Object> members = new HashMap<>();
                // The byte and packet counts come from connected time, not from real traffic: one
                // enabled remote audio track for 1000 ms gives 4000 bytes and 50 packets, where
                // the real engine reports what actually arrived.
                members.put("bytesReceived", BigInteger.valueOf(audioMillis * 4 + videoMillis * 125));
                members.put("packetsReceived", BigInteger.valueOf(audioMillis / 20 + videoMillis / 8));
                members.put("packetsLost", 0);
                stats.put("RTCTransport_" + sections.get(0).mid + "_1", new RTCStats(members));
            }
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    public synchronized void dispose() {
        if (iceState != IceConnectionState.CLOSED) {
            setIceState(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        }
    }

    private void connectIfReady() {
        // ICE goes straight through CHECKING to CONNECTED with no connectivity checks, so this
        // stub never reaches FAILED, DISCONNECTED or COMPLETED, as real ICE can.
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && remoteCandidate) {
            setIceState(IceConnectionState.CHECKING);
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState state) {
        countMedia();
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    // Media flows only while connected, and only for the enabled remote tracks.
    private void countMedia() {
        long now = System.currentTimeMillis();
        if (iceState == IceConnectionState.CONNECTED) {
            for (MediaStream stream : remoteStreams.values()) {
                for (AudioTrack track : stream.audioTracks) {
                    audioMillis += track.enabled() ? now - countedUntil : 0;
                }
                for (VideoTrack track : stream.videoTracks) {
                    videoMillis += track.enabled() ? now - countedUntil : 0;
                }
            }
        }
        countedUntil = now;
    }

    private static SignalingState signalingState(SessionDescription.Type type, String side) {
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : SignalingState.valueOf(side + type.name());
    }

    private static List<? extends MediaStreamTrack> tracks(MediaStream stream, String kind) {
        return kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
    }

    private String toSdp(List<Section> sections) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + number + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (!sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section section : sections) {
                sdp.append(' ').append(section.mid);
            }
            sdp.append("\r\n");
        }
        for (Section section : sections) {
            StringBuilder msids = new StringBuilder();
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : tracks(stream, section.kind)) {
                    msids.append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
                }
            }
            boolean send = msids.length() > 0;
            String direction = send ? (section.receive ? "sendrecv" : "sendonly") : (section.receive ? "recvonly" : "inactive");
            sdp.append("m=").append(section.kind).append(section.kind.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96").append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\na=mid:").append(section.mid).append("\r\na=").append(direction).append("\r\n").append(msids);
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2).split(" ")[0];
                sections.add(new Section(kind, kind, false));
            } else if (!sections.isEmpty() && line.startsWith("a=mid:")) {
                sections.get(sections.size() - 1).mid = line.substring(6).trim();
            } else if (!sections.isEmpty() && line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" ");
                if (ids.length == 2) {
                    sections.get(sections.size() - 1).msids.add(ids);
                }
            }
        }
        return sections;
    }
}
