/*
 * Handles the server's reply to a call-creation request for a MilatroCall2, matched to the waiting
 * call by requestId in the client's getCall2ById map. A success reply either ends the new room
 * call at once, if the user already ended the call, or fills in the call's ids and token, starts
 * its video and re-registers it by callId. A non-zero r goes to the listener's onError. All work
 * runs on the client's executor.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.RequestFactory;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;

import org.json.JSONException;

public class CallCreatedHandler extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Runs the parsing and callbacks on the client's executor, so the thread that called
        // handle returns at once.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    MilatroCall2 call = client.getCall2ById().get(requestId);
                    if (call == null) {
                        return;
                    }
                    MilatroCall2.MilatroCallListener callListener = call.getCallListener();
                    if (r == 0 && call.getState() == MilatroCall2.SignalingState.ENDED) {
                        // A call hung up before this reply came is ended at once, without media.
                        RequestFactory.endVideoRoomCall(client, packet.getString("callId"));
                    } else if (r == 0) {
                        String callId = packet.getString("callId");
                        String roomId = packet.getString("roomId");
                        String token = packet.getString("roomToken");
                        call.setCallId(callId);
                        call.setRoomId(roomId);
                        call.setExtraData(token);
                        MilatroVideo.startVideoCall(client, call);
                        // Registering by callId lets CallOnAnotherDeviceHandler find this call
                        // later for CALL2_* events; the ENDED branch above skips this.
                        client.getCall2ByCallId().put(callId, call);
                        if (callListener != null) {
                            callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                        }
                    } else if (callListener != null) {
                        callListener.onError(call, r, packet.optString("message", ""));
                    }
                    // Reached after each of the three branches, so the pending entry is cleared on
                    // success, on error and on early end alike.
                    client.getCall2ById().remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply missing a field fails the call.
                    MilatroCall2 call = client.getCall2ById().remove(packet.optInt("requestId", -1));
                    if (call != null && call.getCallListener() != null) {
                        call.getCallListener().onError(call, -1, "Can not make a call.");
                    }
                }
            }
        });
    }
}
