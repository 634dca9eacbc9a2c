/*
 * Answers a conversation-list request by storing and returning the first one-to-one conversation
 * in "conversations". It runs on the calling thread, with no executor. Group entries are skipped.
 * The first non-group entry has its participant users and rows upserted and its last message's
 * state worked out from sequence numbers, and its conversation row is inserted or merged before
 * onSuccess. Nothing found, a nonzero "r" or a JSONException reaches onError.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        // Held outside the try so the catch block can report a failure to the listener if it was
        // found before the exception.
        CallbackListener listener = null;
        try {
            int requestId = packet.getInt("requestId");
            int errorCode = packet.getInt("r");
            listener = client.getCallbacks().get(requestId);
            if (errorCode == 0) {
                ChatDatabase database = ChatDatabase.getInstance(client.getContext());
                JSONArray conversations = (JSONArray) packet.get("conversations");
                if (conversations != null && conversations.length() > 0) {
                    // Entries are scanned in array order, and the first non-group one ends the
                    // handler at the return below, so later entries are never stored.
                    for (int i = 0; i < conversations.length(); i++) {
                        JSONObject conv = conversations.getJSONObject(i);
                        boolean isGroup = conv.getBoolean("isGroup");
                        if (isGroup) {
                            continue;
                        }

                        String convId = conv.getString("convId");
                        String localDbId = conv.optString("localDbId");
                        long lasttime = conv.getLong("lastTimeNewMsg");
                        int messageType = conv.getInt("lastMsgType");
                        int totalUnread = conv.getInt("unread");
                        long updateAt = conv.getLong("lastUpdate");
                        JSONObject lastMsg = conv.getJSONObject("lastMsg");
                        String lastMsgContent = lastMsg.optString("content", "");
                        String creator = conv.getString("creator");
                        long createAt = conv.getLong("created");
                        String lastSender = conv.optString("lastMsgSender");
                        String convName = conv.getString("convName");
                        JSONArray participants = conv.getJSONArray("participants");
                        long lastSequence = conv.getLong("convLastSeq");
                        String lastMsgId = conv.optString("lastMsgId");
                        long lastMsgReceivedSequence = conv.optLong("lastMsgSeqReceived");
                        short lastMsgState = Message.State.SENT.getValue();

                        Conversation conversation = new Conversation();
                        conversation.setId(convId);
                        conversation.setLocalId(localDbId);
                        conversation.setLastTimeNewMsg(lasttime);
                        conversation.setLastMsgType(messageType);
                        conversation.setTotalUnread(totalUnread);
                        conversation.setUpdateAt(updateAt);
                        conversation.setText(lastMsgContent);
                        conversation.setGroup(isGroup);
                        // One-to-one conversations are always marked distinct here.
                        conversation.setDistinct(true);
                        conversation.setLastMsgSender(lastSender);
                        conversation.setName(convName);
                        conversation.setLastSeq(lastSequence);
                        conversation.setLastMsgId(lastMsgId);
                        conversation.setLastMsgSeqReceived(lastMsgReceivedSequence);
                        conversation.setPinnedMsgId(conv.optString("pinMsgId", ""));
                        conversation.setEnded(conv.optBoolean("ended"));

                        List<User> participantList = new ArrayList<>();
                        // These are the highest received and seen sequence among other
                        // participants and for the client's own user. All start at 0, so an empty
                        // participants array leaves each at 0.
                        long lastMsgSeqReceivedOfOther = 0, lastMsgSeqSeenOfOthers = 0, lastMsgSeqReceivedOfClient = 0, lastMsgSeqSeenOfClient = 0;
                        for (int j = 0; j < participants.length(); j++) {
                            JSONObject participantJson = participants.getJSONObject(j);
                            String participantId = participantJson.getString("user");
                            long lastMsgSeqReceived = participantJson.getLong("lastMsgSeqReceived");
                            long lastMsgSeqSeen = participantJson.getLong("lastMsgSeqSeen");
                            // Example: the client plus one other at received 6 and seen 4 gives
                            // other-participant maxima of 6 and 4; the client's own entry only
                            // feeds its own pair.
                            if (!participantId.equals(client.getUserId())) {
                                if (lastMsgSeqReceived > lastMsgSeqReceivedOfOther) {
                                    lastMsgSeqReceivedOfOther = lastMsgSeqReceived;
                                }
                                if (lastMsgSeqSeen > lastMsgSeqSeenOfOthers) {
                                    lastMsgSeqSeenOfOthers = lastMsgSeqSeen;
                                }
                            } else {
                                if (lastMsgSeqReceived > lastMsgSeqReceivedOfClient) {
                                    lastMsgSeqReceivedOfClient = lastMsgSeqReceived;
                                }
                                if (lastMsgSeqSeen > lastMsgSeqSeenOfClient) {
                                    lastMsgSeqSeenOfClient = lastMsgSeqSeen;
                                }
                            }
                            String displayName = participantJson.optString("displayName", "");
                            String avatarUrl = participantJson.optString("avatarUrl", "");
                            String role = participantJson.optString("role");
                            // The user row is upserted with the server's display name and avatar,
                            // and missing values are written as empty strings. The role is used
                            // only when a new participant row is inserted.
                            User user = database.getUser(participantId);
                            boolean updateUser = true;
                            if (user == null) {
                                updateUser = false;
                                user = new User(participantId);
                            }
                            user.setName(displayName);
                            user.setAvatarUrl(avatarUrl);
                            if (updateUser) {
                                database.updateUser(user);
                            } else {
                                database.insertUser(user);
                            }
                            // An existing participant row gets new sequences only, and its stored
                            // role is left as it was.
                            if (database.hasParticipant(convId, participantId)) {
                                database.updateParticipantSeq(convId, participantId, lastMsgSeqReceived, lastMsgSeqSeen);
                            } else {
                                database.insertParticipant(convId, participantId, lastMsgSeqReceived, lastMsgSeqSeen, role);
                            }
                            participantList.add(user);
                        }

                        // for message type 1 the state follows the client's own seen sequence
                        if (messageType == 1) {
                            // Example: lastSequence 10 with the client's seen 12 gives READ, and
                            // seen 9 gives DELIVERED.
                            if (lastSequence <= lastMsgSeqSeenOfClient) {
                                lastMsgState = Message.State.READ.getValue();
                            } else {
                                lastMsgState = Message.State.DELIVERED.getValue();
                            }
                        } else {
                            // READ is checked second, so it overrides DELIVERED. Example:
                            // lastSequence 10 with others received 10 and seen 7 gives DELIVERED,
                            // seen 10 gives READ, and received 9 leaves SENT.
                            if (lastSequence <= lastMsgSeqReceivedOfOther) {
                                lastMsgState = Message.State.DELIVERED.getValue();
                            }
                            if (lastSequence <= lastMsgSeqSeenOfOthers) {
                                lastMsgState = Message.State.READ.getValue();
                            }
                        }
                        // Stored message states for this conversation are updated using the
                        // others' received maximum and then their seen maximum, tagged 1 and 2.
                        database.updateMessageStates(1, lastMsgSeqReceivedOfOther, convId, client.getUserId(), 0);
                        database.updateMessageStates(2, lastMsgSeqSeenOfOthers, convId, client.getUserId(), 0);

                        conversation.setParticipants(participantList);
                        conversation.setCreator(creator);
                        conversation.setCreateAt(createAt);
                        conversation.setClientId(client.getUserId());
                        conversation.setLastMsg(lastMsg.toString());
                        conversation.setLastMsgState(lastMsgState);

                        // The lookup is by server conversation id together with the client's user
                        // id.
                        Conversation conversationInDb = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                        if (conversationInDb == null) {
                            long index = ChatDatabase.getInstance(client.getContext()).insertConversation(conversation);
                            // A new row's status is the value insertConversation returns, cast to
                            // int.
                            conversation.setStatus((int) index);
                        } else {
                            conversation.setStatus(conversationInDb.getStatus());
                            // If the stored row is newer, its updateAt, last message type and last
                            // new-message time are kept, so an older listing does not roll them
                            // back.
                            if (conversationInDb.getUpdateAt() > conversation.getUpdateAt()) {
                                conversation.setUpdateAt(conversationInDb.getUpdateAt());
                                conversation.setLastMsgType(conversationInDb.getLastMsgType());
                                conversation.setLastTimeNewMsg(conversationInDb.getLastTimeNewMsg());
                            }
                            ChatDatabase.getInstance(client.getContext()).updateConversation(conversation);
                            String localIdInDb = conversationInDb.getLocalId();
                            // A nonempty server localDbId that differs from the stored one
                            // replaces it, so rows linked to the old local id follow it.
                            if (!localDbId.isEmpty() && localIdInDb != null && !localDbId.equals(localIdInDb)) {
                                ChatDatabase.getInstance(client.getContext()).updateConvLocalId(localIdInDb, localDbId);
                            }
                        }
                        if (listener != null) {
                            listener.onSuccess(conversation);
                        }
                        // Returning here stops after one conversation and skips the not-found
                        // error below.
                        return;
                    }
                    // Every entry was a group: no conversation of these users was found.
                    if (listener != null) {
                        listener.onError(new MilatroError(-100, "No conversation found."));
                    }
                } else {
                    if (listener != null) {
                        // A missing or empty "conversations" array gets the same -100 code as an
                        // all-group list.
                        listener.onError(new MilatroError(-100, "No conversation found."));
                    }
                }
            } else {
                if (listener != null) {
                    // A nonzero r is passed through as the error code.
                    listener.onError(new MilatroError(errorCode, "Failed to get conversations."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
