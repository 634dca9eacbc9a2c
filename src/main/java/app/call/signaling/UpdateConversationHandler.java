/*
 * Handles the reply to an update-conversation request on the client's executor thread. On r == 0
 * the Conversation kept in GlobalState.milatroObjects under the same requestId is saved locally.
 * The status listener then gets onSuccess and the change listener an UPDATE event. Any other r
 * gives the listener a fixed error with code r.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class UpdateConversationHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    StatusListener statusListener = GlobalState.statusListeners.get(requestId);
                    if (r == 0) {
                        // No conversation fields are read from the packet; the saved row comes
                        // from the stored object.
                        Conversation conv = (Conversation) GlobalState.milatroObjects.get(requestId);
                        // The local database is updated before the callback runs, so a listener
                        // that reads it right away sees the new row.
                        ChatDatabase.getInstance(client.getContext()).updateConversation(conv);
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }

                        // The change event follows the status callback and is sent only on
                        // success.
                        ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                        if (changeEventListenter != null) {
                            changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(r, "Failed to update the conversation."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
