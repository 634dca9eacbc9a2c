/*
 * Reports an unpublish-track reply to the status listener under its request id, synchronously on
 * the calling thread. Code 0 calls onSuccess and other codes call onError with the server's
 * message or a fixed text; no room or track state changes here.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class UnpublishTrackResponse extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener listener = GlobalState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, packet.optString("message", "Failed to unpublish the video track")));
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged, and no listener is answered.
            e.printStackTrace();
        }
    }
}
