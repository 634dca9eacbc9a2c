/*
 * Tests one-to-one calls between two users on their own devices, calls to a phone number, and
 * in-call operations. These include hold, transfer, DTMF, call info, mute, video upgrade, camera
 * switch, ICE restart, view rendering, handling on another device, and stats. Fields hold bob's
 * Events and one CallLog per side. alice() and bob() connect each user on a fixed device id, and
 * answered dials, rings and answers, then waits for both sides' media to connect. Each test drives
 * calls through MilatroCall and then checks callback logs, client maps, and the test server's
 * recorded calls and requests.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.call.OfferAnswerObserver;
import app.call.WebRtcCall;
import app.network.PreferenceStore;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroVideo;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CameraCapturer;
import org.webrtc.MediaConstraints;

/** One-to-one calls between connected users, and to phones, through the replacement server. */
public class CallTest extends CallFixture {
    /**
     * JUnit makes a new instance for each test, so these logs start empty every time.
     */
    private final Events bEvents = new Events();
    private final CallLog aLog = new CallLog();
    private final CallLog bLog = new CallLog();

    private MilatroClient alice() {
        // Writes a device id before connecting, so alice's and bob's clients present different
        // devices.
        return device("alice", "android-alice", new Events());
    }

    private MilatroClient bob() {
        return device("bob", "android-bob", bEvents);
    }

    /**
     * Returns the caller's call at index 0 and the callee's at index 1, with media connected on
     * both.
     */
    private MilatroCall[] answered(boolean video) {
        MilatroClient a = alice();
        bob();
        return answered(a, aLog, bEvents, bLog, video);
    }

    @Test
    public void videoCallRingsAnswersAndConnectsMedia() {
        MilatroClient a = alice();
        bob();
        MilatroCall out = dial(a, "bob", true, aLog);
        MilatroCall in = incoming(bEvents, bLog);
        await(() -> aLog.log.contains("state CALLING"));
        assertTrue(in.isVideoCall());
        in.ringing(new Status());
        await(() -> aLog.log.contains("state RINGING"));
        awaitOffer(in);
        in.answer();
        await(() -> aLog.log.contains("media CONNECTED") && bLog.log.contains("media CONNECTED"));
        // The caller reports its local stream with one video track before any signaling state,
        // then CALLING, RINGING and ANSWERED, then the remote stream, then connected media.
        assertEquals(Arrays.asList("local 1", "state CALLING", "state RINGING", "state ANSWERED", "remote 1", "media CONNECTED"), aLog.log);
        // The callee reports no CALLING or RINGING of its own; its first state is ANSWERED.
        assertEquals(Arrays.asList("local 1", "state ANSWERED", "remote 1", "media CONNECTED"), bLog.log);
        assertEquals(1000, out.getCallStatus());
        assertEquals(out.getCallId(), in.getCallId());
        // Both an SDP answer and at least one ICE candidate must have passed through the server.
        assertTrue(server.received.stream().anyMatch(r -> r.optString("type").equals("sdp") && r.toString().contains("answer")));
        assertTrue(server.received.stream().anyMatch(r -> r.optString("type").equals("candidate")));
    }

    @Test
    public void callBeforeConnectReportsMinusOne() {
        MilatroClient a = newClient(new Events());
        dial(a, "bob", false, aLog);
        await(() -> !aLog.log.isEmpty());
        // Dialing on a client that never connected fails with -1.
        assertEquals("error -1 MilatroClient has not been connected yet.", aLog.log.get(0));
    }

    @Test
    public void rejectGivesCallerBusyAndReleasesIt() {
        MilatroClient a = alice();
        bob();
        MilatroCall out = dial(a, "bob", false, aLog);
        incoming(bEvents, bLog).reject();
        await(() -> aLog.log.contains("state BUSY"));
        // Rejection releases the caller's peer wrapper and removes the call from both the client's
        // and the server's maps.
        await(() -> out.getPeerWrapper() == null);
        assertTrue(a.getCallsByCallId().isEmpty());
        assertTrue(server.calls.calls.isEmpty());
    }

