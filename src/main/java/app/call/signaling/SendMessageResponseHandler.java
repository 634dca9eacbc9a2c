/*
 * Completes a send-message request on the calling thread. The status listener under requestId gets
 * onSuccess when r is 0; otherwise it gets onError with r and the packet's message text, which
 * defaults to a fixed text.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class SendMessageResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        // No executor is used here, so the listener runs on whichever thread delivered the packet.
        packet.parsePayload();
        try {
            int result = packet.getInt("r");
            int globalId = packet.getInt("requestId");
            StatusListener statusListener = GlobalState.statusListeners.get(globalId);
            if (result == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    String message = packet.optString("message", "Failed to send message");
                    MilatroError error = new MilatroError(result, message);
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
