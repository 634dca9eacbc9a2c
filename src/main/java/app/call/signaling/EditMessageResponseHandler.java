/*
 * Runs on the thread that calls handle rather than on the client's executor. The status listener
 * is looked up by requestId in GlobalState.statusListeners and is notified before the local
 * message is saved. On failure only the listener hears of it, with the server's "message" or a
 * default text, and the local message is left unchanged.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

/**
 * Handles the edit-message acknowledgement; on success the pending message with the same requestId
 * gets a new updated time and is saved again.
 */
public class EditMessageResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener listener = GlobalState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                Message message = client.getMessages().get(requestId);
                if (message != null) {
                    // The update time is the local clock at the moment the reply is handled, not a
                    // value from the server.
                    message.setUpdateAt(System.currentTimeMillis());
                    ChatDatabase.getInstance(client.getContext()).updateMessageByMessageId(message);

                    // The UPDATE event fires only when a pending message was found.
                    ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                    if (changeEventListenter != null) {
                        changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                    }
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, packet.optString("message", "Failed to edit the message.")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