    @Test
    public void hangupBeforeAnswerEndsCalleeCall() {
        MilatroClient a = alice();
        MilatroClient b = bob();
        MilatroCall out = dial(a, "bob", false, aLog);
        MilatroCall in = incoming(bEvents, bLog);
        in.ringing(new Status());
        await(() -> aLog.log.contains("state RINGING"));
        out.hangup();
        await(() -> bLog.log.contains("state ENDED"));
        // The callee's call also releases its peer wrapper and leaves bob's client map.
        await(() -> in.getPeerWrapper() == null);
        assertTrue(b.getCallsByCallId().isEmpty());
    }

    @Test
    public void callerHangupAfterAnswerEndsCalleeAndReleasesMedia() {
        MilatroCall[] calls = answered(true);
        calls[0].hangup();
        await(() -> bLog.log.contains("state ENDED"));
        await(() -> calls[1].getPeerWrapper() == null && calls[0].getPeerWrapper() == null);
        // Ending a video call also clears the static video capturer.
        assertNull(WebRtcCall.videoCapturer);
        assertTrue(server.received.stream().anyMatch(r -> r.optInt("service") == 26));
        assertTrue(server.calls.calls.isEmpty());
    }

    @Test
    public void calleeHangupAfterAnswerEndsCaller() {
        MilatroCall[] calls = answered(false);
        calls[1].hangup();
        await(() -> aLog.log.contains("state ENDED"));
        // The callee ends its own call; the caller hears ENDED and releases its wrapper.
        await(() -> calls[0].getPeerWrapper() == null && calls[1].getState() == MilatroCall.SignalingState.ENDED);
    }

    @Test
    public void callerHangupBeforeReplyStopsTheNewCall() {
        MilatroClient a = alice();
        MilatroClient b = bob();
        MilatroCall out = dial(a, "bob", false, aLog);
        // Hanging up before the server's reply means the caller never reports CALLING. The callee
        // may still receive the call, and it is expected to end there.
        out.hangup();
        MilatroCall in = incoming(bEvents, bLog);
        await(() -> server.calls.calls.isEmpty() && b.getCallsByCallId().isEmpty());
        assertFalse(aLog.log.contains("state CALLING"));
        assertEquals(MilatroCall.SignalingState.ENDED, in.getState());
    }

    @Test
    public void releasedAnsweredCallStopsItsUploadTimer() throws Exception {
        MilatroCall[] calls = answered(false);
        // Runs releaseResources on the client's executor and blocks until it finishes, so the
        // check below sees its result.
        calls[0].getClient().getExecutor().submit(() -> calls[0].releaseResources(true)).get();
        // a later tick would read the released peer
        assertNull(calls[0].uploadTimer);
    }

    @Test
    public void callToNumberIsAnsweredByPhoneAndHungUp() {
        MilatroClient a = alice();
        // Given a number, not a user id, the server answers as the phone with no video tracks on
        // either side, so the logs show local 0 and remote 0.
        MilatroCall out = dial(a, "+84901234567", false, aLog);
        await(() -> aLog.log.contains("media CONNECTED"));
        assertEquals(Arrays.asList("local 0", "state CALLING", "state RINGING", "state ANSWERED", "remote 0", "media CONNECTED"), aLog.log);
        assertTrue(out.isAppToPhoneCall());
        out.hangup();
        await(() -> server.calls.calls.isEmpty());
    }

    @Test
    public void dtmfReachesServerAndFailsOnEndedCall() {
        MilatroCall out = dial(alice(), "+84901234567", false, aLog);
        await(() -> aLog.log.contains("media CONNECTED"));
        Status status = new Status();
        out.sendDTMF("12#", status);
        await(() -> status.log.contains("ok"));
        // The server recorded the digits as one string.
        assertEquals(Arrays.asList("12#"), server.calls.calls.get(out.getCallId()).dtmf);
        out.hangup();
        await(() -> server.calls.calls.isEmpty());
        // The same listener is reused, so its log gains the error after the earlier ok. The server
        // no longer knows the call, so DTMF fails with code 1.
        out.sendDTMF("3", status);
        await(() -> status.log.contains("error 1 Failed to send a DTMF"));
    }

    @Test
    public void callInfoReachesTheOtherSide() throws Exception {
        MilatroCall[] calls = answered(false);
        // sendCallInfo takes no listener, so arrival is seen only in the callee's log.
        calls[0].sendCallInfo(new JSONObject().put("note", "hi"));
        await(() -> bLog.log.contains("info {\"note\":\"hi\"}"));
    }

