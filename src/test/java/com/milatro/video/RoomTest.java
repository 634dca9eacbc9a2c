/*
 * Exercises the MilatroVideo room client against the test server from ServerTest: joining with
 * tokens from Rooms.token, publishing and subscribing camera tracks, room messages, leaving and
 * releasing. Log is the room listener and turns each callback into a line of text. Status is both
 * a request listener and a track listener, so one object records "ok" or the error together with
 * the media events of the track it is attached to. The join, publish and subscribe helpers block
 * on await until those logs show the expected event; the tests then compare logged lines with
 * exact strings and inspect the server's room state through server.rooms.
 */
package com.milatro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.ServerTest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CameraCapturer;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import server.Rooms;

public class RoomTest extends ServerTest {

    /** Records a room's events, one line an event, and the tracks it is given. */
    static class Log implements MilatroRoomListener {
        /**
         * Copy-on-write lists, because await reads them from the test thread while room callbacks
         * may append from other threads.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<MilatroVideoTrack> added = new CopyOnWriteArrayList<>();
        /**
         * Renderers of removed tracks, captured when the removal callback runs.
         */
        final List<SurfaceViewRenderer> removedViews = new CopyOnWriteArrayList<>();

        public void onConnected(MilatroRoom room) {
            log.add("connected");
        }

        public void onDisconnected(MilatroRoom room) {
            log.add("disconnected");
        }

        public void onError(MilatroRoom room, MilatroError error) {
            log.add("error " + error.getCode() + " " + error.getMessage());
        }

        public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
            log.add("joined " + participant.getId());
        }

