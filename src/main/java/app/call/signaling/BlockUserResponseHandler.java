/*
 * Completes a block-user request. The status listener stored under the reply's requestId is taken
 * out of GlobalState.statusListeners and told of success when r is 0, or given an error carrying r
 * otherwise. A reply with no registered listener is ignored.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class BlockUserResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestID = packet.getInt("requestId");
            // Removed on the reply, so a late or repeated reply finds no listener.
            StatusListener statusListener = GlobalState.statusListeners.remove(requestID);
            if (statusListener == null) {
                return;
            }
            if (r == 0) {
                statusListener.onSuccess();

            } else {
                // The message text is fixed; no message field from the packet is read.
                statusListener.onError(new MilatroError(r, "Fail to block"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
