/*
 * Holds the state of one chat conversation and turns actions on it into local database work and
 * requests over the client's signaling connection. Most remote actions share one pattern: take a
 * new request id by incrementing GlobalState.idBase under GlobalState.sessionLock, store the
 * caller's listener under that id in GlobalState.statusListeners or the client's callback map,
 * then send a Packet or call RequestFactory, so a reply carrying the id can reach that listener.
 * sendMessage, delete, deleteMessages and getLocalMessages do their work on the client's executor.
 * sendMessage also rewrites the public summary fields before passing this object to
 * updateConversationSummary.
 */
package com.milatro.messaging;

import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.network.FileUploadTask;
import app.network.GlobalState;
import app.network.RequestFactory;
import app.storage.ChatDatabase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The public fields are read and written directly by the Runnables below as well as through the
 * accessors, so sendMessage changes the caller's own instance from the executor thread, not a
 * copy. updateConversation also stores the instance in GlobalState.milatroObjects.
 */
public class Conversation implements Serializable, MilatroObject {

    public static final int STATE_LEFT = 1;
    /**
     * Overwritten by sendMessage with the text, type label or file name of the message being sent,
     * and then copied back into that message.
     */
    public String text;
    public boolean ended;
    public int channelType = 0;
    public int pendingCount;
    public boolean group;
    public boolean distinct;
    public String lastMsgSender;
    public long lastTimeNewMsg;
    public int totalUnread;
    /**
     * Sent as convId in every packet built here and passed with clientId to each ChatDatabase
     * lookup.
     */
    public String id;
    /**
     * Copied onto each outgoing message as its conversation local id.
     */
    public String localId;
    public int state;
    public String name;
    /**
     * Paired with id in the database lookups and set as the client id of each message sent.
     */
    public String clientId;
    public long updateAt;
    public long createAt;
    public int status;
    public String creator;
    public String pinnedMsgId;
    public String lastMsg;
    public int lastMsgType;
    public int lastMsgState;
    public String lastMsgId;
    public long lastMsgSeqReceived;
    /**
     * Exposed as getLastSeq and setLastSeq; delete sends it when it is higher than the sequence
     * stored locally.
     */
    public long seq;
    /**
     * May be null; getParticipants and addParticipant deal with that case differently.
     */
    public List<User> participants;

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    /**
     * When no list is set this returns a new empty list that is not stored, so adding to the
     * returned list changes nothing here; addParticipant creates and keeps the list instead.
     */
    public List<User> getParticipants() {
        return participants == null ? new ArrayList<User>() : participants;
    }

