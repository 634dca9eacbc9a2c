package com.milatro.call;

import android.content.Context;

import app.network.GlobalState;
import app.network.RequestFactory;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;

import java.math.BigInteger;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;

public class MilatroCall2 {
    public MilatroClient client;
    public Context context;
    public String extraData;
    public String fromNumber;
    public String fromAlias;
    public String toNumber;
    public String toAlias;
    public String callId;
    public String roomId;
    public String custom;
    public String customDataFromYourServer;
    public boolean videoCall;
    public boolean handledOnAnotherDevice;
    public boolean outgoing;
    public boolean muted;
    public SignalingState state;
    public MilatroCallListener callListener;
    public MilatroRoom room;
    public MilatroVideoTrack localTrack;
    public MilatroVideoTrack remoteTrack;
    public int callStatus;

    /**
     * Create the outgoing phone call.
     *
     * @param fromNumber     your phone number (or your application's system phone number) initiating the call.
     * @param toNumberOrUser phone number (or a user id) that your call session connects to.
     */
    public MilatroCall2(MilatroClient client, String fromNumber, String toNumberOrUser) {
        // client is dereferenced here, so a null client throws NullPointerException before any
        // field is set.
        this.context = client.getContext();
        this.client = client;
        this.fromNumber = fromNumber;
        this.toNumber = toNumberOrUser;
        this.outgoing = true;
    }

    /**
     * Create the outgoing video call.
     *
     * @param fromNumber     your phone number (or your application's system phone number) initiating the call.
     * @param toNumberOrUser phone number (or a user id) that your call session connects to.
     * @param isVideoCall    set video call(true).
     */
    public MilatroCall2(MilatroClient client, String fromNumber, String toNumberOrUser, boolean isVideoCall) {
        this.outgoing = true;
        this.context = client.getContext();
        this.client = client;
        this.fromNumber = fromNumber;
        this.toNumber = toNumberOrUser;
        this.videoCall = isVideoCall;
    }

    public MilatroCall2(MilatroClient client, String callId, String fromNumber, String toNumber) {
        this.context = client.getContext();
        this.callId = callId;
        this.client = client;
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
        // This constructor is used for incoming calls. It registers the call by callId at once, so
        // a null callId is stored as a null key.
        this.client.getCall2ByCallId().put(this.callId, this);
    }

    /**
     * Get the callId of the call.
     *
     * @return
     */
    public String getCallId() {
        return callId;
    }

    /**
     * Set the callId of the call.
     */
    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Get the phone number or the user id of the person initiating the call.
     *
     * @return
     */
    public String getFrom() {
        return fromNumber;
    }

    /**
     * Get the phone number or the user id that your call session is connected to.
     *
     * @return
     */
    public String getTo() {
        return toNumber;
    }

    /**
     * Get an alias name of the call session initiator.
     *
     * @return
     */
    public String getFromAlias() {
        return fromAlias;
    }

    /**
     * Set an alias name of the call session initiator.
     *
     * @param fromAlias alias of the call session initiator
     */
    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    /**
     * Get an alias name of the destination number of the call session.
     *
     * @return
     */
    public String getToAlias() {
        return toAlias;
    }

    /**
     * Set an alias name of the destination number of the call session.
     *
     * @param toAlias alias of the destination number
     */
    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    // Intentionally does nothing.
    public void ignore(String callId) {
    }

    /**
     * Get extra data of an incoming call. In case of an outgoing call, the return value is null.
     *
     * @return
     */
    public String getExtraData() {
        return extraData;
    }

    /**
     * Set extra data of an incoming call.
     *
     * @param extraData extra data
     */
    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Check whether the call is a video call.
     *
     * @return
     */
    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Set the video call.
     *
     * @param videoCall
     */
    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    /**
     * Get the custom data of the call.
     *
     * @return
     */
    public String getCustom() {
        return custom;
    }

    /**
     * set the custom data of the call.
     */
    public void setCustom(String custom) {
        this.custom = custom;
    }

    /**
     * Check whether the call is an outgoing call (started by you) or not.
     *
     * @return
     */
    public boolean isOutgoing() {
        return outgoing;
    }

    /**
     * Get the signaling state of the call.
     *
     * @return
     */
    public SignalingState getState() {
        return state;
    }

    public void setState(SignalingState state) {
        this.state = state;
    }

    /**
     * Get the call status of the call.
     *
     * @return
     */
    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public MilatroCallListener getCallListener() {
        return callListener;
    }

    public void setCallListener(MilatroCallListener callListener) {
        this.callListener = callListener;
    }

    /**
     * Get the custom data set up in your server.
     *
     * @return
     */
    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    /**
     * Set the custom data set up in your server.
     *
     * @param customDataFromYourServer
     */
    public void setCustomDataFromYourServer(String customDataFromYourServer) {
        this.customDataFromYourServer = customDataFromYourServer;
    }

