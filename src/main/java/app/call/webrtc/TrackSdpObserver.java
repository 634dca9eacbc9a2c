/*
 * Handles the SDP half of negotiation for one video track, with separate instances for the local
 * and the remote side. Both success callbacks run their work on the client's executor, not on the
 * WebRTC callback thread. On the local side, a created description is converted into a
 * SignalingMessage, kept in localDescription and applied through the track together with this
 * observer; a later onSetSuccess then sends it to the server as a VIDEO_ENDPOINT_SDP packet. On
 * the remote side, onSetSuccess marks the remote SDP as set and applies the ICE candidates that
 * the track queued while waiting.
 */
package app.call.webrtc;

import app.call.IceCandidateMessage;
import app.call.SignalingMessage;
import app.network.GlobalState;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroVideoTrack;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Observes SDP creation and setting for a single video track. For the local side the created offer is applied
 * and sent to the server; for the remote side the queued ICE candidates are applied once the description is set.
 * */
public class TrackSdpObserver implements SdpObserver {

    public MilatroVideoTrack track;
    /**
     * True for the observer of this device's own description; it selects the branch in both
     * callbacks, and for a remote observer onCreateSuccess does nothing.
     */
    public boolean local;
    /**
     * Assigned in onCreateSuccess and read in the local branch of onSetSuccess; it is filled
     * before setLocalDescription is called, so it is already present when that set succeeds.
     */
    public SignalingMessage localDescription;

    public TrackSdpObserver(MilatroVideoTrack videoTrack, boolean isLocal) {
        this.track = videoTrack;
        this.local = isLocal;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        this.track.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (local) {
                    // Starts as OFFER, so a description type not matched below still goes out as
                    // an offer.
                    SignalingMessage.SdpType type = SignalingMessage.SdpType.OFFER;

                    if (sessionDescription.type == SessionDescription.Type.OFFER) {
                        type = SignalingMessage.SdpType.OFFER;
                    } else if (sessionDescription.type == SessionDescription.Type.PRANSWER) {
                        type = SignalingMessage.SdpType.PRANSWER;
                    } else if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                        type = SignalingMessage.SdpType.ANSWER;
                    }

                    localDescription = new SignalingMessage(type, sessionDescription.description);
                    // This same instance goes to the track with the description, so if its
                    // onSetSuccess runs, localDescription is already filled and local is true.
                    track.setLocalDescription(sessionDescription, TrackSdpObserver.this);
                }
            }
        });
    }

    @Override
    public void onSetSuccess() {
        this.track.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (local) {
                    track.setLocalSDPSet(true);
                    int id;
                    // Uses the same lock and counter as the candidate packets, so SDP and
                    // candidate requests never share an id.
                    synchronized (GlobalState.sessionLock) {
                        id = ++GlobalState.idBase;
                    }
                    MilatroClient c = track.getClient();
                    Packet request = new Packet(MessageType.VIDEO_ENDPOINT_SDP);
                    request.put("requestId", id);
                    request.put("serverTrackId", track.getId());
                    request.put("serverPcId", track.getPcId());
                    request.put("roomId", track.getRoomId());
                    request.put("isLocal", Boolean.TRUE);
                    JSONObject data = new JSONObject();
                    try {
                        data.put("sdp", localDescription.sdp);
                        // The type field is always the string "offer", whatever type
                        // localDescription recorded.
                        data.put("type", "offer");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    request.put("data", data);
                    if (c.getSignaling() != null) {
                        c.getSignaling().send(request);
                    }
                }
                else {
                    track.setRemoteSDPSet(true);

                    // Candidates that arrived before the remote description was set wait in this
                    // queue and are applied only now, after setRemoteSDPSet(true), because WebRTC
                    // cannot add a candidate before it has a remote description.
                    LinkedBlockingQueue<IceCandidateMessage> candidates = TrackSdpObserver.this.track.getCandidatesQueue();
                    if (candidates != null) {
                        // Each poll removes the head of the queue, so the queued candidates are
                        // applied in the order they arrived.
                        while (!candidates.isEmpty()) {
                            IceCandidateMessage iceCandidate = candidates.poll();
                            TrackSdpObserver.this.track.setIceCandidate(iceCandidate);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
