/*
 * The replacement server's chat and live chat: users, conversations, messages, queues and chat
 * requests; part of {@link MilatroServer}, for the tests and the example only.
 */
package server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static server.MilatroServer.reply;

import app.net.socket.packet.MessageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import server.MilatroServer.Session;

public class Chat {
    final MilatroServer server;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Conv> convs = new LinkedHashMap<>();
    /** Uploaded files by their URL. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Live-chat portals by their access key, and the chat request each conversation waits on. */
    public final Map<String, Portal> portals = new LinkedHashMap<>();
    public final Map<String, Request> requests = new LinkedHashMap<>();
    /** How long a chat request waits for its agent's answer before it goes to the next agent. */
    public long routeTimeoutMillis = 15000;
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "live chat timeouts");
        t.setDaemon(true);
        return t;
    });
    private long clock;

    public static class User {
        public final String id;
        public String name = "", avatar = "", email = "";
        /** Users this one blocked; their messages in a 1-to-1 conversation are refused. */
        public final Set<String> blocked = new HashSet<>();
        /** Set by preventAddingToGroup: nobody may put this user in a group. */
        public boolean noGroupInvite;

        User(String id) {
            this.id = id;
        }
    }

    /** A user in a conversation. */
    public static class Part {
        public final String user;
        public String role;
        public long received, seen;
        /** Seq up to which this user deleted the conversation; -1 when never deleted. */
        public long hidden = -1;

        Part(String user, String role) {
            this.user = user;
            this.role = role;
        }
    }

    public static class Msg {
        public final String id = UUID.randomUUID().toString();
        public String localDbId, user;
        public long seq, created;
        public int type;
        public JSONObject content;
        /** Revoked for everyone. */
        public boolean deleted;
        /** Users who deleted or revoked it for themselves. */
        public final Set<String> deletedFor = new HashSet<>();
    }

    public static class Conv {
        public final String id = "conv-" + UUID.randomUUID();
        public String localDbId = "", name = "", imageUrl = "", creator, pinMsgId = "";
        public boolean group, distinct, ended;
        public int channelType;
        public long created, lastUpdate, lastTimeNewMsg, seq;
        public final Map<String, Part> parts = new LinkedHashMap<>();
        /** Removed users, whose lists still carry the conversation, without them among its participants. */
        public final Map<String, Part> left = new LinkedHashMap<>();
        public final List<Msg> msgs = new ArrayList<>();

        Msg msg(String id) {
            for (Msg m : msgs) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }
    }

    /** A live-chat profile with its queues, reached by an access key; tickets made through it. */
    public static class Portal {
        public String id = "profile-" + UUID.randomUUID(), portal = "portal-" + UUID.randomUUID(), language = "en", background = "#fff",
                popupAnswerUrl = "", businessHourId = "", hour = "";
        public int projectId = 1, agentMaxServe = 3, channelType = 1;
        public boolean autoCreateTicket, businessHour;
        public final List<Queue> queues = new ArrayList<>();
        public final List<Map<String, String>> tickets = new ArrayList<>();

        public Queue queue(String name, String... agents) {
            Queue q = new Queue(this, name);
            q.agents.addAll(List.of(agents));
            queues.add(q);
            return q;
        }
    }

    /** A queue: its agents in the order chats are offered to them. */
    public static class Queue {
        public final String id = "queue-" + UUID.randomUUID(), name;
        public final Portal portal;
        public final List<String> agents = new ArrayList<>();

        Queue(Portal portal, String name) {
            this.portal = portal;
            this.name = name;
        }
    }

    /** A live chat offered to an agent; from is the agent who transferred it. */
    public static class Request {
        final Conv conv;
        final Queue queue;
        String agent, from;
        final Set<String> asked = new HashSet<>();

        Request(Conv conv, Queue queue) {
            this.conv = conv;
            this.queue = queue;
        }
    }

    Chat(MilatroServer server) {
        this.server = server;
        server.on(MessageType.CHAT_CREATE_CONVERSATION, this::create);
        server.on(MessageType.CHAT_CONVERSATION_LOAD, this::load);
        server.on(MessageType.GET_CONVERSATION, this::get);
        server.on(MessageType.CHAT_CONVERSATION_FOR_USERS, this::forUsers);
        server.on(MessageType.CHAT_UNREAD_CONVERSATION_COUNT, this::unreadCount);
        server.on(MessageType.UPDATE_CONVERSATION, this::update);
        server.on(MessageType.ADD_PARTICIPANTS, this::addParticipants);
        server.on(MessageType.REMOVE_PARTICIPANTS, this::removeParticipants);
        server.on(MessageType.CHAT_SET_ROLE, this::setRole);
        server.on(MessageType.CHAT_DELETE_CONVERSATION, this::deleteConversation);
        server.on(MessageType.END_CHAT, this::endChat);
        server.on(MessageType.CHAT_BLOCK_USER, this::block);
        server.on(MessageType.CHAT_USER_UPDATE_INFO, this::updateUser);
        server.on(MessageType.CHAT_MESSAGE, this::message);
        server.on(MessageType.CHAT_MESSAGE_LOAD, this::loadMessages);
        server.on(MessageType.GET_MESSAGES_INFO, this::messagesById);
        server.on(MessageType.CHAT_MESSAGE_REPORT, this::report);
        server.on(MessageType.CHAT_PIN_MESSAGE, this::pin);
        server.on(MessageType.CHAT_EDIT_MESSAGE, this::edit);
        server.on(MessageType.CHAT_REVOKE_MESSAGE, this::revoke);
        server.on(MessageType.DELETE_MESSAGES, this::deleteMessages);
        server.on(MessageType.CHAT_AGENT_RESPONSE, this::agentResponse);
        server.on(MessageType.CHAT_TRANSFER, this::transfer);
        server.rest("/v1/file/upload", this::upload);
        server.http.createContext("/v1/file/", this::download);
        server.rest("/v1/chatcustomer/getsettingandqueues", this::settings);
        server.rest("/v1/chatcustomer", this::customer);
        server.rest("/v1/chatcustomer/generateticket", this::ticket);
    }

    /** Milliseconds, strictly rising, so that times order the events. */
    long now() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    public User user(String id) {
        return users.computeIfAbsent(id, User::new);
    }

    /** The request's conversation when the session's user takes part in it, else null. */
    Conv conv(Session s, JSONObject req) {
        Conv c = convs.get(req.optString("convId"));
        return c != null && c.parts.containsKey(s.userId) ? c : null;
    }

    static void fail(Session s, JSONObject req, MessageType type, int r, String message) throws Exception {
        s.send(type, reply(req, r).put("message", message).put("convId", req.optString("convId")));
    }

    /** Users of the list whom preventAddingToGroup keeps out of groups. */
    boolean refused(List<String> ids) {
        for (String id : ids) {
            if (user(id).noGroupInvite) {
                return true;
            }
        }
        return false;
    }

    boolean visible(Msg m, Part p) {
        return !m.deleted && !m.deletedFor.contains(p.user) && m.seq > p.hidden;
    }

    Msg last(Conv c, Part p) {
        for (int i = c.msgs.size() - 1; i >= 0; i--) {
            if (visible(c.msgs.get(i), p)) {
                return c.msgs.get(i);
            }
        }
        return null;
    }

    int unread(Conv c, Part p) {
        int n = 0;
        for (Msg m : c.msgs) {
            n += visible(m, p) && m.seq > p.seen && !m.user.equals(p.user) ? 1 : 0;
        }
        return n;
    }

    /** The user's part in the conversation, also after he was removed from it. */
    Part part(Conv c, String userId) {
        return c.parts.getOrDefault(userId, c.left.get(userId));
    }

    /** The user's conversations, leaving out those deleted with no newer message. */
    List<Conv> convsOf(String userId) {
        List<Conv> list = new ArrayList<>();
        for (Conv c : convs.values()) {
            Part p = part(c, userId);
            if (p != null && c.seq > p.hidden) {
                list.add(c);
            }
        }
        return list;
    }

    JSONObject userJson(String id) throws Exception {
        User u = user(id);
        return new JSONObject().put("user", id).put("displayName", u.name).put("avatarUrl", u.avatar);
    }

    JSONArray partsJson(Conv c) throws Exception {
        JSONArray array = new JSONArray();
        for (Part p : c.parts.values()) {
            array.put(userJson(p.user).put("role", p.role).put("lastMsgSeqReceived", p.received).put("lastMsgSeqSeen", p.seen));
        }
        return array;
    }

    JSONObject lastMsgJson(Msg m) throws Exception {
        if (m == null) {
            return new JSONObject();
        }
        boolean whole = m.type == 7 || m.type == 8 || m.type == 14 || m.type == 100;
        return new JSONObject().put("id", m.id).put("seq", m.seq).put("type", m.type).put("user", m.user)
                .put("created", m.created).put("content", whole ? m.content : m.content.optString("content"));
    }

    /** A conversation as the given user sees it. */
    JSONObject convJson(Conv c, String userId) throws Exception {
        Part p = part(c, userId);
        Msg last = last(c, p);
        return new JSONObject().put("convId", c.id).put("localDbId", c.localDbId).put("lastTimeNewMsg", c.lastTimeNewMsg)
                .put("lastMsgType", last == null ? 0 : last.type).put("unread", unread(c, p)).put("lastUpdate", c.lastUpdate)
                .put("created", c.created).put("lastMsg", lastMsgJson(last)).put("creator", c.creator).put("isGroup", c.group)
                .put("isDistinct", c.distinct).put("lastMsgSender", last == null ? "" : last.user).put("convName", c.name)
                .put("participants", partsJson(c)).put("convLastSeq", c.seq).put("lastMsgId", last == null ? "" : last.id)
                .put("lastMsgSeqReceived", p.received).put("pinMsgId", c.pinMsgId).put("channelType", c.channelType)
                .put("ended", c.ended);
    }

    /** Stores a new message: the next seq; the sender has received and seen it. */
    Msg add(Conv c, String from, int type, JSONObject content, String localDbId) {
        Msg m = new Msg();
        m.user = from;
        m.type = type;
        m.content = content;
        m.localDbId = localDbId;
        m.seq = ++c.seq;
        m.created = c.lastUpdate = c.lastTimeNewMsg = now();
        c.msgs.add(m);
        Part p = c.parts.get(from);
        p.received = p.seen = m.seq;
        return m;
    }

    /** Pushes a message to every participant's sessions but the sending one. */
    void deliver(Conv c, Msg m, Session except) throws Exception {
        User u = user(m.user);
        JSONObject push = new JSONObject().put("from", m.user).put("displayName", u.name).put("avatarUrl", u.avatar)
                .put("convId", c.id).put("msgId", m.id).put("createdTime", m.created).put("seq", m.seq).put("type", m.type)
                .put("message", m.content).put("convName", c.name);
        for (String id : c.parts.keySet()) {
            server.push(id, except, MessageType.CHAT_MESSAGE_FROM_SERVER, push);
        }
    }

    /** The content of the notices the server writes itself (types 7 and 8). */
    static JSONObject notice(Conv c, List<String> ids, String by) throws Exception {
        return new JSONObject().put("participants", new JSONArray(ids)).put("creator", by).put("groupName", c.name);
    }

    void create(Session s, JSONObject req) throws Exception {
        JSONArray info = req.optJSONArray("participantsInfo");
        for (int i = 0; info != null && i < info.length(); i++) {
            User u = user(info.getJSONObject(i).getString("userId"));
            u.name = u.name.isEmpty() ? info.getJSONObject(i).optString("display_name") : u.name;
            u.avatar = u.avatar.isEmpty() ? info.getJSONObject(i).optString("avatar_url") : u.avatar;
        }
        Set<String> ids = new LinkedHashSet<>(Collections.singleton(s.userId));
        JSONArray others = req.getJSONArray("participants");
        for (int i = 0; i < others.length(); i++) {
            ids.add(others.getString(i));
        }
        boolean group = req.optBoolean("isGroup"), distinct = req.optBoolean("distinct");
        JSONObject r = reply(req, 0).put("localDbId", req.optString("localDbId")).put("distinct", distinct).put("isGroup", group);
        if (group && refused(new ArrayList<>(ids))) {
            s.send(MessageType.CHAT_CREATE_CONVERSATION, reply(req, 4).put("message", "A participant refuses group invitations."));
            return;
        }
        for (Conv c : convs.values()) {
            if (distinct && c.distinct && c.group == group && c.parts.keySet().equals(ids)) {
                Msg last = last(c, c.parts.get(s.userId));
                s.send(MessageType.CHAT_CREATE_CONVERSATION, r.put("r", 2).put("group", c.id).put("seq", c.seq)
                        .put("lastMsgId", last == null ? "" : last.id).put("lastMsg", lastMsgJson(last))
                        .put("lastMsgType", last == null ? 0 : last.type).put("info", new JSONObject().put("lastUpdate", c.lastUpdate)
                        .put("creator", c.creator).put("created", c.created).put("name", c.name)
                        .put("participants", partsJson(c)).put("isGroup", c.group)));
                return;
            }
        }
        Conv c = new Conv();
        c.localDbId = req.optString("localDbId");
        c.name = req.optString("name");
        c.group = group;
        c.distinct = distinct;
        c.creator = s.userId;
        c.created = now();
        Queue queue = group ? queue(c.name) : null;
        c.channelType = queue == null ? 0 : queue.portal.channelType;
        for (String id : ids) {
            c.parts.put(id, new Part(id, id.equals(s.userId) ? "admin" : "member"));
        }
        convs.put(c.id, c);
        Msg m = add(c, s.userId, 7, notice(c, new ArrayList<>(ids), s.userId), "");
        s.send(MessageType.CHAT_CREATE_CONVERSATION, r.put("convId", c.id).put("lastMsg", lastMsgJson(m))
                .put("lastMsgType", 7).put("lastMsgSender", s.userId).put("participants", partsJson(c)).put("lastUpdate", c.lastUpdate));
        deliver(c, m, s);
        if (queue != null) {
            route(new Request(c, queue));
        }
    }

    void load(Session s, JSONObject req) throws Exception {
        long after = req.optLong("lastUpdateGreater"), before = req.optLong("lastUpdateSmaller", Long.MAX_VALUE);
        List<Conv> list = new ArrayList<>();
        for (Conv c : convsOf(s.userId)) {
            if (c.lastUpdate > after && c.lastUpdate < before && (!c.ended || req.optBoolean("loadAllConversations"))
                    && (!req.optBoolean("unread") || unread(c, part(c, s.userId)) > 0)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Long.compare(b.lastUpdate, a.lastUpdate));
        JSONArray array = new JSONArray();
        for (Conv c : list.subList(0, Math.min(list.size(), req.optInt("limit")))) {
            array.put(convJson(c, s.userId));
        }
        s.send(MessageType.CHAT_CONVERSATION_LOAD, reply(req, 0).put("listConvs", array));
    }

    void get(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, new JSONObject().put("convId", req.optString("convIds")));
        s.send(MessageType.GET_CONVERSATION, c == null ? reply(req, 1)
                : reply(req, 0).put("listConvs", new JSONArray().put(convJson(c, s.userId))));
    }

    void forUsers(Session s, JSONObject req) throws Exception {
        Set<String> ids = new HashSet<>();
        JSONArray users = req.getJSONArray("participants");
        for (int i = 0; i < users.length(); i++) {
            ids.add(users.getString(i));
        }
        JSONArray array = new JSONArray();
        for (Conv c : convsOf(s.userId)) {
            if (!c.group && c.parts.keySet().equals(ids)) {
                array.put(convJson(c, s.userId));
            }
        }
        s.send(MessageType.CHAT_CONVERSATION_FOR_USERS, reply(req, 0).put("conversations", array));
    }

    void unreadCount(Session s, JSONObject req) throws Exception {
        int total = 0;
        for (Conv c : convsOf(s.userId)) {
            total += unread(c, part(c, s.userId)) > 0 ? 1 : 0;
        }
        s.send(MessageType.CHAT_UNREAD_CONVERSATION_COUNT, reply(req, 0).put("total", total));
    }

    void update(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        if (c == null) {
            fail(s, req, MessageType.UPDATE_CONVERSATION, 1, "Conversation not found.");
            return;
        }
        c.name = req.optString("groupName", c.name);
        c.imageUrl = req.optString("imageUrl", c.imageUrl);
        Msg m = add(c, s.userId, 8, notice(c, new ArrayList<>(), s.userId), "");
        s.send(MessageType.UPDATE_CONVERSATION, reply(req, 0));
        deliver(c, m, s);
    }

    void addParticipants(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        List<String> ids = new ArrayList<>();
        JSONArray array = req.getJSONArray("userIds");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getString(i));
        }
        if (c == null || refused(ids)) {
            fail(s, req, MessageType.ADD_PARTICIPANTS, c == null ? 1 : 4, c == null ? "Conversation not found." : "A user refuses group invitations.");
            return;
        }
        JSONArray added = new JSONArray();
        for (String id : ids) {
            c.left.remove(id);
            c.parts.putIfAbsent(id, new Part(id, "member"));
            added.put(userJson(id));
        }
        Msg m = add(c, s.userId, 7, notice(c, ids, s.userId), "");
        s.send(MessageType.ADD_PARTICIPANTS, reply(req, 0).put("convId", c.id).put("added", added));
        deliver(c, m, s);
    }

    void removeParticipants(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        JSONArray ids = req.getJSONArray("userIds");
        boolean others = !(ids.length() == 1 && s.userId.equals(ids.getString(0)));
        if (c == null || others && !"admin".equals(c.parts.get(s.userId).role)) {
            fail(s, req, MessageType.REMOVE_PARTICIPANTS, c == null ? 1 : 3, c == null ? "Conversation not found." : "Only an admin can remove others.");
            return;
        }
        JSONArray removed = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Part p = c.parts.remove(ids.getString(i));
            if (p != null) {
                c.left.put(p.user, p);
                removed.put(userJson(ids.getString(i)));
            }
        }
        c.lastUpdate = now();
        s.send(MessageType.REMOVE_PARTICIPANTS, reply(req, 0).put("convId", c.id).put("removed", removed));
    }

    void setRole(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        Part p = c == null ? null : c.parts.get(req.optString("userId"));
        if (p == null || !"admin".equals(c.parts.get(s.userId).role)) {
            fail(s, req, MessageType.CHAT_SET_ROLE, p == null ? 1 : 3, p == null ? "Not a participant." : "Only an admin can set roles.");
            return;
        }
        p.role = req.getString("role");
        c.lastUpdate = now();
        s.send(MessageType.CHAT_SET_ROLE, reply(req, 0).put("convId", c.id));
    }

    void deleteConversation(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        if (c != null) {
            c.parts.get(s.userId).hidden = req.optLong("seq");
        }
        s.send(MessageType.CHAT_DELETE_CONVERSATION, reply(req, c == null ? 1 : 0).put("convId", req.optString("convId")));
    }

    void endChat(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        if (c == null) {
            fail(s, req, MessageType.END_CHAT, 1, "Conversation not found.");
            return;
        }
        c.ended = true;
        // A notice tells the others' clients, which then fetch the conversation and see it ended.
        Msg m = add(c, s.userId, 100, new JSONObject().put("content", "Chat ended.").put("messageType", 100), "");
        s.send(MessageType.END_CHAT, reply(req, 0).put("convId", c.id));
        deliver(c, m, s);
    }

    void block(Session s, JSONObject req) throws Exception {
        String blocked = req.optString("blockUser", null), invite = req.optString("block_group_invite", null);
        if (blocked != null) {
            user(s.userId).blocked.add(blocked);
        }
        if (s.userId.equals(invite)) {
            user(s.userId).noGroupInvite = true;
        }
        s.send(MessageType.CHAT_BLOCK_USER, reply(req, blocked != null || s.userId.equals(invite) ? 0 : 1));
    }

    void updateUser(Session s, JSONObject req) throws Exception {
        User u = user(s.userId);
        u.name = req.optString("display_name", u.name);
        u.avatar = req.optString("avatar_url", u.avatar);
        u.email = req.optString("email", u.email);
        s.send(MessageType.CHAT_USER_UPDATE_INFO, reply(req, 0));
    }

    JSONObject msgJson(Msg m) throws Exception {
        return new JSONObject().put("id", m.id).put("localDbId", m.localDbId).put("created", m.created).put("user", m.user)
                .put("seq", m.seq).put("type", m.type).put("content", m.content);
    }

    void message(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        boolean blocked = false;
        for (String id : c == null || c.group ? new HashSet<String>() : c.parts.keySet()) {
            blocked |= user(id).blocked.contains(s.userId);
        }
        if (c == null || blocked) {
            s.send(MessageType.CHAT_MESSAGE, reply(req, c == null ? 1 : 5));
            return;
        }
        int type = req.getInt("type");
        JSONObject content = req.getJSONObject("message");
        JSONObject media = content.optJSONObject(type == 2 ? "photo" : "video");
        if (media != null && !media.has("thumbnail")) {
            media.put("thumbnail", "");
        }
        Msg m = add(c, s.userId, type, content, req.optString("localDbId"));
        s.send(MessageType.CHAT_MESSAGE, reply(req, 0).put("convId", c.id).put("localDbId", m.localDbId)
                .put("msgId", m.id).put("seq", m.seq).put("created", m.created));
        deliver(c, m, s);
    }

    void loadMessages(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        if (c == null) {
            s.send(MessageType.CHAT_MESSAGE_LOAD, reply(req, 1));
            return;
        }
        Part p = c.parts.get(s.userId);
        long after = req.optLong("seqGreater"), before = req.optLong("seqSmaller", Long.MAX_VALUE);
        List<Msg> list = new ArrayList<>();
        for (Msg m : c.msgs) {
            if (m.seq > after && m.seq < before && (visible(m, p) || req.optInt("loadDeletedMessage") == 1 && m.seq > p.hidden)) {
                list.add(m);
            }
        }
        if ("DESC".equals(req.optString("sort"))) {
            Collections.reverse(list);
        }
        JSONArray msgs = new JSONArray();
        for (Msg m : list.subList(0, Math.min(list.size(), req.optInt("limit")))) {
            msgs.put(msgJson(m));
        }
        s.send(MessageType.CHAT_MESSAGE_LOAD, reply(req, 0).put("convId", c.id).put("msgs", msgs));
    }

    void messagesById(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        JSONArray msgs = new JSONArray();
        for (String id : c == null ? new String[0] : req.optString("msgIds").split(",")) {
            Msg m = c.msg(id);
            if (m != null && visible(m, c.parts.get(s.userId))) {
                msgs.put(msgJson(m));
            }
        }
        s.send(MessageType.GET_MESSAGES_INFO, reply(req, c == null ? 1 : 0).put("convId", req.optString("convId")).put("msgs", msgs));
    }

    /** Delivery (status 1) and read (status 2) reports; told to the other users of the conversation. */
    void report(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        long seq = req.optLong("lastMsgSeq");
        if (c == null || seq > c.seq) {
            s.send(MessageType.CHAT_MESSAGE_REPORT, reply(req, 1));
            return;
        }
        Part p = c.parts.get(s.userId);
        int status = req.optInt("status");
        p.seen = status == 2 ? Math.max(p.seen, seq) : p.seen;
        p.received = Math.max(p.received, Math.max(p.seen, seq));
        s.send(MessageType.CHAT_MESSAGE_REPORT, reply(req, 0));
        JSONObject push = new JSONObject().put("convId", c.id).put("status", status).put("lastMsgSeq", seq).put("from", s.userId);
        for (String id : c.parts.keySet()) {
            if (!id.equals(s.userId)) {
                server.push(id, null, MessageType.CHAT_MESSAGE_REPORT_FROM_SERVER, push);
            }
        }
    }

    /** The request's message, sent to the other sessions of the conversation's users as the push. */
    Msg target(Session s, JSONObject req, MessageType type, JSONObject failure) throws Exception {
        Conv c = conv(s, req);
        Msg m = c == null ? null : c.msg(req.optString("msgId"));
        if (m == null) {
            s.send(type, failure.put("r", 1).put("message", "Message not found."));
        }
        return m;
    }

    void pin(Session s, JSONObject req) throws Exception {
        boolean isPin = req.optBoolean("isPin");
        Msg m = target(s, req, MessageType.CHAT_PIN_MESSAGE, reply(req, 1).put("isPin", isPin));
        if (m != null) {
            Conv c = conv(s, req);
            c.pinMsgId = isPin ? m.id : "";
            c.lastUpdate = now();
            s.send(MessageType.CHAT_PIN_MESSAGE, reply(req, 0).put("isPin", isPin));
            pushAll(c, s, MessageType.CHAT_PIN_MESSAGE_FROM_SERVER, new JSONObject().put("convId", c.id).put("msgId", m.id).put("isPin", isPin));
        }
    }

    void edit(Session s, JSONObject req) throws Exception {
        Msg m = target(s, req, MessageType.CHAT_EDIT_MESSAGE, reply(req, 1));
        if (m != null && !m.user.equals(s.userId)) {
            s.send(MessageType.CHAT_EDIT_MESSAGE, reply(req, 3).put("message", "Only the author can edit a message."));
        } else if (m != null) {
            String text = req.getJSONObject("newContent").getString("content");
            m.content.put("content", text).put("text", text);
            s.send(MessageType.CHAT_EDIT_MESSAGE, reply(req, 0));
            pushAll(conv(s, req), s, MessageType.CHAT_EDIT_MESSAGE_FROM_SERVER, new JSONObject().put("convId", req.getString("convId"))
                    .put("msgId", m.id).put("newContent", req.getJSONObject("newContent")));
        }
    }

    /** Revokes for this user (delete 0) or, for the author, for everyone (delete 1). */
    void revoke(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        JSONArray ids = req.getJSONArray("msgIds");
        boolean all = req.optInt("delete") == 1;
        for (int i = 0; c != null && i < ids.length(); i++) {
            Msg m = c.msg(ids.getString(i));
            if (m == null || all && !m.user.equals(s.userId)) {
                fail(s, req, MessageType.CHAT_REVOKE_MESSAGE, m == null ? 1 : 3, m == null ? "Message not found." : "Only the author can revoke a message for everyone.");
                return;
            }
        }
        if (c == null) {
            fail(s, req, MessageType.CHAT_REVOKE_MESSAGE, 1, "Conversation not found.");
            return;
        }
        for (int i = 0; i < ids.length(); i++) {
            Msg m = c.msg(ids.getString(i));
            m.deleted |= all;
            m.deletedFor.add(s.userId);
        }
        s.send(MessageType.CHAT_REVOKE_MESSAGE, reply(req, 0).put("convId", c.id).put("msgIds", ids));
        if (all) {
            pushAll(c, s, MessageType.CHAT_REVOKE_MESSAGE_FROM_SERVER, new JSONObject().put("convId", c.id).put("msgIds", ids));
        }
    }

    void deleteMessages(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        JSONArray ids = req.getJSONArray("messageIds");
        if (c == null) {
            fail(s, req, MessageType.DELETE_MESSAGES, 1, "Conversation not found.");
            return;
        }
        for (int i = 0; i < ids.length(); i++) {
            Msg m = c.msg(ids.getString(i));
            if (m != null) {
                m.deletedFor.add(s.userId);
            }
        }
        s.send(MessageType.DELETE_MESSAGES, reply(req, 0).put("convId", c.id).put("messageIds", ids));
    }

    void pushAll(Conv c, Session except, MessageType type, JSONObject json) {
        for (String id : c.parts.keySet()) {
            server.push(id, except, type, json);
        }
    }

    /** POST /v1/file/upload: keeps each multipart file part and answers with its URL. */
    JSONObject upload(HttpExchange exchange, Map<String, String> query) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH");
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type);
        if (auth == null || auth.isEmpty() || !boundary.find()) {
            return new JSONObject().put("r", 1).put("msg", "Not a signed multipart upload.");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1), url = null;
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && name.find()) {
                synchronized (server) {
                    url = server.baseUrl() + "/v1/file/" + (files.size() + 1) + "/" + name.group(1);
                    files.put(url, part.substring(start + 4, part.length() - 2).getBytes(ISO_8859_1));
                }
            }
        }
        return url == null ? new JSONObject().put("r", 2).put("msg", "No file part.") : new JSONObject().put("r", 0).put("filename", url);
    }

    /** GET /v1/file/<n>/<name>: the bytes uploaded under that URL. */
    void download(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (server) {
            body = files.get(server.baseUrl() + exchange.getRequestURI().getPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    Queue queue(String id) {
        for (Portal p : portals.values()) {
            for (Queue q : p.queues) {
                if (q.id.equals(id)) {
                    return q;
                }
            }
        }
        return null;
    }

    /** Offers the chat to the first connected agent of its queue not yet asked; with none it waits unrouted. */
    void route(Request q) throws Exception {
        requests.remove(q.conv.id);
        for (String agent : q.queue.agents) {
            if (!q.asked.contains(agent) && !server.of(agent).isEmpty()) {
                q.agent = agent;
                offer(q, MessageType.CHAT_ROUTE_TO_AGENT);
                return;
            }
        }
    }

    /** Pushes the request to its agent; unanswered in time, it is withdrawn and routed on. */
    void offer(Request q, MessageType type) throws Exception {
        String agent = q.agent;
        q.asked.add(agent);
        requests.put(q.conv.id, q);
        User customer = user(q.conv.creator);
        server.push(agent, null, type, new JSONObject().put("convId", q.conv.id).put("customerId", customer.id)
                .put("customerName", customer.name).put("channelType", q.conv.channelType).put("from", q.from));
        TIMER.schedule(() -> {
            synchronized (server) {
                if (requests.get(q.conv.id) == q && agent.equals(q.agent)) {
                    server.push(agent, null, MessageType.TIMEOUT_ROUTE_TO_AGENT, new JSONObject().put("convId", q.conv.id));
                    route(q);
                }
            }
            return null;
        }, routeTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** An agent accepts (joins the conversation) or rejects (the chat goes to the next agent) its request. */
    void agentResponse(Session s, JSONObject req) throws Exception {
        Request q = requests.get(req.optString("convId"));
        boolean answer = req.optBoolean("answer");
        if (q == null || !s.userId.equals(q.agent)) {
            s.send(MessageType.CHAT_AGENT_RESPONSE, reply(req, 1).put("answer", answer).put("message", "No such chat request."));
            return;
        }
        s.send(MessageType.CHAT_AGENT_RESPONSE, reply(req, 0).put("answer", answer).put("convId", q.conv.id));
        if (!answer) {
            route(q);
            return;
        }
        requests.remove(q.conv.id);
        q.conv.parts.put(s.userId, new Part(s.userId, "member"));
        deliver(q.conv, add(q.conv, s.userId, 7, notice(q.conv, List.of(s.userId), s.userId), ""), s);
    }

    /** An agent hands a live chat to another connected agent and leaves it. */
    void transfer(Session s, JSONObject req) throws Exception {
        Conv c = conv(s, req);
        String to = req.optString("toUserId");
        if (c == null || queue(c.name) == null || server.of(to).isEmpty()) {
            fail(s, req, MessageType.CHAT_TRANSFER, c == null || queue(c.name) == null ? 1 : 2,
                    c == null || queue(c.name) == null ? "Not a live chat of yours." : "The agent is not connected.");
            return;
        }
        c.parts.remove(s.userId);
        Request q = new Request(c, queue(c.name));
        q.agent = to;
        q.from = s.userId;
        s.send(MessageType.CHAT_TRANSFER, reply(req, 0).put("convId", c.id));
        offer(q, MessageType.CHAT_TRANSFER_FROM_SERVER);
    }

    Portal portal(Map<String, String> query) throws Exception {
        Portal p = portals.get(query.get("key"));
        if (p == null) {
            throw new Exception("Unknown access key.");
        }
        return p;
    }

    /** GET /v1/chatcustomer/getsettingandqueues?key=: the portal's chat profile and queues. */
    JSONObject settings(HttpExchange exchange, Map<String, String> query) throws Exception {
        synchronized (server) {
            Portal p = portal(query);
            JSONArray queues = new JSONArray();
            for (Queue q : p.queues) {
                queues.put(new JSONObject().put("id", q.id).put("name", q.name));
            }
            return new JSONObject().put("r", 0).put("queues", queues).put("chatProfile", new JSONObject().put("id", p.id)
                    .put("portal", p.portal).put("project_id", p.projectId).put("language", p.language).put("background", p.background)
                    .put("auto_create_ticket", p.autoCreateTicket ? 1 : 0).put("popup_answer_url", p.popupAnswerUrl)
                    .put("agent_max_serve", p.agentMaxServe).put("enabled", p.businessHour ? 1 : 0)
                    .put("business_hour_id", p.businessHourId).put("hour", p.hour));
        }
    }

    /** GET /v1/chatcustomer?key=&username=&email=&userId=: the customer, and a token for connecting as them. */
    JSONObject customer(HttpExchange exchange, Map<String, String> query) throws Exception {
        synchronized (server) {
            portal(query);
            User u = user(query.get("userId"));
            u.name = query.get("username");
            u.email = query.get("email");
            return new JSONObject().put("r", 0).put("access_token", MilatroServer.token(u.id));
        }
    }

    /** GET /v1/chatcustomer/generateticket?key=&username=&email=&userId=&note=: records the ticket. */
    JSONObject ticket(HttpExchange exchange, Map<String, String> query) throws Exception {
        synchronized (server) {
            portal(query).tickets.add(query);
            return new JSONObject().put("r", 0);
        }
    }
}
