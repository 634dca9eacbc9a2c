/*
 * Completes this client's own pin or unpin request, and the status listener under requestId hears
 * the result first. On success, the message saved in client.getMessages() under the same requestId
 * supplies the conversation id and the message id. The conversation is then updated in the local
 * database, an UPDATE change is emitted, and the saved message is dropped.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class PinMessageResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, final Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestID = packet.getInt("requestId");
            boolean isPin = packet.getBoolean("isPin");
            // Read with get rather than removed, so the entry remains in
            // GlobalState.statusListeners after this reply.
            StatusListener statusListener = GlobalState.statusListeners.get(requestID);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                // Without a saved message for this request id, only the listener is notified and
                // the database is untouched.
                Message message = client.getMessages().get(requestID);
                if (message != null) {
                    Conversation conversation = ChatDatabase.getInstance(client.getContext()).getConversation(message.getConversationId(), client.getUserId());
                    if (conversation != null) {
                        if (isPin) {
                            conversation.setPinnedMsgId(message.getId());
                        } else {
                            conversation.setPinnedMsgId("");
                        }
                        ChatDatabase.getInstance(client.getContext()).updateConversation(conversation);
                        ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                        if (changeEventListenter != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                            changeEventListenter.onChangeEvent(change);
                        }
                    }
                    // Removed even when the conversation is not stored locally, but only on
                    // success; an error reply leaves the message in the map.
                    client.getMessages().remove(requestID);
                }
            } else {
                if (statusListener != null) {
                    MilatroError error = new MilatroError(r, packet.optString("message", "Failed to pin the message."));
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
