/*
 * On a terminate notice, runs on the client executor and looks up the callId in the client's
 * MilatroCall map. It marks the call ENDED with status 487, tells its listener and then calls
 * hangup. An unknown callId is ignored, and a payload without callId ends in the logged
 * JSONException.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

/**
 * Ends a MilatroCall that the other party or the server stopped.
 */
public class CallTerminatedHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    // Only MilatroCall objects are looked up here; a callId that belongs to a
                    // MilatroCall2 is not found.
                    MilatroCall call = client.getCallsByCallId().get(packet.getString("callId"));
                    if (call == null) {
                        return;
                    }
                    // 487 is set first, so the hangup below only cleans up and sends nothing.
                    call.setState(MilatroCall.SignalingState.ENDED);
                    call.setCallStatus(487);
                    MilatroCall.MilatroCallListener listener = call.getCallListener();
                    if (listener != null) {
                        listener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                    }
                    // Called after the listener has already been told the call is ENDED.
                    call.hangup();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
