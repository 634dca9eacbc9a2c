/*
 * Reports an update-user-info reply to the status listener stored under its requestId, on the
 * thread that calls handle: r == 0 means onSuccess, and any other r gives an error carrying r.
 * Nothing changes locally.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class UpdateUserInfoHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = GlobalState.statusListeners.get(requestId);
            // Without a listener for the requestId the reply is ignored.
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(r, "Failed to update user info."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
