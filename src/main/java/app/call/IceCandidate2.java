package app.call;

public class IceCandidate2 {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidate2(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
