package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

/**
 * Ends a MilatroCall2 that the other party ended or cancelled before it was answered.
 */
public class CallEndedHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The payload must be parsed before any field is read.
                packet.parsePayload();
                try {
                    MilatroCall2 call = client.getCall2ByCallId().get(packet.getString("callId"));
                    // An unknown callId is ignored, so a repeated notice does nothing once the
                    // call is no longer in the map.
                    if (call == null) {
                        return;
                    }
                    call.setState(MilatroCall2.SignalingState.ENDED);
                    // 487 is stored before the listener runs, so the callback sees both the ENDED
                    // state and this status.
                    call.setCallStatus(487);
                    MilatroCall2.MilatroCallListener listener = call.getCallListener();
                    if (listener != null) {
                        // The reason is always "Ended", with -1 and empty text as fixed values.
                        listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                    }
                    // Not hangup(): the other side already knows, and hangup returns at once for ENDED.
                    call.cleanup();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
