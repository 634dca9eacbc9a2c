/*
 * Reports the result of a DTMF send to the status listener stored under the reply's requestId, on
 * the client's executor thread: r == 0 means onSuccess, and any other r gives an error with that
 * code.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class DtmfResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int requestId = packet.getInt("requestId");
                    int r = packet.getInt("r");
                    StatusListener listener = GlobalState.statusListeners.get(requestId);
                    if (listener != null) {
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                        }
                        // The listener is removed only after it has been called and only when one
                        // was found, so a second reply with the same requestId finds nothing.
                        GlobalState.statusListeners.remove(requestId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
