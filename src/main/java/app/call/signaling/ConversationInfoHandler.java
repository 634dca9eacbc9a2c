/*
 * Answers a conversation-info request by storing the first conversation in "listConvs" and handing
 * it to the CallbackListener found under the packet's requestId. On the client's executor it
 * parses the conversation fields and upserts each participant's user row and participant row. It
 * then works out the last message's delivery state from the participants' sequence numbers and
 * inserts or merges the conversation row. A nonzero "r" or an empty list is reported through
 * onError, and a JSONException is reported with code -1.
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

public class ConversationInfoHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                // Declared outside the try so the catch block can still report a parse failure to
                // the listener once it has been looked up.
                CallbackListener listener = null;
                try {
                    int errorCode = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // The listener may be null, and every callback below checks it first.
                    listener = client.getCallbacks().get(requestId);
                    if (errorCode == 0) {
                        ChatDatabase database = ChatDatabase.getInstance(client.getContext());
                        JSONArray listConvs = (JSONArray) packet.get("listConvs");
                        if (listConvs != null && listConvs.length() > 0) {
                            // Only the first entry is used; any further entries in listConvs are
                            // ignored.
                            JSONObject conv = listConvs.getJSONObject(0);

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
                            boolean isGroup = conv.getBoolean("isGroup");
                            // A one-to-one conversation is always distinct; only a group reads the
                            // "isDistinct" flag, which defaults to true when absent.
                            boolean isDistinct = true;
                            if (isGroup) {
                                isDistinct = conv.optBoolean("isDistinct", true);
                            }
                            String lastSender = conv.optString("lastMsgSender");
                            String convName = conv.getString("convName");
                            JSONArray participants = conv.getJSONArray("participants");
                            long lastSequence = conv.getLong("convLastSeq");
                            String lastMsgId = conv.optString("lastMsgId");
                            long lastMsgReceivedSequence = conv.optLong("lastMsgSeqReceived");
                            // SENT is the starting state; the sequence checks after the
                            // participant loop may raise it to DELIVERED or READ.
                            short lastMsgState = Message.State.SENT.getValue();
                            String pinnedMessageId = conv.optString("pinMsgId", "");
                            int channelType = conv.optInt("channelType");
                            boolean isEnded = conv.optBoolean("ended");

                            Conversation conversation = new Conversation();
                            conversation.setId(convId);
                            conversation.setLocalId(localDbId);
                            conversation.setLastTimeNewMsg(lasttime);
                            conversation.setLastMsgType(messageType);
                            conversation.setTotalUnread(totalUnread);
                            conversation.setUpdateAt(updateAt);
                            conversation.setText(lastMsgContent);
                            conversation.setGroup(isGroup);
                            conversation.setDistinct(isDistinct);
                            conversation.setLastMsgSender(lastSender);
                            conversation.setName(convName);
                            conversation.setLastSeq(lastSequence);
                            conversation.setLastMsgId(lastMsgId);
                            conversation.setLastMsgSeqReceived(lastMsgReceivedSequence);
                            conversation.setPinnedMsgId(pinnedMessageId);
                            conversation.setChannelType(channelType);
                            conversation.setEnded(isEnded);

                            List<User> participantList = new ArrayList<>();
                            // These are four running maxima: the highest received and seen
                            // sequence among other participants, and the same two for the client's
                            // own user. All start at 0, so an empty participants array leaves each
                            // at 0.
                            long lastMsgSeqReceivedOfOther = 0, lastMsgSeqSeenOfOthers = 0, lastMsgSeqReceivedOfClient = 0, lastMsgSeqSeenOfClient = 0;
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject participantJson = participants.getJSONObject(i);
                                String participantId = participantJson.getString("user");
                                long lastMsgSeqReceived = participantJson.getLong("lastMsgSeqReceived");
                                long lastMsgSeqSeen = participantJson.getLong("lastMsgSeqSeen");
                                // Example: the client plus two others at received 7 and 9 and seen
                                // 5 and 8 give other-participant maxima of 9 and 8, whatever the
                                // order of the array.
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
                                // Users are upserted: an existing row is updated with the server's
                                // name, avatar and role, and otherwise a new User is inserted. A
                                // missing displayName or avatarUrl is written as an empty string.
                                User user = database.getUser(participantId);
                                boolean updateUser = true;
                                if (user == null) {
                                    updateUser = false;
                                    user = new User(participantId);
                                }
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                user.setRole(role);
                                if (updateUser) {
                                    database.updateUser(user);
                                } else {
                                    database.insertUser(user);
                                }
                                // Participant rows are upserted per conversation: an existing row
                                // gets its sequences and role updated, and a new one is inserted
                                // with all three.
                                if (database.hasParticipant(convId, participantId)) {
                                    database.updateParticipantSeq(convId, participantId, lastMsgSeqReceived, lastMsgSeqSeen);
                                    database.updateParticipantRole(convId, participantId, role);
                                } else {
                                    database.insertParticipant(convId, participantId, lastMsgSeqReceived, lastMsgSeqSeen, role);
                                }
                                participantList.add(user);
                            }

                            // for message type 1 the state follows the client's own seen sequence
                            if (messageType == 1) {
                                // Example: lastSequence 10 with the client's seen 10 gives READ,
                                // and seen 9 gives DELIVERED; this branch never leaves SENT.
                                if (lastSequence <= lastMsgSeqSeenOfClient) {
                                    lastMsgState = Message.State.READ.getValue();
                                } else {
                                    lastMsgState = Message.State.DELIVERED.getValue();
                                }
                            } else {
                                // Both checks run in order, so READ wins when both cover the last
                                // sequence. Example: lastSequence 10 with others received 12 and
                                // seen 8 gives DELIVERED, seen 10 gives READ, and received 9
                                // leaves SENT.
                                if (lastSequence <= lastMsgSeqReceivedOfOther) {
                                    lastMsgState = Message.State.DELIVERED.getValue();
                                }
                                if (lastSequence <= lastMsgSeqSeenOfOthers) {
                                    lastMsgState = Message.State.READ.getValue();
                                }
                            }
                            // Stored message states for this conversation are updated with the
                            // others' received maximum and then their seen maximum, passed with
                            // the values 1 and 2.
                            database.updateMessageStates(1, lastMsgSeqReceivedOfOther, convId, client.getUserId(), 0);
                            database.updateMessageStates(2, lastMsgSeqSeenOfOthers, convId, client.getUserId(), 0);

                            conversation.setParticipants(participantList);
                            conversation.setCreator(creator);
                            conversation.setCreateAt(createAt);
                            conversation.setClientId(client.getUserId());
                            conversation.setLastMsg(lastMsg.toString());
                            conversation.setLastMsgState(lastMsgState);

                            // The row is looked up by server conversation id together with the
                            // client's user id.
                            Conversation conversationInDb = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                            if (conversationInDb == null) {
                                long index = ChatDatabase.getInstance(client.getContext()).insertConversation(conversation);
                                // For a new row, the value returned by insertConversation becomes
                                // the status, narrowed from long to int.
                                conversation.setStatus((int) index);
                            } else {
                                conversation.setStatus(conversationInDb.getStatus());
                                // A stored row with a later updateAt keeps its updateAt, last
                                // message type and last new-message time, so an older server
                                // snapshot does not roll them back. All other fields still come
                                // from the server.
                                if (conversationInDb.getUpdateAt() > conversation.getUpdateAt()) {
                                    conversation.setUpdateAt(conversationInDb.getUpdateAt());
                                    conversation.setLastMsgType(conversationInDb.getLastMsgType());
                                    conversation.setLastTimeNewMsg(conversationInDb.getLastTimeNewMsg());
                                }
                                ChatDatabase.getInstance(client.getContext()).updateConversation(conversation);
                                String localIdInDb = conversationInDb.getLocalId();
                                // When the server gives a localDbId that differs from the stored
                                // one, the local id is rewritten so that rows linked to the old id
                                // follow it.
                                if (!localDbId.isEmpty() && localIdInDb != null && !localDbId.equals(localIdInDb)) {
                                    ChatDatabase.getInstance(client.getContext()).updateConvLocalId(localIdInDb, localDbId);
                                }
                            }
                            if (listener != null) {
                                listener.onSuccess(conversation);
                            }
                        } else if (listener != null) {
                            // An empty or missing listConvs with r == 0 finds no conversation.
                            listener.onError(new MilatroError(-100, "No conversation found."));
                        }
                    } else {
                        if (listener != null) {
                            // A nonzero r is passed through unchanged as the error code.
                            listener.onError(new MilatroError(errorCode, "Fail to get the conversation info."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        // Any parse error after the listener is found ends here with code -1 and
                        // the exception message. This includes a missing required field in the
                        // conversation or in a participant.
                        listener.onError(new MilatroError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
