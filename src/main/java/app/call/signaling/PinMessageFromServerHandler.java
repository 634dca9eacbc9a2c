/*
 * Applies a server-pushed pin or unpin to the locally stored conversation named by convId, saves
 * it, and emits an UPDATE change. A conversation not found in the local database for the current
 * user is left alone, and no event fires.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class PinMessageFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            String id = packet.getString("msgId");
            String convId = packet.getString("convId");
            boolean isPin = packet.getBoolean("isPin");
            Conversation conversation = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
            if (conversation != null) {
                if (isPin) {
                    conversation.setPinnedMsgId(id);
                } else {
                    // Unpinning stores an empty string, not null, as the pinned message id;
                    // PinMessageResponseHandler uses the same value.
                    conversation.setPinnedMsgId("");
                }
                ChatDatabase.getInstance(client.getContext()).updateConversation(conversation);
                ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                if (changeEventListenter != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                    changeEventListenter.onChangeEvent(change);
                }
            }
        } catch (JSONException e) {
            // A missing field aborts before any database write.
            e.printStackTrace();
        }
    }
}