    @Test
    public void holdAndUnholdVoiceCall() {
        MilatroCall[] calls = answered(false);
        Status status = new Status();
        // hold and unHold share one listener, so their outcomes are counted by log size.
        calls[0].hold(status);
        await(() -> status.log.size() == 1);
        assertTrue(server.calls.calls.get(calls[0].getCallId()).held);
        calls[0].unHold(status);
        await(() -> status.log.size() == 2);
        assertEquals(Arrays.asList("ok", "ok"), status.log);
        assertFalse(server.calls.calls.get(calls[0].getCallId()).held);
    }

    @Test
    public void holdAndTransferRefuseVideoAndUnansweredCalls() {
        MilatroClient a = alice();
        bob();
        MilatroCall video = dial(a, "bob", true, aLog);
        await(() -> aLog.log.contains("state CALLING"));
        Status status = new Status();
        // These refusals are reported at once and in call order, with no await. hold checks for
        // video before checking for an answer, since this video call, also unanswered, gets -1,
        // while transfer and the fresh call's hold get -2.
        video.hold(status);
        video.unHold(status);
        video.transferToPhone("+8428000", "+8490111", status);
        new MilatroCall(a, "alice", "bob").hold(status);
        assertEquals(Arrays.asList("error -1 Only can hold a voice call.", "error -1 Only can unhold a voice call.",
                "error -2 Call not answered.", "error -2 Call not answered."), status.log);
    }

    @Test
    public void holdOfCallTheServerEndedIsNotFound() {
        MilatroCall[] calls = answered(false);
        // The client still holds the call, but the server no longer knows it, so hold comes back
        // with code 1.
        server.calls.calls.clear();
        Status status = new Status();
        calls[0].hold(status);
        await(() -> status.log.contains("error 1 Call not found."));
    }

    @Test
    public void transferToUserAndToPhone() throws Exception {
        MilatroCall[] calls = answered(false);
        Status status = new Status();
        // The callee transfers, and each outcome arrives on the shared listener, counted by log
        // size.
        calls[1].transferToUserId("alice", status);
        await(() -> status.log.size() == 1);
        calls[1].transferToPhone("+8428000", "+8490111", status);
        await(() -> status.log.size() == 2);
        assertEquals(Arrays.asList("ok", "ok"), status.log);
        // The server keeps the latest transfer, whose target number is transferToPhone's second
        // argument.
        assertEquals("+8490111", server.calls.calls.get(calls[1].getCallId()).transfer.getJSONObject("to").getString("number"));
    }

    @Test
    public void transferRefusals() {
        MilatroCall[] calls = answered(false);
        Status status = new Status();
        // carol is refused with code 2 and an empty id with code 5, and the errors are expected in
        // the order of the calls.
        calls[0].transferToUserId("carol", status);
        calls[0].transferToUserId("", status);
        await(() -> status.log.size() == 2);
        assertEquals(Arrays.asList("error 2 User is null.", "error 5 User id is null"), status.log);
    }

    @Test
    public void muteDisablesLocalAudio() {
        MilatroCall[] calls = answered(false);
        calls[0].mute(true);
        // Muting is seen as the peer wrapper's local audio track turning off.
        await(() -> !calls[0].getPeerWrapper().audioTrack.enabled());
        assertTrue(calls[0].isMute());
    }

    @Test
    public void voiceCallUpgradedToVideoReachesTheOtherSide() {
        MilatroCall[] calls = answered(false);
        // Turning video on in a voice call makes the callee receive a remote stream with one video
        // track and become a video call itself.
        calls[0].enableVideo(true);
        await(() -> bLog.log.contains("remote 1"));
        assertTrue(calls[1].isVideoCall());
        // the callee's new local stream, not the disposed one
        assertEquals(1, calls[1].localStream.audioTracks.size());
        assertTrue(aLog.log.contains("local 1"));
        calls[0].enableVideo(false);
        // Turning video off disables the caller's local video track straight away, with no wait.
        assertFalse(calls[0].getPeerWrapper().videoTrack.enabled());
    }

    @Test
    public void calleeUpgradeIsAnsweredAndApplied() {
        MilatroCall[] calls = answered(false);
        calls[1].enableVideo(true);
        await(() -> aLog.log.contains("remote 1"));
        // the caller's answer is applied by the callee, not stored
        await(() -> server.received.stream().filter(r -> r.toString().contains("\"type\":\"answer\"")).count() == 2);
        MilatroClient b = calls[1].getClient();
        // The SDP store is read on the client's executor, and the wait lasts until nothing is left
        // stored there.
        await(() -> b.getExecutor().submit(() -> b.getSdpMessages().isEmpty()).get());
    }

