/*
 * Handles the reply to a remove-participants request on the client executor. On success it deletes
 * the removed users' participant rows, drops them from the stored conversation's participant list
 * and marks the conversation left when the current user was among them. It then saves the
 * conversation and notifies the request's callback and the change listener. Failure codes and
 * parse errors go to the callback's onError.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveParticipantsHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                CallbackListener callbackListener = null;
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // The callback is fetched before convId is read, so a reply without convId
                    // still reaches onError with code -1.
                    callbackListener = client.getCallbacks().get(requestId);
                    String convId = packet.getString("convId");
                    if (r == 0) {
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        final JSONArray listRemoved = packet.json.getJSONArray("removed");
                        boolean isRemoveMe = false;
                        // participantIds keeps the reply's order and length, one slot per removed
                        // entry, and is deleted from the database in one call after the loop.
                        String[] participantIds = new String[listRemoved.length()];
                        List<User> users = new ArrayList<>();
                        Conversation conversation = chatDatabase.getConversation(convId, client.getUserId());
                        List<User> participants = null;
                        // participants is the stored conversation's own list and is edited in
                        // place; it stays null when the conversation is not stored locally, in
                        // which case only the participant rows are deleted.
                        if (conversation != null) {
                            participants = conversation.getParticipants();
                        }
                        for (int i = 0; i < listRemoved.length(); i++) {
                            JSONObject removed = listRemoved.getJSONObject(i);
                            String removedId = removed.getString("user");
                            if (removedId.equals(client.getUserId())) {
                                isRemoveMe = true;
                            }
                            participantIds[i] = removedId;
                            String displayName = removed.optString("displayName");
                            String avatarUrl = removed.optString("avatarUrl");
                            // The returned users are built from the reply's fields alone, with
                            // empty strings for a missing displayName or avatarUrl, not read from
                            // the database.
                            User user = new User(removedId);
                            user.setName(displayName);
                            user.setAvatarUrl(avatarUrl);
                            users.add(user);
                            if (participants != null) {
                                // Only the first list entry with a matching id is removed per
                                // removed user; the break also stops the index loop once the list
                                // has shrunk.
                                for (int j = 0; j < participants.size(); j++) {
                                    if (removedId.equals(participants.get(j).getUserId())) {
                                        participants.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        chatDatabase.deleteParticipants(convId, participantIds);

                        if (isRemoveMe && conversation != null) {
                            conversation.setState(Conversation.STATE_LEFT);
                        }
                        if (conversation != null) {
                            conversation.setParticipants(participants);
                            chatDatabase.updateConversation(conversation);
                        }
                        // The callback runs after the database writes, so reads it triggers see
                        // the removal.
                        if (callbackListener != null) {
                            callbackListener.onSuccess(users);
                        }
                        ChangeEventListenter listenter = client.getChangeEventListenter();
                        if (listenter != null) {
                            // The UPDATE change carries the conversation, which is null when none
                            // was stored for this id.
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                            listenter.onChangeEvent(change);
                        }
                    } else {
                        // On failure the server's message text is used when present, with a fixed
                        // fallback.
                        String msgErr = packet.optString("message", "Failed to remove participants.");
                        if (callbackListener != null) {
                            MilatroError err = new MilatroError(r, msgErr);
                            callbackListener.onError(err);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callbackListener != null) {
                        callbackListener.onError(new MilatroError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
