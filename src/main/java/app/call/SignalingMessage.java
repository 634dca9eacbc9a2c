/*
 * Pairs an SDP body with its type: offer, provisional answer or answer.
 */
package app.call;

public class SignalingMessage {
    public final SdpType type;
    public final String sdp;

    public enum SdpType { OFFER, PRANSWER, ANSWER }

    public SignalingMessage(SdpType sdpType, String sdpContent) {
        this.type = sdpType;
        this.sdp = sdpContent;
    }
}
