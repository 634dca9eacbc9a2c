/*
 * Tests two-party calls made with MilatroCall2 between clients connected to the test server that
 * ServerTest provides. The call helper places a call and waits until the caller reports CALLING
 * and the callee's Events has received the incoming call, and answered adds the answer and waits
 * for media on both sides. Each side records its callbacks in a Log as plain strings, so tests can
 * wait on, and compare, exact text. After a hangup, reject or failure, the tests also check that
 * server.rooms has removed its rooms and calls.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.ServerTest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.CameraCapturer;

import server.Rooms;

/**
 * connect, newClient, await and server come from ServerTest; await polls its condition, so results
 * that arrive later are waited for rather than read at once.
 */
public class RoomCallTest extends ServerTest {

    /** Records a call's events, one line an event. */
    static class Log extends StatusListener implements MilatroCall2.MilatroCallListener, MilatroCall2.CallStatsListener {
        /**
         * Entries are "state X", "media X", "other X reason", "remote", "local", "info json", "ok"
         * or "error code message", and the tests match these texts exactly; copy-on-write lists
         * let the test thread read them while callbacks add to them.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Stats are kept apart from the log, so checks on the log's size or order are not changed
         * by a stats callback.
         */
        final List<MilatroCall2.MilatroCallStats> stats = new CopyOnWriteArrayList<>();

        public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
            log.add("state " + state);
        }

