/*
 * Connects the WebRTC peer-connection callbacks for one video track to that track and to the
 * signaling channel. ICE changes to CONNECTED or DISCONNECTED become media-state changes on the
 * track's listener. A newly gathered local candidate is sent as a VIDEO_ENDPOINT_CANDIDATE packet
 * addressed by the track's id, peer-connection id and room id. An added remote stream is stored on
 * the track before the listener hears that media is available. Request ids come from the counter
 * in GlobalState, which is shared with TrackSdpObserver. The remaining callbacks change no state.
 */
package app.call.webrtc;

import app.network.GlobalState;
import app.text.WebRtcUtils;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Observes the PeerConnection of a single video track: reports media state changes to the track's listener
 * and sends local ICE candidates to the server.
 * */
public class TrackPeerObserver implements PeerConnection.Observer {

    /**
     * The track that every callback reads its listener, client and ids from; the constructor sets
     * it.
     */
    public MilatroVideoTrack track;

    public TrackPeerObserver(MilatroVideoTrack videoTrack) {
        this.track = videoTrack;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        WebRtcUtils.newBuilder("onSignalingChange: ").append(signalingState.toString()).toString();
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        WebRtcUtils.newBuilder("onIceConnectionChange: ").append(newState.toString()).toString();
        // Only CONNECTED and DISCONNECTED reach the listener, and every other ICE state is passed
        // over; with no listener set, nothing is reported.
        MilatroVideoTrack.Listener listener = track.getListener();
        if (listener != null) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        WebRtcUtils.newBuilder("onIceGatheringChange: ").append(state.toString()).toString();
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Send this ICE candidate to server
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String sdp = iceCandidate.sdp;
        int id;
        // The increment runs under GlobalState.sessionLock, the same lock TrackSdpObserver uses,
        // so two concurrent requests never get the same id: with idBase at 7, two candidates get 8
        // and 9.
        synchronized (GlobalState.sessionLock) {
            id = ++GlobalState.idBase;
        }
        MilatroClient c = track.getClient();
        Packet request = new Packet(MessageType.VIDEO_ENDPOINT_CANDIDATE);
        request.put("requestId", id);
        request.put("serverTrackId", track.getId());
        request.put("serverPcId", track.getPcId());
        request.put("roomId", track.getRoomId());
        // Marks the candidate as one gathered on this device, not one received from the server.
        request.put("isLocal", Boolean.TRUE);
        JSONObject iceCandidateInfo = new JSONObject();
        // If a put fails, the stack trace is printed and the packet is still sent with whatever
        // candidate fields were already added.
        try {
            iceCandidateInfo.put("sdpMid", sdpMid);
            iceCandidateInfo.put("sdpMLineIndex", sdpMLineIndex);
            iceCandidateInfo.put("candidate", sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("data", iceCandidateInfo);
        // With no signaling channel on the client, the candidate is dropped here rather than
        // queued or retried.
        if (c.getSignaling() != null) {
            c.getSignaling().send(request);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

        // The stream is stored first so that onMediaAvailable can already read it from the track.
        track.setMediaStream(mediaStream);

        MilatroVideoTrack.Listener listener = track.getListener();
        if (listener != null) {
            listener.onMediaAvailable();
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }
}