        public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
            log.add("left " + participant.getId());
        }

        public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
            added.add(track);
            // Logged as "added <track id> of <user id>", which the tests search for as whole
            // strings.
            log.add("added " + track.getId() + " of " + track.getUserId());
        }

        public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
            // Keeps the renderer the track holds at removal, so a test can check that it is the
            // view it got earlier.
            removedViews.add(track.renderer);
            log.add("removed " + track.getId());
        }

        public void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant from) {
            // The message is printed through JSONObject.toString, for example {"text":"hi"},
            // followed by the sender's id.
            log.add("message " + message + " from " + from.getId());
        }
    }

    /** Records a request's outcome, and a track's media events. */
    static class Status extends StatusListener implements MilatroVideoTrack.Listener {
        /**
         * Lines in arrival order: a request's "ok" or "error <code> <message>", and media events
         * such as "media CONNECTED" and "available".
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        public void onSuccess() {
            log.add("ok");
        }

        public void onError(MilatroError error) {
            log.add("error " + error.getCode() + " " + error.getMessage());
        }

        public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
            log.add("media " + state);
        }

        public void onMediaAvailable() {
            log.add("available");
        }
    }

    MilatroRoom join(MilatroClient client, String token, Log log) {
        // Returns once the listener has logged anything, which may be "connected" or an error;
        // badTokenReportsError relies on an error also ending the wait.
        MilatroRoom room = MilatroVideo.connect(client, token, log);
        await(() -> !log.log.isEmpty());
        return room;
    }

    static MilatroVideoTrack.Options options(boolean audio, boolean video) {
        // Options with audio and video switched as given; every other setting keeps its default.
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(audio);
        options.video(video);
        return options;
    }

    /** Publishes a new camera and microphone track and waits until its media is connected. */
    static MilatroVideoTrack publish(MilatroRoom room) {
        // The listener is attached before publish, so no media event of the new track is missed.
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), options(true, true));
        Status status = new Status();
        track.setListener(status);
        room.publish(track, status);
        await(() -> status.log.contains("media CONNECTED"));
        return track;
    }

    /** Subscribes to the remote track's audio and video and waits until its media is connected. */
    static Status subscribe(MilatroRoom room, MilatroVideoTrack track) {
        Status status = new Status();
        // As in publish, the listener comes first, then the request, then the wait for CONNECTED.
        track.setListener(status);
        room.subscribe(track, options(true, true), status);
        await(() -> status.log.contains("media CONNECTED"));
        return status;
    }

    @Test
    public void joinGivesRoomStateAndTellsOthers() {
        Log aliceLog = new Log();
        // Alice publishes before Bob joins, so Bob must learn of her and her track from the state
        // he receives on joining, not from later events.
        MilatroRoom alice = join(connect("alice"), Rooms.token("r1"), aliceLog);
        MilatroVideoTrack published = publish(alice);
        MilatroRoom bob = join(connect("bob"), Rooms.token("r1"), new Log());
        assertEquals(MilatroRoom.State.CONNECTED, bob.getState());
        assertEquals("r1", bob.getId());
        assertTrue(bob.getLocalParticipant().canPublish() && bob.getLocalParticipant().canSubscribe());
        // Bob sees one remote participant, alice, whose track is found under the published id.
        assertEquals(1, bob.getRemoteParticipants().size());
        MilatroVideoTrack track = bob.getRemoteParticipant("alice").getVideoTrack(published.getId());
        assertEquals("alice", track.getUserId());
        assertEquals(1, bob.getRemoteVideoTracks().size());
        // Alice's listener is told that Bob joined.
        await(() -> aliceLog.log.contains("joined bob"));
    }

    @Test
    public void badTokenReportsError() {
        Log log = new Log();
        MilatroRoom room = join(connect("alice"), "not-a-room-token", log);
        // An unparsable token gives an error with code 1 as the first event, and the room stays
        // CONNECTING.
        assertEquals("error 1 Failed to connect the room", log.log.get(0));
        assertEquals(MilatroRoom.State.CONNECTING, room.getState());
    }

    @Test
    public void publishRunsOfferAnswerAndTellsOthers() {
        MilatroRoom alice = join(connect("alice"), Rooms.token("r1"), new Log());
        Log bobLog = new Log();
        join(connect("bob"), Rooms.token("r1"), bobLog);
        MilatroVideoTrack.Options options = options(true, true);
        // The 640 by 360 requested here must reach the camera capturer as its width and height.
        options.videoDimensions(new VideoDimensions(640, 360));
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), options);
        Status status = new Status();
        track.setListener(status);
        alice.publish(track, status);
        await(() -> status.log.contains("media CONNECTED"));
        // The request's "ok" is logged before any media state.
        assertEquals("ok", status.log.get(0));
        assertEquals(640, ((CameraCapturer) track.videoCapturer).width);
        assertEquals(360, ((CameraCapturer) track.videoCapturer).height);
        // The client's candidates, sent before its offer, are kept for its connection.
        assertEquals(2, server.rooms.connections.get(track.getPcId()).candidates.size());
        // Bob's listener is told of the new track, with Alice as its owner.
        await(() -> bobLog.log.contains("added " + track.getId() + " of alice"));
    }

    @Test
    public void nullOptionsGiveCameraAndMicrophone() {
        // With null options the track gets one audio and one video track, and the capturer width
        // is 800.
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), null);
        assertEquals(1, track.getMediaStream().audioTracks.size());
        assertEquals(1, track.getMediaStream().videoTracks.size());
        assertEquals(800, ((CameraCapturer) track.videoCapturer).width);
    }

    @Test
    public void subscribeReceivesThePublishersMedia() {
        // Alice's track is published before Bob joins, so it is Bob's only remote track.
        MilatroVideoTrack published = publish(join(connect("alice"), Rooms.token("r1"), new Log()));
        MilatroRoom bob = join(connect("bob"), Rooms.token("r1"), new Log());
        MilatroVideoTrack track = bob.getRemoteVideoTracks().get(0);
        Status status = subscribe(bob, track);
        assertEquals("ok", status.log.get(0));
        assertTrue(status.log.contains("available"));
        // Bob's received tracks carry the same ids as Alice's local video and audio tracks.
        assertEquals(published.localVideoTrack.id(), track.getMediaStream().videoTracks.get(0).id());
        assertEquals(published.localAudioTrack.id(), track.getMediaStream().audioTracks.get(0).id());
    }

    @Test
    public void subscriberIsAnsweredOnceThePublisherHasOffered() throws Exception {
        MilatroClient aliceClient = connect("alice");
        MilatroRoom alice = join(aliceClient, Rooms.token("r1"), new Log());
        Log bobLog = new Log();
        MilatroRoom bob = join(connect("bob"), Rooms.token("r1"), bobLog);
        // A task blocking on this latch occupies Alice's client executor until countDown.
        CountDownLatch hold = new CountDownLatch(1);
        aliceClient.getExecutor().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Alice publishes video without audio while the executor is held, and Bob is still told of
        // the track.
        alice.publish(MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), options(false, true)), new Status());
        await(() -> bobLog.added.size() == 1);
        Status status = new Status();
        bobLog.added.get(0).setListener(status);
        bob.subscribe(bobLog.added.get(0), options(false, true), status);
        // Bob's subscribe request succeeds, yet no media becomes available for 300 ms.
        await(() -> status.log.contains("ok"));
        Thread.sleep(300);
        assertFalse(status.log.contains("available"));
        // Once the latch is released, Bob's connection reaches CONNECTED and carries one video
        // track.
        hold.countDown();
        await(() -> status.log.contains("media CONNECTED"));
        assertEquals(1, bobLog.added.get(0).getMediaStream().videoTracks.size());
    }

    @Test
    public void unsubscribeThenUnpublish() {
        MilatroRoom alice = join(connect("alice"), Rooms.token("r1"), new Log());
        MilatroVideoTrack published = publish(alice);
        Log bobLog = new Log();
        MilatroRoom bob = join(connect("bob"), Rooms.token("r1"), bobLog);
        MilatroVideoTrack track = bob.getRemoteVideoTracks().get(0);
        subscribe(bob, track);
        Status unsubscribed = new Status();
        // After unsubscribing, the server's entry for the track has no subscribers left.
        bob.unsubscribe(track, unsubscribed);
        await(() -> unsubscribed.log.contains("ok"));
        assertTrue(server.rooms.rooms.get("r1").tracks.get(track.getId()).subscribers.isEmpty());
        // The view is made while the track still exists, to compare with the one given at removal.
        SurfaceViewRenderer view = track.getView(RuntimeEnvironment.getApplication());
        Status unpublished = new Status();
        // Unpublishing sends Bob the removed event and answers Alice with "ok"; Bob's track then
        // has no peer connection and his track map is empty.
        alice.unpublish(published, unpublished);
        await(() -> bobLog.log.contains("removed " + published.getId()) && unpublished.log.contains("ok"));
        // the listener is given the track before it is released, with the view to detach
        assertEquals(view, bobLog.removedViews.get(0));
        assertNull(track.getPeerConnection());
        assertTrue(bob.getVideoTrackMap().isEmpty());
    }

    @Test
    public void subscribeAgainAfterUnsubscribe() {
        publish(join(connect("alice"), Rooms.token("r1"), new Log()));
        MilatroRoom bob = join(connect("bob"), Rooms.token("r1"), new Log());
        MilatroVideoTrack track = bob.getRemoteVideoTracks().get(0);
        subscribe(bob, track);
        // After unsubscribing and subscribing again, media must become available on the new
        // subscription and this first connection must report CLOSED.
        PeerConnection first = track.getPeerConnection();
        Status unsubscribed = new Status();
        bob.unsubscribe(track, unsubscribed);
        await(() -> unsubscribed.log.contains("ok"));
        assertTrue(subscribe(bob, track).log.contains("available"));
        assertEquals(PeerConnection.IceConnectionState.CLOSED, first.iceConnectionState());
    }

    @Test
    public void viewsBecomeSinksOfTheirTracks() {
        MilatroVideoTrack published = publish(join(connect("alice"), Rooms.token("r1"), new Log()));
        MilatroRoom bob = join(connect("bob"), Rooms.token("r1"), new Log());
        MilatroVideoTrack track = bob.getRemoteVideoTracks().get(0);
        subscribe(bob, track);
        // Two views on Alice's local track make two sinks on it.
        published.getView(RuntimeEnvironment.getApplication());
        published.renderView(false);
        published.getView2(RuntimeEnvironment.getApplication());
        published.renderView2();
        assertEquals(2, published.localVideoTrack.getSinks().size());
        // Bob's second view, rendered with aspect fill, must become a sink of his received video
        // track and hold the matching WebRTC scaling type.
        track.getView2(RuntimeEnvironment.getApplication());
        track.renderView2(MilatroVideo.ScalingType.SCALE_ASPECT_FILL);
        assertTrue(track.getMediaStream().videoTracks.get(0).getSinks().contains(track.renderer2));
        assertEquals(org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL, track.renderer2.scalingType);
    }

    @Test
    public void muteVideoOffAndSwitchCamera() {
        MilatroVideoTrack track = publish(join(connect("alice"), Rooms.token("r1"), new Log()));
        // Muting and turning video off disable the local audio and video tracks.
        track.mute(true);
        track.enableVideo(false);
        assertFalse(track.localAudioTrack.enabled());
        assertFalse(track.localVideoTrack.enabled());
        String camera = ((CameraCapturer) track.videoCapturer).getCameraName();
        Status switched = new Status();
        // Switching without an index succeeds and changes the camera name; switching to index 7 is
        // reported as error -1 with the capturer's message.
        track.switchCamera(switched);
        track.switchCamera(switched, 7);
        assertEquals("ok", switched.log.get(0));
        assertEquals("error -1 Attempted to switch to unknown camera device 7", switched.log.get(1));
        assertFalse(camera.equals(((CameraCapturer) track.videoCapturer).getCameraName()));
    }

    @Test
    public void messageReachesTheOthers() throws Exception {
        Log aliceLog = new Log();
        MilatroRoom alice = join(connect("alice"), Rooms.token("r1"), aliceLog);
        Log bobLog = new Log();
        join(connect("bob"), Rooms.token("r1"), bobLog);
        Status sent = new Status();
        // Bob receives the JSON with Alice as sender, and Alice's own listener gets no message
        // event.
        alice.sendMessge(new JSONObject().put("text", "hi"), sent);
        await(() -> bobLog.log.contains("message {\"text\":\"hi\"} from alice") && sent.log.contains("ok"));
        assertFalse(aliceLog.log.toString().contains("message"));
    }

    @Test
    public void leaveDisconnectsAndTellsOthers() {
        Log aliceLog = new Log();
        join(connect("alice"), Rooms.token("r1"), aliceLog);
        Log bobLog = new Log();
        MilatroRoom bob = join(connect("bob"), Rooms.token("r1"), bobLog);
        MilatroVideoTrack track = publish(bob);
        Status left = new Status();
        // Leaving with false takes Bob out: Alice is told that he left and that his track was
        // removed, Bob's request gets "ok", his listener logs "disconnected", and the room state
        // becomes DISCONNECTED.
        bob.leave(false, left);
        await(() -> aliceLog.log.contains("left bob") && aliceLog.log.contains("removed " + track.getId())
                && left.log.contains("ok") && bobLog.log.contains("disconnected"));
        assertEquals(MilatroRoom.State.DISCONNECTED, bob.getState());
    }

    @Test
    public void leaveAllTakesEveryConnectionOfTheUserOut() {
        Log aliceLog = new Log();
        join(connect("alice"), Rooms.token("r1"), aliceLog);
        // Bob joins twice through two clients; leaving with true from one of them takes both out,
        // so only Alice is left as a member.
        MilatroRoom bobPhone = join(connect("bob"), Rooms.token("r1"), new Log());
        join(connect("bob"), Rooms.token("r1"), new Log());
        Status left = new Status();
        bobPhone.leave(true, left);
        await(() -> aliceLog.log.contains("left bob"));
        assertEquals(1, server.rooms.rooms.get("r1").members.size());
        // Alice is told of Bob joining once, for both of his connections.
        assertEquals(1, aliceLog.log.stream().filter("joined bob"::equals).count());
    }

    @Test
    public void droppedConnectionCountsAsLeave() {
        Log aliceLog = new Log();
        join(connect("alice"), Rooms.token("r1"), aliceLog);
        MilatroVideoTrack track = publish(join(connect("bob"), Rooms.token("r1"), new Log()));
        // The server dropping Bob's connection gives Alice the same left and removed events as a
        // leave, and takes Bob out of the members.
        server.drop("bob");
        await(() -> aliceLog.log.contains("left bob") && aliceLog.log.contains("removed " + track.getId()));
        assertEquals(1, server.rooms.rooms.get("r1").members.size());
    }

    @Test
    public void releaseFreesTheMedia() {
        MilatroRoom room = join(connect("alice"), Rooms.token("r1"), new Log());
        MilatroVideoTrack track = publish(room);
        CameraCapturer capturer = (CameraCapturer) track.videoCapturer;
        PeerConnection connection = track.getPeerConnection();
        // Release stops the camera capturer, closes the track's peer connection and empties the
        // track map.
        MilatroVideo.release(room);
        assertFalse(capturer.isCapturing());
        assertEquals(PeerConnection.IceConnectionState.CLOSED, connection.iceConnectionState());
        assertTrue(room.getVideoTrackMap().isEmpty());
    }

    @Test
    public void publishWithoutPermissionFails() throws Exception {
        // A token with publish set to false gives a local participant that cannot publish; the
        // publish request fails with code 2.
        MilatroRoom room = join(connect("alice"), Rooms.token("r1", new JSONObject().put("publish", false)), new Log());
        assertFalse(room.getLocalParticipant().canPublish());
        Status status = new Status();
        room.publish(MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), null), status);
        await(() -> !status.log.isEmpty());
        assertEquals("error 2 No permission to publish", status.log.get(0));
    }

    @Test
    public void subscribeToUnknownTrackFails() {
        MilatroRoom room = join(connect("alice"), Rooms.token("r1"), new Log());
        // A track built locally with id t99 is unknown to the server; subscribing to it with null
        // options fails with code 1.
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.setId("t99");
        Status status = new Status();
        room.subscribe(track, null, status);
        await(() -> !status.log.isEmpty());
        assertEquals("error 1 No such track in the room", status.log.get(0));
    }

    @Test
    public void leavingTwiceFailsAndKeepsRoomState() {
        Log log = new Log();
        MilatroRoom room = join(connect("alice"), Rooms.token("r1"), log);
        Status first = new Status();
        // A second leave, this time with true, fails with code 1, and the listener still logs
        // "disconnected" only once.
        room.leave(false, first);
        await(() -> first.log.contains("ok"));
        Status second = new Status();
        room.leave(true, second);
        await(() -> !second.log.isEmpty());
        assertEquals("error 1 Not in the room", second.log.get(0));
        assertEquals(1, log.log.stream().filter("disconnected"::equals).count());
    }
}
