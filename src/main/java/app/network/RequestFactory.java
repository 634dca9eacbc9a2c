/*
 * Builds signaling packets for authentication, calls, video rooms, push-token registration and
 * chat, and hands each one to the client's signaling channel, dropping it silently when the client
 * has no channel. Some methods take a request id from GlobalState.idBase, incrementing it under
 * GlobalState.sessionLock; the others send whatever id the caller passes, so the caller must keep
 * its ids apart from that counter. The photo branch of sendChatMessage and createThumbnail both
 * use getImageRatio to read an image's width-to-height ratio without loading its pixels. The class
 * also posts call statistics to an HTTP endpoint through a Volley queue created for that one
 * request, and builds a TLS socket factory from the platform defaults.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.text.WebRtcUtils;

/**
 * Only static helpers; the public constructor keeps no state, so creating an instance has no
 * effect.
 */
public class RequestFactory {

    public RequestFactory() {
    }

    /**
     * Sends the login packet with the client's token, the SDK version string, device and screen
     * details and a session id.
     */
    public static void authenticate(MilatroClient client) {
        Packet packet = new Packet(MessageType.AUTHEN);
        packet.put("accesstoken", client.getToken());

        // The increment and the read happen under one lock, so concurrent senders each get a
        // different id, for example 41 and 42.
        synchronized (GlobalState.sessionLock) {
            int idBase = ++GlobalState.idBase;
            packet.put("requestId", idBase);
        }
        packet.put("sdkVersion", "1.1.8");

        WindowManager wm = (WindowManager) client.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Older platforms lack Display.getSize, so width and height are read one at a time there.
        // Either way the packet gets a value such as "1080x1920".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        packet.put("screenSize", size.x + "x" + size.y);

        packet.put("platformVersion", Build.VERSION.RELEASE);
        packet.put("deviceName", Build.MODEL);
        packet.put("platform", 2);

        packet.put("deviceId", client.getDeviceId());

        // An inactive client gets a fresh session id, device id plus the current time in
        // milliseconds (for example "dev1-12345"). It is stored as the auth token so that later
        // logins, once the client is active, send the same id again.
        if (!client.isActive()) {
            String sessionId = client.getDeviceId() + "-" + System.currentTimeMillis();
            client.setAuthToken(sessionId);
            packet.put("sessionId", sessionId);
        } else {
            packet.put("sessionId", client.getAuthToken());
        }

        // Every sender in this class ends with this check: with no signaling channel the packet is
        // built and then discarded, with no error.
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * Stops a call, taking its request id from the shared counter rather than from the caller.
     */
    public static void stopCall(MilatroClient client, String uuid) {

        Packet packet = new Packet(MessageType.CALL_STOP);
        synchronized (GlobalState.sessionLock) {
            int idBase = ++GlobalState.idBase;
            packet.put("requestId", idBase);
        }
        packet.put("callId", uuid);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void endVideoRoomCall(MilatroClient client, String uuid) {

        Packet packet = new Packet(MessageType.VIDEO_ROOM_END_CALL);
        synchronized (GlobalState.sessionLock) {
            int idBase = ++GlobalState.idBase;
            packet.put("requestId", idBase);
        }
        packet.put("callId", uuid);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * Unlike stopCall, the request id comes from the caller, because a call-state report answers
     * an earlier request.
     */
    public static void sendCallState(MilatroClient client, int requestId, String uuid, int code) {

        Packet packet = new Packet(MessageType.CALL_STATE);
        packet.put("requestId", requestId);
        packet.put("callId", uuid);
        packet.put("code", code);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void sendVideoRoomCallState(MilatroClient client, int requestId, String uuid, int code) {

        Packet packet = new Packet(MessageType.VIDEO_ROOM_CALL_STATE);
        packet.put("requestId", requestId);
        packet.put("callId", uuid);
        packet.put("code", code);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * The info object is sent as given under "info"; the request id comes from the shared counter.
     */
    public static void sendCallInfo(MilatroClient client, JSONObject info, String uuid) {

        Packet packet = new Packet(MessageType.CALL_INFO);
        synchronized (GlobalState.sessionLock) {
            int idBase = ++GlobalState.idBase;
            packet.put("requestId", idBase);
        }
        packet.put("callId", uuid);
        packet.put("info", info);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * "production" and "voip" are always true, and "deviceType" is fixed at 2 for both
     * registration and unregistration.
     */
    public static void registerPushToken(MilatroClient client, String pushToken, String packageName, int requestId) {

        Packet packet = new Packet(MessageType.PUSH_DEVICE_TOKEN_REGISTER);
        packet.put("requestId", requestId);
        packet.put("deviceType", 2);
        packet.put("production", true);
        packet.put("voip", true);
        packet.put("packageName", packageName);
        packet.put("deviceToken", pushToken);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * The deviceId argument goes out under the key "deviceToken", matching the key that
     * registerPushToken fills with the push token.
     */
    public static void unregisterPushToken(MilatroClient client, String deviceId, String packageName, String userId, int projectId, int requestId) {

        Packet packet = new Packet(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER);
        packet.put("requestId", requestId);
        packet.put("deviceType", 2);
        packet.put("packageName", packageName);
        packet.put("deviceToken", deviceId);
        packet.put("projectId", projectId);
        packet.put("userId", userId);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void holdCall(MilatroClient client, int requestId, String uuid, boolean hold) {

        Packet packet = new Packet(MessageType.HOLD);
        packet.put("requestId", requestId);
        packet.put("callId", uuid);
        packet.put("hold", hold);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * Wraps a message in a JSON body whose extra object depends on the numeric message type. The
     * same type also goes on the packet under "type", next to the conversation id and local
     * database id.
     */
    public static void sendChatMessage(MilatroClient client, int requestId, Message message) {
        Packet packet = new Packet(MessageType.CHAT_MESSAGE);
        packet.put("requestId", requestId);

        JSONObject obj = new JSONObject();
        int messageType = message.getType();
        try {
            // The text is sent twice, as "content" and as "text", for every type.
            obj.put("content", message.getText());
            obj.put("text", message.getText());
            obj.put("messageType", messageType);
            switch (messageType) {
                case 2:
                    JSONObject photo = new JSONObject();
                    photo.put("filePath", message.getFileUrl());
                    photo.put("thumbnail", message.getThumbnailUrl());
                    // A photo with a local file gets its ratio measured from that file; otherwise
                    // the ratio stored on the message is sent.
                    if(message.getFilePath() != null && message.getFilePath().length() > 0)
                        photo.put("ratio", getImageRatio(message.getFilePath()));
                    else photo.put("ratio", message.getImageRatio());
                    obj.put("photo", photo);
                    break;
                case 3:
                    JSONObject video = new JSONObject();
                    video.put("filePath", message.getFileUrl());
                    video.put("thumbnail", message.getThumbnailUrl());
                    // For video the ratio comes from the local thumbnail image, not from the video
                    // file, and falls back to the stored ratio when there is no thumbnail path.
                    if(message.getThumbnail() != null && message.getThumbnail().length() > 0)
                        video.put("ratio", getImageRatio(message.getThumbnail()));
                    else video.put("ratio", message.getImageRatio());
                    video.put("duration", message.getDuration());
                    obj.put("video", video);
                    break;
                case 4:
                    JSONObject audio = new JSONObject();
                    audio.put("filePath", message.getFileUrl());
                    audio.put("duration", message.getDuration());
                    obj.put("audio", audio);
                    break;
                case 5:
                    JSONObject file = new JSONObject();
                    file.put("filePath", message.getFileUrl());
                    file.put("filename", message.getFileName());
                    file.put("length", message.getFileLength());
                    obj.put("file", file);
                    break;
                case 9:
                    JSONObject location = new JSONObject();
                    location.put("lat", message.getLatitude());
                    location.put("lon", message.getLongitude());
                    obj.put("location", location);
                    break;
                case 10:
                    JSONObject contact = new JSONObject();
                    contact.put("vcard", message.getContact());
                    obj.put("contact", contact);
                    break;
                case 11:
                    JSONObject sticker = new JSONObject();
                    sticker.put("category", message.getStickerCategory());
                    sticker.put("name", message.getStickerName());
                    obj.put("sticker", sticker);
                    break;
                // Any other type sends only content, text, messageType and, when present,
                // metadata.
                default:
                    break;
            }
            JSONObject metadata = message.getCustomData();
            if(metadata != null) obj.put("metadata", metadata);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        packet.put("message", obj);
        packet.put("type", messageType);
        packet.put("convId", message.getConversationId());
        packet.put("localDbId", message.getLocalId());
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * Reports a status for the whole conversation up to this message, using its sequence number
     * and creation time as the high-water mark.
     */
    public static void sendChatMessageReport(MilatroClient client, int requestId, Message message, int status) {
        Packet packet = new Packet(MessageType.CHAT_MESSAGE_REPORT);
        packet.put("lastMsgSeq", message.getSequence());
        packet.put("lastMsgTimestamp", message.getCreatedAt());
        packet.put("status", status);
        packet.put("convId", message.getConversationId());
        packet.put("requestId", requestId);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * The two updated-at bounds set the window of conversations asked for. The two flags are added
     * only when true, so false leaves the keys out of the packet rather than sending false.
     */
    public static void loadConversations(int requestId, MilatroClient client, long fromUpdatedAt, long toUpdatedAt, int limit, boolean loadAllConv, boolean loadUnreadConv) {
        Packet packet = new Packet(MessageType.CHAT_CONVERSATION_LOAD);
        packet.put("lastUpdateGreater", fromUpdatedAt);
        packet.put("lastUpdateSmaller", toUpdatedAt);
        packet.put("limit", limit);
        packet.put("requestId", requestId);
        if (loadAllConv) packet.put("loadAllConversations", true);
        if(loadUnreadConv) packet.put("unread", true);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void loadChatMessages(int requestId, MilatroClient client, String convId, long seqGreater, long seqSmaller, int limit, String sort, int loadDeletedMessage, int loadDeletedMessageContent, boolean allowLoadHistory) {
        Packet packet = new Packet(MessageType.CHAT_MESSAGE_LOAD);
        packet.put("requestId", requestId);
        packet.put("seqGreater", seqGreater);
        packet.put("seqSmaller", seqSmaller);
        packet.put("convId", convId);
        packet.put("sort", sort);
        packet.put("limit", limit);
        packet.put("loadDeletedMessage", loadDeletedMessage);
        packet.put("loadDeletedMessageContent", loadDeletedMessageContent);
        // As with the conversation flags, false means the key is left out.
        if(allowLoadHistory) packet.put("allowToLoadHistory", allowLoadHistory);

        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void getConversation(int requestId, MilatroClient client, String convIds) {
        Packet packet = new Packet(MessageType.GET_CONVERSATION);
        packet.put("convIds", convIds);
        packet.put("requestId", requestId);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * The ids go into the array in list order, and an empty list sends an empty array. A null list
     * throws NullPointerException at size().
     */
    public static void deleteMessages(int requestId, MilatroClient client, String convId, List<Message> listMessage) {
        Packet packet = new Packet(MessageType.DELETE_MESSAGES);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        JSONArray array = new JSONArray();
        for (int i = 0; i < listMessage.size(); i++) {
            array.put(listMessage.get(i).getId());
        }
        packet.put("messageIds", array);

        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void sendAgentResponse(MilatroClient client, int requestId, String convId, boolean accept, int channelType) {
        Packet packet = new Packet(MessageType.CHAT_AGENT_RESPONSE);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        packet.put("answer", accept);
        packet.put("channelType", channelType);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void endChat(MilatroClient client, int requestId, String convId) {
        Packet packet = new Packet(MessageType.END_CHAT);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * A null user id or a null group-invite value leaves that key out, so both null sends a packet
     * with only the request id.
     */
    public static void blockUser(MilatroClient client, int requestId, String userId, String blockGroupInvite) {
        Packet packet = new Packet(MessageType.CHAT_BLOCK_USER);
        packet.put("requestId", requestId);
        if(userId != null) packet.put("blockUser", userId);
        if(blockGroupInvite != null) packet.put("block_group_invite", blockGroupInvite);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void revokeMessages(MilatroClient client, int requestId, String convId, JSONArray msgIds, int revokeTo) {
        Packet packet = new Packet(MessageType.CHAT_REVOKE_MESSAGE);
        // The shared helper receives the request id and conversation id with their key names, in
        // place of two separate puts.
        WebRtcUtils.putIntAndValue(requestId, packet, "requestId", "convId", convId);
        packet.put("msgIds", msgIds);
        // The revokeTo value is sent under the key "delete".
        packet.put("delete", revokeTo);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    public static void setRole(MilatroClient client, int requestId, String convId, String userId, String role) {
        Packet packet = new Packet(MessageType.CHAT_SET_ROLE);
        WebRtcUtils.putIntAndValue(requestId, packet, "requestId", "convId", convId);
        packet.put("userId", userId);
        packet.put("role", role);
        if (client.getSignaling() != null) {
            client.getSignaling().send(packet);
        }
    }

    /**
     * Writes a thumbnail for a video (type 3) or a photo (type 2) into a hidden ".Thumbnail"
     * folder beside the source. It returns the thumbnail's absolute path. For example,
     * "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM/.Thumbnail/thumbnail_20240101_120000.jpeg". A blank
     * or null path, a source that cannot be decoded or a thumbnail that cannot be written returns
     * "". For any other type, no file is written but the path is still returned.
     */
    public static String createThumbnail(String path, int messageType) {
        if(path == null || path.trim().length() == 0) return "";

        // Thumbnail names change only once per second, so two thumbnails made in the same second
        // and folder get the same name, and the later write replaces the earlier file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "thumbnail_" + timeStamp + ".jpeg";

        int i = 0;
        // Scans back for the last '/', leaving i on that slash so that substring(0, i) is the
        // parent without its trailing separator. For "/sdcard/DCIM/a.jpg", i is 12 and the parent
        // is "/sdcard/DCIM".
        for (i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                break;
            }
        }
        // no separator found: the thumbnail folder is created relative to an empty parent
        if (i < 0) {
            i = 0;
        }
        String direcPath = path.substring(0, i) + "/.Thumbnail";
        File direc = new File(direcPath);

        if (!direc.exists()) {
            // Creates a single level only, and the result is not checked; a folder that cannot be
            // made shows up later as FileNotFoundException, which returns "".
            direc.mkdir();
        }

        File thumbnail = new File(direcPath, imageFileName);
        Bitmap thumb = null;
        if (messageType == Message.TYPE_VIDEO) {
            // The thumbnail is taken from the video itself, at the MINI_KIND size chosen by the
            // platform.
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumb == null) return "";
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(thumbnail);
                // Quality 100 is the maximum JPEG quality. The stream is closed in finally whether
                // or not compress succeeds.
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "";
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (messageType == Message.TYPE_PHOTO) {
            float ratio = getImageRatio(path);
            int width, height;
            // The longer side is set to 96 pixels and the other side scaled by the ratio. For
            // 4000x3000 the ratio is 1.333, giving 96x72; for 3000x4000 it is 0.75, giving 72x96.
            if(ratio > 1) {
                width = 96;
                height = (int) (width / ratio);
            } else {
                height = 96;
                width = (int) (height * ratio);
            }

            // The full image is decoded before it is cropped and scaled, so memory use follows the
            // source size, not the 96-pixel target.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            if (thumb == null) return "";
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(thumbnail);
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "";
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return thumbnail.getAbsolutePath();
    }

    /**
     * Returns width divided by height, or 0 when the file cannot be decoded and has no bounds.
     */
    public static float getImageRatio(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decode bounds only, to avoid allocating memory for the bitmap
        options.inJustDecodeBounds = true;

        // With bounds-only decoding the returned bitmap is null, and the size arrives in
        // options.outWidth and outHeight. A 1920x1080 image gives about 1.78.
        BitmapFactory.decodeFile(path, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        if (imageWidth <= 0 || imageHeight <= 0) return 0;
        return  (float) imageWidth / (float) imageHeight;
    }

    /**
     * Posts a call's statistics with the call id and device id to the trace-log endpoint, with the
     * token passed to the request. Start and end times are read from the first and last entries of
     * stats.
     */
    public static void sendCallTraceLog(Context context, final String token, final String callId, final String clientId, final JSONArray stats) {
        try {
            JSONObject content = new JSONObject();
            content.put("stats", stats);
            content.put("callId", callId);
            content.put("platform", 2);
            // Each stats entry is expected to be keyed by a numeric timestamp string, and only its
            // first key is read. An empty array throws JSONException, which is caught below. An
            // entry with no keys, or a non-numeric key, throws an unchecked exception that this
            // method does not catch.
            Iterator it0 = stats.getJSONObject(0).keys();
            final long callStartTime = Long.parseLong((String) it0.next());
            Iterator it1 = stats.getJSONObject(stats.length() - 1).keys();
            final long callEndTime = Long.valueOf((String) it1.next());

            JSONObject data = new JSONObject();
            data.put("content", content);
            data.put("call_id", callId);
            data.put("device_id", clientId);

            // A new Volley queue is created on every call, and stopped once its request finishes.
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            // Stopping the queue once its only request finishes ends the worker threads that
            // newRequestQueue started for it.
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            String url = ApiUrls.getInstance().baseUrl + "/v1/calltracelog";

            // The success listener is given the end time before the start time, in that order.
            AuthJsonRequest jsonRequest = new AuthJsonRequest(Request.Method.POST, url, data, new StatsPruneListener(context, callId, callEndTime, callStartTime), new NoOpErrorListener(), token);
            requestQueue.add(jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing null key and trust managers makes the TLS context use the platform's default key
     * managers and default trust store, so certificates are checked as they would be for any
     * default connection.
     */
    public static SSLSocketFactory createTrustedSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, new SecureRandom());

        return context.getSocketFactory();
    }

}
