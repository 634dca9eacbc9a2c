/*
 * Runs on the client executor and drops the invite if a MilatroCall2 with its callId is already
 * known. Otherwise it builds a call from fromNumber and toNumber, plus the optional alias, custom
 * data and room id fields. It stores the room token as extra data and passes the call to
 * onIncomingCall2. A missing callId, roomToken, fromNumber or toNumber throws JSONException, which
 * is logged, and the invite is dropped.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * Builds an incoming MilatroCall2 from a room call invite and passes it to the connection listener.
 */
public class IncomingRoomCallHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String callId = packet.getString("callId");
                    // A repeated invite does not report a second incoming call.
                    if (client.getCall2ByCallId().get(callId) != null) {
                        return;
                    }
                    // Read before the call is built, so an invite without roomToken creates no
                    // call.
                    String roomToken = packet.getString("roomToken");
                    MilatroCall2 call = new MilatroCall2(client, callId, packet.getString("fromNumber"), packet.getString("toNumber"));
                    // optBoolean gives false when video is absent, so an invite without the flag
                    // becomes an audio call.
                    call.setVideoCall(packet.json.optBoolean("video"));
                    call.setFromAlias(packet.optString("fromAlias", ""));
                    call.setToAlias(packet.optString("toAlias", ""));
                    call.setCustomDataFromYourServer(packet.optString("customDataFromYourServer", ""));
                    call.setRoomId(packet.optString("roomId", ""));
                    // answer() joins the room with this token.
                    call.setExtraData(roomToken);

                    // With no connection listener set, the built call is not reported anywhere.
                    MilatroConnectionListener listener = client.getConnectionListener();
                    if (listener != null) {
                        listener.onIncomingCall2(call);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
