/*
 * Starts and tears down video rooms for calls. connect builds a room in CONNECTING state, files it
 * in the client's shared roomsById map under a fresh request id, and sends a join-room packet over
 * signaling. startVideoCall makes a local track through createLocalVideoTrack and connects with
 * the call's extra data as the token. Its room listener then publishes the local track and
 * subscribes to remote tracks, reporting streams and media state to the call listener through the
 * client's executor. release frees every track in a room's track map and then the WebRTC manager.
 */
package com.milatro.video;

import app.call.LabeledPair;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.call.webrtc.WebRtcManager;
import app.network.GlobalState;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MilatroVideo {
    /**
     * Returns the room at once, still in CONNECTING. The same request id is used both as the
     * roomsById key and in the packet's requestId field, which ties the outgoing request to this
     * room object.
     */
    public static MilatroRoom connect(final MilatroClient milatroClient, final String accessToken, final MilatroRoomListener roomListener) {
        final MilatroRoom milatroRoom = new MilatroRoom(milatroClient);
        milatroRoom.setListener(roomListener);
        milatroRoom.setState(MilatroRoom.State.CONNECTING);

        // The increment and the read happen under GlobalState.sessionLock, so concurrent callers
        // each get a distinct id. For example, with idBase at 41, this caller sets it to 42 and
        // uses 42.
        int requestId = -1;
        synchronized (GlobalState.sessionLock) {
            GlobalState.idBase++;
            requestId = GlobalState.idBase;
        }
        // The room is put in the map before the packet is sent, so the entry already exists when
        // the request leaves.
        MilatroClient.roomsById.put(requestId, milatroRoom);

        Packet packet = new Packet(MessageType.VIDEO_ENDPOINT_JOIN_ROOM);
        packet.put("requestId", requestId);
        packet.put("roomToken", accessToken);
        // With no signaling, nothing is sent. The room is still returned, left in CONNECTING and
        // still registered in the map.
        if (milatroClient.getSignaling() != null) {
            milatroClient.getSignaling().send(packet);
        }

        return milatroRoom;
    }

    /**
     * The track is always marked local. With null options the audio, video and screen flags keep
     * their defaults, and create still receives the null options.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options) {
        final MilatroVideoTrack localVideoTrack = new MilatroVideoTrack();
        localVideoTrack.setLocal(true);
        if (options != null) {
            localVideoTrack.setAudio(options.audioEnabled());
            localVideoTrack.setVideo(options.videoEnabled());
            localVideoTrack.setScreen(options.screenEnabled());
        }
        localVideoTrack.create(context, options);
        return localVideoTrack;
    }

    /**
     * A null room is ignored. The loop runs over a copied list of the map's values rather than the
     * map itself, and the map is cleared only after every track has been released.
     */
    public static void release(MilatroRoom milatroRoom) {
        if (milatroRoom != null) {
            List<MilatroVideoTrack> videoTracks = new ArrayList<>(milatroRoom.getVideoTrackMap().values());
            for (int i = 0; i < videoTracks.size(); i++) {
                videoTracks.get(i).release();
            }
            milatroRoom.getVideoTrackMap().clear();

            // The shared WebRTC manager is looked up with the room client's context and released
            // after the tracks.
            WebRtcManager.getInstance(milatroRoom.getClient().getContext()).release();
        }
    }

    /**
     * Creates the local track for the call, joins the call's room and
     * subscribes to the remote tracks once connected.
     */
    public static void startVideoCall(final MilatroClient milatroClient, final MilatroCall2 milatroCall) {
        // Audio is always on, video follows isVideoCall, and screen sharing is off. An audio-only
        // call therefore gets a local track with video false.
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(milatroCall.isVideoCall());
        options.screen(false);
        final MilatroVideoTrack localVideoTrack = createLocalVideoTrack(milatroClient.getContext(), options);
        // The local track is set on the call, and onLocalStream fires on the caller's thread
        // before the room join is even sent.
        milatroCall.setLocalTrack(localVideoTrack);
        // The listener is read once here. Every callback below checks this captured value for null
        // before using it.
        final MilatroCall2.MilatroCallListener callListener = milatroCall.getCallListener();
        if (callListener != null) {
            callListener.onLocalStream(milatroCall);
        }
        // The call's extra data serves as the room access token.
        MilatroRoom milatroRoom = MilatroVideo.connect(milatroClient, milatroCall.getExtraData(), new MilatroRoomListener() {
            @Override
            public void onConnected(final MilatroRoom milatroRoom) {
                // Publishing and subscribing are moved off the callback's thread onto the client's
                // executor.
                milatroClient.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Success is ignored. Failure reaches the call listener with code -1 and a
                        // fixed message.
                        milatroRoom.publish(localVideoTrack, new StatusListener() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(MilatroError milatroError) {
                                if (callListener != null) {
                                    callListener.onError(milatroCall, -1, "Can not publish the local video track");
                                }
                            }
                        });
                        // Only tracks already present when the room connects are handled here.
                        // Tracks that arrive later go through onVideoTrackAdded.
                        List<MilatroVideoTrack> remoteVideoTracks = milatroRoom.getRemoteVideoTracks();
                        for (int i = 0; i < remoteVideoTracks.size(); i++) {
                            final MilatroVideoTrack remoteVideoTrack = remoteVideoTracks.get(i);
                            // The track listener is attached before subscribe is called on that
                            // track.
                            remoteVideoTrack.setListener(new MilatroVideoTrack.Listener() {
                                @Override
                                public void onMediaAvailable() {
                                    milatroClient.getExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The call keeps a single remote track, so when
                                            // several tracks become available, the last one to
                                            // fire wins.
                                            milatroCall.setRemoteTrack(remoteVideoTrack);
                                            if (callListener != null) {
                                                callListener.onRemoteStream(milatroCall);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onMediaStateChange(final MilatroVideoTrack.MediaState mediaState) {
                                    milatroClient.getExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callListener != null) {
                                                // Track media state maps as follows: CONNECTED stays
                                                // CONNECTED, and any other value becomes
                                                // DISCONNECTED.
                                                callListener.onMediaStateChange(milatroCall, mediaState == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED);
                                            }
                                        }
                                    });
                                }
                            });
                            // Subscription options copy the remote track's own flags. For example,
                            // an audio-only remote track is subscribed with audio true and video
                            // false.
                            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                            options.audio(remoteVideoTrack.audioEnabled());
                            options.video(remoteVideoTrack.videoEnabled());
                            milatroRoom.subscribe(remoteVideoTrack, options, new StatusListener() {
                                @Override
                                public void onSuccess() {

                                }
                            });
                        }
                    }
                });
            }
            // Disconnect, error, participant, track-removal and message events have empty bodies,
            // so they produce no call-listener notification.
            @Override
            public void onDisconnected(final MilatroRoom milatroRoom) {
            }
            @Override
            public void onError(final MilatroRoom milatroRoom, final MilatroError milatroError) {
            }
            @Override
            public void onParticipantConnected(final MilatroRoom milatroRoom, final RemoteParticipant remoteParticipant) {
            }
            @Override
            public void onParticipantDisconnected(MilatroRoom milatroRoom, RemoteParticipant remoteParticipant) {
            }
            @Override
            public void onVideoTrackAdded(final MilatroRoom milatroRoom, final MilatroVideoTrack milatroVideoTrack) {
                milatroClient.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The state is checked when the executor runs the task, not when the event
                        // arrives. A track added while the call is not ANSWERED gets no listener
                        // and no subscription.
                        if (milatroCall.getState() != MilatroCall2.SignalingState.ANSWERED) {
                            return;
                        }
                        milatroVideoTrack.setListener(new MilatroVideoTrack.Listener() {
                            @Override
                            public void onMediaAvailable() {
                                milatroClient.getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Like the connect-time path, this replaces whatever
                                        // remote track the call held before.
                                        milatroCall.setRemoteTrack(milatroVideoTrack);
                                        if (callListener != null) {
                                            callListener.onRemoteStream(milatroCall);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onMediaStateChange(final MilatroVideoTrack.MediaState mediaState) {
                                milatroClient.getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callListener != null) {
                                            callListener.onMediaStateChange(milatroCall, mediaState == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED);
                                        }
                                    }
                                });
                            }
                        });
                        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                        options.audio(milatroVideoTrack.audioEnabled());
                        options.video(milatroVideoTrack.videoEnabled());
                        milatroRoom.subscribe(milatroVideoTrack, options, new StatusListener() {
                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                });
            }

            @Override
            public void onVideoTrackRemoved(MilatroRoom milatroRoom, MilatroVideoTrack milatroVideoTrack) {

            }
            @Override
            public void onMessage(MilatroRoom milatroRoom, JSONObject jsonObject, RemoteParticipant remoteParticipant) {

            }
        });
        // The room is attached to the call only after connect has returned, which means after the
        // join packet has already been sent.
        milatroCall.setRoom(milatroRoom);
    }

    /**
     * A static list shared by every caller. Nothing in this class synchronizes access to it.
     */
    public static LinkedList<LabeledPair> iceServers = new LinkedList<>();

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }
}
