/*
 * Handles a server event announcing an incoming chat request, on the client's executor. It stores
 * or renames the customer and makes sure the customer (as admin) and the local user (as member)
 * are participants of the conversation. It then either creates a stored chat request in state 1
 * with request type 0 or refreshes the existing one, and emits INSERT or UPDATE to the change
 * listener to match.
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

public class ChatRequestEvent extends CommandHandler {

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
                    // If reading any of these fields throws, the catch block only logs and nothing
                    // is stored.
                    int channelType = packet.getInt("channelType");

                    // A known customer only gets the new name; a new one is inserted with just its
                    // id and name.
                    User customer = db.getUser(customerId);
                    if (customer == null) {
                        User newUser = new User(customerId);
                        newUser.setName(customerName);
                        db.insertUser(newUser);
                    } else {
                        customer.setName(customerName);
                        db.updateUser(customer);
                    }

                    // Each participant check keeps the rows unique when the same event arrives
                    // again.
                    if (!db.hasParticipant(convId, customerId)) {
                        db.insertParticipant(convId, customerId, 0L, 0L, "admin");
                    }

                    if (!db.hasParticipant(convId, client.getUserId())) {
                        db.insertParticipant(convId, client.getUserId(), 0L, 0L, "member");
                    }

                    ChangeEventListenter changeEventListenter = client.getChangeEventListenter();

                    // Looked up by conversation and local user, so a repeated event updates the
                    // one request instead of adding a second.
                    ChatRequest chatRequest = db.getChatRequest(convId, client.getUserId());
                    if (chatRequest == null) {
                        chatRequest = new ChatRequest();
                        chatRequest.setConversationId(convId);
                        chatRequest.setState(1);
                        chatRequest.setCreatedAt(System.currentTimeMillis());
                        // Created and updated times start equal, both from a single clock reading.
                        chatRequest.setUpdatedAt(chatRequest.getCreatedAt());
                        chatRequest.setCustomerId(customerId);
                        chatRequest.setUserId(client.getUserId());
                        chatRequest.setName(customerName);
                        chatRequest.setChannelType(channelType);
                        // Request type 0 here; the transfer event creates requests with type 1 and
                        // a source user.
                        chatRequest.setRequestType(0);

                        // The in-memory list holds bare users with ids only, local user first; the
                        // stored participant rows were written above.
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
                        // An existing request only gets a new update time and state 1; its name,
                        // customer and channel keep their stored values.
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