    /**
     * Duplicates are not checked, so adding the same user twice leaves two entries.
     */
    public void addParticipant(User user) {
        if (participants == null) {
            participants = new ArrayList<>();
        }
        participants.add(user);
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isGroup() {
        return group;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public void setLastMsgSender(String lastMsgSender) {
        this.lastMsgSender = lastMsgSender;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public void setLastTimeNewMsg(long lastTimeNewMsg) {
        this.lastTimeNewMsg = lastTimeNewMsg;
    }

    public int getLastMsgType() {
        return lastMsgType;
    }

    public void setLastMsgType(int lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    public void setTotalUnread(int totalUnread) {
        this.totalUnread = totalUnread;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getLastMsgState() {
        return lastMsgState;
    }

    public void setLastMsgState(int lastMsgState) {
        this.lastMsgState = lastMsgState;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * Reads the seq field; the accessor name and the field name differ.
     */
    public long getLastSeq() {
        return seq;
    }

    public void setLastSeq(long seq) {
        this.seq = seq;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public void setLastMsgSeqReceived(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    public String getPinnedMsgId() {
        return pinnedMsgId;
    }

    public void setPinnedMsgId(String pinnedMsgId) {
        this.pinnedMsgId = pinnedMsgId;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    /**
     * Group conversations are only removed from the local database for the current user and the
     * listener succeeds at once, while other conversations are deleted through a
     * CHAT_DELETE_CONVERSATION packet, with the listener kept under the request id instead of
     * being called. Both branches run on the client's executor, so the group listener is called
     * from that thread.
     */
    public void delete(final MilatroClient client, final StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (group) {
                        ChatDatabase.getInstance(client.getContext()).deleteConversation(id, client.getUserId());
                        listener.onSuccess();
                    } else {
                        // The sequence sent is the larger of the last sequence stored locally and
                        // the seq field: local 120 with seq 118 sends 120, local 0 with seq 45
                        // sends 45.
                        long s = ChatDatabase.getInstance(client.getContext()).getLastSequence(id, clientId);
                        if (s < seq) {
                            s = seq;
                        }
                        int requestId;
                        // Incrementing under sessionLock gives each concurrent caller its own id;
                        // the listener is stored before the packet goes out so an early reply
                        // still finds it.
                        synchronized (GlobalState.sessionLock) {
                            requestId = ++GlobalState.idBase;
                        }
                        GlobalState.statusListeners.put(requestId, listener);
                        Packet packet = new Packet(MessageType.CHAT_DELETE_CONVERSATION);
                        packet.put("requestId", requestId);
                        packet.put("seq", s);
                        packet.put("convId", id);
                        // The packet is sent only when a signaling connection exists; otherwise
                        // nothing here calls the listener.
                        if (client.getSignaling() != null) {
                            client.getSignaling().send(packet);
                        }
                    }
                }
            });
        } else {
            // Thrown on the caller's thread before anything is queued, so a null client never
            // reaches the executor.
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Stamps the message with this conversation's ids and the sender, derives its text from its
     * type, saves it locally, announces it to the change listener, updates this conversation's
     * last-message fields, and only then sends it, uploading the file first for media without a
     * file URL. All of this runs on the client's executor; the listener is kept under a request id
     * and is not called here.
     */
    public void sendMessage(final MilatroClient client, final Message message, final StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    message.setClientId(clientId);
                    message.setConversationId(id);
                    message.setConversationLocalId(localId);
                    message.setState(Message.State.SENDING);
                    // The local id joins the device id, the literal -message- and the current
                    // milliseconds, so device d1 at 1700 ms gives d1-message-1700; the timestamp
                    // comes from a later clock read and can be slightly larger.
                    message.setLocalId(client.getDeviceId() + "-message-" + System.currentTimeMillis());
                    message.setSenderId(client.getUserId());
                    message.setTimestamp(System.currentTimeMillis());
                    message.setCreatedAt(message.getTimestamp());

                    // text starts as the message's own text and each labelled case replaces it, so
                    // a photo with a caption goes out with text Photo; case 5 without a path and
                    // any unlisted type keep their own text.
                    int type = message.getType();
                    text = message.getText();
                    switch (type) {
                        case 2:
                            text = "Photo";
                            // Only a photo with a non-empty file path is resized and given a
                            // thumbnail; without a path just the label is set.
                            if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                                String filePath = message.getFilePath();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Reads only the dimensions without allocating pixels, so the
                                // target size is known before the decode below.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(filePath, options);
                                int actualHeight = options.outHeight;
                                int actualWidth = options.outWidth;
                                // Limit the longer side to 1280px, keeping the aspect ratio
                                if (actualWidth > 1280 || actualHeight > 1280) {
                                    float imgRatio = (float) actualWidth / (float) actualHeight;
                                    if (actualWidth > actualHeight) {
                                        actualWidth = 1280;
                                        actualHeight = (int) (actualWidth / imgRatio);
                                    } else {
                                        actualHeight = 1280;
                                        actualWidth = (int) (actualHeight * imgRatio);
                                    }
                                }
                                // The bitmap is decoded sampled down by the whole factor that still
                                // covers the size computed above, then scaled to that size.
                                options.inJustDecodeBounds = false;
                                // Integer division of the original width by the target width, with
                                // the divisor kept at least 1: 4000 over 1280 gives 3, and an
                                // image already under the limit gives 1, a full-size decode.
                                options.inSampleSize = options.outWidth / Math.max(actualWidth, 1);
                                Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
                                // A file that cannot be decoded is sent as it is, without a
                                // thumbnail.
                                if (bmp == null) {
                                    message.setThumbnail("");
                                    break;
                                }
                                // Brings the sampled bitmap to exactly the computed size, since
                                // sampling alone reduces only by whole factors.
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, actualWidth, actualHeight, true);
                                // Apply the EXIF orientation to the pixels
                                try {
                                    ExifInterface exif = new ExifInterface(filePath);
                                    // A missing tag reads as 0 and, like 1 or any value outside 2
                                    // to 8, falls to default and leaves the bitmap untouched.
                                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                                    Matrix matrix = new Matrix();
                                    boolean transform = true;
                                    // 2 mirrors horizontally, 3 rotates 180 degrees, 4 rotates 180
                                    // then mirrors, 5 and 7 rotate 90 and -90 then mirror, and 6
                                    // and 8 rotate 90 and -90 without mirroring.
                                    switch (orientation) {
                                        case 2:
                                            matrix.setScale(-1, 1);
                                            break;
                                        case 3:
                                            matrix.setRotate(180);
                                            break;
                                        case 4:
                                            matrix.setRotate(180);
                                            matrix.postScale(-1, 1);
                                            break;
                                        case 5:
                                            matrix.setRotate(90);
                                            matrix.postScale(-1, 1);
                                            break;
                                        case 6:
                                            matrix.setRotate(90);
                                            break;
                                        case 7:
                                            matrix.setRotate(-90);
                                            matrix.postScale(-1, 1);
                                            break;
                                        case 8:
                                            matrix.setRotate(-90);
                                            break;
                                        default:
                                            transform = false;
                                            break;
                                    }
                                    if (transform) {
                                        // The turned copy replaces the scaled bitmap, whose pixels
                                        // are released; a 90-degree turn swaps the sides, so
                                        // 1280x960 becomes 960x1280.
                                        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                                        scaledBitmap.recycle();
                                        scaledBitmap = rotatedBitmap;
                                    }
                                } catch (Exception e) {
                                    // A failure while reading EXIF is only logged, and the bitmap
                                    // is then written without any turn.
                                    e.printStackTrace();
                                }
                                FileOutputStream out = null;
                                try {
                                    // The result overwrites the file at filePath as JPEG at
                                    // quality 75, so the file later uploaded is the resized one
                                    // with its orientation carried by the pixels; if the file
                                    // cannot be opened the original stays and is still used.
                                    out = new FileOutputStream(filePath);
                                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Ratio and thumbnail are both taken from the rewritten file, and
                                // the 2 passed to createThumbnail is the same value as this case.
                                message.setImageRatio(RequestFactory.getImageRatio(message.getFilePath()));
                                message.setThumbnail(RequestFactory.createThumbnail(message.getFilePath(), 2));
                            }
                            break;
                        case 3:
                            text = "Video";
                            if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                                // For video the thumbnail is made first and the ratio is then read
                                // from the thumbnail, not from the video file.
                                message.setThumbnail(RequestFactory.createThumbnail(message.getFilePath(), 3));
                                message.setImageRatio(RequestFactory.getImageRatio(message.getThumbnail()));
                            }
                            break;
                        case 4:
                            text = "Audio";
                            break;
                        case 5:
                            if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                                // The file name is the part after the last slash, so
                                // /sdcard/docs/report.pdf gives report.pdf, and a path without any
                                // slash is used whole.
                                String[] arr = message.getFilePath().split("/");
                                text = arr[arr.length - 1];
                                message.setFileName(text);
                                File file = new File(message.getFilePath());
                                // File.length returns 0 for a file that does not exist, so a bad
                                // path is recorded with length 0.
                                message.setFileLength(file.length());
                            }
                            break;
                        case 9:
                            text = "Location";
                            break;
                        case 10:
                            text = "Contact";
                            break;
                        case 11:
                            text = "Sticker";
                            break;
                        default:
                            break;
                    }
                    // The conversation's text, now the label or file name where one applied,
                    // becomes the message text before the insert, so the stored message and the
                    // object sent later carry the same value.
                    message.setText(text);
                    // The message is saved with state SENDING before any network step, so it is in
                    // the local database before the request goes out.
                    ChatDatabase.getInstance(client.getContext()).insertMessage(message);

                    ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                    // The change event is raised only when a listener is set on the client, and it
                    // carries the message object itself.
                    if (changeEventListenter != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, message);
                        changeEventListenter.onChangeEvent(change);
                    }

                    // These fields mirror the new message, with lastTimeNewMsg equal to its
                    // createdAt and the state SENDING, and are then written through
                    // updateConversationSummary.
                    lastMsgType = message.getType();
                    lastMsgSender = message.getSenderId();
                    updateAt = message.getCreatedAt();
                    lastTimeNewMsg = updateAt;
                    lastMsgState = Message.State.SENDING.getValue();
                    ChatDatabase.getInstance(client.getContext()).updateConversationSummary(Conversation.this, clientId);

                    // The request id is taken only after the local work and is given both to the
                    // upload task and to the direct send, so the one stored listener serves either
                    // path.
                    int requestId;
                    synchronized (GlobalState.sessionLock) {
                        requestId = ++GlobalState.idBase;
                    }
                    GlobalState.statusListeners.put(requestId, listener);

                    // Media messages without a file URL are uploaded first
                    if (type == Message.TYPE_PHOTO || type == Message.TYPE_AUDIO || type == Message.TYPE_VIDEO || type == Message.TYPE_FILE) {
                        String fileUrl = message.getFileUrl();
                        // A URL that is null, empty or only spaces counts as missing and starts
                        // the upload; a media message that already has a URL is sent as it is.
                        if (fileUrl == null || fileUrl.trim().length() <= 0) {
                            AsyncTask asyncTask = new FileUploadTask(client, requestId, message);
                            // From Honeycomb on, executeOnExecutor with the thread pool lets
                            // uploads run in parallel instead of one after another on AsyncTask's
                            // default serial executor; older versions only offer execute.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Message[0]);
                            } else {
                                asyncTask.execute(new Message[0]);
                            }
                        } else {
                            RequestFactory.sendChatMessage(client, requestId, message);
                        }
                    } else {
                        RequestFactory.sendChatMessage(client, requestId, message);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Reads up to count stored messages of this conversation from the local database on the
     * executor and hands them to the listener on that thread; no network request is made.
     */
    public void getLocalMessages(final MilatroClient client, final int count, final CallbackListener<List<Message>> listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    List<Message> list = ChatDatabase.getInstance(client.getContext()).getMessages(count, id, clientId);
                    listener.onSuccess(list);
                } else {
                    throw new MilatroException("MilatroClient is not initialized");
                }
            }
        });
    }

