/*
 * Completes a message-report request on the client's executor. When r is 0 and a status listener
 * is registered under requestId, it reports success. If the client also holds a pending Message
 * under that id, it updates the stored message states from that message, refetches the
 * conversation and hands it to the change listener as an UPDATE, then removes the pending message.
 * A non-zero r gives the listener an error.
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
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class MessageReportResponseHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int result = packet.getInt("r");
                    int globalId = packet.getInt("requestId");
                    StatusListener listener = GlobalState.statusListeners.get(globalId);
                    // Everything, the local state update included, depends on a status listener
                    // being registered for the id; without one the reply is ignored.
                    if (listener != null) {
                        if (result == 0) {
                            listener.onSuccess();
                            Message message = client.getMessages().get(globalId);
                            if (message != null) {
                                // The update is keyed by the message's sequence and conversation,
                                // the current user id and the message's direction.
                                ChatDatabase.getInstance(client.getContext()).updateMessageStates(2, message.getSequence(), message.getConversationId(), client.getUserId(), message.getMsgType());

                                client.getConversationFromServer(message.getConversationId(), new CallbackListener() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        Conversation conversation = (Conversation) data;
                                        ChangeEventListenter changeListener = client.getChangeEventListenter();
                                        if (changeListener != null) {
                                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                            changeListener.onChangeEvent(change);
                                        }
                                    }
                                });
                                // The pending message is removed once the fetch call returns; the
                                // callback does not need it, as it uses only the fetched
                                // conversation.
                                client.getMessages().remove(globalId);
                            }
                        } else {
                            listener.onError(new MilatroError(-1, "Failed to send a message report."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
