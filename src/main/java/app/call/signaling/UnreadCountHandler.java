/*
 * Runs on the calling thread. The requestId picks the callback from client.getCallbacks(). When r
 * is 0, the integer total goes to onSuccess; any other r passes an error with the server's message
 * or a default text. An unknown requestId is ignored.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * Reports the number of unread conversations of the logged-in user to the getTotalUnread callback.
 */
public class UnreadCountHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            CallbackListener callbackListener = client.getCallbacks().get(requestId);
            if (callbackListener != null) {
                if (r == 0) {
                    // A success reply without an integer total throws JSONException, so the
                    // callback receives neither success nor error.
                    callbackListener.onSuccess(packet.getInt("total"));
                } else {
                    callbackListener.onError(new MilatroError(r, packet.optString("message", "Failed to get total unread.")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
