/*
 * A small replacement of the Milatro service, for the tests and the example only: not the real
 * service. It speaks the SDK's signaling protocol over TLS on 127.0.0.1 (frames of "ST", int
 * length, short service code, UTF-8 JSON) and serves the REST endpoints over plain HTTP. State is
 * kept in memory; every reply is computed from the requests it received.
 */
package server;

import app.net.socket.packet.MessageType;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class MilatroServer {
    /** How often each session is pinged; the client drops a connection idle for 60 s. */
    public long pingMillis = 20000;
    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Every request received, for tests that check what was sent. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> attributes = new HashMap<>();

    private final SSLServerSocket socket;
    final HttpServer http;
    private final Map<Short, Handler> handlers = new HashMap<>();
    public final Chat chat;
    public final Calls calls;
    public final Rooms rooms;
    private volatile boolean running = true;
    private int connectionIds;

    interface Handler {
        void handle(Session session, JSONObject request) throws Exception;
    }

    interface Rest {
        JSONObject handle(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    /** One connected socket of one device. */
    public class Session extends Thread {
        final java.net.Socket socket;
        public String userId;
        public String deviceId;
        public String sessionId;

        Session(java.net.Socket socket) {
            this.socket = socket;
        }

        public synchronized void send(MessageType type, JSONObject json) {
            byte[] payload = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(payload.length + 8);
            frame.put((byte) 'S').put((byte) 'T').putInt(payload.length).putShort(type.code).put(payload);
            try {
                socket.getOutputStream().write(frame.array());
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (running) {
                    in.readShort();
                    byte[] payload = new byte[in.readInt()];
                    short code = in.readShort();
                    in.readFully(payload);
                    JSONObject request = payload.length == 0 ? new JSONObject() : new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    request.put("service", code);
                    received.add(request);
                    Handler handler = handlers.get(code);
                    if (handler != null && (userId != null || code == MessageType.AUTHEN.code)) {
                        synchronized (MilatroServer.this) {
                            handler.handle(this, request);
                        }
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            synchronized (MilatroServer.this) {
                rooms.closed(this);
            }
            close();
        }
    }

    public MilatroServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/server.p12")) {
            keyStore.load(in, "milatro".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "milatro".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        on(MessageType.AUTHEN, this::authen);
        on(MessageType.PUSH_DEVICE_TOKEN_REGISTER, this::pushRegister);
        on(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER, this::pushUnregister);
        on(MessageType.CUSTOM_MESSAGE, this::customMessage);
        on(MessageType.CHANGE_ATTRIBUTE, this::changeAttribute);
        chat = new Chat(this);
        calls = new Calls(this);
        rooms = new Rooms(this);

        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Session session = new Session(socket.accept());
                    sessions.add(session);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        Thread pinger = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(pingMillis);
                } catch (InterruptedException e) {
                    return;
                }
                for (Session session : sessions) {
                    session.send(MessageType.PING, null);
                }
            }
        });
        pinger.setDaemon(true);
        pinger.start();
        http.start();
    }

    void on(MessageType type, Handler handler) {
        handlers.put(type.code, handler);
    }

    /** Serves GET or POST on the path; the handler's JSON is the response body. */
    void rest(String path, Rest rest) {
        http.createContext(path, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            byte[] body;
            try {
                body = rest.handle(exchange, query).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = ("{\"r\":1,\"msg\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() throws IOException {
        running = false;
        socket.close();
        http.stop(0);
        for (Session session : sessions) {
            session.close();
        }
    }

    /** Closes every connection of the user, as a network failure would. */
    public void drop(String userId) {
        for (Session session : sessions) {
            if (userId.equals(session.userId)) {
                session.close();
            }
        }
    }

    /** An access token for the user: a JWT whose payload holds userId and exp; it is not signed. */
    public static String token(String userId, long expSeconds) {
        return jwt(userId == null ? "{}" : "{\"userId\":\"" + userId + "\",\"exp\":" + expSeconds + "}");
    }

    /** An unsigned JWT carrying the payload. */
    static String jwt(String payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".unsigned";
    }

    public static String token(String userId) {
        return token(userId, System.currentTimeMillis() / 1000 + 3600);
    }

    /** The connected sessions of a user. */
    List<Session> of(String userId) {
        List<Session> list = new ArrayList<>();
        for (Session session : sessions) {
            if (userId != null && userId.equals(session.userId)) {
                list.add(session);
            }
        }
        return list;
    }

    void push(String userId, Session except, MessageType type, JSONObject json) {
        for (Session session : of(userId)) {
            if (session != except) {
                session.send(type, json);
            }
        }
    }

    static JSONObject reply(JSONObject request, int r) throws Exception {
        return new JSONObject().put("r", r).put("requestId", request.optInt("requestId"));
    }

    void authen(Session session, JSONObject request) throws Exception {
        String token = request.optString("accesstoken", "");
        String[] parts = token.split("\\.");
        int r = 0;
        JSONObject payload = null;
        if (token.isEmpty()) {
            r = 1;
        } else if (parts.length != 3) {
            r = 3;
        } else {
            try {
                payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            } catch (Exception e) {
                r = 2;
            }
        }
        if (r == 0 && !payload.has("userId")) {
            r = 7;
        } else if (r == 0 && payload.optLong("exp") * 1000 < System.currentTimeMillis()) {
            r = 6;
        }
        if (r != 0) {
            session.send(MessageType.AUTHEN, reply(request, r));
            return;
        }
        session.userId = payload.getString("userId");
        session.deviceId = request.optString("deviceId");
        session.sessionId = request.optString("sessionId");
        JSONArray ice = new JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478")).put(new JSONObject()
                .put("urls", "turn:127.0.0.1:3478").put("username", session.userId).put("credential", session.sessionId));
        session.send(MessageType.AUTHEN, reply(request, 0).put("userId", session.userId).put("projectId", 1)
                .put("connectionId", ++connectionIds).put("ice_servers", ice));
    }

    /** Push packages this service knows; a token for another package is refused. */
    public final List<String> pushPackages = new ArrayList<>(List.of("org.robolectric.default"));
    /** Push tokens, each once: "user id/package" to device tokens. */
    public final Map<String, Set<String>> pushTokens = new HashMap<>();

    void pushRegister(Session session, JSONObject request) throws Exception {
        String packageName = request.getString("packageName");
        boolean known = pushPackages.contains(packageName);
        boolean added = known && pushTokens.computeIfAbsent(session.userId + "/" + packageName, k -> new HashSet<>())
                .add(request.getString("deviceToken"));
        session.send(MessageType.PUSH_DEVICE_TOKEN_REGISTER, reply(request, !known ? 1 : added ? 0 : 2));
    }

    void pushUnregister(Session session, JSONObject request) throws Exception {
        Set<String> tokens = pushTokens.getOrDefault(request.getString("userId") + "/" + request.getString("packageName"), new HashSet<>());
        int r = !pushPackages.contains(request.getString("packageName")) ? 1 : tokens.remove(request.getString("deviceToken")) ? 0 : 2;
        session.send(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER, reply(request, r)
                .put("projectId", request.getInt("projectId")).put("userId", request.getString("userId")));
    }

    void customMessage(Session session, JSONObject request) throws Exception {
        String to = request.getString("toUser");
        push(to, null, MessageType.CUSTOM_MESSAGE_FROM_SERVER,
                new JSONObject().put("fromUser", session.userId).put("message", request.getJSONObject("message")));
        session.send(MessageType.CUSTOM_MESSAGE, reply(request, of(to).isEmpty() ? 1 : 0));
    }

    void changeAttribute(Session session, JSONObject request) throws Exception {
        String key = request.optString("attribute");
        if (key.isEmpty()) {
            session.send(MessageType.CHANGE_ATTRIBUTE, reply(request, 1).put("message", "Attribute name is empty."));
            return;
        }
        attributes.computeIfAbsent(session.userId, k -> new HashMap<>()).put(key, request.optString("value"));
        session.send(MessageType.CHANGE_ATTRIBUTE, reply(request, 0).put("message", ""));
    }

    /** Tells the user's connections about other users (GET_USER_INFO, sent unasked). */
    public void pushUserInfo(String toUserId, JSONArray users) throws Exception {
        push(toUserId, null, MessageType.GET_USER_INFO, new JSONObject().put("r", 0).put("users", users));
    }

    /** Publishes a topic message to the user's connections (SUBSCRIBE_FROM_SERVER). */
    public void publish(String toUserId, JSONObject message) throws Exception {
        push(toUserId, null, MessageType.SUBSCRIBE_FROM_SERVER, new JSONObject().put("message", message));
    }
}
