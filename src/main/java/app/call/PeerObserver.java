/*
 * WebRTC calls these callbacks for the peer connection, and only three of them do any work. Each
 * of those three first looks up the call's current WebRtcCall through getPeerWrapper and does
 * nothing if it is null. ICE connection changes update the call's reconnecting flag and are then
 * forwarded. Locally gathered candidates are wrapped in IceCandidateMessage, and added streams are
 * handed on as they are. Signaling, gathering, removal, data channel, renegotiation and track
 * callbacks are empty.
 */
package app.call;

import com.milatro.call.MilatroCall;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Passes the peer connection's candidates, ICE states and remote streams to the call's PeerListener.
 */
public class PeerObserver implements PeerConnection.Observer {

    /**
     * The call whose peer wrapper is looked up on every event; the WebRtcCall itself is not
     * stored.
     */
    public final MilatroCall call;

    public PeerObserver(MilatroCall call) {
        this.call = call;
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        WebRtcCall webRtcCall = this.call.getPeerWrapper();
        if (webRtcCall == null) {
            // With no wrapper, nothing is forwarded and the reconnecting flag is left as it was.
            return;
        }
        // A lost connection marks the call as reconnecting until ICE connects again.
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            this.call.setReconnecting(false);
        } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            this.call.setReconnecting(true);
        }
        // The state is mapped to PeerListener's enum by constant name, so both enums must share
        // names; valueOf throws IllegalArgumentException for a name PeerListener lacks. Every
        // state is forwarded, including ones such as CHECKING that leave the reconnecting flag
        // unchanged.
        webRtcCall.listener.onIceStateChanged(this.call.getCallId(), WebRtcCall.PeerListener.IceConnectionState.valueOf(iceConnectionState.name()));
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceCandidate(IceCandidate candidate) {
        WebRtcCall webRtcCall = this.call.getPeerWrapper();
        if (webRtcCall != null) {
            // Each local candidate is forwarded at once as a call event, and candidate.sdp
            // supplies the candidate line.
            webRtcCall.listener.onCallEvent(new IceCandidateMessage(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        }
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onAddStream(MediaStream stream) {
        WebRtcCall webRtcCall = this.call.getPeerWrapper();
        if (webRtcCall != null) {
            // The stream is passed on as is. onAddTrack is empty, so only stream-based
            // notifications reach the listener.
            webRtcCall.listener.onAddStream(stream);
        }
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onRemoveStream(MediaStream stream) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onRenegotiationNeeded() {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
    }
}
