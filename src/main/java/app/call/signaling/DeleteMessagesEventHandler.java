/*
 * Applies a server notice that messages were deleted from a conversation. For each listed id it
 * reads the stored message and reports it to the client's change listener as a DELETE change, then
 * removes all listed ids from the local database in one call. It runs on the calling thread, and a
 * malformed notice is only logged.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteMessagesEventHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        packet.parsePayload();
        try {
            String convId = packet.getString("convId");
            JSONArray msgIds = (JSONArray) packet.get("msgIds");
            final ChangeEventListenter listenter = client.getChangeEventListenter();
            if (msgIds != null && msgIds.length() > 0) {
                String[] msgIdArr = new String[msgIds.length()];
                for (int i = 0; i < msgIds.length(); i++) {
                    String msgId = msgIds.getString(i);
                    msgIdArr[i] = msgId;
                    if (listenter != null) {
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        // Each message is read before the batch delete below, because once deleted
                        // it can no longer be loaded for the event; ids not found locally raise no
                        // event.
                        Message message = chatDatabase.getMessage(convId, msgId, client.getUserId(), false);
                        if (message != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
                            listenter.onChangeEvent(change);
                        }
                    }
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                chatDatabase.deleteMessages(convId, client.getUserId(), msgIdArr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
