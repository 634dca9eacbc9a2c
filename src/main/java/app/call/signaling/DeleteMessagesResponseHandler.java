/*
 * Handles the reply to a delete-messages request on the client's executor thread. On r == 0 it
 * deletes the listed message ids for this user from the local database. When the newest message of
 * the conversation was among them, it rewrites the conversation's last-message type and text and
 * sends an UPDATE change event. The status listener under the requestId gets onSuccess, onError
 * with the server's message, or onError with code -1 when the packet cannot be parsed.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.storage.ChatDatabase;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteMessagesResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();

                // Declared outside the try so the catch block can report parse errors to a
                // listener that was already looked up; if r or requestId is missing, it is still
                // null and no one is told.
                StatusListener listener = null;
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    listener = GlobalState.statusListeners.get(requestId);
                    if (r == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        String convId = packet.getString("convId");
                        // A missing "messageIds" field throws, and the listener gets the error.
                        JSONArray array = packet.json.getJSONArray("messageIds");
                        String[] msgIds = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            String msgId = array.getString(i);
                            msgIds[i] = msgId;
                        }
                        // Both timestamps are read before deleteMessages runs, because afterwards
                        // the newest row could already be gone.
                        long createdAt = db.getMessageCreatedAt(convId, client.getUserId(), msgIds);
                        // With no rows for the conversation the newest time stays 0.
                        long lastCreatedAt = 0;
                        Cursor cursor = db.readableDb.rawQuery("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? " +
                                "ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, client.getUserId()});
                        if (cursor != null && cursor.moveToFirst()) {
                            lastCreatedAt = cursor.getLong(0);
                        }
                        if (cursor != null) cursor.close();
                        db.deleteMessages(convId, client.getUserId(), msgIds);
                        // the latest message was removed, so refresh the conversation's last message
                        if (createdAt == lastCreatedAt) {
                            // Example: if the newest row is at 300 and getMessageCreatedAt returns
                            // 300, the refresh runs; if it returns 200, the conversation is left
                            // as it is.
                            Message message = db.getLatestMessage(convId, client.getUserId());
                            Conversation conv = db.getConversation(convId, client.getUserId());
                            if (conv != null) {
                                if (message != null) {
                                    conv.setLastMsgType(message.getType());
                                    conv.setText(message.getText());
                                    db.updateConversation(conv);
                                } else {
                                    // When no message is left, the conversation shows a
                                    // notification type with empty text.
                                    conv.setLastMsgType(Message.TYPE_NOTIFICATION);
                                    conv.setText("");
                                    db.updateConversation(conv);
                                }

                                // The change event is sent only when the conversation row exists,
                                // and only on this refresh path.
                                ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                                if (changeEventListenter != null) {
                                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                                }
                            }
                        }

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        String message = packet.optString("message", "Failed to delete the messages.");
                        if (listener != null) {
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(new MilatroError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
