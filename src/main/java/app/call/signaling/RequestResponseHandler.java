/*
 * Completes a pending request by looking up its StatusListener in GlobalState.statusListeners by
 * requestId. An r of 0 calls onSuccess. Any other r calls onError with a MilatroError carrying r
 * and the server message, which defaults to "Error". It runs on the calling thread.
 */
package app.call.signaling;

import app.network.GlobalState;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class RequestResponseHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = GlobalState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else if (statusListener != null) {
                String message = packet.optString("message", "Error");
                MilatroError error = new MilatroError(r, message);
                statusListener.onError(error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
