/*
 * Runs on the client's executor thread, with the status listener looked up by the reply's
 * requestId. On failure the listener gets r as the error code and the server's "message", or an
 * empty text when that field is absent.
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

/**
 * Handles the reply to an end-chat request. On success it notifies the listener first,
 * then sets the local conversation as ended and sends an UPDATE change.
 */
public class EndChatResponseHandler extends CommandHandler {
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
                        if (statusListener != null) {
                            // Because onSuccess runs before convId is read, a success reply
                            // without convId still reports success; the JSONException is then only
                            // printed and the conversation is not changed.
                            statusListener.onSuccess();
                        }

                        String convId = packet.getString("convId");
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        // A conversation not stored locally is skipped, so no change event is sent
                        // for it.
                        Conversation conv = db.getConversation(convId, client.getUserId());
                        if (conv != null) {
                            // The ended flag is written to the database before the change event
                            // goes out, so a listener reading the row sees it.
                            conv.setEnded(true);
                            db.updateConversation(conv);

                            ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                            if (changeEventListenter != null) {
                                changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                            }
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(r, packet.optString("message", "")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
