/*
 * Handles the server's reply to a delete-conversation request on the client's executor thread. The
 * request's status listener is taken out of GlobalState.statusListeners by requestId. On r == 0
 * the conversation, this user's messages in it and all of its participant rows are deleted locally
 * before onSuccess runs; any other r reports a fixed error.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class DeleteConversationHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // The listener is removed before r is checked, so it is dropped on both
                    // success and failure; a packet without r or requestId fails earlier and
                    // leaves it in place.
                    StatusListener statusListener = GlobalState.statusListeners.remove(requestId);
                    if (r == 0) {
                        String convId = packet.getString("convId");
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        db.deleteConversation(convId, client.getUserId());
                        db.writableDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?",
                                new String[]{convId, client.getUserId()});
                        db.writableDb.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(r, "Failed to delete the conversation"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
