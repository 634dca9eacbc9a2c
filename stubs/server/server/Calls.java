/*
 * The replacement server's one-to-one calls, and the phone network a call to a number reaches; part
 * of {@link MilatroServer}, for the tests and the example only.
 */
package server;

import app.net.socket.packet.MessageType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import server.MilatroServer.Session;

public class Calls {
    final MilatroServer server;
    /** Calls in progress by callId; a call leaves this map when it ends. */
    public final Map<String, Call> calls = new LinkedHashMap<>();
    /** Bodies posted to /v1/calltracelog, each with the X-MILATRO-AUTH token under "token". */
    public final List<JSONObject> traceLogs = new CopyOnWriteArrayList<>();

    /** A one-to-one call: the caller's device and the callee's devices; a callee number no user is connected as is a phone. */
    public static class Call {
        public final String id;
        public final Session caller;
        public final String callee;
        /** The callee's devices that were offered the call; empty for a phone call. */
        public final List<Session> devices;
        public Session answered;
        public boolean phone, held, phoneAnswered;
        public final List<String> dtmf = new ArrayList<>();
        public JSONObject transfer;

        Call(String id, Session caller, String callee, List<Session> devices) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.devices = devices;
            this.phone = devices.isEmpty();
        }

        /** The devices that hear from the sender: the caller hears the callee's devices and the other way round. */
        List<Session> others(Session sender) {
            List<Session> list = new ArrayList<>();
            if (sender != caller) {
                list.add(caller);
            } else if (answered != null) {
                list.add(answered);
            } else {
                list.addAll(devices);
            }
            return list;
        }
    }

    Calls(MilatroServer server) {
        this.server = server;
        server.on(MessageType.CALL_START, this::start);
        server.on(MessageType.CALL_SDP_CANDIDATE, this::signal);
        server.on(MessageType.CALL_STATE, this::state);
        server.on(MessageType.CALL_STOP, this::stop);
        server.on(MessageType.CALL_DTMF, this::dtmf);
        server.on(MessageType.CALL_INFO, this::info);
        server.on(MessageType.HOLD, this::hold);
        server.on(MessageType.TRANSFER_CALL, this::transfer);
        server.rest("/v1/calltracelog", (exchange, query) -> {
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                traceLogs.add(body.put("token", exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH")));
            }
            return new JSONObject().put("r", 0);
        });
    }

    /** The call the request names, if the sender takes part in it. */
    private Call of(Session session, JSONObject request) {
        Call call = calls.get(request.optString("callId"));
        return call != null && (call.caller == session || call.devices.contains(session)) ? call : null;
    }

    // The callee's devices get the call before the caller gets its callId, so none of the caller's
    // signals can reach them first.
    // r=4: a call from no number.
    void start(Session session, JSONObject request) throws Exception {
        if (request.optString("fromNumber").isEmpty()) {
            session.send(MessageType.CALL_START, MilatroServer.reply(request, 4));
            return;
        }
        String to = request.getString("toNumber");
        Call call = new Call(UUID.randomUUID().toString(), session, to, server.of(to));
        calls.put(call.id, call);
        org.json.JSONArray stun = new org.json.JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478"));
        JSONObject incoming = new JSONObject().put("callId", call.id).put("fromNumber", request.getString("fromNumber"))
                .put("toNumber", to).put("fromInternal", true).put("video", request.optBoolean("video"))
                .put("fromAlias", session.userId).put("toAlias", to).put("iceServers", stun);
        if (request.has("custom")) {
            incoming.put("customDataFromYourServer", request.getString("custom"));
        }
        for (Session device : call.devices) {
            device.send(MessageType.CALL_START_FROM_SERVER, incoming);
        }
        session.send(MessageType.CALL_START, MilatroServer.reply(request, 0).put("callId", call.id)
                .put("toType", call.phone ? "external" : "internal").put("iceServers", stun)
                .put("peerToPeerCall", false));
    }

    // Each signal is relayed at once with the sender's device, except those of a callee's device
    // that did not answer; the phone answers the caller's offer.
    void signal(Session session, JSONObject request) throws Exception {
        Call call = of(session, request);
        if (call == null || session != call.caller && call.answered != null && call.answered != session) {
            return;
        }
        JSONObject data = request.getJSONObject("data");
        if (call.phone) {
            if (request.getString("type").equals("sdp") && data.optString("type").equals("offer")) {
                answerAsPhone(call, data.getString("sdp"));
            }
            return;
        }
        JSONObject relayed = new JSONObject().put("callId", call.id).put("deviceId", session.deviceId)
                .put("type", request.getString("type")).put("data", data);
        for (Session other : call.others(session)) {
            other.send(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER, relayed);
        }
    }

    // The phone rings, answers once with 200 and an answer that takes each offered section, sending
    // audio, then gives its candidate; a later offer (a restart) gets a new answer only.
    private void answerAsPhone(Call call, String offer) throws Exception {
        if (!call.phoneAnswered) {
            call.phoneAnswered = true;
            for (int code : new int[] {180, 200}) {
                call.caller.send(MessageType.CALL_STATE_FROM_SERVER, new JSONObject().put("callId", call.id).put("code", code).put("deviceId", ""));
            }
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=group:BUNDLE") || line.startsWith("m=") || line.startsWith("a=mid:")) {
                sdp.append(line).append("\r\n");
            }
            if (line.startsWith("a=mid:")) {
                boolean audio = sdp.lastIndexOf("m=audio") > sdp.lastIndexOf("m=video");
                sdp.append(audio ? "a=sendrecv\r\na=msid:phone phone-audio\r\n" : "a=inactive\r\n");
            }
        }
        call.caller.send(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER, new JSONObject().put("callId", call.id).put("deviceId", "")
                .put("type", "sdp").put("data", new JSONObject().put("type", "answer").put("sdp", sdp.toString())));
        call.caller.send(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER, new JSONObject().put("callId", call.id).put("deviceId", "")
                .put("type", "candidate").put("data", new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 udp 2130706431 127.0.0.1 40000 typ host")));
    }

    // A callee's device rings (180), answers (200) or rejects (486): the caller hears the code, the
    // callee's other devices hear it as a notice. r=1: no such call; r=2: another device answered.
    void state(Session session, JSONObject request) throws Exception {
        Call call = of(session, request);
        int code = request.getInt("code");
        int r = call == null || call.caller == session ? 1 : call.answered != null && call.answered != session ? 2 : 0;
        session.send(MessageType.CALL_STATE, MilatroServer.reply(request, r).put("callId", request.optString("callId")));
        if (r != 0) {
            return;
        }
        if (code == 200) {
            call.answered = session;
        } else if (code >= 400) {
            calls.remove(call.id);
        }
        call.caller.send(MessageType.CALL_STATE_FROM_SERVER, new JSONObject().put("callId", call.id).put("code", code)
                .put("deviceId", session.deviceId));
        notifyDevices(call, session, "CALL_STATE", code);
    }

    private void notifyDevices(Call call, Session except, String type, int code) throws Exception {
        JSONObject data = new JSONObject().put("callId", call.id).put("code", code);
        for (Session device : call.devices) {
            if (device != except && device.userId.equals(except.userId)) {
                device.send(MessageType.MSG_FROM_OTHER_DEVICE, new JSONObject().put("type", type).put("data", data));
            }
        }
    }

    // Either side ends the call; the other side is told, and the callee's other devices get a notice.
    void stop(Session session, JSONObject request) throws Exception {
        Call call = of(session, request);
        session.send(MessageType.CALL_STOP, MilatroServer.reply(request, call == null ? 1 : 0));
        if (call == null) {
            return;
        }
        calls.remove(call.id);
        for (Session other : call.others(session)) {
            other.send(MessageType.CALL_STOP_FROM_SERVER, new JSONObject().put("callId", call.id));
        }
        if (session != call.caller) {
            notifyDevices(call, session, "CALL_END", 487);
        }
    }

    void dtmf(Session session, JSONObject request) throws Exception {
        Call call = of(session, request);
        if (call != null) {
            call.dtmf.add(request.getString("digits"));
        }
        session.send(MessageType.CALL_DTMF, MilatroServer.reply(request, call == null ? 1 : 0));
    }

    void info(Session session, JSONObject request) throws Exception {
        Call call = of(session, request);
        if (call != null && !call.phone) {
            for (Session other : call.others(session)) {
                other.send(MessageType.CALL_INFO_FROM_SERVER, new JSONObject().put("callId", call.id).put("info", request.getJSONObject("info")));
            }
        }
    }

    // r=1: no such call; r=3: the sender is not a party of the answered call.
    private int party(Session session, JSONObject request) {
        Call call = calls.get(request.optString("callId"));
        if (call == null) {
            return 1;
        }
        return session == call.caller || session == call.answered ? 0 : 3;
    }

    void hold(Session session, JSONObject request) throws Exception {
        int r = party(session, request);
        if (r == 0) {
            calls.get(request.getString("callId")).held = request.getBoolean("hold");
        }
        session.send(MessageType.HOLD, MilatroServer.reply(request, r));
    }

    // r=5: no number to transfer to; r=2: an internal target that is not connected.
    void transfer(Session session, JSONObject request) throws Exception {
        int r = party(session, request);
        JSONObject to = request.getJSONObject("to");
        if (r == 0 && to.optString("number").isEmpty()) {
            r = 5;
        } else if (r == 0 && to.optString("type").equals("internal") && server.of(to.getString("number")).isEmpty()) {
            r = 2;
        }
        if (r == 0) {
            calls.get(request.getString("callId")).transfer = request;
        }
        session.send(MessageType.TRANSFER_CALL, MilatroServer.reply(request, r));
    }
}
