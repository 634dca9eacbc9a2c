/*
 * Handles a message pushed by the server, on the client's executor. It first stores or refreshes
 * the sender's user record, then makes sure both the sender and the current user are participants
 * of the conversation, advancing the user's received sequence for incoming messages. Next it
 * builds a Message from the packet's fields and type-specific content. An incoming message
 * triggers a receipt under a fresh request id. The message is inserted locally, the refetched
 * conversation is announced as UPDATE or INSERT depending on whether it was already stored, and
 * the message itself is announced as an INSERT.
 */
package app.call.signaling;

import app.network.GlobalState;
import app.network.RequestFactory;
import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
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

public class NewMessageHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    // This one database instance serves the user, participant and conversation
                    // lookups below.
                    ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());

                    boolean isUserInDB;
                    // from is read first, so if it is missing nothing is written; a missing
                    // convId, msgId, createdTime, seq, type or message throws later and drops the
                    // message with only a stack trace, while the user write done before stays.
                    String senderId = packet.getString("from");
                    String senderName = packet.optString("displayName", "");
                    String senderAvatarUrl = packet.optString("avatarUrl", "");
                    User sender = chatDb.getUser(senderId);
                    if (sender == null) {
                        isUserInDB = false;
                        sender = new User(senderId);
                    } else {
                        isUserInDB = true;
                    }
                    // A stored user keeps the name or avatar that the packet leaves blank.
                    if (!isUserInDB || senderName.trim().length() > 0) sender.setName(senderName);
                    if (!isUserInDB || senderAvatarUrl.trim().length() > 0) sender.setAvatarUrl(senderAvatarUrl);

                    // A stored user is written back only when the packet brought a non-blank name
                    // or avatar, while a new user is always inserted, even with empty name and
                    // avatar.
                    if (isUserInDB) {
                        if (senderName.trim().length() > 0 || senderAvatarUrl.trim().length() > 0) {
                            chatDb.updateUser(sender);
                        }
                    } else {
                        chatDb.insertUser(sender);
                    }

                    // Conversation and message fields are read only after the sender has been
                    // stored.
                    String convId = packet.getString("convId");
                    String id = packet.getString("msgId");
                    long created = packet.getLong("createdTime");
                    long sequence = packet.getLong("seq");
                    int type = packet.getInt("type");

                    JSONObject jsonContent = (JSONObject) packet.get("message");

                    int msgType;
                    String from, convName;
                    boolean isUserExists;
                    double lat, lon;
                    String fileUrl, thumbUrl, fileName, vcard, stickerCategory, stickerName;
                    long fileLength;
                    float imageRatio;
                    List<User> participants;

                    from = senderId;
                    // Direction comes from comparing the sender with the current user id, so an
                    // echo of the user's own message becomes a SEND.
                    msgType = (!from.equals(client.getUserId())) ? Message.MESSAGE_TYPE_RECEIVE : Message.MESSAGE_TYPE_SEND;

                    // Update the sequences of the participants
                    isUserExists = chatDb.hasParticipant(convId, from);
                    // A newly seen sender is added with both sequence values set to this message's
                    // sequence, while a newly added current user gets this sequence and 0.
                    if (!isUserExists)
                        chatDb.insertParticipant(convId, from, sequence, sequence, "member");
                    // For a current user already listed, the row is advanced through
                    // updateReceivedSeq only for incoming messages; an own message leaves it
                    // untouched.
                    isUserExists = chatDb.hasParticipant(convId, client.getUserId());
                    if (!isUserExists) {
                        chatDb.insertParticipant(convId, client.getUserId(), sequence, 0, "member");
                    } else if (msgType == Message.MESSAGE_TYPE_RECEIVE) {
                        chatDb.updateReceivedSeq(convId, client.getUserId(), sequence);
                    }

                    convName = packet.optString("convName", "");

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
                    // Text comes only from content, with no fallback to a text field; the branches
                    // below either replace it with the serialized content or read their own nested
                    // object and leave the defaults above.
                    String text = jsonContent.optString("content", "");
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
                            // Unlike the load handler, ratio and duration are read with the
                            // throwing getters, so a photo, video or audio object missing them
                            // aborts the whole message.
                            imageRatio = (float) jsonPhoto.getDouble("ratio");
                            fileUrl = jsonPhoto.getString("filePath");
                            thumbUrl = jsonPhoto.getString("thumbnail");
                            break;
                        case 3:
                            JSONObject jsonVideo = jsonContent.getJSONObject("video");
                            imageRatio = (float) jsonVideo.getDouble("ratio");
                            fileUrl = jsonVideo.getString("filePath");
                            fileDuration = jsonVideo.getInt("duration");
                            thumbUrl = jsonVideo.getString("thumbnail");
                            break;
                        case 4:
                            JSONObject jsonAudio = jsonContent.getJSONObject("audio");
                            fileUrl = jsonAudio.getString("filePath");
                            fileDuration = jsonAudio.getInt("duration");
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
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String userId = jsonArray.getString(i);
                                User user = new User(userId);
                                participants.add(user);
                            }
                            text = jsonContent.toString();
                            break;
                        default:
                            break;
                    }
                    Message message = new Message();
                    message.setConversationId(convId);
                    message.setId(id);
                    message.setCreatedAt(created);
                    message.setSenderId(from);
                    message.setSequence(sequence);
                    message.setText(text);
                    message.setType(type);
                    message.setMsgType(msgType);
                    // New messages get a fixed state, DELIVERED when incoming and SENT when own;
                    // no watermark comparison is made here.
                    if (msgType == Message.MESSAGE_TYPE_RECEIVE) {
                        message.setState(Message.State.DELIVERED);
                    } else {
                        message.setState(Message.State.SENT);
                    }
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
                    // metadata is attached only when it is a JSON object.
                    JSONObject customData = jsonContent.optJSONObject("metadata");
                    if (customData != null) {
                        message.setCustomData(customData);
                    }
                    // Each receipt needs its own request id: idBase is incremented under
                    // sessionLock so concurrent handlers cannot take the same value, e.g. idBase
                    // 41 gives 42 to this receipt. Own messages send no receipt.
                    if (msgType == Message.MESSAGE_TYPE_RECEIVE) {
                        int globalId;
                        synchronized (GlobalState.sessionLock) {
                            globalId = ++GlobalState.idBase;
                        }
                        RequestFactory.sendChatMessageReport(client, globalId, message, 1);
                    }

                    // Unlike the load handler, no lookup by id precedes this insert.
                    ChatDatabase.getInstance(client.getContext()).insertMessage(message);

                    // The change listener is read once and shared by both fetch callbacks and the
                    // final message event.
                    final ChangeEventListenter changeListener = client.getChangeEventListenter();

                    // This check runs after the message insert and only decides whether the
                    // refetched conversation is announced as UPDATE or INSERT; both callbacks skip
                    // a null conversation or a missing change listener.
                    boolean hasConversation = chatDb.getConversation(convId, client.getUserId()) != null;

                    if (hasConversation) {
                        client.getConversationFromServer(convId, new CallbackListener() {
                            @Override
                            public void onSuccess(Object data) {
                                Conversation conv = (Conversation) data;
                                if (conv != null && changeListener != null) {
                                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                                    changeListener.onChangeEvent(change);
                                }
                            }
                        });
                    } else {
                        client.getConversationFromServer(convId, new CallbackListener() {
                            @Override
                            public void onSuccess(Object data) {
                                Conversation conv = (Conversation) data;
                                if (conv != null && changeListener != null) {
                                    MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, conv);
                                    changeListener.onChangeEvent(change);
                                }
                            }
                        });
                    }
                    // The message event is issued after both fetch calls have been made; its order
                    // relative to the conversation event depends on when those callbacks run.
                    if (changeListener != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, message);
                        changeListener.onChangeEvent(change);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
