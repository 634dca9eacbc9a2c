/*
 * Applies the server's reply to an add-participants request on the client's executor. On success
 * it does four things for each user in the reply: stores or updates the user, adds a member
 * participant row, adds the user to the locally stored conversation object, and then answers the
 * callback registered under the request id and emits a conversation UPDATE. On a non-zero code it
 * reports the error. The callback is looked up before the parsing that can fail, so a JSON error
 * still reaches it.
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

public class AddParticipantsResponse extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                // Declared outside the try so the catch block can report a parse failure to the
                // same callback.
                CallbackListener listener = null;
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    String convId = packet.getString("convId");
                    // Callbacks are keyed by request id; when none is found only the replies are
                    // skipped, and the database is still updated.
                    listener = client.getCallbacks().get(requestId);
                    if (r == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        // A success reply must carry the "added" array; a missing one throws, and
                        // the listener gets the error.
                        JSONArray jAddedList = packet.json.getJSONArray("added");
                        List<User> addedUsers = new ArrayList<>();
                        // May be null when the conversation is not stored locally; the user and
                        // participant rows are still written, and only the in-memory update in the
                        // loop is skipped.
                        Conversation conversation = db.getConversation(convId, client.getUserId());
                        for (int i = 0; i < jAddedList.length(); i++) {
                            JSONObject jAdded = jAddedList.getJSONObject(i);
                            String id = jAdded.getString("user");
                            // Optional fields: when absent, optString's default value replaces the
                            // stored name or avatar of an existing user.
                            String displayName = jAdded.optString("displayName");
                            String avatarUrl = jAdded.optString("avatarUrl");
                            User addedUser = db.getUser(id);
                            // Chooses the write below, e.g. an id already in the database goes to
                            // updateUser and an unknown one to insertUser.
                            boolean isUpdate = false;
                            if (addedUser == null) {
                                addedUser = new User(id);
                            } else {
                                isUpdate = true;
                            }
                            addedUser.setName(displayName);
                            addedUser.setAvatarUrl(avatarUrl);
                            addedUsers.add(addedUser);

                            if (isUpdate) {
                                db.updateUser(addedUser);
                            } else {
                                db.insertUser(addedUser);
                            }

                            // Inserted only when absent, so a re-added user is stored once.
                            if (!db.hasParticipant(convId, id)) {
                                // New participant rows get both long arguments at 0 and the role
                                // member.
                                db.insertParticipant(convId, id, 0L, 0L, "member");
                            }

                            if (conversation != null) {
                                conversation.addParticipant(addedUser);
                            }
                        }

                        if (listener != null) {
                            // Receives the users in reply order, each carrying the name and avatar
                            // just written.
                            listener.onSuccess(addedUsers);
                        }

                        ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                        if (changeEventListenter != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                            changeEventListenter.onChangeEvent(change);
                        }
                    } else {
                        // A non-zero code reports the server's message, or the fixed text if none
                        // is given; nothing is written to the database.
                        String message = packet.optString("message", "Failed to add participants.");
                        if (listener != null) {
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        // Parse failures are reported with code -1 and the exception text; rows
                        // written for users earlier in the loop stay.
                        listener.onError(new MilatroError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
