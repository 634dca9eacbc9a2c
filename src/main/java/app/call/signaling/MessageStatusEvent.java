/*
 * Applies a delivery or read receipt for a conversation on the client's executor. It loads the
 * message at the reported sequence and passes the status and sequence to the stored message
 * states. When the sender is a participant, it moves their received or seen sequence in the
 * participants table. It emits an UPDATE for the loaded message when the new state ranks above its
 * current one.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class MessageStatusEvent extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String convId = packet.getString("convId");
                    int status = packet.getInt("status");
                    long lastMsgSeq = packet.getLong("lastMsgSeq");
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    // Read before the state update, so the comparison below sees the message's
                    // previous state.
                    Message message = db.getMessageBySequence(convId, client.getUserId(), lastMsgSeq);
                    db.updateMessageStates(status, lastMsgSeq, convId, client.getUserId(), 0);
                    String userId = packet.getString("from");
                    if (db.hasParticipant(convId, userId)) {
                        // Status 1 moves the received sequence and status 2 the seen sequence;
                        // other values change no participant row.
                        if (status == 1) {
                            db.updateReceivedSeq(convId, userId, lastMsgSeq);
                        } else if (status == 2) {
                            // Raw SQL with bound arguments, matched on both conversation and
                            // sender.
                            db.writableDb.execSQL("UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ", new String[]{String.valueOf(lastMsgSeq), convId, userId});
                        }
                    }
                    if (message != null) {
                        // Example: status 2 on a message that is DELIVERED gives READ, and an
                        // UPDATE is sent only if READ's value exceeds DELIVERED's; a repeated
                        // receipt with the same status sends nothing.
                        Message.State state = Message.State.INITIALIZE;
                        switch (status) {
                            case 1:
                                state = Message.State.DELIVERED;
                                break;
                            case 2:
                                state = Message.State.READ;
                                break;
                        }
                        if (state.getValue() > message.getState().getValue()) {
                            ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                            if (changeEventListenter != null) {
                                // The in-memory state is raised only when a change listener is
                                // registered.
                                message.setState(state);
                                MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                                changeEventListenter.onChangeEvent(change);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
