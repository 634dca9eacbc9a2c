/*
 * Forwards a topic message to the connection listener, passing the userId from the packet's
 * message object (empty if absent) and the whole packet JSON; without a listener or a message
 * object nothing is delivered.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        MilatroConnectionListener connectionListener = client.getConnectionListener();
        if (connectionListener != null) {
            JSONObject json = packet.json;
            try {
                JSONObject jsonMessage = json.getJSONObject("message");
                connectionListener.onTopicMessage(jsonMessage.optString("userId", ""), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
