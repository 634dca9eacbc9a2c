package app.call.signaling;

import app.call.StringPair;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.SignalingState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the callee's call-status code into a signaling state for the caller's MilatroCall. On 200
 * the answering device's signals are applied and the timers start, as answer() does for the
 * callee; on any code of 400 or more the call is hung up.
 */
public class CallStateHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String callId = packet.getString("callId");
                    int code = packet.getInt("code");
                    SignalingState callState = SignalingState.CALLING;
                    switch (code) {
                        case 200:
                            callState = SignalingState.ANSWERED;
                            break;
                        case 180:
                        case 183:
                            callState = SignalingState.RINGING;
                            break;
                        case 486:
                        case 603:
                            callState = SignalingState.BUSY;
                            break;
                        default:
                            if (code >= 400) {
                                callState = SignalingState.ENDED;
                            }
                            break;
                    }
                    MilatroCall call = client.getCallsByCallId().get(callId);
                    if (call == null) {
                        return;
                    }
                    call.setCallStatus(code);
                    call.setState(callState);

                    MilatroCall.MilatroCallListener listener = call.getCallListener();
                    if (listener != null) {
                        listener.onSignalingStateChange(call, callState, packet.optString("reason", ""), packet.optInt("sipCode", -1), packet.optString("sipReason", ""));
                    }

                    if (code == 200) {
                        // Only the answering device's signals are applied from now on; its SDP may
                        // already be stored, and its candidates follow once the SDP is set.
                        call.setKeySuffix(packet.optString("deviceId", ""));
                        StringPair sdp = client.getSdpMessages().remove(callId + call.getKeySuffix());
                        if (sdp != null) {
                            call.getPeerWrapper().handleRemoteSdp(call, new JSONObject(sdp.second));
                        }
                        if (!call.isPendingStart()) {
                            call.startStatsTimer();
                        }
                        call.startUploadTimer();
                    } else if (code >= 400) {
                        // With 486 or 603 hangup sends nothing; it stops the timers and the peer.
                        call.hangup();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
