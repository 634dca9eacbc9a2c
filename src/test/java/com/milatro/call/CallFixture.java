package com.milatro.call;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.ServerTest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Connects users on devices of their own and records what their calls report. */
public abstract class CallFixture extends ServerTest {

    /** Records a call's callbacks, one line an event. */
    public static class CallLog implements MilatroCall.MilatroCallListener {
        public final List<String> log = new CopyOnWriteArrayList<>();

        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
            log.add("state " + state);
        }

        public void onError(MilatroCall call, int code, String description) {
            log.add("error " + code + " " + description);
        }

        public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
            log.add("other " + state + " " + description);
        }

        public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState mediaState) {
            log.add("media " + mediaState);
        }

        public void onLocalStream(MilatroCall call) {
            log.add("local " + call.localStream.videoTracks.size());
        }

        public void onRemoteStream(MilatroCall call) {
            log.add("remote " + call.remoteStream.videoTracks.size());
        }

        public void onCallInfo(MilatroCall call, JSONObject info) {
            log.add("info " + info);
        }
    }

    /** Records a StatusListener's outcome. */
    public static class Status extends StatusListener {
        public final List<String> log = new CopyOnWriteArrayList<>();

        public void onSuccess() {
            log.add("ok");
        }

        public void onError(MilatroError error) {
            log.add("error " + error.getCode() + " " + error.getMessage());
        }
    }

    /** A connected client of the user on its own device. */
    protected MilatroClient device(String userId, String deviceId, Events events) {
        // The device id goes into the SDK's preferences before connecting, so each client gets its
        // own. commit() writes it before connect runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE)
                .edit().putString("device_id", deviceId).commit();
        return connect(userId, events);
    }

    /** A's outgoing call to the number, with its log. */
    protected MilatroCall dial(MilatroClient client, String to, boolean video, CallLog log) {
        MilatroCall call = new MilatroCall(client, client.getUserId(), to);
        call.setVideoCall(video);
        call.setCallListener(log);
        call.makeCall();
        return call;
    }

    /** The incoming call the events received, given a log. */
    protected MilatroCall incoming(Events events, CallLog log) {
        await(() -> !events.received.isEmpty());
        // The newest call is taken, so a client that received several gets the latest.
        MilatroCall call = (MilatroCall) events.received.get(events.received.size() - 1);
        // The log is attached only now, so callbacks before this point are not recorded.
        call.setCallListener(log);
        return call;
    }

    /**
     * Waits until the caller's offer reached the callee: an offer that arrives after answer() is
     * stored and never applied, so an app answers once the call has rung.
     */
    protected void awaitOffer(MilatroCall in) {
        // Stored SDP messages are keyed by strings that begin with the call id.
        await(() -> in.getClient().getSdpMessages().keySet().stream().anyMatch(key -> key.startsWith(in.getCallId())));
    }

    /** A calls B, B rings and answers; both sides' media connect. Returns {A's call, B's call}. */
    protected MilatroCall[] answered(MilatroClient a, CallLog aLog, Events bEvents, CallLog bLog, boolean video) {
        // The callee is always "bob", so bEvents must belong to a bob client.
        MilatroCall out = dial(a, "bob", video, aLog);
        MilatroCall in = incoming(bEvents, bLog);
        // Rings first, as an app would. The offer must also arrive before answer() or it is never
        // applied.
        in.ringing(new Status());
        awaitOffer(in);
        in.answer();
        // Both sides must reach connected media, not just signaling, before the pair is returned.
        await(() -> aLog.log.contains("media CONNECTED") && bLog.log.contains("media CONNECTED"));
        return new MilatroCall[] {out, in};
    }
}
