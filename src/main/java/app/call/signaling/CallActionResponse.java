/*
 * Maps a call-action reply to the status listener stored in the shared GlobalState table under its
 * request id, on the client's executor. Code 0 is success, codes 1 to 6 get fixed error texts and
 * any other code gets a generic one. The listener entry is removed once it has been answered, so a
 * repeated reply for the same id finds nothing and is ignored.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class CallActionResponse extends CommandHandler {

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
                    if (listener != null) {
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            String message;
                            // For example r = 3 reports "User not in call." with code 3, while r =
                            // 9 falls through to "Unknown error." with code 9.
                            switch (r) {
                                case 1:
                                    message = "Call not found.";
                                    break;
                                case 2:
                                    message = "User is null.";
                                    break;
                                case 3:
                                    message = "User not in call.";
                                    break;
                                case 4:
                                    message = "Json error";
                                    break;
                                case 5:
                                    message = "User id is null";
                                    break;
                                case 6:
                                    message = "This is not a call.";
                                    break;
                                default:
                                    message = "Unknown error.";
                                    break;
                            }
                            listener.onError(new MilatroError(r, message));
                        }
                        // Removed only after the listener has been answered, so each request id is
                        // answered once.
                        GlobalState.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    // A reply missing r or requestId answers no listener and leaves its entry in
                    // place.
                    e.printStackTrace();
                }
            }
        });
    }
}
