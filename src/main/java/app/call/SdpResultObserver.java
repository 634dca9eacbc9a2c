/*
 * Serves as the observer for setting a description, and the local and isOffer flags fixed at
 * construction choose what onSetSuccess does. A local set sends the wrapper's stored local
 * description out through onSdpEvent. A remote set marks the remote SDP as set and drains the
 * client's queued candidates for this call. If the remote description was an offer, it then
 * schedules CreateAnswerTask on the shared executor with a new OfferAnswerObserver. The creation
 * and failure callbacks are empty.
 */
package app.call;

import com.milatro.call.MilatroCall;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Handles a description that has been set: a local one is sent to the peer, a remote one lets the
 * queued candidates in and, for an offer, starts the answer.
 */
public class SdpResultObserver implements SdpObserver {

    public final boolean local;

    public final boolean isOffer;

    public final MilatroCall call;

    public SdpResultObserver(boolean local, boolean isOffer, MilatroCall call) {
        this.local = local;
        this.isOffer = isOffer;
        this.call = call;
    }

    @Override // org.webrtc.SdpObserver
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override // org.webrtc.SdpObserver
    public void onSetSuccess() {
        WebRtcCall webRtcCall = this.call.getPeerWrapper();
        // The call may already be torn down.
        if (webRtcCall == null) {
            return;
        }
        if (this.local) {
            SessionDescription description = webRtcCall.localDescription;
            // Reads webRtcCall.localDescription rather than a passed value, so that field must
            // already hold the description just set; its type is mapped to SdpType by name.
            webRtcCall.listener.onSdpEvent(new SignalingMessage(SignalingMessage.SdpType.valueOf(description.type.name()), description.description));
            return;
        }
        this.call.setRemoteSdpSet(true);
        // The queue key is the call id joined with the key suffix; for example, id "c1" with
        // suffix "_a" gives "c1_a". A missing key yields null, and the loop is then skipped.
        LinkedBlockingQueue<StringPair> queue = this.call.getClient().getIceCandidates().get(this.call.getCallId() + this.call.getKeySuffix());
        while (queue != null && !queue.isEmpty()) {
            try {
                // poll removes each entry, and its second string is parsed as candidate JSON; an
                // entry that fails to parse is logged and dropped while the loop goes on.
                webRtcCall.addRemoteIceCandidate(new JSONObject(queue.poll().second));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (this.isOffer) {
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            // Audio is always requested, and video only when the call is a video call.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", this.call.isVideoCall() ? "true" : "false"));
            // Answer creation is queued on WebRtcCall.executor with a new OfferAnswerObserver for
            // this call.
            WebRtcCall.executor.execute(new CreateAnswerTask(webRtcCall, new OfferAnswerObserver(false, this.call), constraints));
        }
    }

    @Override // org.webrtc.SdpObserver
    public void onCreateFailure(String error) {
    }

    @Override // org.webrtc.SdpObserver
    public void onSetFailure(String error) {
    }
}
