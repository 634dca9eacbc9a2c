/*
 * Holds one chat message's identifiers, content and delivery state as public fields with getters
 * and setters, and sends three server requests about it: mark as read, pin or unpin, and edit.
 * Each request takes a fresh id by incrementing GlobalState.idBase under GlobalState.sessionLock.
 * It then stores the listener in GlobalState.statusListeners and this message in
 * client.getMessages() under that id, and only after that sends the request. markAsRead does this
 * work on the client's executor, while pinOrUnpin and edit run it on the caller's thread.
 * customData is kept as a JSON string and parsed again on each read.
 */
package com.milatro.messaging;

import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.network.RequestFactory;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable, MilatroObject {
    /**
     * Content-kind codes stored in type; the numbering skips 12 and 13 and jumps to 100 and 1000
     * for the last two.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_FILE = 5;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_CREATE_CONVERSATION = 7;
    public static final int TYPE_RENAME_CONVERSATION = 8;
    public static final int TYPE_LOCATION = 9;
    public static final int TYPE_CONTACT = 10;
    public static final int TYPE_STICKER = 11;
    public static final int TYPE_RATING = 14;
    public static final int TYPE_NOTIFICATION = 100;
    public static final int TYPE_TEMP_DATE = 1000;

    /**
     * Direction codes stored in msgType, separate from the content kind in type; both constructors
     * start a message as MESSAGE_TYPE_SEND.
     */
    public static final int MESSAGE_TYPE_SEND = 0;
    public static final int MESSAGE_TYPE_RECEIVE = 1;

    public String messageId;
    public String localId;
    public String conversationId;
    public String conversationLocalId;
    public String customData;
    public String senderId;
    /**
     * createdAt and updateAt are only stored and returned here, and no unit is set for them in
     * this class.
     */
    public long createdAt;
    public long updateAt;
    public Message.State state;
    /**
     * markAsRead treats a sequence of 0 as undefined and refuses to report such a message.
     */
    public long sequence;
    /**
     * Milliseconds since the epoch when set by the Message(int) constructor.
     */
    public long timestamp;
    public long fileLength;

    public int type;
    public String text;
    public String thumbnail;
    public double latitude;
    public double longitude;
    public String address;
    public String filePath;
    public String fileUrl;
    public String thumbnailUrl;
    public int duration;
    public float imageRatio;
    public String contact;
    public String fileName;
    public String clientId;
    public boolean deleted;
    public String stickerName;
    public String stickerCategory;

    public int msgType;

    /**
     * Unlike Message(int), this leaves type and timestamp at 0, so callers must set both.
     */
    public Message() {
        this.state = State.INITIALIZE;
        this.msgType = MESSAGE_TYPE_SEND;
    }

    /**
     * Delegates to Message(int), so a text message also gets the current time as its timestamp.
     */
    public Message(String text) {
        this(TYPE_TEXT);
        this.text = text;
    }

    public Message(int type) {
        this.state = State.INITIALIZE;
        this.msgType = MESSAGE_TYPE_SEND;
        this.timestamp = System.currentTimeMillis();
        this.type = type;
    }

    public void setReserved(int reserved) {
    }

    public String getId() {
        return this.messageId;
    }

    public void setId(String id) {
        this.messageId = id;
    }

    public String getLocalId() {
        return this.localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getConversationId() {
        return this.conversationId;
    }

    public void setConversationId(String convId) {
        this.conversationId = convId;
    }

    public String getConversationLocalId() {
        return this.conversationLocalId;
    }

    public void setConversationLocalId(String conversationLocalId) {
        this.conversationLocalId = conversationLocalId;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdateAt() {
        return this.updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public Message.State getState() {
        return this.state;
    }

    public void setState(Message.State state) {
        this.state = state;
    }

    public long getSequence() {
        return this.sequence;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getMsgType() {
        return this.msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return this.fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return this.imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getContact() {
        return this.contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return this.fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getStickerName() {
        return this.stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public String getStickerCategory() {
        return this.stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Parses the stored string on every call, so each call returns a new JSONObject and edits to
     * it do not change the message. It returns null when nothing is stored or the string is not
     * valid JSON, and in the second case the stack trace is printed.
     */
    public JSONObject getCustomData() {
        if (this.customData != null) {
            try {
                return new JSONObject(this.customData);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Stores a string snapshot, so later changes to the passed object are not seen here; passing
     * null keeps the previous value rather than clearing it.
     */
    public void setCustomData(JSONObject customData) {
        if (customData != null) {
            this.customData = customData.toString();
        }
    }

    /**
     * A null client throws at once on the caller's thread, and a missing conversation id or a zero
     * sequence reports error -1 through listener on that same thread, so listener must be non-null
     * in that case.
     */
    public void markAsRead(final MilatroClient client, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        } else if (this.conversationId == null || this.sequence == 0L) {
            listener.onError(new MilatroError(-1, "Conversation's id is null or message sequence is undefined."));
        } else {
            // Id allocation, registration and sending all happen later on the client's executor,
            // so this method returns before the request exists.
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int requestId;
                    // The lock makes concurrent requests from any of these classes get distinct
                    // ids from the shared counter.
                    synchronized (GlobalState.sessionLock) {
                        requestId = ++GlobalState.idBase;
                    }

                    // Both entries are stored under requestId before sending, so a reply that
                    // comes back quickly can still be matched to its listener and message.
                    GlobalState.statusListeners.put(requestId, listener);
                    client.getMessages().put(requestId, Message.this);
                    RequestFactory.sendChatMessageReport(client, requestId, Message.this, 2);
                }
            });
        }
    }

    /**
     * There are no null checks here, so client must be non-null. The id is allocated and
     * registered on the caller's thread, and if getSignaling() returns null nothing is sent while
     * the entries stay registered.
     */
    public void pinOrUnpin(MilatroClient client, boolean isPin, StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, listener);
        client.getMessages().put(requestId, this);

        Packet request = new Packet(MessageType.CHAT_PIN_MESSAGE);
        request.put("requestId", requestId);
        request.put("convId", getConversationId());
        request.put("msgId", getId());
        request.put("isPin", isPin);
        if (client.getSignaling() != null) {
            client.getSignaling().send(request);
        }
    }

    /**
     * A null text is rejected before any state changes, and the listener is told only if one was
     * given. Otherwise the local text is replaced before sending, so this object shows the new
     * text whether or not the server accepts it.
     */
    public void edit(MilatroClient client, String text, StatusListener listener) {
        if (text == null) {
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Content can not be null."));
            }
            return;
        }
        this.text = text;

        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }

        // Unlike the null-text path above, a null listener is stored here as it is.
        GlobalState.statusListeners.put(requestId, listener);
        client.getMessages().put(requestId, this);

        Packet request = new Packet(MessageType.CHAT_EDIT_MESSAGE);
        request.put("requestId", requestId);
        request.put("convId", getConversationId());
        request.put("msgId", getId());
        // The new text goes out wrapped as {"content": text} under newContent.
        JSONObject content = new JSONObject();
        try {
            content.put("content", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("newContent", content);
        if (client.getSignaling() != null) {
            client.getSignaling().send(request);
        }
    }

    /**
     * Delivery states, each carrying a short wire value from 0 to 4 in declaration order, from
     * INITIALIZE to READ.
     */
    public static enum State {
        INITIALIZE(0),
        SENDING(1),
        SENT(2),
        DELIVERED(3),
        READ(4);


        public final short value;

        /**
         * The int is narrowed to short; the declared values 0 to 4 fit without loss.
         */
        private State(int value) {
            this.value = (short)value;
        }

        public short getValue() {
            return this.value;
        }
    }
}
