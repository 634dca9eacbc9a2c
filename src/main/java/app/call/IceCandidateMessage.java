/*
 * Holds one ICE candidate as three final fields: its media id, its m-line index and its SDP
 * candidate line.
 */
package app.call;

public class IceCandidateMessage {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidateMessage(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
