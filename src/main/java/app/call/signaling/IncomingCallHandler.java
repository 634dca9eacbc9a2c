/*
 * Runs on the client's executor. It drops a callId that already has a call, then reads the
 * numbers, aliases, custom data and call flags into a MilatroCall marked incoming. The packet is
 * stored in the client's subscriptions under the callId before the listener is notified. A missing
 * required field is logged, and no call is reported.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an incoming MilatroCall from a server packet and passes it to the connection listener.
 */
public class IncomingCallHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String callId = packet.getString("callId");
                    // A call already registered under this callId makes the packet a duplicate, so
                    // it is dropped.
                    if (client.getCallsByCallId().get(callId) != null) {
                        return;
                    }

                    boolean isPeerToPeer = false;
                    JSONObject json = packet.json;
                    // When the packet has no parsed JSON object, peer-to-peer and video both
                    // default to false.
                    if (json != null) isPeerToPeer = json.optBoolean("peerToPeerCall");
                    String fromNumber = packet.getString("fromNumber");
                    String toNumber = packet.getString("toNumber");
                    boolean fromInternal = packet.getBoolean("fromInternal");
                    boolean isVideoCall = false;
                    json = packet.json;
                    if (json != null) isVideoCall = json.optBoolean("video");
                    String fromAlias = packet.optString("fromAlias", "");
                    String toAlias = packet.optString("toAlias", "");
                    String customData = packet.optString("customDataFromYourServer", "");
                    // A caller that is not internal marks the call as phone-to-app.
                    boolean isPhoneToAppCall = !fromInternal;
                    MilatroCall call = new MilatroCall(client, callId, fromNumber, toNumber);
                    call.setPhoneToAppCall(isPhoneToAppCall);
                    call.setVideoCall(isVideoCall);
                    call.setFromAlias(fromAlias);
                    call.setToAlias(toAlias);
                    call.setOutgoing(false);
                    call.setCustomDataFromYourServer(customData);
                    // Peer-to-peer calls start pending, and the call-state handler checks this
                    // flag before starting the stats timer on a 200.
                    call.setPendingStart(isPeerToPeer);
                    // The packet is stored before the listener runs, so it is kept even when no
                    // connection listener is set.
                    client.getSubscriptions().put(callId, packet);

                    MilatroConnectionListener listener = client.getConnectionListener();
                    if (listener != null) {
                        listener.onIncomingCall(call);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
