/*
 * Receives the result of creating a local offer or answer, edits its SDP text and applies it as
 * the local description. On success the work moves to the call's client executor. There the
 * direction lines are rewritten per sdpMode, and if the call has a positive audio or video
 * bitrate, a b=AS: line is written into the matching media section. The edited description is
 * stored on the peer wrapper and then set on its peer connection with an SdpResultObserver.
 * Results of setting that description go to that SdpResultObserver, not to this class.
 */
package app.call;

import app.text.WebRtcUtils;

import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class OfferAnswerObserver implements SdpObserver {

    /**
     * Direction rewrite selector: 0 leaves the SDP alone, 1 turns each a=sendrecv into a=sendonly,
     * and 2 turns each a=sendonly and a=inactive into a=sendrecv; other values act like 0. The
     * constructor sets 0, and the value is read only when onCreateSuccess's task runs.
     */
    public int sdpMode;

    /**
     * True for an offer, false for an answer; it picks the failure message and is passed on to
     * SdpResultObserver.
     */
    public boolean isOffer;

    public MilatroCall call;

    public OfferAnswerObserver(boolean isOffer, MilatroCall call) {
        this.isOffer = isOffer;
        this.call = call;
        this.sdpMode = 0;
    }

    @Override // org.webrtc.SdpObserver
    public void onCreateFailure(String error) {
        if (this.isOffer) {
            WebRtcUtils.concat("+++++++++++++++++++++++ SDP on Create Offer Failure: ", error);
        } else {
            WebRtcUtils.concat("+++++++++++++++++++++++ SDP on Create Answer Failure: ", error);
        }
    }

    @Override // org.webrtc.SdpObserver
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        // The task reads the peer wrapper when it runs; if the call has none by then, the
        // description is dropped and nothing is set.
        this.call.getClient().getExecutor().execute(new Runnable() {

            @Override // java.lang.Runnable
            public void run() {
                WebRtcCall webRtcCall = OfferAnswerObserver.this.call.getPeerWrapper();
                if (webRtcCall != null) {
                    SessionDescription localDescription = sessionDescription;
                    int mode = OfferAnswerObserver.this.sdpMode;
                    // replace is literal and global, so every matching line in every media section
                    // changes; a=recvonly lines are left as they are in both modes.
                    if (mode == 1) {
                        localDescription = new SessionDescription(sessionDescription.type, sessionDescription.description.replace("a=sendrecv", "a=sendonly"));
                    } else if (mode == 2) {
                        localDescription = new SessionDescription(sessionDescription.type, sessionDescription.description.replace("a=sendonly", "a=sendrecv").replace("a=inactive", "a=sendrecv"));
                    }
                    // When either bitrate is positive, the result is built from the SDP with the
                    // direction changes above.
                    if (OfferAnswerObserver.this.call.getAudioBitrate() > 0 || OfferAnswerObserver.this.call.getVideoBitrate() > 0) {
                        // Bandwidth limits are written into the SDP after the direction changes above
                        String sdp = localDescription.description;
                        // The type is taken from the direction-edited description and reused for
                        // the rebuilt one.
                        SessionDescription.Type type = localDescription.type;
                        int audioBitrate = OfferAnswerObserver.this.call.getAudioBitrate();
                        int videoBitrate = OfferAnswerObserver.this.call.getVideoBitrate();
                        // With a null SDP text, result stays empty, so the new description has
                        // empty text.
                        String result = "";
                        if (sdp != null) {
                            // A final CRLF leaves an empty last line, so the result ends as the SDP did.
                            String[] lines = sdp.split("\r\n", -1);
                            // Line index after a media section's m=, i= and c= lines, where its b=AS: line goes
                            int audioIndex = -1;
                            // Both start at -1, meaning not found; a found index is at least 1,
                            // since it is one past the m= line.
                            int videoIndex = -1;
                            // When both bitrates are positive, the loop scans every line, so the
                            // last m=audio and last m=video sections win; with only one positive,
                            // it stops at the first match.
                            for (int index = 0; index < lines.length; index++) {
                                String line = lines[index];
                                if (audioBitrate > 0 && line.startsWith("m=audio")) {
                                    audioIndex = index + 1;
                                    if (audioIndex < lines.length) {
                                        int next = audioIndex;
                                        // Skips i= and c= lines so that b=AS: follows them; if
                                        // such lines run to the end of the SDP, the index stays
                                        // just after the m= line.
                                        while (next < lines.length && (lines[next].startsWith("i=") || lines[next].startsWith("c="))) {
                                            next++;
                                        }
                                        if (next < lines.length) {
                                            audioIndex = next;
                                        }
                                    }
                                    // With an audio-only limit no video section is needed, so
                                    // scanning stops here.
                                    if (videoBitrate == 0) {
                                        break;
                                    }
                                }
                                // Same search for video; a section gets no index when its own
                                // bitrate is 0.
                                if (videoBitrate > 0 && line.startsWith("m=video")) {
                                    videoIndex = index + 1;
                                    if (videoIndex < lines.length) {
                                        int next = videoIndex;
                                        while (next < lines.length && (lines[next].startsWith("i=") || lines[next].startsWith("c="))) {
                                            next++;
                                        }
                                        if (next < lines.length) {
                                            videoIndex = next;
                                        }
                                    }
                                    // A video-only limit ends the scan at the first m=video.
                                    if (audioBitrate == 0) {
                                        break;
                                    }
                                }
                            }
                            // With both sections found, the SDP is written in three pieces: up to
                            // the earlier section's insert point, then up to the later one's, then
                            // the rest, with a b=AS: line before the second and third pieces.
                            if (audioIndex > 0 && videoIndex > 0) {
                                boolean videoFirst = audioIndex > videoIndex;
                                int first = videoFirst ? videoIndex : audioIndex;
                                int second = videoFirst ? audioIndex : videoIndex;
                                for (int i = 0; i < first; i++) {
                                    result = WebRtcUtils.appendBoth(WebRtcUtils.newBuilder(result), lines[i], "\r\n");
                                }
                                if (first < lines.length) {
                                    // An existing b=AS: right at the insert point is skipped, so
                                    // the new one replaces it instead of adding a second.
                                    if (lines[first].startsWith("b=AS:")) {
                                        first++;
                                    }
                                    // The bitrate is chosen by which section comes first, since
                                    // first and second were ordered to keep the SDP's order.
                                    String withFirst = result + "b=AS:" + (videoFirst ? videoBitrate : audioBitrate) + "\r\n";
                                    for (int i = first; i < second; i++) {
                                        withFirst = WebRtcUtils.appendBoth(WebRtcUtils.newBuilder(withFirst), lines[i], "\r\n");
                                    }
                                    if (second < lines.length) {
                                        if (lines[second].startsWith("b=AS:")) {
                                            second++;
                                        }
                                        String withSecond = withFirst + "b=AS:" + (videoFirst ? audioBitrate : videoBitrate) + "\r\n";
                                        // The last line is appended without a trailing CRLF; after
                                        // a final CRLF it is the empty line, so the SDP keeps its
                                        // form.
                                        for (int i = second; i < lines.length - 1; i++) {
                                            withSecond = WebRtcUtils.appendBoth(WebRtcUtils.newBuilder(withSecond), lines[i], "\r\n");
                                        }
                                        result = WebRtcUtils.newBuilder(withSecond).append(lines[lines.length - 1]).toString();
                                    } else if (videoFirst) {
                                        result = withFirst + "b=AS:" + audioBitrate;
                                    } else {
                                        result = withFirst + "b=AS:" + videoBitrate;
                                    }
                                } else if (videoFirst) {
                                    result = result + "b=AS:" + videoBitrate;
                                } else {
                                    result = result + "b=AS:" + audioBitrate;
                                }
                            } else {
                                // Only one of the audio and video indexes can be positive here, so
                                // only one of these blocks writes to result; with neither, the SDP
                                // is kept as it is.
                                if (audioIndex < 0 && videoIndex < 0) {
                                    result = sdp;
                                }
                                if (audioIndex > 0) {
                                    for (int i = 0; i < audioIndex; i++) {
                                        result = WebRtcUtils.appendBoth(WebRtcUtils.newBuilder(result), lines[i], "\r\n");
                                    }
                                    if (audioIndex < lines.length) {
                                        // Replaces an existing b=AS: as in the two-section case.
                                        if (lines[audioIndex].startsWith("b=AS:")) {
                                            audioIndex++;
                                        }
                                        String withAudio = result + "b=AS:" + audioBitrate + "\r\n";
                                        for (int i = audioIndex; i < lines.length - 1; i++) {
                                            withAudio = WebRtcUtils.appendBoth(WebRtcUtils.newBuilder(withAudio), lines[i], "\r\n");
                                        }
                                        result = WebRtcUtils.newBuilder(withAudio).append(lines[lines.length - 1]).toString();
                                    } else {
                                        // The m=audio line was last, so b=AS: ends the text
                                        // without a CRLF.
                                        result = result + "b=AS:" + audioBitrate;
                                    }
                                }
                                // Mirrors the audio branch for a video-only limit.
                                if (videoIndex > 0) {
                                    for (int i = 0; i < videoIndex; i++) {
                                        result = WebRtcUtils.appendBoth(WebRtcUtils.newBuilder(result), lines[i], "\r\n");
                                    }
                                    if (videoIndex < lines.length) {
                                        if (lines[videoIndex].startsWith("b=AS:")) {
                                            videoIndex++;
                                        }
                                        String withVideo = result + "b=AS:" + videoBitrate + "\r\n";
                                        for (int i = videoIndex; i < lines.length - 1; i++) {
                                            withVideo = WebRtcUtils.appendBoth(WebRtcUtils.newBuilder(withVideo), lines[i], "\r\n");
                                        }
                                        result = WebRtcUtils.newBuilder(withVideo).append(lines[lines.length - 1]).toString();
                                    } else {
                                        result = result + "b=AS:" + videoBitrate;
                                    }
                                }
                            }
                        }
                        // Replaces the direction-edited description, keeping its type.
                        localDescription = new SessionDescription(type, result);
                    }
                    // The stored description is the edited one, matching what is set on the
                    // connection.
                    webRtcCall.localDescription = localDescription;
                    webRtcCall.peerConnection.setLocalDescription(new SdpResultObserver(true, OfferAnswerObserver.this.isOffer, OfferAnswerObserver.this.call), localDescription);
                }
            }
        });
    }

    /**
     * Set outcomes are not handled here; setLocalDescription is given its own SdpResultObserver.
     */
    @Override // org.webrtc.SdpObserver
    public void onSetFailure(String error) {
    }

    @Override // org.webrtc.SdpObserver
    public void onSetSuccess() {
    }
}