        public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) {
            log.add("media " + state);
        }

        public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String reason) {
            log.add("other " + state + " " + reason);
        }

        public void onRemoteStream(MilatroCall2 call) {
            log.add("remote");
        }

        public void onLocalStream(MilatroCall2 call) {
            log.add("local");
        }

        public void onCallInfo(MilatroCall2 call, JSONObject info) {
            log.add("info " + info);
        }

        public void onError(MilatroCall2 call, int code, String message) {
            log.add("error " + code + " " + message);
        }

        public void onSuccess() {
            log.add("ok");
        }

        /**
         * Uses the same text as the call error overload above, so a failed status operation, such
         * as switchCamera, reads like a call error in the log.
         */
        public void onError(MilatroError error) {
            log.add("error " + error.getCode() + " " + error.getMessage());
        }

        public void onCallStats(MilatroCall2.MilatroCallStats callStats) {
            stats.add(callStats);
        }
    }

    /** Alice's call to Bob, made and ringing on Bob's connection of the given events. */
    static class Call {
        /**
         * caller is created locally; callee is the object that bob's Events received, and only
         * that object is given the callee's listener.
         */
        MilatroCall2 caller;
        MilatroCall2 callee;
        final Log callerLog = new Log();
        final Log calleeLog = new Log();
    }

    Call call(MilatroClient alice, Events bob, boolean video) {
        Call call = new Call();
        // The four-argument constructor with true makes a video call; a call from the
        // three-argument one reports isVideoCall false on the callee's side.
        call.caller = video ? new MilatroCall2(alice, "alice", "bob", true) : new MilatroCall2(alice, "alice", "bob");
        call.caller.setCallListener(call.callerLog);
        // This custom JSON is sent with the invite; the voice test checks that the callee gets the
        // same string back.
        call.caller.setCustom("{\"order\":7}");
        call.caller.makeCall();
        // Exactly one received call is expected, so the callee can be taken from index 0 of bob's
        // list.
        await(() -> call.callerLog.log.contains("state CALLING") && bob.received.size() == 1);
        call.callee = (MilatroCall2) bob.received.get(0);
        // The listener is set only after the call has arrived, so calleeLog does not hold events
        // from before this point.
        call.callee.setCallListener(call.calleeLog);
        return call;
    }

    /** Alice's call answered by Bob, media connected both ways. */
    Call answered(boolean video) {
        Events bob = new Events();
        MilatroClient alice = connect("alice");
        connect("bob", bob);
        Call call = call(alice, bob, video);
        call.callee.answer();
        await(() -> call.callerLog.log.contains("media CONNECTED") && call.calleeLog.log.contains("media CONNECTED"));
        return call;
    }

    /**
     * The cast assumes a video call; a voice call may have no video capturer to cast.
     */
    static CameraCapturer camera(MilatroCall2 call) {
        return (CameraCapturer) call.localTrack.videoCapturer;
    }

    @Test
    public void voiceCallRingsAnswersAndConnectsThroughTheRoom() {
        Events bob = new Events();
        MilatroClient alice = connect("alice");
        connect("bob", bob);
        Call call = call(alice, bob, false);
        // Before any state change, the caller's first log entry is its local stream.
        assertEquals("local", call.callerLog.log.get(0));
        assertEquals("alice", call.callee.getFrom());
        assertEquals("{\"order\":7}", call.callee.getCustomDataFromYourServer());
        assertFalse(call.callee.isVideoCall());
        // The server's call record, found by the callee's call id, must name the same room that
        // the callee joined.
        Rooms.Call onServer = server.rooms.calls.get(call.callee.getCallId());
        assertEquals(onServer.roomId, call.callee.roomId);
        // ringing takes calleeLog as its status listener, so its "ok" appears in the same log as
        // the call's events, and the wait below needs both.
        call.callee.ringing(call.calleeLog);
        await(() -> call.callerLog.log.contains("state RINGING") && call.calleeLog.log.contains("ok"));
        call.callee.answer();
        await(() -> call.callerLog.log.contains("media CONNECTED") && call.calleeLog.log.contains("media CONNECTED"));
        assertTrue(call.callerLog.log.contains("state ANSWERED") && call.calleeLog.log.contains("state ANSWERED"));
        assertTrue(call.callerLog.log.contains("remote") && call.calleeLog.log.contains("local") && call.calleeLog.log.contains("remote"));
        // A voice call carries one audio track and no video; each side's remote audio id equals
        // the other side's local audio id.
        assertEquals(1, call.caller.remoteTrack.getMediaStream().audioTracks.size());
        assertEquals(0, call.caller.remoteTrack.getMediaStream().videoTracks.size());
        assertEquals(call.callee.localTrack.localAudioTrack.id(), call.caller.remoteTrack.getMediaStream().audioTracks.get(0).id());
        assertEquals(call.caller.localTrack.localAudioTrack.id(), call.callee.remoteTrack.getMediaStream().audioTracks.get(0).id());
        // The room holds one published track for each side, two in all.
        assertEquals(2, server.rooms.rooms.get(onServer.roomId).tracks.size());
    }

    @Test
    public void videoCallCarriesVideoBothWays() {
        Call call = answered(true);
        assertTrue(call.callee.isVideoCall());
        assertEquals(call.callee.localTrack.localVideoTrack.id(), call.caller.remoteTrack.getMediaStream().videoTracks.get(0).id());
        assertEquals(call.caller.localTrack.localVideoTrack.id(), call.callee.remoteTrack.getMediaStream().videoTracks.get(0).id());
    }

    @Test
    public void callBeforeConnectReportsError() {
        Log log = new Log();
        MilatroCall2 call = new MilatroCall2(newClient(new Events()), "alice", "bob", true);
        call.setCallListener(log);
        call.makeCall();
        await(() -> !log.log.isEmpty());
        assertEquals("error -1 MilatroClient has not been connected yet.", log.log.get(0));
    }

    @Test
    public void rejectMakesTheCallerBusyAndReleasesItsRoom() {
        Events bob = new Events();
        MilatroClient alice = connect("alice");
        connect("bob", bob);
        Call call = call(alice, bob, true);
        // Waits until the caller's track is on the server (one track in the room) so that reject
        // has a published track and room to release.
        await(() -> server.rooms.rooms.get(server.rooms.calls.get(call.callee.getCallId()).roomId).tracks.size() == 1);
        CameraCapturer camera = camera(call.caller);
        call.callee.reject();
        // A reject must leave the caller BUSY, its room cleared, its camera stopped, the call gone
        // from alice's map and the server holding no rooms or calls.
        await(() -> call.callerLog.log.contains("state BUSY") && call.caller.room == null && !camera.isCapturing()
                && !alice.getCall2ByCallId().containsKey(call.caller.getCallId())
                && server.rooms.rooms.isEmpty() && server.rooms.calls.isEmpty());
    }

    @Test
    public void callerHangupBeforeAnswerCancelsTheInvite() {
        Events bob = new Events();
        MilatroClient alice = connect("alice");
        MilatroClient bobClient = connect("bob", bob);
        Call call = call(alice, bob, true);
        call.callee.ringing(call.calleeLog);
        // Hanging up while bob's call is still ringing ends the callee and removes the call from
        // bob's map.
        call.caller.hangup();
        await(() -> call.calleeLog.log.contains("state ENDED") && !bobClient.getCall2ByCallId().containsKey(call.callee.getCallId())
                && call.caller.room == null && server.rooms.rooms.isEmpty() && server.rooms.calls.isEmpty());
    }

    @Test
    public void callerHangupAfterAnswerEndsTheCallee() {
        Call call = answered(true);
        CameraCapturer calleeCamera = camera(call.callee);
        CameraCapturer callerCamera = camera(call.caller);
        call.caller.hangup();
        // Both cameras must stop, although only the caller hung up.
        await(() -> call.calleeLog.log.contains("state ENDED") && call.callee.room == null
                && !calleeCamera.isCapturing() && !callerCamera.isCapturing()
                && call.caller.getState() == MilatroCall2.SignalingState.ENDED
                && server.rooms.rooms.isEmpty() && server.rooms.calls.isEmpty());
    }

    @Test
    public void calleeHangupAfterAnswerEndsTheCaller() {
        Call call = answered(false);
        call.callee.hangup();
        await(() -> call.callerLog.log.contains("state ENDED") && call.caller.room == null
                && call.callee.getState() == MilatroCall2.SignalingState.ENDED
                && server.rooms.rooms.isEmpty() && server.rooms.calls.isEmpty());
    }

    /** Alice's call ringing on two of Bob's devices. */
    Call twoDevices(Events tablet) {
        // Two connections as bob; the call is made through the phone's Events, then the test waits
        // for the same invite to reach the tablet.
        Events phone = new Events();
        MilatroClient alice = connect("alice");
        connect("bob", phone);
        connect("bob", tablet);
        Call call = call(alice, phone, false);
        await(() -> tablet.received.size() == 1);
        return call;
    }

    @Test
    public void answerOnOneDeviceIsNoticedOnTheOther() {
        Events tablet = new Events();
        Call call = twoDevices(tablet);
        MilatroCall2 other = (MilatroCall2) tablet.received.get(0);
        Log otherLog = new Log();
        other.setCallListener(otherLog);
        call.callee.answer();
        // The other device gets "other" events, not state changes; after another device has
        // answered, answering here reports a second, different message, which is why the log holds
        // exactly two entries.
        await(() -> otherLog.log.contains("other ANSWERED This call is answered from another device.")
                && call.callerLog.log.contains("media CONNECTED"));
        other.answer();
        await(() -> otherLog.log.size() == 2);
        assertEquals("other ANSWERED This call is handled on another device.", otherLog.log.get(1));
    }

    @Test
    public void rejectOnOneDeviceIsNoticedOnTheOther() {
        Events tablet = new Events();
        Call call = twoDevices(tablet);
        MilatroCall2 other = (MilatroCall2) tablet.received.get(0);
        Log otherLog = new Log();
        other.setCallListener(otherLog);
        call.callee.reject();
        // Rejecting on one device reports BUSY on the other device and to the caller.
        await(() -> otherLog.log.contains("other BUSY This call is rejected from another device.") && call.callerLog.log.contains("state BUSY"));
    }

    @Test
    public void muteVideoOffAndSwitchCamera() {
        Call call = answered(true);
        call.caller.mute(true);
        call.caller.enableVideo(false);
        assertTrue(call.caller.isMute());
        // mute and enableVideo(false) both act by disabling the local tracks, so neither is
        // enabled.
        assertFalse(call.caller.localTrack.localAudioTrack.enabled() || call.caller.localTrack.localVideoTrack.enabled());
        String before = camera(call.caller).getCameraName();
        Log switched = new Log();
        // switchCamera with no index succeeds and logs "ok"; index 7 fails with code -1, and the
        // camera name checked below differs from the first switch.
        call.caller.switchCamera(switched);
        call.caller.switchCamera(switched, 7);
        assertEquals("ok", switched.log.get(0));
        assertEquals("error -1 Attempted to switch to unknown camera device 7", switched.log.get(1));
        assertFalse(before.equals(camera(call.caller).getCameraName()));
    }

    @Test
    public void resumeVideoPublishesANewTrack() {
        Call call = answered(true);
        // The old track is kept so the test can check that resumeVideo replaced it and that the
        // server dropped it from the room.
        MilatroVideoTrack old = call.caller.localTrack;
        call.caller.mute(true);
        // The logs are cleared so that index 0 below is the first event after resumeVideo.
        call.callerLog.log.clear();
        call.calleeLog.log.clear();
        call.caller.resumeVideo();
        assertNotSame(old, call.caller.localTrack);
        // The new track keeps the earlier mute: its audio stays disabled.
        assertFalse(call.caller.localTrack.localAudioTrack.enabled());
        assertEquals("local", call.callerLog.log.get(0));
        // The callee's remote track must come to carry the id of the caller's new local track.
        await(() -> call.calleeLog.log.contains("media CONNECTED") && call.callee.remoteTrack.getId().equals(call.caller.localTrack.getId()));
        assertFalse(server.rooms.rooms.get(call.caller.roomId).tracks.containsKey(old.getId()));
    }

    @Test
    public void viewsRenderTheLocalAndRemoteTracks() {
        Call call = answered(true);
        call.caller.getLocalView();
        call.caller.renderLocalView(false);
        call.caller.getLocalView2();
        call.caller.renderLocalView2(MilatroVideo.ScalingType.SCALE_ASPECT_FILL);
        // The two local views add two sinks to the local video track.
        assertEquals(2, call.caller.localTrack.localVideoTrack.getSinks().size());
        call.caller.getRemoteView();
        call.caller.renderRemoteView(true, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
        call.caller.getRemoteView2();
        call.caller.renderRemoteView2();
        // Both remote views must be attached as sinks of the first remote video track.
        assertTrue(call.caller.remoteTrack.getMediaStream().videoTracks.get(0).getSinks()
                .containsAll(List.of(call.caller.getRemoteView(), call.caller.getRemoteView2())));
    }

    @Test
    public void getStatsReportsBytesReceived() throws Exception {
        Call call = answered(false);
        // The pause lets media flow before stats are asked for, so bytes received can be above
        // zero.
        Thread.sleep(100);
        call.caller.getStats(call.callerLog);
        await(() -> !call.callerLog.stats.isEmpty());
        assertTrue(call.callerLog.stats.get(0).callBytesReceived > 0);
    }

    // Error paths and the branches the jobs rest on.

    @Test
    public void callToAnOfflineUserFails() {
        Log log = new Log();
        MilatroCall2 call = new MilatroCall2(connect("alice"), "alice", "bob");
        call.setCallListener(log);
        call.makeCall();
        await(() -> !log.log.isEmpty());
        // Calling a user with no connection fails with code 1, and no room is left on the server.
        assertEquals("error 1 The callee is not connected", log.log.get(0));
        assertTrue(server.rooms.rooms.isEmpty());
    }

    @Test
    public void answerAfterCancelReportsEnded() {
        Events bob = new Events();
        MilatroClient alice = connect("alice");
        connect("bob", bob);
        Call call = call(alice, bob, false);
        call.caller.hangup();
        await(() -> call.calleeLog.log.contains("state ENDED"));
        // An answer after the caller cancelled logs a second "state ENDED" instead of connecting,
        // and the server keeps no room.
        call.callee.answer();
        await(() -> call.calleeLog.log.size() == 2 && server.rooms.rooms.isEmpty());
        assertEquals("state ENDED", call.calleeLog.log.get(1));
    }

    @Test
    public void hangupBeforeTheServerRepliedEndsTheNewCall() {
        Events bob = new Events();
        MilatroClient alice = connect("alice");
        MilatroClient bobClient = connect("bob", bob);
        Log log = new Log();
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob", true);
        call.setCallListener(log);
        call.makeCall();
        // hangup comes right after makeCall, before the server has replied; bob still receives the
        // invite first.
        call.hangup();
        await(() -> bob.received.size() == 1);
        // Whether the reply or the hangup comes first, the new call ends on the server and for bob.
        await(() -> server.rooms.calls.isEmpty() && bobClient.getCall2ByCallId().isEmpty());
    }
}
