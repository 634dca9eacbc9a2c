/*
 * Completes a custom-message request on the client's executor. It parses the reply and looks up
 * the status listener registered under requestId. It reports success when r is 0 and an error
 * carrying r otherwise, then drops that listener.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class CustomMessageResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int result = packet.getInt("r");
                    int globalId = packet.getInt("requestId");
                    StatusListener listener = GlobalState.statusListeners.get(globalId);
                    if (listener != null) {
                        if (result == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(result, "Failed to send a custom message."));
                        }
                        // Removal runs only when a listener was found, so a reply for an unknown
                        // or already answered id changes nothing.
                        GlobalState.statusListeners.remove(globalId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