    /**
     * Asks the server for the newest count messages over the whole sequence range 0 to
     * Long.MAX_VALUE in descending order, with both deleted-message flags at 0 and no history
     * loading; the CallbackListener goes into the client's callback map, not
     * GlobalState.statusListeners.
     */
    public void getLastMessages(MilatroClient client, int count, CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            client.getCallbacks().put(requestId, listener);
            RequestFactory.loadChatMessages(requestId, client, this.id, 0, Long.MAX_VALUE, count, "DESC", 0, 0, false);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Same request as the shorter overload, with each deleted-message flag sent as 1 for true or 0
     * for false and allowLoadHistory passed on.
     */
    public void getLastMessages(MilatroClient client, int count, boolean loadDeleted, boolean loadDeletedContent, boolean allowLoadHistory, CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            client.getCallbacks().put(requestId, listener);
            RequestFactory.loadChatMessages(requestId, client, id, 0, Long.MAX_VALUE, count, "DESC", loadDeleted ? 1 : 0, loadDeletedContent ? 1 : 0, allowLoadHistory);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Pages forward: the range runs from seq up to Long.MAX_VALUE in ascending order, so the
     * messages right after seq come first.
     */
    public void getMessagesAfter(MilatroClient client, long seq, int count, CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            client.getCallbacks().put(requestId, listener);
            RequestFactory.loadChatMessages(requestId, client, this.id, seq, Long.MAX_VALUE, count, "ASC", 0, 0, false);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Flag variant of getMessagesAfter, turning each boolean into 1 or 0 as getLastMessages does.
     */
    public void getMessagesAfter(MilatroClient client, long seq, int count, boolean loadDeleted, boolean loadDeletedContent, boolean allowLoadHistory, CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            client.getCallbacks().put(requestId, listener);
            RequestFactory.loadChatMessages(requestId, client, this.id, seq, Long.MAX_VALUE, count, "ASC", loadDeleted ? 1 : 0, loadDeletedContent ? 1 : 0, allowLoadHistory);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Pages backward: the range runs from 0 up to seq in descending order, so the messages nearest
     * seq come first.
     */
    public void getMessagesBefore(MilatroClient client, long seq, int count, CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            client.getCallbacks().put(requestId, listener);
            RequestFactory.loadChatMessages(requestId, client, this.id, 0, seq, count, "DESC", 0, 0, false);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Flag variant of getMessagesBefore with the same 1 or 0 conversion.
     */
    public void getMessagesBefore(MilatroClient client, long seq, int count, boolean loadDeleted, boolean loadDeletedContent, boolean allowLoadHistory, CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            client.getCallbacks().put(requestId, listener);
            RequestFactory.loadChatMessages(requestId, client, this.id, 0, seq, count, "DESC", loadDeleted ? 1 : 0, loadDeletedContent ? 1 : 0, allowLoadHistory);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Unlike the other readers this runs synchronously on the caller's thread and returns the
     * stored latest message of this conversation directly.
     */
    public Message getLastMessage(Context context) {
        return ChatDatabase.getInstance(context).getLatestMessage(id, clientId);
    }

    /**
     * Sends only the users' ids as a JSON array in an ADD_PARTICIPANTS packet; this object's
     * participants list is not changed here, and an empty users list sends an empty array.
     */
    public void addParticipants(MilatroClient client, List<User> users, CallbackListener<List<User>> listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            client.getCallbacks().put(requestId, listener);
            Packet packet = new Packet(MessageType.ADD_PARTICIPANTS);
            packet.put("requestId", requestId);
            packet.put("convId", id);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < users.size(); i++) {
                arr.put(users.get(i).getUserId());
            }
            packet.put("userIds", arr);
            if (client.getSignaling() != null) {
                client.getSignaling().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Mirror of addParticipants with a REMOVE_PARTICIPANTS packet, and the local participants list
     * is likewise left as it is.
     */
    public void removeParticipants(MilatroClient client, List<User> users, CallbackListener<List<User>> listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            client.getCallbacks().put(requestId, listener);
            Packet packet = new Packet(MessageType.REMOVE_PARTICIPANTS);
            packet.put("requestId", requestId);
            packet.put("convId", id);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < users.size(); i++) {
                arr.put(users.get(i).getUserId());
            }
            packet.put("userIds", arr);
            if (client.getSignaling() != null) {
                client.getSignaling().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Runs on the executor and leaves building and sending the request to
     * RequestFactory.deleteMessages, with the listener stored under the request id.
     */
    public void deleteMessages(final MilatroClient client, final List<Message> messages, final StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int requestId;
                    synchronized (GlobalState.sessionLock) {
                        requestId = ++GlobalState.idBase;
                    }
                    GlobalState.statusListeners.put(requestId, listener);
                    RequestFactory.deleteMessages(requestId, client, id, messages);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void updateConversation(MilatroClient client, String name, String avatar, StatusListener listener) {
        if (client != null) {
            int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            GlobalState.statusListeners.put(requestId, listener);
            // The local name is changed before the server replies, unless name is null. This object
            // is kept under requestId so the reply can find it.
            if (name != null) {
                setName(name);
            }
            GlobalState.milatroObjects.put(requestId, this);
            Packet packet = new Packet(MessageType.UPDATE_CONVERSATION);
            packet.put("requestId", requestId);
            packet.put("convId", id);
            if (name != null) {
                packet.put("groupName", name);
            }
            // A null avatar leaves imageUrl out of the packet, so name and avatar can each be
            // updated alone.
            if (avatar != null) {
                packet.put("imageUrl", avatar);
            }
            if (client.getSignaling() != null) {
                client.getSignaling().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Hands the end request for this conversation id to RequestFactory.endChat; the ended field is
     * not set here.
     */
    public void endChat(MilatroClient client, StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }
        GlobalState.statusListeners.put(requestId, listener);
        RequestFactory.endChat(client, requestId, id);
    }

    /**
     * setAsAdmin and setAsMember differ only in the role string, admin or member, passed to
     * RequestFactory.setRole for userId in this conversation.
     */
    public void setAsAdmin(MilatroClient client, String userId, StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }
        GlobalState.statusListeners.put(requestId, listener);
        RequestFactory.setRole(client, requestId, id, userId, "admin");
    }

    public void setAsMember(MilatroClient client, String userId, StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }
        GlobalState.statusListeners.put(requestId, listener);
        RequestFactory.setRole(client, requestId, id, userId, "member");
    }

    /**
     * Fetches given messages by id with a GET_MESSAGES_INFO packet, the ids joined into one
     * comma-separated string.
     */
    public void getMessages(MilatroClient client, String[] messageIds, CallbackListener<List<Message>> listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }
        client.getCallbacks().put(requestId, listener);
        Packet packet = new Packet(MessageType.GET_MESSAGES_INFO);
        packet.put("requestId", requestId);
        packet.put("convId", id);
        String msgIds = "";
        // Each id gets a trailing comma and the last comma is cut below, so ids a, b and c build
        // "a,b,c," which becomes "a,b,c"; an empty array leaves an empty string, which the length
        // check keeps from being cut.
        for (int i = 0; i < messageIds.length; i++) {
            msgIds += messageIds[i] + ",";
        }
        if (msgIds.length() > 0) {
            msgIds = msgIds.substring(0, msgIds.length() - 1);
        }
        packet.put("msgIds", msgIds);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * Asks for this conversation to be handed to transferUserId with a CHAT_TRANSFER packet that
     * also carries the customer id and name; as elsewhere, the packet goes out only when a
     * signaling connection exists.
     */
    public void transferTo(MilatroClient client, String transferUserId, String customerId, String customerName, StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }
        GlobalState.statusListeners.put(requestId, listener);
        Packet packet = new Packet(MessageType.CHAT_TRANSFER);
        packet.put("requestId", requestId);
        packet.put("convId", id);
        packet.put("toUserId", transferUserId);
        packet.put("customerId", customerId);
        packet.put("customerName", customerName);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

}
