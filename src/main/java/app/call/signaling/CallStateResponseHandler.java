/*
 * Handles the server's reply to a call-state request, choosing what to do from the result code
 * "r". On the client's executor, a zero result completes the StatusListener that GlobalState holds
 * under the packet's requestId. Results 1 and 2 go to the call's listener as errors, and any other
 * result is dropped.
 */
package app.call.signaling;

import app.network.GlobalState;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class CallStateResponseHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int code = packet.getInt("r");
                    // callId is read before branching, so a packet without it throws even when r
                    // is 0, and no listener is told.
                    String callId = packet.getString("callId");
                    if (code == 0) {
                        int requestId = packet.getInt("requestId");
                        StatusListener listener = GlobalState.statusListeners.remove(requestId);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else if (code == 2 || code == 1) {
                        MilatroCall call = client.getCallsByCallId().get(callId);
                        if (call != null) {
                            String message = "";
                            if (code == 1) {
                                message = "This call does not exist on Milatro server.";
                            } else if (code == 2) {
                                message = "This call is answered from another device.";
                            }
                            MilatroCallListener listener = call.getCallListener();
                            if (listener != null) {
                                // The code is negated for the listener, so 1 arrives as -1 and 2
                                // as -2.
                                listener.onError(call, -code, message);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
