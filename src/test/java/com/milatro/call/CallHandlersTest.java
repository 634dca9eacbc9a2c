/*
 * Tests the error paths of call signaling: a refused outgoing call, a start reply without a call
 * id, ringing a call the server forgot, answering a call already ended, and upload of a stored
 * trace log on connect. Most tests set up users with CallFixture's device and dial. One feeds a
 * hand-built packet straight into MakeCallHandler with no server round trip.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.call.signaling.MakeCallHandler;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.network.PreferenceStore;

import com.milatro.MilatroClient;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The branches and error paths of the call handlers. */
public class CallHandlersTest extends CallFixture {
    private final Events bEvents = new Events();
    private final CallLog aLog = new CallLog();
    private final CallLog bLog = new CallLog();

    @Test
    public void refusedCallReportsServerCode() {
        MilatroClient a = device("alice", "android-alice", new Events());
        // The server refuses a null from number with code 4, and the call is then dropped from the
        // client's request-id map.
        MilatroCall call = new MilatroCall(a, null, "bob");
        call.setCallListener(aLog);
        call.makeCall();
        await(() -> !aLog.log.isEmpty());
        assertEquals("error 4 From number not found.", aLog.log.get(0));
        assertTrue(a.getCallsById().isEmpty());
    }

    @Test
    public void makeCallReplyWithoutCallIdFailsTheCall() {
        MilatroClient a = newClient(new Events());
        MilatroCall call = new MilatroCall(a, "alice", "bob");
        call.setCallListener(aLog);
        // The call is registered under request id 7, the id the reply below names, so the handler
        // can find it.
        a.getCallsById().put(7, call);
        Packet reply = new Packet(MessageType.CALL_START);
        // An r of 0 with no call id is expected to fail the call with -1 and remove it from the
        // map.
        reply.put("r", 0);
        reply.put("requestId", 7);
        new MakeCallHandler().handle(a, reply);
        await(() -> !aLog.log.isEmpty());
        assertEquals("error -1 Can not make a call.", aLog.log.get(0));
        assertTrue(a.getCallsById().isEmpty());
    }

    @Test
    public void ringingSucceedsThenFailsForCallServerForgot() {
        MilatroClient a = device("alice", "android-alice", new Events());
        device("bob", "android-bob", bEvents);
        dial(a, "bob", false, aLog);
        MilatroCall in = incoming(bEvents, bLog);
        Status status = new Status();
        in.ringing(status);
        await(() -> status.log.contains("ok"));
        // Clearing the server's calls makes the next ringing refer to a call the server no longer
        // knows.
        server.calls.calls.clear();
        in.ringing(new Status());
        await(() -> bLog.log.contains("error -1 This call does not exist on Milatro server."));
    }

    @Test
    public void answeringCancelledCallOnlyRepeatsEnded() {
        MilatroClient a = device("alice", "android-alice", new Events());
        MilatroClient b = device("bob", "android-bob", bEvents);
        MilatroCall out = dial(a, "bob", false, aLog);
        MilatroCall in = incoming(bEvents, bLog);
        Status rang = new Status();
        in.ringing(rang);
        await(() -> rang.log.contains("ok"));
        out.hangup();
        await(() -> bLog.log.contains("state ENDED"));
        // Answering after the end is expected to add only one more ENDED, for three entries, and
        // to drop the call from bob's map.
        in.answer();
        await(() -> bLog.log.size() == 3 && b.getCallsByCallId().isEmpty());
        assertEquals("state ENDED", bLog.log.get(2));
        // No request with code 200 ever reaches the server, so the answer is not sent.
        assertFalse(server.received.stream().anyMatch(r -> r.optInt("code") == 200));
    }

    @Test
    public void storedTraceLogIsUploadedOnConnectAndPruned() {
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // Stores a stats entry keyed by call id, holding two samples keyed by numeric strings.
        // Connecting is expected to upload it as a trace log and remove it from the store.
        prefs.putString("stats", "[{\"call-stored\":[{\"1000\":{\"rid\":\"3\"}},{\"4000\":{\"rid\":\"3\"}}]}]");
        device("alice", "android-alice", new Events());
        await(() -> server.calls.traceLogs.stream().anyMatch(log -> log.optString("call_id").equals("call-stored")));
        // The stored value may vanish entirely or just lose this call's entry; either passes.
        await(() -> prefs.getString("stats") == null || !prefs.getString("stats").contains("call-stored"));
    }
}
