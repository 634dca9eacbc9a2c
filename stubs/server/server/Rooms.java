/*
 * The replacement server's video rooms and the room-based calls they carry: participants, tracks and
 * their connections; part of {@link MilatroServer}, for the tests and the example only. It answers
 * like a forwarding media server: every published track and every subscription is a connection
 * between one client and this server; the client offers, the server answers and sends its own
 * loopback candidates.
 */
package server;

import app.net.socket.packet.MessageType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rooms {
    final MilatroServer server;
    public final Map<String, Room> rooms = new HashMap<>();
    /** Every open connection, by its serverPcId. */
    public final Map<String, Connection> connections = new HashMap<>();
    /** The room-backed calls (MilatroCall2), by callId. */
    public final Map<String, Call> calls = new HashMap<>();
    private int ids;

    public static class Room {
        public final String id;
        public boolean record;
        public final List<Member> members = new ArrayList<>();
        public final Map<String, Track> tracks = new LinkedHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    /** One connection (session) of a user in a room, with the permissions its token gave. */
    public static class Member {
        public final MilatroServer.Session session;
        public final boolean control;
        public final boolean publish;
        public final boolean subscribe;

        Member(MilatroServer.Session session, JSONObject claims) {
            this.session = session;
            control = claims.optBoolean("control", true);
            publish = claims.optBoolean("publish", true);
            subscribe = claims.optBoolean("subscribe", true);
        }
    }

    public static class Track {
        public final String id;
        public final Member publisher;
        public final boolean audio;
        public final boolean video;
        public final boolean screen;
        public Connection connection;
        public final List<Connection> subscribers = new ArrayList<>();

        Track(String id, Member publisher, JSONObject request) {
            this.id = id;
            this.publisher = publisher;
            audio = request.optBoolean("audio");
            video = request.optBoolean("video");
            screen = request.optBoolean("screen");
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("serverId", id).put("audio", audio).put("video", video).put("screen", screen)
                    .put("isPlayer", false).put("userPublish", publisher.session.userId);
        }
    }

    /** A peer connection between a client and the server: the publisher's of a track, or one subscriber's. */
    public static class Connection {
        public final String id;
        public final int number;
        public final Room room;
        public final Track track;
        public final Member member;
        public final String localPcId;
        public String offer;
        public String answer;
        public final List<JSONObject> candidates = new ArrayList<>();

        Connection(int number, Room room, Track track, Member member, String localPcId) {
            this.id = "pc" + number;
            this.number = number;
            this.room = room;
            this.track = track;
            this.member = member;
            this.localPcId = localPcId;
        }

        boolean publisher() {
            return track.connection == this;
        }
    }

    /** A room-backed call: its room, the caller's connection and, once answered, the callee's answering one. */
    public static class Call {
        public final String id;
        public final String roomId;
        public final MilatroServer.Session caller;
        public final String callee;
        public MilatroServer.Session answered;

        Call(String id, String roomId, MilatroServer.Session caller, String callee) {
            this.id = id;
            this.roomId = roomId;
            this.caller = caller;
            this.callee = callee;
        }
    }

    Rooms(MilatroServer server) {
        this.server = server;
        server.on(MessageType.VIDEO_ENDPOINT_JOIN_ROOM, this::join);
        server.on(MessageType.VIDEO_PUBLISH_TRACK, this::publish);
        server.on(MessageType.VIDEO_SUBSCRIBE_TRACK, this::subscribe);
        server.on(MessageType.VIDEO_UNPUBLISH_TRACK, this::unpublish);
        server.on(MessageType.VIDEO_ENDPOINT_SDP, this::sdp);
        server.on(MessageType.VIDEO_ENDPOINT_CANDIDATE, this::candidate);
        server.on(MessageType.VIDEO_LEFT_ROOM, this::leave);
        server.on(MessageType.VIDEO_ROOM_SEND_MSG, this::message);
        server.on(MessageType.VIDEO_ROOM_MAKE_CALL, this::makeCall);
        server.on(MessageType.VIDEO_ROOM_CALL_STATE, this::callState);
        server.on(MessageType.VIDEO_ROOM_END_CALL, this::endCall);
    }

    /** A room token: a JWT whose payload holds roomId, exp and any permission claims (publish, subscribe, control); not signed. */
    public static String token(String roomId, JSONObject claims) {
        try {
            return MilatroServer.jwt(new JSONObject(claims.toString()).put("roomId", roomId).put("exp", System.currentTimeMillis() / 1000 + 3600).toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String token(String roomId) {
        return token(roomId, new JSONObject());
    }

    /** The token's claims, or null when it is not a valid, unexpired room token. */
    static JSONObject claims(String token) {
        // Only three things are checked: that the token has three dot-separated parts, that the
        // payload holds roomId, and that exp is still in the future. The third part, which in a
        // JWT carries the signature, is never read, so any token with a readable payload is
        // accepted as a room token.
        String[] parts = token.split("\\.");
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return parts.length == 3 && claims.has("roomId") && claims.optLong("exp") * 1000 > System.currentTimeMillis() ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The room of that id, made when first asked for (also by the room-backed calls). */
    public Room room(String roomId) {
        return rooms.computeIfAbsent(roomId, Room::new);
    }

    static Member member(Room room, MilatroServer.Session session) {
        for (Member member : room == null ? new ArrayList<Member>() : room.members) {
            if (member.session == session) {
                return member;
            }
        }
        return null;
    }

    static boolean hasUser(Room room, String userId) {
        for (Member member : room.members) {
            if (member.session.userId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** Sends to every member of the room but the given one. */
    static void others(Room room, Member except, MessageType type, JSONObject json) {
        for (Member member : room.members) {
            if (member != except) {
                member.session.send(type, json);
            }
        }
    }

    static JSONObject user(String userId) throws Exception {
        return new JSONObject().put("userId", userId);
    }

    void join(MilatroServer.Session session, JSONObject request) throws Exception {
        JSONObject claims = claims(request.optString("roomToken", ""));
        if (claims == null) {
            session.send(MessageType.VIDEO_ENDPOINT_JOIN_ROOM, MilatroServer.reply(request, 1));
            return;
        }
        Room room = room(claims.getString("roomId"));
        Member member = new Member(session, claims);
        boolean newUser = !hasUser(room, session.userId);
        JSONArray users = new JSONArray();
        JSONArray tracks = new JSONArray();
        List<String> listed = new ArrayList<>();
        for (Member other : room.members) {
            if (!other.session.userId.equals(session.userId) && !listed.contains(other.session.userId)) {
                listed.add(other.session.userId);
                users.put(user(other.session.userId));
            }
        }
        for (Track track : room.tracks.values()) {
            tracks.put(track.toJson());
        }
        room.members.add(member);
        session.send(MessageType.VIDEO_ENDPOINT_JOIN_ROOM, MilatroServer.reply(request, 0).put("roomId", room.id)
                .put("permissionControlRoom", member.control).put("permissionPublish", member.publish)
                .put("permissionSubscribe", member.subscribe).put("record", room.record).put("users", users).put("tracks", tracks));
        if (newUser) {
            others(room, member, MessageType.VIDEO_ROOM_JOINED_FROM_SERVER, new JSONObject().put("roomId", room.id).put("user", user(session.userId)));
        }
    }

    void publish(MilatroServer.Session session, JSONObject request) throws Exception {
        Room room = rooms.get(request.optString("roomId"));
        Member member = member(room, session);
        if (member == null || !member.publish) {
            session.send(MessageType.VIDEO_PUBLISH_TRACK, MilatroServer.reply(request, member == null ? 1 : 2)
                    .put("message", member == null ? "Not in the room" : "No permission to publish"));
            return;
        }
        Track track = new Track("t" + ++ids, member, request);
        track.connection = open(room, track, member, request.getString("localPcId"));
        room.tracks.put(track.id, track);
        session.send(MessageType.VIDEO_PUBLISH_TRACK, MilatroServer.reply(request, 0).put("serverTrackId", track.id)
                .put("roomId", room.id).put("serverPcId", track.connection.id));
        others(room, member, MessageType.VIDEO_TRACK_ADDED_FROM_SERVER, new JSONObject().put("roomId", room.id).put("track", track.toJson()));
    }

    Connection open(Room room, Track track, Member member, String localPcId) {
        Connection connection = new Connection(++ids, room, track, member, localPcId);
        connections.put(connection.id, connection);
        return connection;
    }

    void subscribe(MilatroServer.Session session, JSONObject request) throws Exception {
        Room room = rooms.get(request.optString("roomId"));
        Member member = member(room, session);
        Track track = member == null ? null : room.tracks.get(request.optString("subscribeTrackId"));
        if (track == null || !member.subscribe) {
            session.send(MessageType.VIDEO_SUBSCRIBE_TRACK, MilatroServer.reply(request, track == null ? 1 : 2)
                    .put("message", track == null ? "No such track in the room" : "No permission to subscribe"));
            return;
        }
        Connection connection = open(room, track, member, request.getString("localPcId"));
        track.subscribers.add(connection);
        session.send(MessageType.VIDEO_SUBSCRIBE_TRACK, MilatroServer.reply(request, 0).put("serverTrackId", track.id)
                .put("serverPcId", connection.id).put("roomId", room.id));
    }

    /** Unpublishes a track, or with serverPcId ends that subscription only. */
    void unpublish(MilatroServer.Session session, JSONObject request) throws Exception {
        Room room = rooms.get(request.optString("roomId"));
        Member member = member(room, session);
        Track track = member == null ? null : room.tracks.get(request.optString("serverTrackId"));
        Connection subscription = connections.get(request.optString("serverPcId"));
        boolean ok = track != null && (request.has("serverPcId")
                ? subscription != null && subscription.member == member && track.subscribers.remove(subscription)
                : track.publisher == member);
        if (!ok) {
            session.send(MessageType.VIDEO_UNPUBLISH_TRACK, MilatroServer.reply(request, 1).put("message", "No such track or subscription"));
            return;
        }
        if (request.has("serverPcId")) {
            connections.remove(subscription.id);
        } else {
            remove(track);
        }
        session.send(MessageType.VIDEO_UNPUBLISH_TRACK, MilatroServer.reply(request, 0));
    }

    /** Closes a track's connections and tells the other members it is gone. */
    void remove(Track track) throws Exception {
        Room room = track.connection.room;
        room.tracks.remove(track.id);
        connections.remove(track.connection.id);
        for (Connection subscriber : track.subscribers) {
            connections.remove(subscriber.id);
        }
        others(room, track.publisher, MessageType.VIDEO_TRACK_REMOVED_FROM_SERVER,
                new JSONObject().put("roomId", room.id).put("track", new JSONObject().put("serverId", track.id)));
    }

    /** The client's offer: a publisher's is answered at once; a subscriber's once its track's publisher has offered. */
    void sdp(MilatroServer.Session session, JSONObject request) throws Exception {
        Connection connection = connections.get(request.optString("serverPcId"));
        if (connection == null || connection.member.session != session) {
            return;
        }
        connection.offer = request.getJSONObject("data").getString("sdp");
        if (connection.publisher()) {
            answer(connection, null);
            for (Connection subscriber : connection.track.subscribers) {
                if (subscriber.offer != null && subscriber.answer == null) {
                    answer(subscriber, connection.offer);
                }
            }
        } else if (connection.track.connection.offer != null) {
            answer(connection, connection.track.connection.offer);
        }
    }

    void candidate(MilatroServer.Session session, JSONObject request) throws Exception {
        Connection connection = connections.get(request.optString("serverPcId"));
        if (connection != null && connection.member.session == session) {
            // The client's ICE candidate is only stored on the connection and is not used for
            // anything else here. The server never tries to connect to it, and the exchange
            // carries no real media.
            connection.candidates.add(request.getJSONObject("data"));
        }
    }

    /**
     * Answers the connection's offer section by section. On a publisher's connection the server receives what is offered; on a
     * subscriber's it sends, in each section the subscriber asked to receive, the media the publisher offered of that kind.
     */
    void answer(Connection connection, String published) throws Exception {
        List<Section> offered = parse(connection.offer);
        List<Section> source = published == null ? new ArrayList<Section>() : parse(published);
        // Each answer built here holds only the session header, the BUNDLE group, and per section
        // the copied m= line, a null c= address, the mid, the direction and any a=msid lines. Real
        // WebRTC answers must also carry a=ice-ufrag, a=ice-pwd and a=fingerprint, and they name
        // their codecs with a=rtpmap. A standard peer connection would therefore refuse this
        // answer, where a real forwarding server's answer would be accepted.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + connection.number + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        StringBuilder media = new StringBuilder();
        for (Section section : offered) {
            bundle.append(' ').append(section.mid);
            List<String> msids = new ArrayList<>();
            for (Section from : source) {
                if (from.kind.equals(section.kind) && from.sends()) {
                    msids.addAll(from.msids);
                }
            }
            String direction = published == null ? (section.sends() ? "recvonly" : "inactive")
                    : (section.receives() && !msids.isEmpty() ? "sendonly" : "inactive");
            media.append(section.mline).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(section.mid).append("\r\na=").append(direction).append("\r\n");
            for (String msid : direction.equals("sendonly") ? msids : new ArrayList<String>()) {
                media.append(msid).append("\r\n");
            }
        }
        connection.answer = sdp.append(offered.isEmpty() ? "" : bundle + "\r\n").append(media).toString();
        Room room = connection.room;
        connection.member.session.send(MessageType.VIDEO_ENDPOINT_SDP_FROM_SERVER, new JSONObject().put("localTrackId", connection.localPcId)
                .put("roomId", room.id).put("serverPeerConnectionId", connection.id)
                .put("data", new JSONObject().put("type", "answer").put("sdp", connection.answer)));
        for (int i = 0; i < offered.size(); i++) {
            JSONObject candidate = new JSONObject().put("sdpMid", offered.get(i).mid).put("sdpMLineIndex", i)
                    .put("candidate", "candidate:1 1 udp 2130706431 127.0.0.1 " + (40000 + connection.number * 4 + i) + " typ host");
            connection.member.session.send(MessageType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, new JSONObject()
                    .put("localTrackId", connection.localPcId).put("roomId", room.id).put("data", candidate.toString()));
        }
    }

    /** One m= section of an SDP: its m= line, kind, mid, direction and a=msid lines. */
    static class Section {
        String mline;
        String kind;
        String mid;
        String direction = "sendrecv";
        final List<String> msids = new ArrayList<>();

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            Section last = sections.isEmpty() ? null : sections.get(sections.size() - 1);
            if (line.startsWith("m=")) {
                Section section = new Section();
                section.mline = line;
                section.kind = line.substring(2).split(" ")[0];
                section.mid = section.kind;
                sections.add(section);
            } else if (last != null && line.startsWith("a=mid:")) {
                last.mid = line.substring(6);
            } else if (last != null && line.startsWith("a=msid:")) {
                last.msids.add(line);
            } else if (last != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                last.direction = line.substring(2);
            }
        }
        return sections;
    }

    void leave(MilatroServer.Session session, JSONObject request) throws Exception {
        Room room = rooms.get(request.optString("roomId"));
        Member member = member(room, session);
        if (member == null) {
            session.send(MessageType.VIDEO_LEFT_ROOM, MilatroServer.reply(request, 1).put("message", "Not in the room"));
            return;
        }
        for (Member each : new ArrayList<>(room.members)) {
            if (each == member || request.optBoolean("allMilatroClient") && each.session.userId.equals(session.userId)) {
                leave(room, each);
            }
        }
        session.send(MessageType.VIDEO_LEFT_ROOM, MilatroServer.reply(request, 0).put("roomId", room.id));
    }

    /**
     * Takes the member out of the room: its tracks are removed and its subscriptions closed; the others are told once the user has no
     * connection left in the room. Also for the room-backed calls.
     */
    public void leave(Room room, Member member) throws Exception {
        room.members.remove(member);
        for (Track track : new ArrayList<>(room.tracks.values())) {
            if (track.publisher == member) {
                remove(track);
            }
            for (Connection subscriber : new ArrayList<>(track.subscribers)) {
                if (subscriber.member == member) {
                    track.subscribers.remove(subscriber);
                    connections.remove(subscriber.id);
                }
            }
        }
        if (!hasUser(room, member.session.userId)) {
            others(room, null, MessageType.VIDEO_ROOM_LEFT_FROM_SERVER, new JSONObject().put("roomId", room.id).put("user", user(member.session.userId)));
        }
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    /** A closed connection leaves every room it was in. */
    void closed(MilatroServer.Session session) {
        for (Room room : new ArrayList<>(rooms.values())) {
            Member member = member(room, session);
            try {
                if (member != null) {
                    leave(room, member);
                }
            } catch (Exception e) {
                // a member whose events cannot be built is left as it is
            }
        }
    }

    void message(MilatroServer.Session session, JSONObject request) throws Exception {
        Room room = rooms.get(request.optString("roomId"));
        Member member = member(room, session);
        if (member == null) {
            session.send(MessageType.VIDEO_ROOM_SEND_MSG, MilatroServer.reply(request, 1).put("message", "Not in the room"));
        } else {
            session.send(MessageType.VIDEO_ROOM_SEND_MSG, MilatroServer.reply(request, 0));
            others(room, member, MessageType.VIDEO_ROOM_MSG_FROM_SERVER, new JSONObject().put("roomId", room.id)
                    .put("msg", request.getJSONObject("msg")).put("fromUser", user(session.userId)));
        }
    }

    /** A new call in a new room: the caller gets the room's token, and every device of the callee an invite with its own. */
    void makeCall(MilatroServer.Session session, JSONObject request) throws Exception {
        String callee = request.getString("toNumber");
        if (server.of(callee).isEmpty()) {
            session.send(MessageType.VIDEO_ROOM_MAKE_CALL, MilatroServer.reply(request, 1).put("message", "The callee is not connected"));
            return;
        }
        Call call = new Call("call" + ++ids, room("room" + ++ids).id, session, callee);
        calls.put(call.id, call);
        session.send(MessageType.VIDEO_ROOM_MAKE_CALL, MilatroServer.reply(request, 0).put("callId", call.id).put("roomId", call.roomId)
                .put("roomToken", token(call.roomId)));
        server.push(callee, null, MessageType.VIDEO_ROOM_CALL_INVITE, new JSONObject().put("callId", call.id)
                .put("fromNumber", request.getString("fromNumber")).put("toNumber", callee).put("video", request.optBoolean("video"))
                .put("roomId", call.roomId).put("roomToken", token(call.roomId)).put("fromAlias", session.userId).put("toAlias", callee)
                .put("customDataFromYourServer", request.optString("custom", null)));
    }

    /** The callee's ringing (180), answer (200) or rejection (486), passed to the caller; an answer or rejection also to its other devices. */
    void callState(MilatroServer.Session session, JSONObject request) throws Exception {
        Call call = calls.get(request.optString("callId"));
        int code = request.optInt("code");
        boolean ok = call != null && session.userId.equals(call.callee) && (call.answered == null || code != 200);
        session.send(MessageType.VIDEO_ROOM_CALL_STATE, MilatroServer.reply(request, call == null ? 1 : ok ? 0 : 2));
        if (!ok) {
            return;
        }
        call.caller.send(MessageType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, new JSONObject().put("callId", call.id).put("code", code));
        if (code == 200 || code == 486) {
            server.push(call.callee, session, MessageType.MSG_FROM_OTHER_DEVICE, new JSONObject().put("type", "CALL2_STATE")
                    .put("data", new JSONObject().put("callId", call.id).put("code", code)));
        }
        if (code == 200) {
            call.answered = session;
        } else if (code == 486) {
            end(call);
        }
    }

    /** A hang-up: before the answer the callee's devices are cancelled, after it the other party is told. */
    void endCall(MilatroServer.Session session, JSONObject request) throws Exception {
        Call call = calls.get(request.optString("callId"));
        if (call == null || session != call.caller && session != call.answered) {
            return;
        }
        JSONObject json = new JSONObject().put("callId", call.id);
        if (call.answered == null) {
            server.push(call.callee, null, MessageType.VIDEO_ROOM_CALL_INVITE_CANCEL, json);
        } else {
            (session == call.caller ? call.answered : call.caller).send(MessageType.VIDEO_ROOM_END_CALL_FROM_SERVER, json);
        }
        end(call);
    }

    /** The call is over: its room is emptied (the clients do not leave it themselves) and dropped. */
    void end(Call call) throws Exception {
        calls.remove(call.id);
        Room room = room(call.roomId);
        for (Member member : new ArrayList<>(room.members)) {
            leave(room, member);
        }
        rooms.remove(room.id);
    }
}
