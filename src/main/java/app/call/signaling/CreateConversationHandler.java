/*
 * Completes a create-conversation request on the client's executor by turning the server reply
 * into a Conversation, saving it and its participants locally and notifying the waiting callback
 * and the change listener. r 0 and r 2 both count as success but read different fields: r 0 takes
 * the id from convId and details from the last message's content, while r 2 takes it from group,
 * details from info, and also derives the last message's delivery state from participant
 * sequences. The conversation is found by local id, filled in, then inserted or merged with the
 * stored row before the callbacks run. Any other r gives the callback an error with r as its code.
 */
package app.call.signaling;

import app.storage.ChatDatabase;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateConversationHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Work runs on the executor from client.getExecutor(), so database access and callbacks run there
        // and not on the thread that delivered the packet.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The callback is declared outside the try so the catch can report a parse error
                // once requestId is read; if parsing fails before that, it stays null and nobody
                // is told.
                CallbackListener callback = null;
                try {
                    packet.parsePayload();
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // The callback may be null, in which case every outcome below is silent to the
                    // caller.
                    callback = client.getCallbacks().get(requestId);
                    if (r == 0 || r == 2) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        String convId;
                        if (r == 0) {
                            convId = packet.getString("convId");
                        } else {
                            convId = packet.getString("group");
                        }

                        String convLocalId = packet.optString("localDbId", "");
                        // An existing Conversation object for this local id is reused and changed
                        // in place, so holders of that instance see the new fields; otherwise a
                        // fresh one is created with that local id.
                        Conversation conversation = client.getConversations().get(convLocalId);
                        if (conversation == null) {
                            conversation = new Conversation();
                            conversation.setLocalId(convLocalId);
                        }
                        long lastMsgSeq = 0, updatedAt = 0, createdAt = 0;
                        // On r 0 type is overwritten from lastMsg's type; on r 2 it stays the
                        // packet's lastMsgType or 0, and that value picks the state rule further
                        // down.
                        int type = packet.optInt("lastMsgType", 0);
                        String localLastMsgSender = packet.optString("lastMsgSender", null);
                        String text = "";
                        String creator = "";
                        String name = "";
                        List<User> users = new ArrayList<>();
                        String lastMsgId = null, lastMsg = "";
                        // State starts as SENT and changes only on the r 2 path.
                        short lastMsgState = Message.State.SENT.getValue();
                        boolean isGroup = false;
                        if (packet.json != null) {
                            isGroup = packet.json.optBoolean("isGroup");
                        }
                        // distinct is required and lastMsg must exist on both paths; either one
                        // missing throws to the catch.
                        boolean isDistinct = packet.getBoolean("distinct");
                        JSONObject lastMsgJson = packet.json.getJSONObject("lastMsg");
                        if (r == 0) {
                            // The same "content" value is read twice: here as text, and on the
                            // next line as an object. If it is not an object, getJSONObject
                            // throws, and the callback gets the error.
                            text = lastMsgJson.optString("content");
                            lastMsg = lastMsgJson.getJSONObject("content").toString();
                            lastMsgSeq = lastMsgJson.optLong("seq");
                            lastMsgId = lastMsgJson.optString("id");
                            JSONArray participants = packet.json.getJSONArray("participants");
                            updatedAt = packet.getLong("lastUpdate");
                            type = lastMsgJson.getInt("type");
                            JSONObject data = lastMsgJson.getJSONObject("content");
                            creator = data.getString("creator");
                            name = data.getString("groupName");
                            // Each participant becomes a User on the conversation and is inserted
                            // or updated in the local user table, so names and avatars from this
                            // reply replace stored ones.
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject userJson = participants.getJSONObject(i);
                                String userId = userJson.getString("user");
                                String displayName = userJson.optString("displayName");
                                String avatar = userJson.optString("avatarUrl");
                                User user = new User(userId);
                                user.setName(displayName);
                                user.setAvatarUrl(avatar);
                                users.add(user);
                                User dbUser = db.getUser(userId);
                                if (dbUser == null) {
                                    db.insertUser(user);
                                } else {
                                    db.updateUser(user);
                                }
                            }
                            db.insertParticipants(convId, participants);
                            // r 0 reads no creation time, so createdAt takes the lastUpdate value.
                            createdAt = updatedAt;
                        }

                        if (r == 2) {
                            lastMsg = lastMsgJson.toString();
                            lastMsgId = packet.optString("lastMsgId", null);
                            lastMsgSeq = packet.getLong("seq");
                            JSONObject info = packet.json.getJSONObject("info");
                            updatedAt = info.getLong("lastUpdate");
                            creator = info.getString("creator");
                            createdAt = info.getLong("created");
                            name = info.getString("name");
                            JSONArray participants = info.getJSONArray("participants");
                            isGroup = info.optBoolean("isGroup");
                            long partnerLastMsgSeqReceived = 0;
                            long partnerLastMsgSeqSeen = 0;
                            long myLastMsgSeqReceived = 0;
                            long myLastMsgSeqSeen = 0;
                            // Participant sequences are inserted or updated per conversation, and
                            // the loop keeps the highest received and seen values separately for
                            // the current user and for everyone else.
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject participantJson = participants.getJSONObject(i);
                                String userId = participantJson.getString("user");
                                String displayName = participantJson.optString("displayName");
                                String avatar = participantJson.optString("avatarUrl");
                                long participantLastMsgSeqReceived = participantJson.getLong("lastMsgSeqReceived");
                                long participantLastMsgSeqSeen = participantJson.getLong("lastMsgSeqSeen");
                                String role = participantJson.optString("role");
                                if (db.hasParticipant(convId, userId)) {
                                    db.updateParticipantSeq(convId, userId, participantLastMsgSeqReceived, participantLastMsgSeqSeen);
                                } else {
                                    db.insertParticipant(convId, userId, participantLastMsgSeqReceived, participantLastMsgSeqSeen, role);
                                }
                                User user = new User(userId);
                                user.setName(displayName);
                                user.setAvatarUrl(avatar);
                                users.add(user);

                                User dbUser = db.getUser(userId);
                                if (dbUser == null) {
                                    db.insertUser(user);
                                } else {
                                    db.updateUser(user);
                                }
                                if (!userId.equals(client.getUserId())) {
                                    partnerLastMsgSeqReceived = Math.max(participantLastMsgSeqReceived, partnerLastMsgSeqReceived);
                                    partnerLastMsgSeqSeen = Math.max(participantLastMsgSeqSeen, partnerLastMsgSeqSeen);
                                } else {
                                    myLastMsgSeqReceived = Math.max(participantLastMsgSeqReceived, myLastMsgSeqReceived);
                                    myLastMsgSeqSeen = Math.max(participantLastMsgSeqSeen, myLastMsgSeqSeen);
                                }
                            }
                            // derive the last message state from the highest received/seen sequences
                            if (type == 1) {
                                lastMsgState = Message.State.DELIVERED.getValue();
                                if (lastMsgSeq <= myLastMsgSeqSeen)
                                    lastMsgState = Message.State.READ.getValue();
                            } else {
                                if (lastMsgSeq <= partnerLastMsgSeqReceived)
                                    lastMsgState = Message.State.DELIVERED.getValue();
                                if (lastMsgSeq <= partnerLastMsgSeqSeen)
                                    lastMsgState = Message.State.READ.getValue();
                            }
                        }

                        conversation.setId(convId);
                        conversation.setClientId(client.getUserId());
                        conversation.setLastMsgType(type);
                        conversation.setCreator(creator);
                        conversation.setCreateAt(createdAt);
                        conversation.setText(text);
                        conversation.setUpdateAt(updatedAt);
                        conversation.setLastMsgSender(localLastMsgSender);
                        conversation.setName(name);
                        conversation.setGroup(isGroup);
                        conversation.setDistinct(isDistinct);
                        conversation.setParticipants(users);
                        conversation.setLastSeq(lastMsgSeq);
                        conversation.setLastMsgId(lastMsgId);
                        conversation.setLastMsg(lastMsg);
                        conversation.setLastMsgSeqReceived(lastMsgSeq);
                        conversation.setLastMsgState(lastMsgState);

                        // The stored row is matched by conversation id together with the current
                        // user id.
                        Conversation dbConversation = db.getConversation(convId, client.getUserId());
                        if (dbConversation == null) {
                            long dbId = db.insertConversation(conversation);
                            // A new row's status is taken from the id that insertConversation
                            // returns, cast to int.
                            conversation.setStatus((int) dbId);
                        } else {
                            // Status, pinned message and ended flag are not in the reply, so they
                            // are copied from the stored row before the update overwrites it.
                            conversation.setStatus(dbConversation.getStatus());
                            conversation.setPinnedMsgId(dbConversation.getPinnedMsgId());
                            conversation.setEnded(dbConversation.isEnded());
                            db.updateConversation(conversation);
                        }

                        // The callback hears first; the change listener then gets an INSERT event
                        // even when the row already existed and was updated.
                        if (callback != null) {
                            callback.onSuccess(conversation);
                        }
                        ChangeEventListenter listener = client.getChangeEventListenter();
                        if (listener != null) {
                            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
                        }
                    } else {
                        if (callback != null) {
                            // Any r other than 0 or 2 gives the callback code r with a fixed
                            // message, and the change listener is not called.
                            callback.onError(new MilatroError(r, "Failed to create a conversation"));
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and reported to the callback; the change listener
                    // does not hear about it.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(new MilatroError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
