/*
 * Handles the server's acknowledgement of a sent message on the client executor. On success it
 * tells the StatusListener registered in GlobalState and records the server's sequence as the
 * current user's received and seen position. It rewrites the locally stored message with its
 * server id, sequence and timestamps in SENT state, raises an UPDATE change for the message, and
 * asks the client to fetch the conversation from the server so a second UPDATE can follow. A
 * non-zero result only reaches the StatusListener.
 */
package app.call.signaling;

import app.network.GlobalState;
import app.net.socket.packet.Packet;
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

public class SendMessageHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    StatusListener statusListener = GlobalState.statusListeners.get(requestId);
                    if (r == 0) {
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        if (statusListener != null) {
                            // Success is reported before the reply's remaining fields are read, so
                            // a malformed reply after this point is only logged.
                            statusListener.onSuccess();
                        }
                        String convId = packet.getString("convId");
                        String localDbId = packet.getString("localDbId");
                        String msgId = packet.getString("msgId");
                        int seq = packet.getInt("seq");
                        long created = packet.getLong("created");

                        // Both the received and seen sequences are set to seq; when the current
                        // user has no participant row yet, one is created with role member.
                        if (chatDatabase.hasParticipant(convId, client.getUserId())) {
                            chatDatabase.updateParticipantSeq(convId, client.getUserId(), seq, seq);
                        } else {
                            chatDatabase.insertParticipant(convId, client.getUserId(), seq, seq, "member");
                        }
                        // The message is looked up by the local id the reply echoes back; if none
                        // is stored, the task ends with no change events and no conversation
                        // refresh.
                        final Message message = chatDatabase.getMessage(convId, localDbId, client.getUserId(), true);
                        if (message == null) {
                            return;
                        }
                        // set value
                        message.setConversationId(convId);
                        message.setLocalId(localDbId);
                        message.setId(msgId);
                        // Creation and update times both take the server's created value.
                        message.setCreatedAt(created);
                        message.setUpdateAt(created);
                        message.setSequence(seq);
                        message.setState(Message.State.SENT);
                        chatDatabase.updateMessage(message);
                        // call listener
                        final ChangeEventListenter listenter = client.getChangeEventListenter();
                        if (listenter != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                            listenter.onChangeEvent(change);
                        }
                        // Only onSuccess is overridden, and it uses the listener read before the
                        // request, so a listener set in between is not notified.
                        client.getConversationFromServer(convId, new CallbackListener() {
                            @Override
                            public void onSuccess(Object o) {
                                Conversation conv = (Conversation) o;
                                if (listenter != null) {
                                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                                    listenter.onChangeEvent(change);
                                }
                            }
                        });
                    } else {
                        if (statusListener != null) {
                            MilatroError err = new MilatroError(r, "Failed to send a message");
                            statusListener.onError(err);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
