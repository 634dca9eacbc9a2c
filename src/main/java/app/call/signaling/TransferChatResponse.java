/*
 * Completes a chat transfer request on the client's executor. On code 0 the status listener is
 * answered first, then the conversation is deleted from local storage and a DELETE change carrying
 * it is emitted. Other codes report the server's message or "Error".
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

public class TransferChatResponse extends CommandHandler {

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
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        // Read only after onSuccess, so a reply without convId has already
                        // reported success when the catch block logs the error.
                        String convId = packet.getString("convId");
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        // Loaded before deletion so the DELETE event can still carry the
                        // conversation's data.
                        Conversation conversation = db.getConversation(convId, client.getUserId());
                        // Only a conversation stored locally is deleted and announced; otherwise
                        // nothing more happens after success.
                        if (conversation != null) {
                            db.deleteConversation(convId, client.getUserId());
                            ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                            if (changeEventListenter != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, conversation);
                                changeEventListenter.onChangeEvent(change);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, packet.optString("message", "Error")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
