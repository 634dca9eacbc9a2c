package com.milatro;

import app.call.StringPair;
import app.net.socket.ConnectionManager;
import app.net.socket.SendQueueThread;
import app.net.socket.SocketThread;
import app.net.socket.ConnectionWatchdog;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.model.BaseSerializable;
import app.network.ApiUrls;
import app.network.GlobalState;
import app.network.PreferenceStore;
import app.network.RequestFactory;
import app.network.SocketAddressRegistry;
import app.storage.ChatDatabase;
import app.text.WebRtcUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.Queue;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class {@link MilatroClient} chứa các phương thức dùng để kết nối với server.
 */
public class MilatroClient {

    public Context context;
    public int projectId;
    public String token;
    public MilatroConnectionListener connectionListener;
    public ChangeEventListenter changeEventListener;
    public String userId;
    public boolean connected;
    public boolean connecting;
    public boolean active;
    public SendQueueThread signaling;
    public ConnectionWatchdog watchdog;
    public SocketThread connection;

    /**
     * Danh sách các {@link MilatroCall} được tạo hoặc đang thực hiện, được truy cập bằng id.
     */
    public final ConcurrentHashMap<Integer, MilatroCall> callsById = new ConcurrentHashMap<>();
    /**
     * Danh sách các {@link MilatroCall2} được tạo hoặc đang thực hiện, được truy cập bằng id.
     */
    public final ConcurrentHashMap<Integer, MilatroCall2> call2ById = new ConcurrentHashMap<>();
    /* Danh sách các {@link MilatroCall} được tạo hoặc đang thực hiện, được truy cập bằng callId. */
    public final ConcurrentHashMap<String, MilatroCall> callsByCallId = new ConcurrentHashMap<>();
    /* Danh sách các {@link MilatroCall2} được tạo hoặc đang thực hiện, được truy cập bằng callId. */
    public final ConcurrentHashMap<String, MilatroCall2> call2ByCallId = new ConcurrentHashMap<>();
    /* Danh sách các subscription tới các agent khi chat với bot. */
    public final ConcurrentHashMap<String, Packet> subscriptions = new ConcurrentHashMap<>();
    /* Dùng để lưu trữ những candidate được gửi tới trước khi tạo kết nối. */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<StringPair>> iceCandidates = new ConcurrentHashMap<>();
    /* Dùng để lưu trữ sdp được gửi tới trước khi tạo kết nối. */
    public final ConcurrentHashMap<String, StringPair> sdpMessages = new ConcurrentHashMap<>();
    /* Danh sách tất cả các conversation đã được lưu local. */
    public final ConcurrentHashMap<String, Conversation> conversations = new ConcurrentHashMap<>();
    /**
     * Danh sách callback cho tất cả các request chat với server trong session này.
     */
    public final ConcurrentHashMap<Integer, CallbackListener> callbacks = new ConcurrentHashMap<>();
    /**
     * Bộ nhớ đệm của các {@link Message}.
     */
    public final ConcurrentHashMap<Integer, Message> messages = new ConcurrentHashMap<>();
    /**
     * Bộ nhớ đệm của các {@link MilatroVideoTrack}.
     */
    public final ConcurrentHashMap<Integer, MilatroVideoTrack> videoTracks = new ConcurrentHashMap<>();
    /**
     * Danh sách các {@link MilatroRoom} được tạo hoặc đang thực hiện, được truy cập bằng name.
     */
    public final ConcurrentHashMap<String, MilatroRoom> roomsByName = new ConcurrentHashMap<>();
    /* Danh sách các {@link MilatroRoom} được tạo hoặc đang thực hiện, được truy cập bằng id. */
    public static final ConcurrentHashMap<Integer, MilatroRoom> roomsById = new ConcurrentHashMap<>();
    public final ScheduledExecutorService executor;

    public String deviceId;
    public String authToken;

    public int retryCount;
    public int hostIndex;

    /**
     * Tạo một MilatroClient.
     *
     * @param context Context của ứng dụng
     */
    public MilatroClient(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadScheduledExecutor();
        // The device id is stored in private preferences so it stays the same across app restarts;
        // it is generated once as "android-" plus a random UUID.
        SharedPreferences preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = "android-" + UUID.randomUUID().toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_id", deviceId);
            // commit writes synchronously, so the id is on disk before the constructor returns.
            editor.commit();
        }
        signaling = new SendQueueThread(this);
        watchdog = new ConnectionWatchdog();

