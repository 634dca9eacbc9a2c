/*
 * Delivers a custom message pushed by the server to the connection listener on the client's
 * executor, passing the sender id from fromUser and the message object unchanged.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessageHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String fromUser = packet.getString("fromUser");
                    JSONObject customMessage = (JSONObject) packet.get("message");
                    MilatroConnectionListener listener = client.getConnectionListener();
                    if (listener != null) {
                        listener.onCustomMessage(fromUser, customMessage);
                    }
                } catch (JSONException e) {
                    // A missing fromUser or message is only logged, and the listener is not told.
                    e.printStackTrace();
                }
            }
        });
    }
}
