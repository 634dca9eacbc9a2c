/*
 * Handles the reply to a load-conversations request on the client executor. On success each
 * conversation in the reply becomes a Conversation, and its participants are upserted into the
 * user and participant tables. The last message's state is derived from the participants' received
 * and seen sequences, and the conversation is inserted or updated in ChatDatabase unless the
 * stored copy is newer. The resulting list is sorted and handed to the callback registered under
 * the reply's requestId; a non-zero result code or a JSON parse failure goes to its onError
 * instead.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadConversationsHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Parsing and database writes happen on the client executor rather than on the thread that
        // delivered the packet.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                CallbackListener callbackListener = null;
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // The listener is assigned as early as possible so the catch block can report
                    // later parse failures; if r or requestId themselves are missing it stays null
                    // and the failure is only logged.
                    callbackListener = client.getCallbacks().get(requestId);
                    List<Conversation> conversations = new ArrayList<Conversation>();
                    if (r == 0) {
                        final ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        final JSONArray listConvs = packet.json.getJSONArray("listConvs");
                        int length = listConvs.length();
                        // Conversations are written one by one, so a JSONException partway through
                        // leaves earlier ones stored while the callback only receives the error.
                        for (int i = 0; i < length; i++) {
                            final JSONObject conv = listConvs.getJSONObject(i);
                            String convId = conv.getString("convId");
                            // optString yields an empty string when localDbId is absent, which the
                            // local-id rename check further down treats as nothing to rename.
                            String localDbId = conv.optString("localDbId");
                            long lastTimeNewMsg = conv.getLong("lastTimeNewMsg");
                            int messageType = conv.getInt("lastMsgType");
                            int unreadCount = conv.getInt("unread");
                            long lastUpdate = conv.getLong("lastUpdate");
                            long createdAt = conv.getLong("created");
                            final JSONObject lastMsg = conv.getJSONObject("lastMsg");
                            String owner = conv.getString("creator");
                            // The preview text is the last message's content, or an empty string
                            // without one; for notification messages the whole lastMsg object is
                            // stored as JSON text instead.
                            String lastMsgText = lastMsg.optString("content", "");
                            if (messageType == Message.TYPE_NOTIFICATION) {
                                lastMsgText = lastMsg.toString();
                            }
                            boolean isGroup = conv.getBoolean("isGroup");
                            // Non-group conversations are always marked distinct; groups take
                            // isDistinct from the reply and default to true when it is missing.
                            boolean isDistinct = true;
                            if (isGroup) {
                                isDistinct = conv.optBoolean("isDistinct", true);
                            }
                            String lastMsgSender = conv.optString("lastMsgSender");
                            String convName = conv.getString("convName");
                            final JSONArray participants = conv.getJSONArray("participants");
                            long convSeq = conv.getLong("convLastSeq");
                            String lastMsgId = conv.optString("lastMsgId");
                            long lastMsgSeqReceived = conv.optLong("lastMsgSeqReceived");
                            // SENT is the default last-message state, raised below to DELIVERED or
                            // READ from the participants' sequences.
                            short state = Message.State.SENT.getValue();
                            String pinMsgId = conv.optString("pinMsgId", "");
                            int channelType = conv.optInt("channelType");
                            boolean isEnded = conv.optBoolean("ended");

                            Conversation dbConv = new Conversation();
                            dbConv.setId(convId);
                            dbConv.setLocalId(localDbId);
                            dbConv.setLastTimeNewMsg(lastTimeNewMsg);
                            dbConv.setLastMsgType(messageType);
                            dbConv.setTotalUnread(unreadCount);
                            dbConv.setUpdateAt(lastUpdate);
                            dbConv.setText(lastMsgText);
                            dbConv.setGroup(isGroup);
                            dbConv.setDistinct(isDistinct);
                            dbConv.setLastMsgSender(lastMsgSender);
                            dbConv.setName(convName);
                            dbConv.setLastSeq(convSeq);
                            dbConv.setLastMsgId(lastMsgId);
                            dbConv.setLastMsgSeqReceived(lastMsgSeqReceived);
                            dbConv.setPinnedMsgId(pinMsgId);
                            dbConv.setChannelType(channelType);
                            dbConv.setEnded(isEnded);

                            // These hold the highest received and seen sequence numbers, tracked
                            // separately for the current user and for all other participants
                            // combined; they start at 0, so an empty participant list leaves every
                            // maximum at 0.
                            long maxReceiveSelf = 0;
                            long maxSeenSelf = 0;
                            long maxReceiveOther = 0;
                            long maxSeenOther = 0;

                            // Stays 1 unless the current user is among the participants, in which
                            // case it becomes 0; the value is stored as the conversation's state.
                            int participantChecked = 1;
                            List<User> dbParticipants = new ArrayList<>();
                            for (int userIndex = 0; userIndex < participants.length(); userIndex++) {
                                JSONObject p = participants.getJSONObject(userIndex);
                                String userId = p.getString("user");
                                if (userId.equals(client.getUserId())) {
                                    participantChecked = 0;
                                }
                                long lastMsgSeqReceivedStatus = p.getLong("lastMsgSeqReceived");
                                long lastMsgSeqSeenStatus = p.getLong("lastMsgSeqSeen");
                                String role = p.optString("role");
                                // Example: two other participants with lastMsgSeqSeen 7 and 9 give
                                // maxSeenOther 9, while the current user's own rows only feed the
                                // Self maxima.
                                if (userId.equals(client.getUserId())) {
                                    if (lastMsgSeqReceivedStatus > maxReceiveSelf) {
                                        maxReceiveSelf = lastMsgSeqReceivedStatus;
                                    }
                                    if (lastMsgSeqSeenStatus > maxSeenSelf) {
                                        maxSeenSelf = lastMsgSeqSeenStatus;
                                    }
                                } else {
                                    if (lastMsgSeqReceivedStatus > maxReceiveOther) {
                                        maxReceiveOther = lastMsgSeqReceivedStatus;
                                    }
                                    if (lastMsgSeqSeenStatus > maxSeenOther) {
                                        maxSeenOther = lastMsgSeqSeenStatus;
                                    }
                                }
                                final String userName = p.optString("displayName", "");
                                final String avatarUrl = p.optString("avatarUrl", "");
                                // Each participant's user row is refreshed with the reply's name,
                                // avatar and role, and inserted when no row exists yet; a missing
                                // displayName or avatarUrl overwrites stored values with empty
                                // strings.
                                User user = chatDatabase.getUser(userId);
                                boolean isUpdate = true;
                                if (user == null) {
                                    user = new User(userId);
                                    isUpdate = false;
                                }
                                user.setName(userName);
                                user.setAvatarUrl(avatarUrl);
                                user.setRole(role);
                                // update to database
                                if (isUpdate) {
                                    chatDatabase.updateUser(user);
                                } else {
                                    chatDatabase.insertUser(user);
                                }
                                // add to database
                                if (chatDatabase.hasParticipant(convId, userId)) {
                                    chatDatabase.updateParticipantSeq(convId, userId, lastMsgSeqReceivedStatus, lastMsgSeqSeenStatus);
                                    chatDatabase.updateParticipantRole(convId, userId, role);
                                } else {
                                    chatDatabase.insertParticipant(convId, userId, lastMsgSeqReceivedStatus, lastMsgSeqSeenStatus, role);
                                }
                                dbParticipants.add(user);
                            }

                            // When the last message type is 1, the state depends only on whether
                            // the current user has seen up to convSeq; otherwise it depends on the
                            // other participants. Example for another type: convSeq 10,
                            // maxReceiveOther 12 and maxSeenOther 8 give DELIVERED, while
                            // maxSeenOther 10 gives READ because the READ check runs last.
                            if (messageType == 1) {
                                state = Message.State.DELIVERED.getValue();
                                if (convSeq <= maxSeenSelf) {
                                    state = Message.State.READ.getValue();
                                }
                            } else {
                                if (convSeq <= maxReceiveOther) {
                                    state = Message.State.DELIVERED.getValue();
                                }
                                if (convSeq <= maxSeenOther) {
                                    state = Message.State.READ.getValue();
                                }
                            }
                            //Update delivered, seen stat for all messages in conv:
                            chatDatabase.updateMessageStates(1, maxReceiveOther, convId, client.getUserId(), 0);
                            chatDatabase.updateMessageStates(2, maxSeenOther, convId, client.getUserId(), 0);


                            // update to database
                            dbConv.setParticipants(dbParticipants);
                            dbConv.setCreator(owner);
                            dbConv.setCreateAt(createdAt);
                            dbConv.setClientId(client.getUserId());
                            // lastMsg is stored as its full JSON text, separate from the preview
                            // text set earlier.
                            dbConv.setLastMsg(lastMsg.toString());
                            dbConv.setLastMsgState(state);
                            dbConv.setState(participantChecked);
                            Conversation conversationExisted = chatDatabase.getConversation(convId, client.getUserId());
                            if (conversationExisted == null) {
                                // A new conversation is inserted and gets the returned row id,
                                // cast to int, as its status.
                                long row = chatDatabase.insertConversation(dbConv);
                                dbConv.setStatus((int) row);
                                conversations.add(dbConv);
                            } else {
                                // An existing conversation keeps its stored status. The reply's
                                // copy replaces it only when its lastUpdate is equal or newer; for
                                // example, stored 500 and reply 400 keeps and returns the stored
                                // copy unchanged.
                                dbConv.setStatus(conversationExisted.getStatus());
                                if (conversationExisted.getUpdateAt() <= dbConv.getUpdateAt()) {
                                    chatDatabase.updateConversation(dbConv);
                                    conversations.add(dbConv);
                                } else {
                                    conversations.add(conversationExisted);
                                }
                                // The rename check runs whichever copy wins the update-time
                                // comparison.
                                String existedLocalId = conversationExisted.getLocalId();
                                // When the server gives a local id that differs from the stored
                                // one, the stored reference is renamed to match.
                                if (!localDbId.isEmpty() && existedLocalId != null && !localDbId.equals(existedLocalId)) {
                                    chatDatabase.updateConvLocalId(existedLocalId, localDbId);
                                }
                            }
                        }
                        // Sorts newest first by update time; equal times keep the reply's order.
                        Collections.sort(conversations, new Comparator() {
                            public int compare(Object p1, Object p2) {
                                Conversation m1 = (Conversation) p1;
                                Conversation m2 = (Conversation) p2;
                                return Long.compare(m2.getUpdateAt(), m1.getUpdateAt());
                            }
                        });
                        // Success is reported even when listConvs is empty, with an empty list.
                        if (callbackListener != null) {
                            callbackListener.onSuccess(conversations);
                        }
                    } else {
                        // A non-zero result code reports the code itself with a fixed message and
                        // writes nothing to the database.
                        if (callbackListener != null) {
                            MilatroError err = new MilatroError(r, "Failed to load conversations");
                            callbackListener.onError(err);
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are reported with code -1 and the exception's message.
                    e.printStackTrace();
                    if (callbackListener != null) {
                        callbackListener.onError(new MilatroError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
