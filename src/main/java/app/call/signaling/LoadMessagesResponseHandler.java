/*
 * Completes a load-messages request on the client's executor. It first reads four receipt
 * watermarks for the conversation from the local chat database. It then turns each entry of the
 * reply's msgs array into a Message, inserts it or updates the stored copy, and sets its delivery
 * state from those watermarks. The batch is sorted by time, a receipt is sent for the newest
 * incoming message if it passes the user's received watermark, and the callback registered under
 * requestId gets the list. A non-zero r or a JSON parse failure goes to the callback's onError
 * instead.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.RequestFactory;
import app.storage.ChatDatabase;

import android.database.Cursor;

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

public class LoadMessagesResponseHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                CallbackListener listener = null;
                try {
                    int result = packet.getInt("r");
                    int globalId = packet.getInt("requestId");
                    // The callback is looked up before the parsing that can throw, so the
                    // JSONException branch below can still report to it; when requestId has no
                    // callback the messages are still stored, but nothing is notified.
                    listener = client.getCallbacks().get(globalId);
                    if (result == 0) {
                        ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());
                        List<Message> messages = new ArrayList<>();
                        String convId = packet.getString("convId");

                        // Highest received and seen sequences of the other participants and of the current user
                        Conversation conversation = chatDb.getConversation(convId, client.getUserId());
                        // All four watermarks stay 0 when the conversation is not stored locally,
                        // so then a sent message with a positive sequence stays SENT and a
                        // received one stays DELIVERED.
                        long lastReceivedSeqOfOther = 0;
                        long lastSeenSeqOfOther = 0;
                        long lastReceivedSeqOfMe = 0;
                        long lastSeenSeqOfMe = 0;
                        if (conversation != null) {
                            String userId = client.getUserId();
                            // Each query sorts descending and reads only the first row, giving the
                            // highest value among the matching participants, so with several other
                            // participants the most advanced one decides; an empty result yields
                            // 0.
                            Cursor cursor_rc_other = chatDb.readableDb.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC", new String[]{convId, userId});
                            lastReceivedSeqOfOther = (cursor_rc_other != null && cursor_rc_other.moveToFirst()) ? cursor_rc_other.getLong(0) : 0;
                            Cursor cursor_sn_other = chatDb.readableDb.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, userId});
                            lastSeenSeqOfOther = (cursor_sn_other != null && cursor_sn_other.moveToFirst()) ? cursor_sn_other.getLong(0) : 0;
                            Cursor cursor_rc_me = chatDb.readableDb.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC", new String[]{convId, userId});
                            lastReceivedSeqOfMe = (cursor_rc_me != null && cursor_rc_me.moveToFirst()) ? cursor_rc_me.getLong(0) : 0;
                            Cursor cursor_sn_me = chatDb.readableDb.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, userId});
                            lastSeenSeqOfMe = (cursor_sn_me != null && cursor_sn_me.moveToFirst()) ? cursor_sn_me.getLong(0) : 0;
                            if (cursor_rc_other != null) cursor_rc_other.close();
                            if (cursor_sn_other != null) cursor_sn_other.close();
                            if (cursor_rc_me != null) cursor_rc_me.close();
                            if (cursor_sn_me != null) cursor_sn_me.close();
                        }

                        // Each entry must carry id, created, user, seq, type and content; a
                        // missing one throws and aborts the batch, while messages written in
                        // earlier iterations stay in the database and the callback gets only
                        // onError.
                        JSONArray dict = packet.json.getJSONArray("msgs");
                        for (int i = 0; i < dict.length(); i++) {
                            JSONObject msg = dict.getJSONObject(i);

                            String localId, id, user;
                            long created, sequence;
                            int type;

                            double lat, lon;
                            String fileUrl, thumbUrl, fileName, vcard, stickerCategory, stickerName;
                            long fileLength;
                            float imageRatio;
                            List<User> participants;

                            // optString returns an empty string when localDbId is absent, so
                            // messages without it get an empty local id rather than null.
                            localId = msg.optString("localDbId");
                            id = msg.getString("id");
                            created = msg.getLong("created");
                            user = msg.getString("user");
                            sequence = msg.getLong("seq");
                            type = msg.getInt("type");
                            JSONObject jsonContent = msg.getJSONObject("content");

                            lat = 0;
                            lon = 0;
                            fileUrl = "";
                            fileName = "";
                            fileLength = 0;
                            thumbUrl = "";
                            int fileDuration = 0;
                            imageRatio = 0;
                            stickerCategory = "";
                            stickerName = "";
                            participants = new ArrayList<>();
                            vcard = "";
                            // The body text comes from content, falling back to text when content
                            // is missing, empty or only whitespace; e.g. content "  " with text
                            // "hi" yields "hi".
                            String text = jsonContent.optString("content", "");
                            if (text.equals("") || text.trim().length() == 0) {
                                text = jsonContent.optString("text");
                            }
                            // Only the branch matching the type reads a nested object, and the
                            // other fields keep the defaults set above; the first branch and the
                            // participants branch replace text with the whole serialized content
                            // object.
                            switch (type) {
                                case 14:
                                case 100:
                                    text = jsonContent.toString();
                                    break;
                                case 9:
                                    JSONObject jsonLocation = jsonContent.getJSONObject("location");
                                    lat = jsonLocation.getDouble("lat");
                                    lon = jsonLocation.getDouble("lon");
                                    break;
                                case 10:
                                    JSONObject jsonVcard = jsonContent.getJSONObject("contact");
                                    vcard = jsonVcard.getString("vcard");
                                    break;
                                case 11:
                                    JSONObject jsonSticker = jsonContent.getJSONObject("sticker");
                                    stickerCategory = jsonSticker.getString("category");
                                    stickerName = jsonSticker.getString("name");
                                    break;
                                case 2:
                                    JSONObject jsonPhoto = jsonContent.getJSONObject("photo");
                                    // optDouble yields NaN when ratio is absent, so a missing
                                    // ratio leaves a NaN image ratio rather than the default 0,
                                    // while optInt turns a missing duration into 0.
                                    imageRatio = (float) jsonPhoto.optDouble("ratio");
                                    fileUrl = jsonPhoto.getString("filePath");
                                    thumbUrl = jsonPhoto.getString("thumbnail");
                                    break;
                                case 3:
                                    JSONObject jsonVideo = jsonContent.getJSONObject("video");
                                    imageRatio = (float) jsonVideo.optDouble("ratio");
                                    fileDuration = jsonVideo.optInt("duration");
                                    fileUrl = jsonVideo.getString("filePath");
                                    thumbUrl = jsonVideo.getString("thumbnail");
                                    break;
                                case 4:
                                    JSONObject jsonAudio = jsonContent.getJSONObject("audio");
                                    fileUrl = jsonAudio.getString("filePath");
                                    fileDuration = jsonAudio.optInt("duration");
                                    break;
                                case 5:
                                    JSONObject jsonFile = jsonContent.getJSONObject("file");
                                    fileUrl = jsonFile.getString("filePath");
                                    fileName = jsonFile.getString("filename");
                                    fileLength = jsonFile.getLong("length");
                                    break;
                                case 7:
                                case 8:
                                    JSONArray jsonArray = jsonContent.getJSONArray("participants");
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        String userId = jsonArray.getString(j);
                                        User participantUser = new User(userId);
                                        participants.add(participantUser);
                                    }
                                    text = jsonContent.toString();
                                    break;
                                default:
                                    break;
                            }

                            int deletedStatus = packet.optInt("deletedStatus", 0);
                            boolean isDeleted = (deletedStatus != 0);

                            // Looking the message up by conversation and server id decides between
                            // update and insert, so reloading a batch that is already stored
                            // overwrites the rows instead of adding new ones; a found message also
                            // keeps any field not set below.
                            Message message = chatDb.getMessage(convId, id, client.getUserId(), false);
                            boolean isExists = (message != null);
                            if (message == null)
                                message = new Message();
                            message.setConversationId(convId);
                            message.setLocalId(localId);
                            message.setId(id);
                            message.setCreatedAt(created);
                            message.setSenderId(user);
                            message.setSequence(sequence);
                            message.setText(text);
                            message.setType(type);
                            message.setLatitude(lat);
                            message.setLongitude(lon);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbUrl);
                            message.setDuration(fileDuration);
                            message.setImageRatio(imageRatio);
                            message.setContact(vcard);
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            message.setClientId(client.getUserId());
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);
                            // Own messages start at SENT and are raised step by step: DELIVERED
                            // once some other participant's received watermark reaches the
                            // sequence, READ once a seen watermark does. E.g. with received 12 and
                            // seen 9, sequence 10 ends DELIVERED and sequence 8 ends READ; READ
                            // has to be checked last so it is not overwritten.
                            if (user.equals(client.getUserId())) {
                                message.setMsgType(Message.MESSAGE_TYPE_SEND);
                                message.setState(Message.State.SENT);
                                if (sequence <= lastReceivedSeqOfOther)
                                    message.setState(Message.State.DELIVERED);
                                if (sequence <= lastSeenSeqOfOther)
                                    message.setState(Message.State.READ);
                            } else {
                                // Messages from others start at DELIVERED and become READ only
                                // when the user's own seen watermark covers their sequence, e.g.
                                // seen 20 makes sequence 18 READ.
                                message.setMsgType(Message.MESSAGE_TYPE_RECEIVE);
                                message.setState(Message.State.DELIVERED);
                                if (sequence <= lastSeenSeqOfMe)
                                    message.setState(Message.State.READ);
                            }

                            // Custom data is set only when metadata is a JSON object, so an
                            // updated message without it keeps the custom data it already had.
                            JSONObject customData = jsonContent.optJSONObject("metadata");
                            if (customData != null) {
                                message.setCustomData(customData);
                            }

                            message.setDeleted(isDeleted);
                            if (isExists) {
                                chatDb.updateMessageByMessageId(message);
                            } else {
                                chatDb.insertMessage(message);
                            }
                            messages.add(message);
                        }
                        // Oldest first, using createdAt and falling back to getTimestamp when
                        // createdAt is 0, so the callback's list and the backward scan below
                        // follow time order rather than the server's array order.
                        Collections.sort(messages, new Comparator<Message>() {
                            @Override
                            public int compare(Message message1, Message message2) {
                                long createdAt1 = message1.getCreatedAt() != 0 ? message1.getCreatedAt() : message1.getTimestamp();
                                long createdAt2 = message2.getCreatedAt() != 0 ? message2.getCreatedAt() : message2.getTimestamp();
                                return Long.compare(createdAt1, createdAt2);
                            }
                        });

                        if (messages.size() > 0) {
                            Message lastMessage = null;
                            // Scanning from the end finds the newest message from another
                            // participant; own messages are skipped.
                            for (int k = messages.size() - 1; k >= 0; k--) {
                                if (messages.get(k).getMsgType() == Message.MESSAGE_TYPE_RECEIVE) {
                                    lastMessage = messages.get(k);
                                    break;
                                }
                            }
                            // A receipt goes out only when that message is beyond the user's
                            // stored received watermark: newest incoming sequence 15 against a
                            // watermark of 12 sends one, while 12 sends none. It reuses the load
                            // request's globalId.
                            if (lastMessage != null && lastMessage.getSequence() > lastReceivedSeqOfMe) {
                                RequestFactory.sendChatMessageReport(client, globalId, lastMessage, 1);
                            }
                        }

                        if (listener != null) {
                            listener.onSuccess(messages);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(result, "Failed to load messages"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures are reported with code -1 and the parser's message.
                    if (listener != null) {
                        listener.onError(new MilatroError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
