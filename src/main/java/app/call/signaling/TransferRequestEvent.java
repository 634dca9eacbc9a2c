/*
 * Handles a server event announcing a chat transferred to the local user from another user, on the
 * client's executor. It follows the same steps as the incoming chat request event: store or rename
 * the customer, ensure the admin and member participant rows, then create or refresh the stored
 * request and emit INSERT or UPDATE. A newly created request is tagged with request type 1 and the
 * sender's id from "from".
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TransferRequestEvent extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    String convId = packet.getString("convId");
                    String customerId = packet.getString("customerId");
                    String customerName = packet.getString("customerName");
                    int channelType = packet.getInt("channelType");
                    // The transferring user's id, stored only when a new request is created.
                    String from = packet.getString("from");

                    // Only the name of a known customer changes; an unknown customer is inserted
                    // with just an id and name.
                    User customer = db.getUser(customerId);
                    if (customer == null) {
                        User newUser = new User(customerId);
                        newUser.setName(customerName);
                        db.insertUser(newUser);
                    } else {
                        customer.setName(customerName);
                        db.updateUser(customer);
                    }

                    // Checked first so a repeated event adds no duplicate rows; the customer is
                    // admin and the local user a member.
                    if (!db.hasParticipant(convId, customerId)) {
                        db.insertParticipant(convId, customerId, 0L, 0L, "admin");
                    }

                    if (!db.hasParticipant(convId, client.getUserId())) {
                        db.insertParticipant(convId, client.getUserId(), 0L, 0L, "member");
                    }

                    ChangeEventListenter changeEventListenter = client.getChangeEventListenter();

                    // One request per conversation and local user, so a transfer into a
                    // conversation that already has a request refreshes that request and keeps its
                    // earlier request type and source.
                    ChatRequest chatRequest = db.getChatRequest(convId, client.getUserId());
                    if (chatRequest == null) {
                        chatRequest = new ChatRequest();
                        chatRequest.setConversationId(convId);
                        chatRequest.setState(1);
                        chatRequest.setCreatedAt(System.currentTimeMillis());
                        // Both timestamps come from a single clock reading.
                        chatRequest.setUpdatedAt(chatRequest.getCreatedAt());
                        chatRequest.setCustomerId(customerId);
                        chatRequest.setUserId(client.getUserId());
                        chatRequest.setName(customerName);
                        chatRequest.setChannelType(channelType);
                        // Type 1 marks a transferred request, against type 0 for a new chat
                        // request.
                        chatRequest.setRequestType(1);
                        chatRequest.setTransferFrom(from);

                        // Bare users with ids only, local user first; the stored participant rows
                        // were written above.
                        List<User> participants = new ArrayList<>();
                        participants.add(new User(client.getUserId()));
                        participants.add(new User(customerId));
                        chatRequest.setParticipants(participants);

                        db.insertChatRequest(chatRequest);

                        if (changeEventListenter != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, chatRequest);
                            changeEventListenter.onChangeEvent(change);
                        }
                    } else {
                        // Only the update time and state change; the name, customer, channel and
                        // source stay as stored.
                        chatRequest.setUpdatedAt(System.currentTimeMillis());
                        chatRequest.setState(1);
                        db.updateChatRequest(chatRequest);

                        if (changeEventListenter != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, chatRequest);
                            changeEventListenter.onChangeEvent(change);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
