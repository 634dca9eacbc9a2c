package app.call.signaling;

import app.network.GlobalState;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Completes an unsubscribe-track request. The listener is found by request id in
 * GlobalState.statusListeners and receives either success or an error.
 */
public class UnsubscribeTrackResponse extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        // This handler does not post to client.getExecutor(), so it runs on the thread that delivered the
        // packet.
        packet.parsePayload();
        try {
            // r 0 is success. Any other value is passed on as the error code.
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // With no listener for this id, the reply is read and then dropped.
            StatusListener listener = GlobalState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The server's "message" is used when present. Otherwise a fixed text is used.
                    listener.onError(new MilatroError(r, packet.optString("message", "Failed to subscribe the video track")));
                }
            }
        } catch (JSONException e) {
            // A parse failure is only printed and the listener is not answered.
            e.printStackTrace();
        }
    }
}
