/*
 * Forwards a call-info packet to the matching call's listener on the client's executor thread. The
 * call is looked up by the packet's callId among calls registered by callId, and the packet's
 * "info" object is passed on unchanged.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public class CallInfoHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String callId = packet.getString("callId");
                    JSONObject info = (JSONObject) packet.get("info");
                    // An unknown callId, or a call with no listener, drops the info without any
                    // callback; a missing callId is only printed as a JSONException.
                    MilatroCall call = client.getCallsByCallId().get(callId);
                    if (call != null) {
                        MilatroCall.MilatroCallListener listener = call.getCallListener();
                        if (listener != null) {
                            listener.onCallInfo(call, info);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
