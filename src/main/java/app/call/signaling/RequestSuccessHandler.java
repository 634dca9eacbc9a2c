/*
 * Calls onSuccess for the StatusListener registered under the reply's requestId, on the client's
 * executor. It reads no r field, so each reply of this kind counts as success; an unknown
 * requestId is ignored.
 */
package app.call.signaling;

import app.network.GlobalState;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class RequestSuccessHandler extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int requestId = packet.getInt("requestId");
                    StatusListener statusListener = GlobalState.statusListeners.get(requestId);
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