        // Called for its side effect of creating the database singleton early; the returned
        // instance is not kept.
        ChatDatabase.getInstance(context);
    }

    /**
     * Trả về {@link MilatroConnectionListener} lắng nghe kết nối của client với server.
     */
    public MilatroConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * Thiết lập ConnectionListener để lắng nghe kết nối của client với server
     *
     * @param connectionListener lắng nghe kết nối của client với server
     */
    public void setConnectionListener(final MilatroConnectionListener connectionListener) {
        // The listener is set on the executor so it is ordered with queued connect and disconnect
        // work rather than applied immediately.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroClient.this.connectionListener = connectionListener;
            }
        });
    }

    public ChangeEventListenter getChangeEventListenter() {
        return changeEventListener;
    }

    public void setChangeEventListenter(ChangeEventListenter changeEventListenter) {
        this.changeEventListener = changeEventListenter;
    }

    public SendQueueThread getSignaling() {
        return signaling;
    }

    public ConnectionWatchdog getWatchdog() {
        return watchdog;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public SocketThread getConnection() {
        return connection;
    }

    public void setConnection(SocketThread connection) {
        this.connection = connection;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Context getContext() {
        return context;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ConcurrentHashMap<String, MilatroRoom> getRoomsByName() {
        return roomsByName;
    }

    public ConcurrentHashMap<Integer, MilatroCall> getCallsById() {
        return callsById;
    }

    public ConcurrentHashMap<Integer, MilatroCall2> getCall2ById() {
        return call2ById;
    }

    public ConcurrentHashMap<String, MilatroCall> getCallsByCallId() {
        return callsByCallId;
    }

    public ConcurrentHashMap<String, MilatroCall2> getCall2ByCallId() {
        return call2ByCallId;
    }

    public ConcurrentHashMap<String, Packet> getSubscriptions() {
        return subscriptions;
    }

    public ConcurrentHashMap<String, LinkedBlockingQueue<StringPair>> getIceCandidates() {
        return iceCandidates;
    }

    public ConcurrentHashMap<String, StringPair> getSdpMessages() {
        return sdpMessages;
    }

    public ConcurrentHashMap<String, Conversation> getConversations() {
        return conversations;
    }

    public ConcurrentHashMap<Integer, Message> getMessages() {
        return messages;
    }

    public ConcurrentHashMap<Integer, CallbackListener> getCallbacks() {
        return callbacks;
    }

    public ConcurrentHashMap<Integer, MilatroVideoTrack> getVideoTracks() {
        return videoTracks;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void onEvent(JSONObject object) {

    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getHostIndex() {
        return hostIndex;
    }

    public void setHostIndex(int hostIndex) {
        this.hostIndex = hostIndex;
    }

    /**
     * Kết nối client với server.
     *
     * @param token Chuỗi token của user
     */
    public void connect(final String token) {
        executor.execute(new Runnable() {
            // Runs on the single-thread executor, so the check-then-set of connecting and
            // connected cannot race with another connect or disconnect queued on the same
            // executor.
            @Override
            public void run() {
                // A second connect while one is in progress or already up does nothing; the new
                // token is not stored in that case.
                if (connecting || connected) {
                    return;
                } else {
                    connecting = true;
                }
                // Falls back to a single default gateway only when no host list was supplied
                // through setHost.
                if (SocketAddressRegistry.socketAddresses.isEmpty()) {
                    SocketAddress socketAddress = new SocketAddress("v1.voice-gateway.example", 9879, "v1.voice-gateway.example");
                    SocketAddressRegistry.socketAddresses.add(socketAddress);
                }
                // Every connect starts from the first registered address and resets hostIndex to
                // 0, so any rotation through the host list begins again from the top.
                SocketAddress socketAddress = SocketAddressRegistry.socketAddresses.get(0);
                hostIndex = 0;

                MilatroClient.this.setToken(token);

                boolean hasLocalIPv4 = false;
                String serverIPv4 = "";
                String serverIPv6 = "";
                String serverIP = socketAddress.getIp();
                try {
                    InetAddress[] addrs = null;
                    // Resolves the server name into both address families. When several addresses
                    // of one family come back, the last one wins. On a resolution failure both
                    // strings stay empty and the raw name in serverIP is used instead.
                    addrs = InetAddress.getAllByName(socketAddress.getIp());
                    if (addrs != null) {
                        for (InetAddress addr : addrs) {
                            if (addr != null) {
                                if (addr instanceof Inet4Address) {
                                    serverIPv4 = addr.getHostAddress();
                                } else if (addr instanceof Inet6Address) {
                                    serverIPv6 = addr.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Scans the device's own interfaces to learn whether any non-loopback address
                // looks like IPv4, which decides the address family chosen for the server.
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    if (interfaces != null) {
                        while (interfaces.hasMoreElements()) {
                            Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                            if (addresses != null) {
                                while (addresses.hasMoreElements()) {
                                    InetAddress inetAddress = addresses.nextElement();
                                    String ipAddr = inetAddress.getHostAddress();
                                    if (ipAddr != null && !inetAddress.isLoopbackAddress()) {
                                        if (ipAddr.length() < 17) {
                                            //is ipv4
                                            hasLocalIPv4 = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Picks the server address matching the device's network: a resolved IPv4 server
                // address when the device has IPv4, otherwise a resolved IPv6 address, and the
                // unresolved host name whenever the matching family did not resolve.
                String host;
                if (hasLocalIPv4) {
                    if (serverIPv4.length() > 0) {
                        host = serverIPv4;
                    } else {
                        host = serverIP;
                    }
                } else {
                    if (serverIPv6.length() > 0) {
                        host = serverIPv6;
                    } else {
                        host = serverIP;
                    }
                }

                // disconnect sets signaling and watchdog to null, so both are rebuilt here
                // before a reconnect.
                if (signaling == null) {
                    signaling = new SendQueueThread(MilatroClient.this);
                }
                if (watchdog == null) {
                    watchdog = new ConnectionWatchdog();
                }
                // A fresh ConnectionManager and SocketThread are built on every connect; the
                // sender and session manager are pointed at the new socket before anything starts,
                // so queued packets go to the current connection.
                ConnectionManager messageHandler = new ConnectionManager(MilatroClient.this);
                connection = new SocketThread(messageHandler, host, socketAddress.getPort(), true, socketAddress.getSslAcceptedIP());
                signaling.connection = connection;
                watchdog.connection = connection;
                try {
                    // The send thread may already be running from an earlier connect; starting a
                    // Thread twice throws, so it is only started when not running.
                    if (!signaling.running) {
                        signaling.start();
                    }
                } catch (Exception e) {
                    // If either start fails, connecting is cleared so a later connect call is not
                    // blocked by the guard above.
                    connecting = false;
                    e.printStackTrace();
                }
                try {
                    connection.start();
                } catch (Exception e) {
                    connecting = false;
                    e.printStackTrace();
                }

                return;
            }
        });
    }

    /**
     * Ngắt kết nối client.
     */
    public void disconnect() {
        // Runs on the same executor as connect, so a disconnect queued after a connect is applied
        // after that connect has finished its setup.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only these call, subscription and room maps are cleared; call2ById, ICE
                // candidates, SDP messages, conversations, callbacks and caches keep their
                // entries.
                callsByCallId.clear();
                call2ByCallId.clear();
                callsById.clear();
                subscriptions.clear();
                // roomsById is static, so clearing it affects every MilatroClient instance in the
                // process.
                roomsById.clear();
                roomsByName.clear();

                // Teardown is done under the shared listener lock so other code holding that lock
                // does not see a half-torn-down client.
                synchronized (GlobalState.listenerLock) {
                    if (signaling != null) {
                        signaling.running = false;
                        signaling = null;
                    }
                    if (watchdog != null) {
                        watchdog.running = false;
                        watchdog = null;
                    }
                    if (connection != null) {
                        ConnectionManager messageHandler = connection.listener;
                        if (messageHandler != null) {
                            // shouldReconnect is cleared before closing the socket so the close is
                            // not treated as a drop that triggers an automatic reconnect.
                            messageHandler.shouldReconnect = false;
                        }
                        if (connection.isOpen()) {
                            connection.close();
                        }
                        // Fields are set to null so the next connect builds new sender, session
                        // manager and socket objects.
                        connection = null;
                    }
                }
                // The connected flag is not changed here.
                connecting = false;
                active = false;
                return;
            }
        });
    }

    /**
     * Lưu sdp message hoặc icecandidate vào để gửi sau khi tạo kết nối.
     *
     * @param sid  String sid của message, local sid khi muốn lưu sdp message, callId khi muốn lưu ice candidate.
     * @param data String chứa icecandidate hoặc sdp message.
     */
    public void storeSignal(String sid, StringPair data) {
        // Entries whose first value is "sdp" are kept one per sid, so a later SDP for the same sid
        // replaces the earlier one; everything else is treated as an ICE candidate and queued in
        // arrival order.
        if (data.first.equals("sdp")) {
            sdpMessages.put(sid, data);
        } else {
            LinkedBlockingQueue<StringPair> outCandidates;
            outCandidates = iceCandidates.get(sid);
            // The get-then-put pair is not atomic; two threads storing the first candidate for the
            // same sid at once can each create a queue, and the later put replaces the earlier
            // one.
            if (outCandidates == null) {
                outCandidates = new LinkedBlockingQueue<>();
                outCandidates.add(data);
                iceCandidates.put(sid, outCandidates);
            } else {
                outCandidates.add(data);
            }
        }
    }

    /**
     * Đăng ký push notification
     *
     * @param token          String token nhận được từ firebase.
     * @param statusListener Dùng để nhận lỗi nếu kết nối đến server thất bại, bằng null nếu bạn không muốn nhận lỗi.
     */
    public void registerPushToken(String token, final StatusListener statusListener) {
        if (!connected && statusListener != null) {
            statusListener.onError(new MilatroError(-1, "MilatroClient not connected."));
        }

        String packageName = context.getPackageName();

        String pushStatusKey = "push_register_" + packageName;

        // The token is marked "registering" under a key built from the package name before the
        // request is sent.
        PreferenceStore.getInstance(context).putTokenStatus(pushStatusKey, token, "registering");

        // Request ids come from a shared counter incremented under sessionLock, so ids are unique
        // across all requests of the process; the reply is matched back to the listener by this
        // id.
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        // A null listener is not stored, when the caller does not want errors.
        if (statusListener != null) GlobalState.statusListeners.put(requestId, statusListener);

        RequestFactory.registerPushToken(this, token, packageName, requestId);
    }

    /**
     * Huỷ đăng ký push notification.
     *
     * @param token          String token nhận được từ Firebase.
     * @param statusListener Dùng để nhận lỗi nếu kết nối đến server thất bại, bằng null nếu bạn không muốn nhận lỗi.
     */
    public void unregisterPushToken(String token, final StatusListener statusListener) {
        // Unlike registration, unregistering stops here when the client is not connected.
        if (!connected) {
            if (statusListener != null) {
                statusListener.onError(new MilatroError(-1, "MilatroClient not connected."));
            }
            return;
        }
        String packageName = context.getPackageName();

        // The key combines package, project and user, for example "com.app.5.alice", so entries
        // for different users or projects of the same app do not collide.
        String pushStatusKey = packageName + "." + projectId + "." + userId;
        PreferenceStore.getInstance(context).addPushUnregisterEntry(pushStatusKey, token, userId, projectId);

        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        if (statusListener != null) GlobalState.statusListeners.put(requestId, statusListener);

        RequestFactory.unregisterPushToken(this, token, packageName, userId, projectId, requestId);

    }

    /**
     * Gửi custom message.
     *
     * @param toUserId       String id của user nhận message.
     * @param message        Nội dung của message.
     * @param statusListener Dùng để nhận lỗi nếu kết nối đến server thất bại, bằng null nếu bạn không muốn nhận lỗi.
     */
    public void sendCustomMessage(String toUserId, JSONObject message, final StatusListener statusListener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        // The listener is registered before the packet is queued so a fast reply can already find
        // it.
        if (statusListener != null) GlobalState.statusListeners.put(requestId, statusListener);
        Packet packet = new Packet(MessageType.CUSTOM_MESSAGE);
        WebRtcUtils.putIntAndValue(requestId, packet, "requestId", "toUser", toUserId);
        packet.put("message", message);
        // When there is no sender, for example after disconnect, the packet is dropped and the
        // registered listener is never called.
        if (getSignaling() != null) {
            getSignaling().send(packet);
        }
    }

    /**
     * Thay đổi thông tin của {@link User}.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param key            String key của thuộc tính cần update.
     * @param value          String value của thuộc tính cần update.
     * @param statusListener Dùng để nhận lỗi nếu kết nối đến server thất bại, bằng null nếu bạn không muốn nhận lỗi.
     */
    public void changeAttribute(String key, String value, final StatusListener statusListener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        if (statusListener != null) GlobalState.statusListeners.put(requestId, statusListener);
        Packet packet = new Packet(MessageType.CHANGE_ATTRIBUTE);
        WebRtcUtils.putIntAndValue(requestId, packet, "requestId", "attribute", key);
        packet.put("value", value);
        if (getSignaling() != null) {
            getSignaling().send(packet);
        }
    }

    /**
     * Tạo một conversation mới.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param participants Danh sách các {@link User} tham gia vào conversation.
     * @param callback     trả về {@link Conversation} khi tạo thành công hoặc {@link MilatroError} khi tạo thất bại.
     */
    public void createConversation(List<User> participants, CallbackListener<Conversation> callback) {
        createConversation(participants, null, callback);
    }

    /**
     * Tạo một conversation mới.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param participants       Danh sách các {@link User} tham gia vào conversation.
     * @param conversationOption Tùy chọn khi tạo conversation.
     * @param callback           trả về {@link Conversation} khi tạo thành công hoặc {@link MilatroError} khi tạo thất bại.
     */
    public void createConversation(List<User> participants, ConversationOptions conversationOption, CallbackListener<Conversation> callback) {
        // userId is set only after a successful connection, so this rejects calls made before
        // that; callback must not be null here.
        if (userId == null) {
            callback.onError(new MilatroError(-1, "MilatroClient has not connected yet."));
            return;
        }
        String name = "";
        boolean isGroup = false;
        boolean distinct = false;
        if (conversationOption != null) {
            name = conversationOption.getName();
            isGroup = conversationOption.isGroup();
            distinct = conversationOption.isDistinct();
        }
        if (name == null) {
            name = "";
        }

        // The current user is appended to participants when not already present; this changes the
        // caller's list, which must therefore be modifiable.
        boolean inList = false;
        for (int i = 0; i < participants.size(); i++) {
            String id = participants.get(i).getUserId();
            if (id == null) {
                continue;
            }
            if (id.equals(userId)) {
                inList = true;
                break;
            }
        }
        if (!inList) {
            participants.add(new User(userId));
        }

        // The local id is device id plus "-conversation-" plus the current millisecond time, for
        // example "android-<uuid>-conversation-1462521848214"; two calls in the same millisecond
        // on one device produce the same id and the second replaces the first in the conversations
        // map.
        String localDbId = deviceId + "-conversation-" + System.currentTimeMillis();

        Conversation conversation = new Conversation();
        conversation.setClientId(userId);
        conversation.setName(name);
        conversation.setGroup(isGroup);
        conversation.setDistinct(distinct);
        conversation.setParticipants(participants);
        conversation.setLocalId(localDbId);
        // The conversation is cached under its local id before the server answers, so the reply
        // can be matched to it by localDbId.
        conversations.put(localDbId, conversation);

        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }
        callbacks.put(requestId, callback);

        Packet packet = new Packet(MessageType.CHAT_CREATE_CONVERSATION);
        packet.put("requestId", requestId);
        packet.put("localDbId", conversation.getLocalId());
        packet.put("distinct", conversation.isDistinct());
        packet.put("isGroup", conversation.isGroup());
        String conversationName = conversation.getName();
        if (conversationName == null) {
            conversationName = "";
        }
        packet.put("name", conversationName);
        // participantsInfo carries every participant including the current user, while
        // participants lists only the other users' ids.
        JSONArray participantsJson = new JSONArray();
        JSONArray participantsIds = new JSONArray();
        String clientId = conversation.getClientId();
        for (User participant : conversation.getParticipants()) {
            String participantId = participant.getUserId();
            JSONObject participantJson = new JSONObject();
            try {
                participantJson.put("userId", participantId);
                participantJson.put("display_name", participant.getName());
                participantJson.put("avatar_url", participant.getAvatarUrl());
                participantsJson.put(participantJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The current user is left out of the id list because the server already knows the
            // sender.
            if (participantId != null && clientId != null && participantId.equals(clientId)) {
                continue;
            }
            participantsIds.put(participant.getUserId());
        }
        packet.put("participants", participantsIds);
        packet.put("participantsInfo", participantsJson);
        if (getSignaling() != null) {
            getSignaling().send(packet);
        }
    }

    /**
     * Lấy danh sách các {@link Conversation} của user hiện tại đang lưu local.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param userId   id của user hiện tại.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getLocalConversations(final String userId, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // callback is used here before the null check below, so it must not be null when
                // userId is null.
                if (userId == null) {
                    callback.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                List<Conversation> conversations = chatDatabase.getConversations(userId);
                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            }
        });
    }

    /**
     * Lấy danh sách các {@link Conversation} của user hiện tại đang lưu local theo trạng thái ended.
     *
     * @param userId   id của user hiện tại.
     * @param ended    trạng thái ended của các conversation cần lấy.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getLiveChat(final String userId, final boolean ended, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    callback.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                List<Conversation> conversations = chatDatabase.getConversationsByEnded(userId, ended);
                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            }
        });
    }

    /**
     * Lấy về danh sách {@link Conversation} mới nhất của user hiện tại.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param count    số lượng conversation được lấy về.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getLastConversations(int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        // A window from 0 to Long.MAX_VALUE covers all times, so only count limits the result; the
        // last two flags are ended and unread.
        RequestFactory.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, false, false);
    }

    /**
     * Hoạt động tương tự phương thức getLastConversations, bổ sung thêm tham số ended.
     *
     * @param count    số lượng conversation được lấy về.
     * @param ended    trạng thái ended của các conversation cần lấy.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getLastConversations(int count, boolean ended, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        RequestFactory.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, ended, false);
    }

    /**
     * Hoạt động tương tự phương thức getLastConversations chỉ khác là phương thức này bổ sung thêm tham số unread = true để lấy các conversation chưa read.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param count    số lượng conversation được lấy về.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getLastUnreadConversations(int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        RequestFactory.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, false, true);
    }

    /**
     * Tạo kết nối đến server để lấy về một danh sách các conversation với tham số thời gian và count.
     *
     * @param after    thời gian bắt đầu lấy danh sách hội thoại, được tính bằng milisecond (VD: 1462521848214).
     * @param count    số lượng conversation lấy về từ server.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getConversationsAfter(final long after, final int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        // Only the lower bound is set, so conversations newer than after are returned, up to
        // count.
        RequestFactory.loadConversations(requestId, this, after, Long.MAX_VALUE, count, false, false);
    }

    /**
     * Phương thức này hoạt động giống phương thức getConversationsAfter, bổ sung thêm tham số ended.
     *
     * @param after    thời gian bắt đầu lấy danh sách hội thoại, được tính bằng milisecond (VD: 1462521848214).
     * @param count    số lượng conversation lấy về từ server.
     * @param ended    trạng thái ended của các conversation cần lấy.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getConversationsAfter(final long after, final int count, boolean ended, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        RequestFactory.loadConversations(requestId, this, after, Long.MAX_VALUE, count, ended, false);
    }

    /**
     * Hoạt động tương tự như phương thức getConversationsAfter chỉ khác là phương thức này bổ sung thêm tham số unread = true.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param after    thời gian bắt đầu lấy danh sách hội thoại, được tính bằng milisecond (VD: 1462521848214).
     * @param count    số lượng conversation lấy về từ server.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getUnreadConversationsAfter(final long after, final int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        RequestFactory.loadConversations(requestId, this, after, Long.MAX_VALUE, count, false, true);
    }

    /**
     * Tạo kết nối đến server để lấy về một danh sách các conversation với tham số thời gian và count.
     *
     * @param before   thời gian kết thúc lấy danh sách hội thoại, được tính bằng milisecond (VD: 1462521848214).
     * @param count    số lượng conversation lấy về từ server.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getConversationsBefore(final long before, final int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        // Only the upper bound is set, so conversations older than before are returned, up to
        // count.
        RequestFactory.loadConversations(requestId, this, 0, before, count, false, false);
    }

    /**
     * Phương thức này hoạt động giống phương thức getConversationsBefore, bổ sung thêm tham số ended.
     *
     * @param before   thời gian kết thúc lấy danh sách hội thoại, được tính bằng milisecond (VD: 1462521848214).
     * @param count    số lượng conversation lấy về từ server.
     * @param ended    trạng thái ended của các conversation cần lấy.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getConversationsBefore(final long before, final int count, boolean ended, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        RequestFactory.loadConversations(requestId, this, 0, before, count, ended, false);
    }

    /**
     * Hoạt động tương tự như phương thức getConversationsBefore chỉ khác là phương thức này bổ sung thêm tham số unread = true.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param before   thời gian kết thúc lấy danh sách hội thoại, được tính bằng milisecond (VD: 1462521848214).
     * @param count    số lượng conversation lấy về từ server.
     * @param callback trả về dạng LIST đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getUnreadConversationsBefore(final long before, final int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        RequestFactory.loadConversations(requestId, this, 0, before, count, false, true);
    }

    /**
     * Lấy về đối tượng {@link Conversation}.
     * Đầu tiên SDK sẽ tìm trong database local, có thì sẽ trả về kết quả luôn.
     * Nếu không tìm thấy thì SDK sẽ tạo kết nối đến server để lấy về conversation cần tìm.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param conversationId id của conversation.
     * @param callback       trả về đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getConversation(final String conversationId, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The request id and callback are registered even when the local database answers,
                // in which case the callback entry is left in the map.
                int requestId;
                synchronized (GlobalState.sessionLock) {
                    GlobalState.idBase++;
                    requestId = GlobalState.idBase;
                }

                callbacks.put(requestId, callback);
                Conversation conversation = null;
                // The local database is consulted only when a user is signed in; otherwise the
                // request always goes to the server.
                if (userId != null) {
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                    conversation = chatDatabase.getConversation(conversationId, userId);
                }
                if (conversation != null) {
                    callback.onSuccess(conversation);
                } else {
                    RequestFactory.getConversation(requestId, MilatroClient.this, conversationId);
                }
            }
        });

    }

    /**
     * Get conversation trên server.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param conversationId id của {@link Conversation}.
     * @param callback       trả về đối tượng {@link Conversation} khi lấy dữ liệu thành công.
     */
    public void getConversationFromServer(final String conversationId, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (GlobalState.sessionLock) {
                    GlobalState.idBase++;
                    requestId = GlobalState.idBase;
                }

                callbacks.put(requestId, callback);

                RequestFactory.getConversation(requestId, MilatroClient.this, conversationId);
            }
        });
    }

    /**
     * Lấy về đối tượng {@link User} từ userId được truyền vào.
     *
     * @param userId id của user.
     */
    public User getUser(String userId) {
        // Reads the database on the calling thread, unlike the other database reads which run on
        // the executor.
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
        return chatDatabase.getUser(userId);
    }

    public void clearDb() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Empties all chat tables on the executor; the in-memory conversation and message
                // caches are not touched.
                SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase();
                db.execSQL("DELETE FROM conversations");
                db.execSQL("DELETE FROM messages");
                db.execSQL("DELETE FROM participants");
                db.execSQL("DELETE FROM users");
                db.execSQL("DELETE FROM chatRequest");
            }
        });
    }

    /**
     * Xóa message của một conversation.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param conversationId id của {@link Conversation}.
     * @param messageIds     danh sách các message id cần xóa.
     * @param statusListener trả về lỗi nếu có lỗi xảy ra
     */
    public void deleteMessages(String conversationId, JSONArray messageIds, final StatusListener statusListener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, statusListener);
        Packet packet = new Packet(MessageType.DELETE_MESSAGES);
        WebRtcUtils.putIntAndValue(requestId, packet, "requestId", "convId", conversationId);
        packet.put("messageIds", messageIds);
        if (getSignaling() != null) {
            getSignaling().send(packet);
        }
    }

    /**
     * Agent gọi phương thức này để accept chat request của customer.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param chatRequestId id của {@link ChatRequest}.
     * @param licenseId     của agent.
     * @param callback      trả về đối tượng {@link Conversation} khi thành công hoặc {@link MilatroError} khi thất bại.
     */
    public void acceptChatRequest(String chatRequestId, int licenseId, CallbackListener<Conversation> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        RequestFactory.sendAgentResponse(this, requestId, chatRequestId, true, licenseId);
    }

    /**
     * Kết thúc cuộc trò chuyện đang thực hiện giữa customer và agent. Phương thức này được dùng cho Agent.
     *
     * @param conversationId id của hội thoại.
     * @param callback       trả về StatusListener khi end chat thành công hoặc {@link MilatroError} khi thất bại.
     */
    public void endChat(String conversationId, StatusListener callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, callback);

        RequestFactory.endChat(this, requestId, conversationId);
    }


    /**
     * Agent gọi phương thức này để reject chat request của customer.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param chatRequestId id của {@link ChatRequest}.
     * @param licenseId     của agent.
     * @param callback      trả về đối tượng {@link ChatRequest} khi thành công hoặc {@link MilatroError} khi thất bại.
     */
    public void rejectChatRequest(String chatRequestId, int licenseId, CallbackListener<ChatRequest> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        RequestFactory.sendAgentResponse(this, requestId, chatRequestId, false, licenseId);
    }

    /**
     * Trả về List {@link ChatRequest} đang lưu local của agent.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param agentId  User id của agent.
     * @param callback trả về danh sách {@link ChatRequest} khi lấy dữ liệu thành công.
     */
    public void getChatRequests(final String agentId, final CallbackListener<List<ChatRequest>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                List<ChatRequest> chatRequests = chatDatabase.getChatRequests(agentId);
                // request ở trạng thái 1 quá 15 giây được chuyển sang trạng thái 4
                for (int i = 0; i < chatRequests.size(); i++) {
                    long duration = System.currentTimeMillis() - chatRequests.get(i).getUpdatedAt();
                    int state = chatRequests.get(i).getState();
                    if (duration > 15000 && state == 1) {
                        chatRequests.get(i).setState(4);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(chatRequests);
                }
            }
        });
    }

    /**
     * Chặn 1 user.
     *
     * @param blockedUserId  id của user cần chặn.
     * @param callback       trả về khi block thành công hoặc {@link MilatroError} khi thất bại.
     */
    public void blockUser(String blockedUserId, StatusListener callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, callback);

        // blockUser and preventAddingToGroup share one request; the blocked user id and the
        // current user id are mutually exclusive, with the other passed as null.
        RequestFactory.blockUser(this, requestId, blockedUserId, null);
    }

    /**
     * Chặn việc thêm user vào group.
     *
     * @param currentUserId  id của user hiện tại.
     * @param callback       trả về khi block thành công hoặc {@link MilatroError} khi thất bại.
     */
    public void preventAddingToGroup(String currentUserId, StatusListener callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, callback);

        RequestFactory.blockUser(this, requestId, null, currentUserId);
    }

    /**
     * Cập nhật thông tin attachment của Message.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param message đối tượng {@link Message} cần update.
     */
    public void updateAttachment(Message message) {
        // The stored files are updated first so listeners notified below read the new attachment
        // data.
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
        chatDatabase.updateMessageFiles(message);

        if (changeEventListener != null) {
            MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, message);
            changeEventListener.onChangeEvent(milatroChange);
        }
    }

    /**
     * Tìm kiếm conversation của 2 user theo userId.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param participantId id của user cần tìm kiếm với user hiện tại.
     * @param callback      trả về thông tin conversation nếu tìm thấy hoặc {@link MilatroError} nếu có lỗi xảy ra.
     */
    public void getConversationByUserId(String participantId, CallbackListener<Conversation> callback) {
        // callback must not be null because it is called directly when the client has no user yet.
        if (userId == null) {
            callback.onError(new MilatroError(-1, "MilatroClient is not connected yet."));
            return;
        }
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);
        // The lookup sends exactly two ids, the current user and the other participant.
        JSONArray participants = new JSONArray();
        participants.put(userId);
        participants.put(participantId);
        Packet packet = new Packet(MessageType.CHAT_CONVERSATION_FOR_USERS);
        packet.put("requestId", requestId);
        packet.put("participants", participants);
        if (getSignaling() != null) {
            getSignaling().send(packet);
        }
    }

    /**
     * Lấy về tổng số conversation chưa đọc của user đăng nhập.
     * Đây là phương thức sử dụng cho SDK Chat.
     *
     * @param callback trả về tổng số chưa đọc.
     */
    public void getTotalUnread(CallbackListener<Integer> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);
        Packet packet = new Packet(MessageType.CHAT_UNREAD_CONVERSATION_COUNT);
        packet.put("requestId", requestId);
        if (getSignaling() != null) {
            getSignaling().send(packet);
        }
    }

    /**
     * Lấy về thông tin cấu hình của chat profile.
     * Đây là phương thức sử dụng cho SDK Live Chat.
     *
     * @param accessToken token để truy cập server.
     * @param callback    trả về ChatProfile nếu lấy dữ liệu thành công hoặc {@link MilatroError} nếu có lỗi xảy ra.
     */
    public void getChatProfile(String accessToken, final CallbackListener<ChatProfile> callback) {
        // The access token is appended to the URL as is, so the base URL must already end where
        // the token value belongs.
        String url = ApiUrls.getInstance().getSettingAndQueuesUrl() + accessToken;
        // A new Volley queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                response.toString();
                try {
                    // An "r" of 0 means success; any other value is passed to the caller as the
                    // error code together with "msg".
                    int r = response.getInt("r");
                    if (r == 0) {
                        ChatProfile profile = new ChatProfile();
                        JSONObject chatProfile = response.getJSONObject("chatProfile");
                        //chatprofile
                        if (chatProfile != null) {
                            profile.setId(chatProfile.getString("id"));
                            profile.setPortalId(chatProfile.getString("portal"));
                            profile.setProjectId(chatProfile.getInt("project_id"));
                            profile.setLanguage(chatProfile.getString("language"));
                            profile.setBackground(chatProfile.getString("background"));
                            // The server sends flags as integers; only 1 counts as true.
                            if (chatProfile.getInt("auto_create_ticket") == 1) {
                                profile.setAutoCreateTicket(true);
                            } else {
                                profile.setAutoCreateTicket(false);
                            }
                            profile.setPopupAnswerUrl(chatProfile.getString("popup_answer_url"));
                            profile.setNumberOfAgents(chatProfile.getInt("agent_max_serve"));
                            // A missing or non-integer "enabled" field is treated as business
                            // hours disabled instead of failing the whole profile.
                            try {
                                if (chatProfile.getInt("enabled") == 1) {
                                    profile.setEnabledBusinessHour(true);

                                } else {
                                    profile.setEnabledBusinessHour(false);
                                }
                            } catch (JSONException e) {
                                profile.setEnabledBusinessHour(false);
                            }
                            profile.setBusinessHourId(chatProfile.getString("business_hour_id"));
                            profile.setBusinessHour(chatProfile.getString("hour"));
                        }
                        //queues
                        try {
                            JSONArray jQueues = response.optJSONArray("queues");
                            if (jQueues != null && jQueues.length() > 0) {
                                List<BaseSerializable> queues = new ArrayList();
                                for (int i = 0; i < jQueues.length(); i++) {
                                    JSONObject queue = jQueues.getJSONObject(i);
                                    // mỗi queue phải có id và name
                                    queues.add(new Queue(queue.getString("id"), queue.getString("name")));
                                }
                                profile.setQueues(queues);
                            }
                            callback.onSuccess(profile);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(new MilatroError(-1, e.getMessage()));
                        }
                    } else {
                        String message = response.getString("msg");
                        callback.onError(new MilatroError(r, message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new MilatroError(-1, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(new MilatroError(-1, error.toString()));
            }
        });

        queue.add(request);
    }

    /**
     * Lấy về token để bắt đầu Live Chat.
     * Đây là phương thức sử dụng cho SDK Live Chat.
     *
     * @param accessToken token để truy cập server.
     * @param username    tên của customer.
     * @param phone       giá trị gửi lên trong tham số email.
     * @param callback    trả về Chuỗi token của user nếu lấy dữ liệu thành công hoặc {@link MilatroError} nếu có lỗi xảy ra.
     */
    public void getLiveChatToken(String accessToken, String username, String phone, final CallbackListener<String> callback) {
        // username and phone are URL-encoded, and a new random UUID is sent as userId on every
        // call, so each call identifies as a new customer.
        String url = ApiUrls.getInstance().getChatCustomerUrl() + accessToken + "&username=" + Uri.encode(username) + "&email=" + Uri.encode(phone) + "&userId=" + UUID.randomUUID().toString();
        RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                response.toString();
                try {
                    int r = response.getInt("r");
                    if (r == 0) {
                        String responseToken = response.getString("access_token");
                        callback.onSuccess(responseToken);
                    } else {
                        String message = response.getString("msg");
                        callback.onError(new MilatroError(r, message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new MilatroError(-1, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(new MilatroError(-1, error.toString()));
            }
        });

        queue.add(request);
    }

    /**
     * Tạo conversation dành cho Live Chat.
     * Đây là phương thức sử dụng cho SDK Live Chat.
     *
     * @param queueId  id của queue mà người dùng được chọn.
     * @param callback trả về đối tượng {@link Conversation} khi tạo thành công hoặc {@link MilatroError} khi tạo thất bại.
     */
    public void startLiveChat(String queueId, CallbackListener<Conversation> callback) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        callbacks.put(requestId, callback);

        // Uses the same local id scheme as createConversation, but the conversation is not cached
        // locally.
        String localId = deviceId + "-conversation-" + System.currentTimeMillis();

        Packet packet = new Packet(MessageType.CHAT_CREATE_CONVERSATION);
        packet.put("requestId", requestId);
        packet.put("localDbId", localId);
        // Live chat conversations are always non-distinct groups named after the queue id, with an
        // empty participant list.
        packet.put("distinct", false);
        packet.put("isGroup", true);
        packet.put("name", queueId);
        packet.put("participants", new JSONArray());
        if (getSignaling() != null) {
            getSignaling().send(packet);
        }
    }

    /**
     * Tạo live chat ticket.
     * Đây là phương thức sử dụng cho SDK Live Chat.
     *
     * @param accessToken token để truy cập server.
     * @param username    tên của customer.
     * @param phone       giá trị gửi lên trong tham số email.
     * @param note        note khi tạo ticket.
     * @param callback    trả về thành công nếu tạo thành công hoặc {@link MilatroError} khi tạo thất bại.
     */
    public void createLiveChatTicket(String accessToken, String username, String phone, String note, final StatusListener callback) {

        // Each ticket call also sends a fresh random userId; username, phone and note are
        // URL-encoded.
        String url = ApiUrls.getInstance().getGenerateTicketUrl() + accessToken + "&username=" + Uri.encode(username) + "&email=" + Uri.encode(phone) + "&userId=" + UUID.randomUUID().toString() + "&note=" + Uri.encode(note);
        RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                response.toString();
                try {
                    int r = response.getInt("r");
                    if (r == 0) {
                        callback.onSuccess();
                    } else {
                        String message = response.getString("msg");
                        callback.onError(new MilatroError(r, message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new MilatroError(-1, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(new MilatroError(-1, error.toString()));
            }
        });

        queue.add(request);
    }


    /**
     * Cập nhật thông tin của user, đây là phương thức sử dụng cho SDK Chat.
     *
     * @param name           tên của user.
     * @param email          email của user.
     * @param urlAvatar      link avatar của user.
     * @param statusListener trả về thành công nếu user update thành công hoặc {@link MilatroError} khi có lỗi.
     */
    public void updateUser(String name, String email, String urlAvatar, StatusListener statusListener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, statusListener);
        Packet packet = new Packet(MessageType.CHAT_USER_UPDATE_INFO);
        WebRtcUtils.putIntAndValue(requestId, packet, "requestId", "display_name", name);
        packet.put("avatar_url", urlAvatar);
        packet.put("email", email);
        if (getSignaling() != null) {
            getSignaling().send(packet);
        }
    }

    /**
     * Thu hồi các tin nhắn của một conversation.
     *
     * @param conversationId id của conversation chứa các message cần revoke.
     * @param messageIds     array chứa các message id cần revoke.
     * @param revokeAllEnd   revoke cho tất cả user trong conversation hay chỉ cho user hiện tại.
     * @param callback       trả về array các message đã được revoke.
     */
    public void revokeMessages(String conversationId, final JSONArray messageIds, boolean revokeAllEnd, final CallbackListener<JSONArray> callback) {
        // An empty or null id list is rejected locally before a request id is taken; callback must
        // not be null.
        if (messageIds == null || messageIds.length() == 0) {
            callback.onError(new MilatroError(-1, "No message id found."));
            return;
        }

        int requestId;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }
        callbacks.put(requestId, callback);

        // The server receives 1 to revoke for everyone in the conversation and 0 for the current
        // user only.
        if (revokeAllEnd) {
            RequestFactory.revokeMessages(this, requestId, conversationId, messageIds, 1);
        } else {
            RequestFactory.revokeMessages(this, requestId, conversationId, messageIds, 0);
        }
    }

    /**
     * Thiết lập danh sách host mà client dùng khi kết nối đến server.
     *
     * @param listSocketAddress danh sách socket address muốn set.
     */
    public void setHost(List<SocketAddress> listSocketAddress) {
        // The list is replaced, not merged; the new hosts take effect on the next connect, which
        // always starts from the first entry. The registry is static, so this applies to every
        // client in the process.
        if (!SocketAddressRegistry.socketAddresses.isEmpty()) {
            SocketAddressRegistry.socketAddresses.clear();
        }

        SocketAddressRegistry.socketAddresses.addAll(listSocketAddress);
    }

    public void setBaseAPIUrl(String baseUrl) {
        // Changes the base URL on the shared ApiUrls instance, affecting every later HTTP request
        // in the process.
        ApiUrls.getInstance().baseUrl = baseUrl;
    }
}
