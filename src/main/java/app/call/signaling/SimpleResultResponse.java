/*
 * Answers the status listener registered under the reply's request id, on the client's executor.
 * Code 0 calls onSuccess, and any other code calls onError with the server's message or the text
 * "Error". The listener entry is not removed here.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class SimpleResultResponse extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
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
                            listener.onError(new MilatroError(r, packet.optString("message", "Error")));
                        }
                    }
                } catch (JSONException e) {
                    // A reply missing r or requestId answers no listener.
                    e.printStackTrace();
                }
            }
        });
    }
}