    @Test
    public void switchCameraMovesToTheOtherCamera() {
        MilatroCall[] calls = answered(true);
        // The capturer is static, shared through WebRtcCall; switchCamera reports its result at
        // once.
        CameraCapturer capturer = (CameraCapturer) WebRtcCall.videoCapturer;
        String before = capturer.getCameraName();
        Status status = new Status();
        calls[0].switchCamera(status);
        assertEquals("ok", status.log.get(0));
        assertFalse(before.equals(capturer.getCameraName()));
        // A camera index with no device fails with -1, and the message names the index.
        calls[0].switchCamera(status, 7);
        assertEquals("error -1 Attempted to switch to unknown camera device 7", status.log.get(1));
    }

    @Test
    public void bitrateLimitsKeepTheDirectionAndTheFinalLineEnd() throws Exception {
        MilatroClient a = alice();
        // Builds a peer for a call that is never dialed, so offer creation can be driven directly.
        MilatroCall call = new MilatroCall(a, "alice", "bob");
        WebRtcCall peer = new WebRtcCall(call, new LinkedList<>(), call.peerListener);
        call.setPeerWrapper(peer);
        peer.startCall(false);
        OfferAnswerObserver sendOnly = new OfferAnswerObserver(true, call);
        // With sdpMode set to 1, the offer is expected to carry a=sendonly.
        sendOnly.sdpMode = 1;
        call.audioBitrate = 32;
        peer.peerConnection.createOffer(sendOnly, new MediaConstraints());
        // The description is read on the client's executor, where the observer is expected to have
        // set it.
        String limited = a.getExecutor().submit(() -> peer.localDescription.description).get();
        // An audio limit of 32 adds a b=AS:32 line, and the text must still end with CRLF.
        assertTrue(limited.contains("a=sendonly\r\n") && limited.contains("b=AS:32\r\n") && limited.endsWith("\r\n"));
        // a voice call has no video section to limit
        call.audioBitrate = 0;
        call.videoBitrate = 500;
        peer.peerConnection.createOffer(sendOnly, new MediaConstraints());
        // With only a video limit, the description must equal the first one minus its b=AS line.
        assertEquals(limited.replace("b=AS:32\r\n", ""), a.getExecutor().submit(() -> peer.localDescription.description).get());
        peer.stopCall(true);
    }

    @Test
    public void resumeVideoReleasesTheEarlierCamera() throws Exception {
        MilatroCall[] calls = answered(true);
        CameraCapturer before = (CameraCapturer) WebRtcCall.videoCapturer;
        // resumeVideo runs on the executor; it starts a new capturer and stops the earlier one.
        calls[1].getClient().getExecutor().submit(calls[1]::resumeVideo).get();
        assertFalse(before.isCapturing());
        assertTrue(((CameraCapturer) WebRtcCall.videoCapturer).isCapturing());
    }

    /** The side's restart of ICE sends a new offer that the other side answers and stores nothing of. */
    private void restartIceIsAnswered(int side) {
        MilatroCall[] calls = answered(false);
        MilatroClient client = calls[side].getClient();
        // restartIce is queued on the executor, not awaited, so the waits below observe its
        // effects.
        client.getExecutor().execute(calls[side]::restartIce);
        // Two offers and two answers in all: one pair from setting up the call, one from the
        // restart.
        await(() -> server.received.stream().filter(r -> r.toString().contains("\"type\":\"offer\"")).count() == 2);
        await(() -> server.received.stream().filter(r -> r.toString().contains("\"type\":\"answer\"")).count() == 2);
        // The restarting side has applied the remote answer and holds no stored SDP message, and
        // the other side stores none either.
        await(() -> client.getExecutor().submit(() -> calls[side].isRemoteSdpSet() && client.getSdpMessages().isEmpty()).get());
        assertTrue(calls[1 - side].getClient().getSdpMessages().isEmpty());
    }

    @Test
    public void restartIceSendsNewOfferThatTheOtherSideAnswers() {
        // Side 1 is the callee.
        restartIceIsAnswered(1);
    }

