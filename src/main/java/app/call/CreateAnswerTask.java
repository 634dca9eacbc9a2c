/*
 * Packages a createAnswer call on a WebRtcCall's peer connection as a Runnable, holding the
 * observer and constraints until it runs.
 */
package app.call;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;

public class CreateAnswerTask implements Runnable {

    public final WebRtcCall webRtcCall;

    public final SdpObserver sdpObserver;

    public final MediaConstraints mediaConstraints;

    public CreateAnswerTask(WebRtcCall webRtcCall, SdpObserver sdpObserver, MediaConstraints mediaConstraints) {
        this.webRtcCall = webRtcCall;
        this.sdpObserver = sdpObserver;
        this.mediaConstraints = mediaConstraints;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The peer connection is read when run executes, not at construction.
        this.webRtcCall.peerConnection.createAnswer(this.sdpObserver, this.mediaConstraints);
    }
}