    public MilatroRoom getRoom() {
        return room;
    }

    public void setRoom(MilatroRoom room) {
        this.room = room;
    }

    public void setLocalTrack(MilatroVideoTrack localTrack) {
        this.localTrack = localTrack;
    }

    public void setRemoteTrack(MilatroVideoTrack remoteTrack) {
        this.remoteTrack = remoteTrack;
    }

    public boolean isMute() {
        return muted;
    }

    public void setHandledOnAnotherDevice(boolean handledOnAnotherDevice) {
        this.handledOnAnotherDevice = handledOnAnotherDevice;
    }

    /**
     * Start making the call
     */
    public void makeCall() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    // The check runs on the executor, not on the caller's thread, so a
                    // disconnected client shows up as onError(-1), not as an exception. Only a
                    // null client throws, and it throws at once.
                    if (!client.isActive()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall2.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    int requestId;
                    // Request ids come from one shared counter under GlobalState.sessionLock, so
                    // each id is unique across calls. Incrementing and reading inside the same
                    // block keeps two threads from getting the same id.
                    synchronized (GlobalState.sessionLock) {
                        GlobalState.idBase++;
                        requestId = GlobalState.idBase;
                    }
                    // The call is registered under its request id before the packet is sent, so a
                    // reply that arrives quickly can still be matched back to this call.
                    client.getCall2ById().put(requestId, MilatroCall2.this);

                    Packet packet = new Packet(MessageType.VIDEO_ROOM_MAKE_CALL);
                    packet.put("requestId", requestId);
                    packet.put("toNumber", getTo());
                    packet.put("fromNumber", getFrom());
                    packet.put("video", isVideoCall());
                    // The custom field is added only when it is set; it is never sent as a null
                    // value.
                    if (getCustom() != null) packet.put("custom", getCustom());

                    if (client.getSignaling() != null) {
                        if (client.getSignaling() != null) {
                            client.getSignaling().send(packet);
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Send the signal to phone number (or user) that is being called that your application is "ringing."
     */
    public void ringing(final StatusListener listener) {
        // Unlike makeCall, this uses client without a null check and does not check whether the
        // client is connected. The listener is kept in GlobalState.statusListeners under the
        // request id until a reply arrives.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (GlobalState.sessionLock) {
                    GlobalState.idBase++;
                    requestId = GlobalState.idBase;
                }
                // The listener is stored before the request is sent, so the reply can always find
                // it.
                GlobalState.statusListeners.put(requestId, listener);

                // 180 is the SIP "Ringing" code. callStatus is set before the request is sent so
                // the local status already matches the signal.
                callStatus = 180;

                RequestFactory.sendVideoRoomCallState(client, requestId, callId, 180);
            }
        });
    }

    /**
     * Answer the incoming call.
     */
    public void answer() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!client.isActive()) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall2.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }

                // The checks run in this order: not connected, handled on another device, already
                // ENDED. Each one notifies the listener and returns before any state change or
                // request, so a refused answer leaves callStatus and state as they were.
                if (handledOnAnotherDevice) {
                    if (callListener != null) {
                        callListener.onHandledOnAnotherDevice(MilatroCall2.this, state, "This call is handled on another device.");
                    }
                    return;
                }

                if (state == SignalingState.ENDED) {
                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall2.this, SignalingState.ENDED, "Ended", -1, "");
                    }
                    return;
                }

                // 200 is the SIP "OK" code. The state becomes ANSWERED before the request and the
                // listener event, so a hangup queued after this one sends endVideoRoomCall, not a
                // reject.
                callStatus = 200;
                state = SignalingState.ANSWERED;

                int requestId;
                synchronized (GlobalState.sessionLock) {
                    GlobalState.idBase++;
                    requestId = GlobalState.idBase;
                }
                RequestFactory.sendVideoRoomCallState(client, requestId, callId, 200);
                if (callListener != null) {
                    callListener.onSignalingStateChange(MilatroCall2.this, SignalingState.ANSWERED, "Starting", -1, "");
                }

                // Media starts only after the answer has been signalled and the listener has been
                // told.
                MilatroVideo.startVideoCall(client, MilatroCall2.this);
            }
        });
    }

    /**
     * Hang up the call.
     */
    public void hangup() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // A call taken on another device, or one already ENDED or BUSY, is left alone.
                    // That makes repeated hangups harmless.
                    if (handledOnAnotherDevice)
                        return;

                    if (state == SignalingState.ENDED || state == SignalingState.BUSY) {
                        return;
                    }

                    // An outgoing or answered call is ended as a room call. An unanswered incoming
                    // call is declined with 486, the SIP "Busy Here" code.
                    if (outgoing || state == SignalingState.ANSWERED) {
                        RequestFactory.endVideoRoomCall(client, callId);
                    } else {
                        int requestId;
                        synchronized (GlobalState.sessionLock) {
                            GlobalState.idBase++;
                            requestId = GlobalState.idBase;
                        }

                        RequestFactory.sendVideoRoomCallState(client, requestId, callId, 486);
                    }
                    // 487 is the SIP "Request Terminated" code. It is recorded whichever request
                    // was sent.
                    callStatus = 487;
                    state = SignalingState.ENDED;

                    // Removing the call from the callId map stops later server events from
                    // reaching this object. The room is released and then set to null, so it is
                    // never released twice by this class.
                    if (callId != null) client.getCall2ByCallId().remove(callId);

                    if (room != null) {
                        MilatroVideo.release(room);
                        room = null;
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Frees the map entry and the room without signalling the server or changing state or
     * callStatus.
     */
    public void cleanup() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (callId != null) client.getCall2ByCallId().remove(callId);

                    if (room != null) {
                        MilatroVideo.release(room);
                        room = null;
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Reject the incoming phone call.
     */
    public void reject() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int requestId;
                    synchronized (GlobalState.sessionLock) {
                        GlobalState.idBase++;
                        requestId = GlobalState.idBase;
                    }

                    // Sends 486, the same code as declining in hangup. It does not change the
                    // local state, callStatus or the map entry, and it performs no
                    // client.isActive() check.
                    RequestFactory.sendVideoRoomCallState(client, requestId, callId, 486);
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Each view getter returns null until its track has been set through setLocalTrack or
     * setRemoteTrack.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localTrack == null) return null;
        return localTrack.getView(context);
    }

    public TextureViewRenderer getLocalView2() {
        if (localTrack == null) return null;
        return localTrack.getView2(context);
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteTrack == null) return null;
        return remoteTrack.getView(context);
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteTrack == null) return null;
        return remoteTrack.getView2(context);
    }

    /**
     * The render and control methods do nothing while the matching track is null.
     */
    public void renderLocalView(boolean isOverlay) {
        if (localTrack != null) localTrack.renderView(isOverlay);
    }

    public void renderLocalView2() {
        if (localTrack != null) localTrack.renderView2();
    }

    public void renderLocalView(boolean isOverlay, MilatroVideo.ScalingType scalingType) {
        if (localTrack != null) localTrack.renderView(isOverlay, scalingType);
    }

    public void renderLocalView2(MilatroVideo.ScalingType scalingType) {
        if (localTrack != null) localTrack.renderView2(scalingType);
    }

    public void renderRemoteView(boolean isOverlay) {
        if (remoteTrack != null) remoteTrack.renderView(isOverlay);
    }

    public void renderRemoteView2() {
        if (remoteTrack != null) remoteTrack.renderView2();
    }

    public void renderRemoteView(boolean isOverlay, MilatroVideo.ScalingType scalingType) {
        if (remoteTrack != null) remoteTrack.renderView(isOverlay, scalingType);
    }

    public void renderRemoteView2(MilatroVideo.ScalingType scalingType) {
        if (remoteTrack != null) remoteTrack.renderView2(scalingType);
    }

    /**
     * The flag is stored even without a track, so resumeVideo can apply it to a track created
     * later.
     */
    public void mute(boolean muted) {
        this.muted = muted;
        if (localTrack != null) localTrack.mute(muted);
    }

    public void enableVideo(boolean enable) {
        if (localTrack != null) localTrack.enableVideo(enable);
    }

    public void switchCamera(StatusListener callback) {
        if (localTrack != null) localTrack.switchCamera(callback);
    }

    public void switchCamera(StatusListener callback, int index) {
        if (localTrack != null) localTrack.switchCamera(callback, index);
    }

    public void getStats(CallStatsListener listener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // With no remote track or peer connection there is nothing to report, and the
                // listener is never called.
                if (remoteTrack != null) {
                    PeerConnection peerConnection = remoteTrack.getPeerConnection();
                    if (peerConnection != null) {
                        // The callback runs on WebRTC's stats thread, not on the client executor,
                        // so listener.onCallStats is called from that thread.
                        peerConnection.getStats(new RTCStatsCollectorCallback() {
                            @Override
                            public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                                Map<String, RTCStats> map = rtcStatsReport.getStatsMap();
                                if (map == null) return;

                                // Only the transport entry under this fixed key is read. If the
                                // report has no such entry, the listener is never called, so
                                // callers must not wait for a reply.
                                RTCStats rtcStats = map.get("RTCTransport_audio_1");
                                if (rtcStats == null) return;

                                Map<String, Object> result = rtcStats.getMembers();
                                MilatroCallStats callStats = new MilatroCallStats();
                                // The stats member "bytesReceived" is cast to BigInteger, so any
                                // other member type throws ClassCastException here. intValue()
                                // keeps only the low 32 bits, so a count above Integer.MAX_VALUE
                                // wraps, possibly to a negative number. Only callBytesReceived and
                                // timeStamp are filled; the packet counters stay 0.
                                callStats.callBytesReceived = ((BigInteger) result.get("bytesReceived")).intValue();
                                callStats.timeStamp = System.currentTimeMillis();
                                listener.onCallStats(callStats);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not on the executor. Any existing local track is unpublished
     * first, then a new audio+video track without screen sharing replaces it and is published. The
     * current muted flag is reapplied so the new track keeps the mute setting. With no room,
     * nothing happens.
     */
    public void resumeVideo() {
        // Read once, as a hangup on the executor may clear the field meanwhile.
        MilatroRoom room = this.room;
        if (room != null) {
            if (this.localTrack != null) {
                room.unpublish(this.localTrack, new StatusListener() {
                    @Override
                    public void onSuccess() {
                    }
                });
            }
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(true);
            options.video(true);
            options.screen(false);
            this.localTrack = MilatroVideo.createLocalVideoTrack(client.getContext(), options);
            this.localTrack.mute(muted);
            if (callListener != null) {
                // The listener is told about the new local stream before it is published, so the
                // view can be bound to the new track.
                callListener.onLocalStream(this);
            }
            room.publish(this.localTrack, new StatusListener() {
                @Override
                public void onSuccess() {
                }
            });
        }
    }

    /**
     * Signaling state of a call.
     */
    public enum SignalingState {
        /**
         * Your call session is created (either an invite has been successfully sent or the first step of an incoming call completed).
         */
        CALLING(0),

        /**
         * The person being called receives an indication that there is an incoming call.
         */
        RINGING(1),

        /**
         * The call is answered.
         */
        ANSWERED(2),

        /**
         * The session was ended because the called end-point was busy.
         */
        BUSY(3),

        /**
         * The session was ended.
         */
        ENDED(4);

        /**
         * The value is stored as a short; the enum constants only use 0 to 4.
         */
        public final short value;

        private SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }

    public enum MediaState {
        /**
         * When the call is established, this state is reported back to you.
         */
        CONNECTED(0),

        /**
         * When the call is disconnected the media state returns the DISCONNECTED value.
         */
        DISCONNECTED(1);

        public final short value;

        private MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats callStats);
    }

    /**
     * Only callBytesReceived and timeStamp are filled by getStats; timeStamp is wall-clock
     * milliseconds taken when the report arrives.
     */
    public static class MilatroCallStats {
        public int callPacketsLost;
        public int callPacketsReceived;
        public int callBytesReceived;
        public long timeStamp;
    }

    /**
     * An MilatroCallListener interface provides a listener for all events regarding a call initiated or ended.
     */
    public interface MilatroCallListener {

        /**
         * It is called when the call’s signaling state is updated.
         *
         * @param milatroCall   the Milatro call
         * @param signalingState the new signaling state
         * @param reason         the reason text of the signaling state
         * @param sipCode        the sip code helps you verify the result of a call
         * @param sipReason      the sip reason explains the result of a call
         */
        void onSignalingStateChange(MilatroCall2 milatroCall, SignalingState signalingState, String reason,
                                    int sipCode, String sipReason);

        /**
         * It is called when the call's media state is updated.
         *
         * @param milatroCall the Milatro call
         * @param mediaState   the new media state
         */
        void onMediaStateChange(MilatroCall2 milatroCall, MediaState mediaState);

        /**
         * It is called when the call is handled on another device.
         *
         * @param milatroCall   the Milatro call
         * @param signalingState the signaling state of the call
         * @param reason         the reason text of the signaling state
         */
        void onHandledOnAnotherDevice(MilatroCall2 milatroCall, SignalingState signalingState, String reason);

        /**
         * Stream from the caller.
         *
         * @param milatroCall the Milatro call
         */
        void onRemoteStream(MilatroCall2 milatroCall);

        /**
         * Stream from yourself.
         *
         * @param milatroCall the Milatro call
         */
        void onLocalStream(MilatroCall2 milatroCall);

        /**
         * When you receive the caller’s information.
         *
         * @param milatroCall the Milatro call
         */
        void onCallInfo(MilatroCall2 milatroCall, JSONObject callInfo);

        /**
         * @param milatroCall the Milatro call
         * @param code         the error code
         * @param message      the error message
         */
        void onError(MilatroCall2 milatroCall, int code, String message);
    }
}