    @Test
    public void restartIceByTheCallerIsAnsweredByTheCallee() {
        // Side 0 is the caller.
        restartIceIsAnswered(0);
    }

    @Test
    public void viewsBecomeSinksOfTheirTracks() {
        MilatroCall[] calls = answered(true);
        MilatroCall call = calls[0];
        call.renderLocalView(false);
        call.renderRemoteView(true, MilatroVideo.ScalingType.SCALE_ASPECT_FILL);
        call.renderLocalView2(MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
        call.renderRemoteView2();
        // Each track has exactly its two views as sinks, in the order they were rendered.
        assertEquals(Arrays.asList(call.getLocalView(), call.getLocalView2()), call.localStream.videoTracks.get(0).getSinks());
        assertEquals(Arrays.asList(call.getRemoteView(), call.getRemoteView2()), call.remoteStream.videoTracks.get(0).getSinks());
        assertTrue(call.getLocalView().mirror);
        assertFalse(call.getRemoteView2().mirror);
        assertEquals(org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL, call.getRemoteView().scalingType);
        // The views are built on the application's context.
        assertEquals(RuntimeEnvironment.getApplication(), call.getLocalView().getContext());
    }

    @Test
    public void otherDeviceHearsAnswerAndEnd() {
        MilatroClient a = alice();
        bob();
        Events b2Events = new Events();
        // A second device of bob's, with its own device id, receives the same incoming call.
        device("bob", "android-bob-2", b2Events);
        CallLog b2Log = new CallLog();
        MilatroCall out = dial(a, "bob", false, aLog);
        MilatroCall in = incoming(bEvents, bLog);
        incoming(b2Events, b2Log);
        in.ringing(new Status());
        // Ringing, answering and ending on bob's first device are each reported to the second
        // device as handled on another device.
        await(() -> b2Log.log.contains("other RINGING This call is ringing from another device."));
        awaitOffer(in);
        in.answer();
        await(() -> b2Log.log.contains("other ANSWERED This call is answered from another device."));
        await(() -> aLog.log.contains("media CONNECTED"));
        in.hangup();
        await(() -> b2Log.log.contains("other ENDED This call is ended from another device."));
        await(() -> aLog.log.contains("state ENDED"));
        assertEquals(MilatroCall.SignalingState.ENDED, out.getState());
    }

    @Test
    public void otherDeviceHearsReject() {
        MilatroClient a = alice();
        bob();
        Events b2Events = new Events();
        device("bob", "android-bob-2", b2Events);
        CallLog b2Log = new CallLog();
        dial(a, "bob", false, aLog);
        MilatroCall first = incoming(bEvents, bLog);
        MilatroCall second = incoming(b2Events, b2Log);
        first.reject();
        await(() -> b2Log.log.contains("other BUSY This call is rejected from another device."));
        await(() -> aLog.log.contains("state BUSY"));
        // After the first device rejects, the second device's call is marked as handled elsewhere.
        assertTrue(second.isHandledOnAnotherDevice());
    }

    @Test
    public void statsGradeAndTraceLog() throws Exception {
        MilatroClient a = alice();
        MilatroCall out = dial(a, "+84901234567", false, aLog);
        // The stats info event is awaited before calling getStats, so there is data to read.
        await(() -> aLog.log.contains("info {\"stats\":5}"));
        long[] bytes = {0};
        // getStats reports through a callback, and a one-element array lets the lambda store the
        // value.
        out.getStats(stats -> bytes[0] = stats.callBytesReceived);
        await(() -> bytes[0] > 0);
        out.hangup();
        String callId = out.getCallId();
        await(() -> server.calls.traceLogs.stream().anyMatch(log -> log.optString("call_id").equals(callId)));
        JSONObject log = server.calls.traceLogs.stream().filter(l -> l.optString("call_id").equals(callId)).findFirst().get();
        // The uploaded trace log carries the client's token and device id.
        assertEquals(a.getToken(), log.getString("token"));
        assertEquals(a.getDeviceId(), log.getString("device_id"));
        JSONObject sample = log.getJSONObject("content").getJSONArray("stats").getJSONObject(0);
        // Parsing the first sample's key checks that it is numeric; a non-numeric key throws and
        // fails the test.
        Long.parseLong(sample.keys().next());
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // After upload, the call's entry is removed from the stored stats.
        await(() -> prefs.getString("stats") == null || !prefs.getString("stats").contains(callId));
    }
}
