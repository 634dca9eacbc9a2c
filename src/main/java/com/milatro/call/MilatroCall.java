/*
 * Represents one voice or video call on a MilatroClient and carries it through signaling, WebRTC
 * media setup, quality tracking and teardown. makeCall, ringing, answer, reject and hangup queue
 * their work on the client's executor, take request ids from the shared GlobalState counter and
 * send packets through the client's signaling channel. During answer, remote SDP and ICE
 * candidates that the client buffered under callId plus keySuffix are fed into the WebRtcCall held
 * in peerWrapper. That peer reports back through peerListener, which forwards local SDP and
 * candidates to signaling and updates callStatus and the registered MilatroCallListener. For an
 * incoming call, ringing builds the peer connection that answer feeds, and answer starts the
 * timers that hangup or releaseResources later cancel and flush.
 */
package com.milatro.call;

import app.call.IceCandidateMessage;
import app.call.LabeledPair;
import app.call.OfferAnswerObserver;
import app.call.SignalingMessage;
import app.call.StringPair;
import app.call.WebRtcCall;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.network.PreferenceStore;
import app.network.RequestFactory;
import app.text.WebRtcUtils;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;
import com.milatro.video.TextureViewRenderer;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class MilatroCall {
    public MilatroClient client;
    /**
     * callId is null for a call made with the three-argument constructor until setCallId supplies
     * it. It keys the client's call map and subscriptions, and, joined with keySuffix, the
     * buffered SDP and ICE candidate maps.
     */
    public String callId, from, to, fromAlias, toAlias, custom, customDataFromYourServer, customId;
    /**
     * requestId keeps the id of the last request sent by makeCall, ringing, answer, hangup or
     * reject. sendDTMF, the transfers and hold/unHold use a local id and leave this field alone.
     * quality holds the last 0 to 5 score from the stats timer.
     */
    public int requestId, quality;
    public int audioBitrate, videoBitrate;
    /**
     * Numeric call status written in this class as 180 by ringing, 200 by answer, 486 by reject,
     * 487 by hangup, and 1000 when ICE connects while it is 200. hangup, hold, the transfers and
     * candidate sending all branch on it; hangup also tests for 603.
     */
    public int callStatus;
    /**
     * held is written only by hold and unHold. mute is kept so that onAddStream can apply it again
     * to a peer whose remote stream arrives later.
     */
    public boolean videoCall, phoneToAppCall, appToPhoneCall, held, mute;
    public EglBase.Context eglContext;
    public SurfaceViewRenderer remoteRenderer, localRenderer;
    public TextureViewRenderer remoteTextureRenderer, localTextureRenderer;
    public Context context;
    public WebRtcCall peerWrapper;
    /**
     * Appended to callId to form the key into the client's SDP and ICE candidate buffers. answer
     * reads those buffers with this key, and hangup and releaseResources clear them with it.
     */
    public String keySuffix;
    public MediaStream localStream, remoteStream;

    public MilatroCallListener callListener;

    public SignalingState state;

    /**
     * When true at the moment answer runs, the one-second stats timer is not started; the upload
     * timer starts either way.
     */
    public boolean pendingStart;

    /**
     * Running totals, added to on each stats tick that passes the 150-packet threshold in
     * startStatsTimer.
     */
    public int receivedCount, lostCount;

    public boolean outgoing, iceConnected;
    public boolean remoteSdpSet;
    /**
     * Each java.util.Timer runs its tasks on its own background thread, so stats and upload ticks
     * run outside the client's executor.
     */
    public Timer uploadTimer, statsTimer;
    public TimerTask uploadTask, statsTask;
    public long lastBytesReceived;
    /**
     * Replaced with an empty array each time startUploadTimer runs; filled by upload ticks and
     * written out by flushStats.
     */
    public JSONArray statsLog;
    public boolean reconnecting, handledOnAnotherDevice;
    /**
     * Net count of poor-quality stats ticks: incremented when loss exceeds 5 percent, decremented
     * otherwise. It resets to zero after it reaches 2 and triggers restartIce.
     */
    public int retryCount;

    /**
     * Used for a call this side places. No callId is known yet, so the call is not put in
     * callsByCallId here; makeCall registers it in callsById under a fresh requestId instead.
     */
    public MilatroCall(MilatroClient client, String from, String to) {
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        outgoing = true;
    }

    /**
     * Used when the callId is already known. The call is registered in callsByCallId at once.
     * outgoing stays false, so hangup treats the call as incoming.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.callId = callId;
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        client.getCallsByCallId().put(callId, this);
    }

    /**
     * This getter and the other three view getters create their renderer lazily and return the
     * same instance until hangup or releaseResources releases it and clears the field. After that,
     * the next call builds a new renderer.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localRenderer == null) {
            localRenderer = new SurfaceViewRenderer(context);
        }
        return localRenderer;
    }

    public TextureViewRenderer getLocalView2() {
        if (localTextureRenderer == null) {
            localTextureRenderer = new TextureViewRenderer(context);
        }
        return localTextureRenderer;
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteRenderer == null) {
            remoteRenderer = new SurfaceViewRenderer(context);
        }
        return remoteRenderer;
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteTextureRenderer == null) {
            remoteTextureRenderer = new TextureViewRenderer(context);
        }
        return remoteTextureRenderer;
    }

    public Context getContext() {
        return context;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isPhoneToAppCall() {
        return phoneToAppCall;
    }

    public void setPhoneToAppCall(boolean phoneToAppCall) {
        this.phoneToAppCall = phoneToAppCall;
    }

    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    public void setAppToPhoneCall(boolean appToPhoneCall) {
        this.appToPhoneCall = appToPhoneCall;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public WebRtcCall getPeerWrapper() {
        return peerWrapper;
    }

    public void setPeerWrapper(WebRtcCall peerWrapper) {
        this.peerWrapper = peerWrapper;
    }

    public boolean isMute() {
        return mute;
    }

    public void setLocalStream(MediaStream localStream) {
        this.localStream = localStream;
    }

    public void setRemoteStream(MediaStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    public void setEglContext(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean isRemoteSdpSet() {
        return remoteSdpSet;
    }

    public void setRemoteSdpSet(boolean remoteSdpSet) {
        this.remoteSdpSet = remoteSdpSet;
    }

    public boolean isIceConnected() {
        return iceConnected;
    }

    public void setIceConnected(boolean iceConnected) {
        this.iceConnected = iceConnected;
    }

    public String getKeySuffix() {
        return keySuffix;
    }

    public void setKeySuffix(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    public boolean isHandledOnAnotherDevice() {
        return handledOnAnotherDevice;
    }

    public void setHandledOnAnotherDevice(boolean handledOnAnotherDevice) {
        this.handledOnAnotherDevice = handledOnAnotherDevice;
    }

    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    public void setCustomDataFromYourServer(String customDataFromYourServer) {
        this.customDataFromYourServer = customDataFromYourServer;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public MilatroCallListener getCallListener() {
        return callListener;
    }

    /**
     * The assignment is queued on the client's executor rather than made on the calling thread.
     * Work already queued there may still see the previous listener.
     */
    public void setCallListener(final MilatroCall.MilatroCallListener callListener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MilatroCall.this.callListener = callListener;
            }
        });
    }

    public MilatroClient getClient() {
        return client;
    }

    public SignalingState getState() {
        return state;
    }

    public void setState(SignalingState state) {
        this.state = state;
    }

    public boolean isPendingStart() {
        return pendingStart;
    }

    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    public int getLostCount() {
        return lostCount;
    }

    public int getReceivedCount() {
        return receivedCount;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    /**
     * Runs on the caller's thread and throws MilatroException when there is no client. The
     * listener is stored under a fresh request id that goes into the packet with callId and the
     * digits. If signaling is null, the packet is built but nothing is sent.
     */
    public void sendDTMF(String key, StatusListener listener) {
        if (client != null) {
            final int requestId;
            // idBase is shared by every call and request, so it is incremented under sessionLock
            // to keep request ids distinct across threads.
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            GlobalState.statusListeners.put(requestId, listener);

            final Packet packet = new Packet(MessageType.CALL_DTMF);
            WebRtcUtils.putIntAndValue(requestId, packet, "requestId", "callId", callId);

            packet.put("digits", key);

            if (client.getSignaling() != null) {
                client.getSignaling().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * A missing client throws on the caller's thread. An inactive client is found later on the
     * executor and reported through onError with code -1. The CALL_START packet carries requestId,
     * to, from, the video flag and, when set, custom.
     */
    public void makeCall() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (!client.isActive()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    synchronized (GlobalState.sessionLock) {
                        requestId = ++GlobalState.idBase;
                    }

                    // Registered by requestId because an outgoing call has no callId yet at this
                    // point.
                    client.getCallsById().put(requestId, MilatroCall.this);

                    final Packet packet = new Packet(MessageType.CALL_START);
                    packet.put("requestId", getRequestId());
                    packet.put("toNumber", getTo());
                    packet.put("fromNumber", getFrom());
                    packet.put("video", isVideoCall());
                    if (getCustom() != null) {
                        packet.put("custom", getCustom());
                    }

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
     * Sends status 180 for this call under a new request id, with the listener stored under that
     * id. It then builds the peer connection from the packet the client subscribed under callId.
     * If no such packet exists, only the 180 is sent and peerWrapper stays as it was.
     */
    public void ringing(StatusListener listener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (GlobalState.sessionLock) {
                    requestId = ++GlobalState.idBase;
                }

                GlobalState.statusListeners.put(requestId, listener);

                RequestFactory.sendCallState(client, requestId, callId, 180);
                callStatus = 180;

                Packet incomingPacket = client.getSubscriptions().get(callId);

                if (incomingPacket != null) {
                    try {
                        incomingPacket.parsePayload();
                        boolean fromInternal = incomingPacket.getBoolean("fromInternal");
                        JSONArray iceServers = (JSONArray) incomingPacket.get("iceServers");
                        LinkedList<LabeledPair> list = new LinkedList<>();
                        // Every ICE server entry must have urls; username and credential are empty
                        // when missing, as for a plain STUN server. A missing urls throws
                        // JSONException, which abandons setup for the whole list.
                        for (int i = 0; i < iceServers.length(); i++) {
                            JSONObject iceServer = iceServers.getJSONObject(i);
                            list.add(new LabeledPair(iceServer.getString("urls"), iceServer.optString("username"), iceServer.optString("credential")));
                        }
                        // A packet whose fromInternal flag is false marks the call as coming from
                        // a phone.
                        setPhoneToAppCall(!fromInternal);
                        // The peer connection built and started here is the one answer later feeds
                        // with the buffered remote SDP and candidates.
                        peerWrapper = new WebRtcCall(MilatroCall.this, list, peerListener);
                        peerWrapper.startCall(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Checks run on the executor in order: an inactive client reports error -1, a call taken on
     * another device reports -2, and an already ended call reports ENDED again. None of these
     * sends anything.
     */
    public void answer() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (!client.isActive()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    if (handledOnAnotherDevice) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -2, "This call is answered from another device.");
                        }
                        return;
                    }
                    if (state == SignalingState.ENDED) {
                        if (callListener != null) {
                            callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
                        }
                        return;
                    }
                    synchronized (GlobalState.sessionLock) {
                        requestId = ++GlobalState.idBase;
                    }

                    // Status 200 is what hangup, hold and the transfers later test to treat the
                    // call as answered. It becomes 1000 once ICE connects.
                    callStatus = 200;
                    state = SignalingState.ANSWERED;
                    RequestFactory.sendCallState(client, requestId, callId, 200);
                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ANSWERED, "Starting", -1, "");
                    }
                    // For example, callId "c1" with keySuffix "-a" gives the key "c1-a", the same
                    // key hangup uses to clear these buffers.
                    String key = callId + keySuffix;
                    StringPair sdp = client.getSdpMessages().get(key);
                    if (sdp != null) {
                        try {
                            // sdp.second carries the JSON text. The buffered entry is removed only
                            // after it parses and is handed to the peer, so on a JSONException it
                            // stays in the map.
                            JSONObject message = new JSONObject(sdp.second);
                            peerWrapper.handleRemoteSdp(MilatroCall.this, message);
                            client.getSdpMessages().remove(key);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // WebRTC accepts remote candidates only after a remote description is set, so
                    // queued candidates are drained only when remoteSdpSet is true. Polling
                    // empties the queue, but the queue stays in the map until hangup or
                    // releaseResources removes it.
                    if (remoteSdpSet) {
                        LinkedBlockingQueue<StringPair> queue = client.getIceCandidates().get(key);
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                StringPair stringPair = queue.poll();
                                try {
                                    JSONObject message = new JSONObject(stringPair.second);
                                    peerWrapper.addRemoteIceCandidate(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if (!pendingStart) {
                        startStatsTimer();
                    }
                    startUploadTimer();
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    public void hangup() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The timers are cancelled first, so no stats or upload tick touches the peer
                // connection after it is stopped further down.
                if (uploadTask != null) {
                    uploadTask.cancel();
                    uploadTask = null;
                }

                if (uploadTimer != null) {
                    uploadTimer.cancel();
                    uploadTimer = null;
                }

                if (statsTask != null) {
                    statsTask.cancel();
                    statsTask = null;
                }

                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }

                if (client != null) {
                    if (callId != null) {
                        if (keySuffix != null) {
                            String key = callId + keySuffix;
                            client.getSdpMessages().remove(key);
                            client.getIceCandidates().remove(key);
                        }
                        client.getSubscriptions().remove(callId);
                        // Example: an incoming call at status 180 sends 486, and an outgoing call
                        // at any status sends stopCall. A call already at 486, 603 or 487, or
                        // handled on another device, sends nothing.
                        if (!handledOnAnotherDevice && callStatus != 486 && callStatus != 603 && callStatus != 487) {
                            // An incoming call that was never answered is rejected; otherwise the call is stopped
                            if (!outgoing && callStatus != 1000 && callStatus != 200) {
                                synchronized (GlobalState.sessionLock) {
                                    requestId = ++GlobalState.idBase;
                                }
                                RequestFactory.sendCallState(MilatroCall.this.client, requestId, MilatroCall.this.callId, 486);
                            } else {
                                RequestFactory.stopCall(MilatroCall.this.client, callId);
                            }
                        }
                        client.getCallsByCallId().remove(callId);
                    }

                    // Setting 487 here means a second hangup passes the status check and sends no
                    // further signaling.
                    callStatus = 487;
                    state = SignalingState.ENDED;
                    if (peerWrapper != null) {
                        peerWrapper.stopCall(true);
                        peerWrapper = null;
                    }
                    if (localRenderer != null) {
                        localRenderer.release();
                        localRenderer = null;
                    }
                    if (localTextureRenderer != null) {
                        localTextureRenderer.release();
                        localTextureRenderer = null;
                    }
                    if (remoteRenderer != null) {
                        remoteRenderer.release();
                        remoteRenderer = null;
                    }
                    if (remoteTextureRenderer != null) {
                        remoteTextureRenderer.release();
                        remoteTextureRenderer = null;
                    }

                    // Called after both timers are cancelled, so the stats log no longer grows
                    // while it is stored and uploaded.
                    flushStats();
                } else {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. The flag is kept as well as applied, so onAddStream can apply
     * it again when a remote stream arrives after muting.
     */
    public void mute(boolean mute) {
        this.mute = mute;
        if (peerWrapper != null) {
            peerWrapper.setMuted(this.mute);
        }
    }

    /**
     * Does nothing unless the local stream has a video track; only the first track is attached.
     * The release-then-init pair lets repeated calls reinitialise the same view. eglContext must
     * already be set through setEglContext. The local view is mirrored.
     */
    public void renderLocalView(boolean mediaOverlay) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            SurfaceViewRenderer _localRenderer = getLocalView();
            _localRenderer.release();
            _localRenderer.init(eglContext, null);
            _localRenderer.setMirror(true);
            _localRenderer.setZOrderMediaOverlay(mediaOverlay);
            localStream.videoTracks.get(0).addSink(_localRenderer);
        }
    }

    /**
     * Same as the SurfaceView variant but for the TextureView renderer, which has no media-overlay
     * z-order to set.
     */
    public void renderLocalView2() {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            TextureViewRenderer _localTextureRenderer = getLocalView2();
            _localTextureRenderer.release();
            _localTextureRenderer.init(eglContext, null);
            _localTextureRenderer.setMirror(true);
            localStream.videoTracks.get(0).addSink(_localTextureRenderer);
        }
    }

    public void renderLocalView(boolean mediaOverlay, MilatroVideo.ScalingType scalingType) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            SurfaceViewRenderer _localRenderer = getLocalView();
            _localRenderer.release();
            _localRenderer.init(eglContext, null);
            // Scaling is chosen by the ordinal of MilatroVideo.ScalingType, so the order of that
            // enum must stay FIT, FILL, BALANCED. Any other ordinal keeps the renderer's existing
            // scaling.
            switch (scalingType.ordinal()) {
                case 0:
                    _localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case 1:
                    _localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case 2:
                    _localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
            _localRenderer.setMirror(true);
            _localRenderer.setZOrderMediaOverlay(mediaOverlay);
            // Only the variants that take a scaling type turn on the hardware scaler.
            _localRenderer.setEnableHardwareScaler(true);
            localStream.videoTracks.get(0).addSink(_localRenderer);
        }
    }

    /**
     * Uses the same ordinal-to-scaling mapping as the SurfaceView variant above, with mirroring
     * for the local view.
     */
    public void renderLocalView2(MilatroVideo.ScalingType scalingType) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            TextureViewRenderer _localTextureRenderer = getLocalView2();
            _localTextureRenderer.release();
            _localTextureRenderer.init(eglContext, null);
            switch (scalingType.ordinal()) {
                case 0:
                    _localTextureRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case 1:
                    _localTextureRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case 2:
                    _localTextureRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
            _localTextureRenderer.setMirror(true);
            _localTextureRenderer.setEnableHardwareScaler(true);
            localStream.videoTracks.get(0).addSink(_localTextureRenderer);
        }
    }

    /**
     * Remote views are not mirrored, unlike the local ones. Nothing happens until onAddStream has
     * stored a remote stream with at least one video track.
     */
    public void renderRemoteView(boolean mediaOverlay) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            SurfaceViewRenderer _remoteRenderer = getRemoteView();
            _remoteRenderer.release();
            _remoteRenderer.init(eglContext, null);
            _remoteRenderer.setMirror(false);
            _remoteRenderer.setZOrderMediaOverlay(mediaOverlay);
            remoteStream.videoTracks.get(0).addSink(_remoteRenderer);
        }
    }

    public void renderRemoteView2() {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            TextureViewRenderer _remoteRenderer = getRemoteView2();
            _remoteRenderer.release();
            _remoteRenderer.init(eglContext, null);
            _remoteRenderer.setMirror(false);
            remoteStream.videoTracks.get(0).addSink(_remoteRenderer);
        }
    }

    /**
     * Same ordinal mapping as renderLocalView with a scaling type, applied to the first remote
     * video track without mirroring.
     */
    public void renderRemoteView(boolean mediaOverlay, MilatroVideo.ScalingType scalingType) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            SurfaceViewRenderer _remoteRenderer = getRemoteView();
            _remoteRenderer.release();
            _remoteRenderer.init(eglContext, null);
            switch (scalingType.ordinal()) {
                case 0:
                    _remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case 1:
                    _remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case 2:
                    _remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
            _remoteRenderer.setMirror(false);
            _remoteRenderer.setZOrderMediaOverlay(mediaOverlay);
            _remoteRenderer.setEnableHardwareScaler(true);
            remoteStream.videoTracks.get(0).addSink(_remoteRenderer);
        }
    }

    public void renderRemoteView2(MilatroVideo.ScalingType scalingType) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            TextureViewRenderer _remoteRenderer = getRemoteView2();
            _remoteRenderer.release();
            _remoteRenderer.init(eglContext, null);
            switch (scalingType.ordinal()) {
                case 0:
                    _remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case 1:
                    _remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case 2:
                    _remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
            _remoteRenderer.setMirror(false);
            _remoteRenderer.setEnableHardwareScaler(true);
            remoteStream.videoTracks.get(0).addSink(_remoteRenderer);
        }
    }

    /**
     * Without a peer connection this returns at once and the listener is never called.
     */
    public void getStats(CallStatsListener listener) {
        if (peerWrapper != null) {
            peerWrapper.getCallStats(listener);
        }
    }

    /**
     * An existing video track is simply enabled or disabled. With no video track, turning video on
     * asks the peer to update its media, and turning it off does nothing.
     */
    public void enableVideo(boolean isOn) {
        if (peerWrapper != null) {
            if (peerWrapper.videoTrack != null) {
                peerWrapper.videoTrack.setEnabled(isOn);
            } else {
                if (isOn) {
                    peerWrapper.updateMedia(true, true);
                }
            }
        }
    }

    /**
     * Both camera switches delegate to the peer. With no peer, the listener is never called.
     */
    public void switchCamera(StatusListener listener) {
        if (peerWrapper != null) {
            peerWrapper.switchCamera(listener);
        }
    }

    public void switchCamera(StatusListener listener, int cameraId) {
        if (peerWrapper != null) {
            peerWrapper.switchCameraById(listener, cameraId);
        }
    }

    /**
     * Sent without any status or client check, using the current callId.
     */
    public void sendCallInfo(JSONObject callInfo) {
        RequestFactory.sendCallInfo(client, callInfo, callId);
    }

    /**
     * This cleans up like hangup but sends no signalling. It runs on the calling thread. removeCalls
     * decides whether the callId entry is also removed from the client's call map.
     */
    public void releaseResources(boolean removeCalls) {
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }

        if (client != null) {
            if (statsTask != null) {
                statsTask.cancel();
                statsTask = null;
            }
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }

            if (callId != null) {
                // Unlike hangup, only a non-empty keySuffix clears the buffered SDP and candidates
                // here.
                if (keySuffix != null && keySuffix.length() > 0) {
                    String key = callId + keySuffix;
                    client.getSdpMessages().remove(key);
                    client.getIceCandidates().remove(key);
                }
                client.getSubscriptions().remove(callId);
                // When false, the call stays findable by callId in the client's map after its
                // media is torn down.
                if (removeCalls) {
                    client.getCallsByCallId().remove(callId);
                }
            }

            if (peerWrapper != null) {
                peerWrapper.stopCall(true);
                peerWrapper = null;
            }
            if (localRenderer != null) {
                localRenderer.release();
                localRenderer = null;
            }
            if (localTextureRenderer != null) {
                localTextureRenderer.release();
                localTextureRenderer = null;
            }
            if (remoteRenderer != null) {
                remoteRenderer.release();
                remoteRenderer = null;
            }
            if (remoteTextureRenderer != null) {
                remoteTextureRenderer.release();
                remoteTextureRenderer = null;
            }

            flushStats();
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Runs on the executor with no active-client check. The id increment and the 486 send both
     * happen under sessionLock.
     */
    public void reject() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (GlobalState.sessionLock) {
                        requestId = ++GlobalState.idBase;

                        RequestFactory.sendCallState(client, requestId, MilatroCall.this.callId, 486);
                        // Recorded so that a later hangup does not reject the call again.
                        callStatus = 486;
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Only an answered (200) or media-connected (1000) call can be transferred; otherwise the
     * listener gets error -2 and nothing is sent. The listener is stored under the same request id
     * that goes into the packet.
     */
    public void transferToUserId(String toUserId, StatusListener listener) {
        if (client != null) {
            if (callStatus != 200 && callStatus != 1000) {
                listener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }

            final int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            GlobalState.statusListeners.put(requestId, listener);

            final Packet packet = new Packet(MessageType.TRANSFER_CALL);
            packet.put("requestId", requestId);
            packet.put("callId", callId);
            // The target is described as an internal user whose alias is the same as its number.
            JSONObject to = new JSONObject();
            try {
                to.put("number", toUserId);
                to.put("type", "internal");
                to.put("alias", toUserId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("to", to);

            if (client.getSignaling() != null) {
                client.getSignaling().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Same status rule and listener registration as transferToUserId, but both the from and the to
     * parties are external numbers, each aliased to itself.
     */
    public void transferToPhone(String fromPhone, String toPhone, StatusListener listener) {
        if (client != null) {
            if (callStatus != 200 && callStatus != 1000) {
                listener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }

            final int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            GlobalState.statusListeners.put(requestId, listener);

            final Packet packet = new Packet(MessageType.TRANSFER_CALL);
            packet.put("requestId", requestId);
            packet.put("callId", callId);
            JSONObject from = new JSONObject();
            try {
                from.put("number", fromPhone);
                from.put("type", "external");
                from.put("alias", fromPhone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("from", from);
            JSONObject to = new JSONObject();
            try {
                to.put("number", toPhone);
                to.put("type", "external");
                to.put("alias", toPhone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("to", to);

            if (client.getSignaling() != null) {
                client.getSignaling().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Only voice calls can be held (error -1 for video), and only once answered or connected
     * (error -2). held is set as soon as the request is sent, before any reply arrives.
     */
    public void hold(StatusListener listener) {
        if (client != null) {
            if (videoCall) {
                listener.onError(new MilatroError(-1, "Only can hold a voice call."));
                return;
            }

            if (callStatus != 200 && callStatus != 1000) {
                listener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }

            final int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            GlobalState.statusListeners.put(requestId, listener);

            RequestFactory.holdCall(client, requestId, callId, true);
            held = true;
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Mirrors hold with the same two checks, sending the request with false and clearing held
     * right away.
     */
    public void unHold(StatusListener listener) {
        if (client != null) {
            if (videoCall) {
                listener.onError(new MilatroError(-1, "Only can unhold a voice call."));
                return;
            }

            if (callStatus != 200 && callStatus != 1000) {
                listener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }

            final int requestId;
            synchronized (GlobalState.sessionLock) {
                requestId = ++GlobalState.idBase;
            }
            GlobalState.statusListeners.put(requestId, listener);

            RequestFactory.holdCall(client, requestId, callId, false);
            held = false;
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Does nothing without a peer. Otherwise it makes a new offer carrying IceRestart and clears
     * iceConnected and remoteSdpSet, so the flags track the renegotiation from the start.
     */
    public void restartIce() {
        if (peerWrapper != null) {
            // Constraints are built only when the peer has none, asking to receive audio always
            // and video only for a video call.
            if (peerWrapper.sdpConstraints == null) {
                peerWrapper.sdpConstraints = new MediaConstraints();
                WebRtcUtils.addConstraint("OfferToReceiveAudio", "true", peerWrapper.sdpConstraints.mandatory);
                if (peerWrapper.call.isVideoCall()) {
                    WebRtcUtils.addConstraint("OfferToReceiveVideo", "true", peerWrapper.sdpConstraints.mandatory);
                } else {
                    WebRtcUtils.addConstraint("OfferToReceiveVideo", "false", peerWrapper.sdpConstraints.mandatory);
                }
            }

            WebRtcUtils.addConstraint("IceRestart", "true", peerWrapper.sdpConstraints.mandatory);

            // Marked as reconnecting so that an incoming call applies the answer to this offer.
            peerWrapper.call.setReconnecting(true);
            peerWrapper.call.setIceConnected(false);
            peerWrapper.call.setRemoteSdpSet(false);

            // The offer is created asynchronously. Its SDP reaches the remote side through
            // peerListener.onSdpEvent.
            OfferAnswerObserver observer = new OfferAnswerObserver(true, peerWrapper.call);
            peerWrapper.peerConnection.createOffer(observer, peerWrapper.sdpConstraints);
        }
    }

    /**
     * The first tick runs at once and then every 1000 ms on the timer's thread, querying the peer
     * for stats while one exists.
     */
    public void startStatsTimer() {
        statsTimer = new Timer();
        statsTask = new TimerTask() {
            @Override
            public void run() {
                if (peerWrapper != null) {
                    getStats(new CallStatsListener() {
                        @Override
                        public void onCallStats(MilatroCallStats stats) {
                            try {
                                // Quality is scored only once more than 150 packets are counted
                                // and the call is at 200 or 1000. Example: 190 received and 10
                                // lost give 200 packets and a ratio of 0.05, which scores 3.
                                int totalPackets = stats.callPacketsReceived + stats.callPacketsLost;
                                if (totalPackets > 150 && (callStatus == 200 || callStatus == 1000)) {
                                    float ratio = stats.callPacketsLost * 1.0f / totalPackets;
                                    int quality;
                                    if (ratio <= 0.01f) {
                                        quality = 5;
                                    } else if (ratio <= 0.03f) {
                                        quality = 4;
                                    } else if (ratio <= 0.05f) {
                                        quality = 3;
                                    } else if (ratio <= 0.07f) {
                                        quality = 2;
                                    } else if (ratio <= 0.1f) {
                                        quality = 1;
                                    } else {
                                        quality = 0;
                                    }

                                    receivedCount += stats.callPacketsReceived;
                                    lostCount += stats.callPacketsLost;

                                    // The listener hears only about changes, as JSON such as
                                    // {"stats":3}, not about every tick.
                                    if (quality != MilatroCall.this.quality) {
                                        MilatroCall.this.quality = quality;
                                        if (callListener != null) {
                                            callListener.onCallInfo(MilatroCall.this, new JSONObject("{\"stats\":" + MilatroCall.this.quality + "}"));
                                        }
                                    }
                                    // Example: two poor ticks in a row (ratio above 0.05) take
                                    // retryCount to 2 and restart ICE. Poor, good, poor goes 1, 0,
                                    // 1 and does not. While reconnecting, ticks only decrement.
                                    if (ratio > 0.05 && !isReconnecting()) {
                                        retryCount++;
                                        if (retryCount >= 2) {
                                            restartIce();
                                            retryCount = 0;
                                        }
                                    } else {
                                        if (retryCount > 0) {
                                            retryCount--;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
        statsTimer.schedule(statsTask, 0, 1000);
    }

    /**
     * The log is replaced on each start. The task then runs at once and every 3000 ms on the
     * timer's thread.
     */
    public void startUploadTimer() {
        statsLog = new JSONArray();
        uploadTimer = new Timer();
        uploadTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject stats = new JSONObject();
                    stats.put("rid", "3");
                    stats.put("logTs", System.currentTimeMillis());
                    // A tick records nothing until ICE is connected. The entry is completed inside
                    // the stats callback, so it reaches statsLog only when the peer answers.
                    if (peerWrapper.call.isIceConnected()) {
                        peerWrapper.getCallStats(new CallStatsListener() {
                            @Override
                            public void onCallStats(MilatroCallStats callStats) {
                                try {
                                    stats.put("remoteB", callStats.callBytesReceived);
                                    stats.put("pLost", callStats.callPacketsLost);
                                    stats.put("pRecved", callStats.callPacketsReceived);
                                    // Each log entry is keyed by the stats timestamp, for example
                                    // {"1712":{...}}.
                                    statsLog.put(new JSONObject().put(String.valueOf(callStats.timeStamp), stats));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        uploadTimer.schedule(uploadTask, 0, 3000);
    }

    /**
     * Skipped when the log is empty or callId is missing. Otherwise the log is added under callId
     * to the JSON array kept in the "stats" preference, building a new array when nothing is
     * stored, and then uploaded.
     */
    public void flushStats() {
        if (statsLog != null && statsLog.length() != 0 && callId != null) {
            String old = PreferenceStore.getInstance(context).getString("stats");
            try {
                JSONObject callStat = new JSONObject();
                callStat.put(callId, statsLog);
                JSONArray stats;
                if (old == null || old.length() <= 0) {
                    stats = new JSONArray();
                    stats.put(callStat);
                } else {
                    stats = new JSONArray(old);
                    stats.put(callStat);
                }
                PreferenceStore.getInstance(context).putString("stats", stats.toString());
                // A log longer than 60 entries is uploaded in pieces. With 130 entries, sends
                // happen at i = 60 (entries 0 to 60), at i = 120 (entries 61 to 120) and at i =
                // 129 (the last 9).
                if (statsLog.length() > 60) {
                    JSONArray temp = new JSONArray();
                    for (int i = 0; i < statsLog.length(); i++) {
                        temp.put(statsLog.getJSONObject(i));
                        if ((i > 0 && i % 60 == 0) || (i == statsLog.length() - 1)) {
                            RequestFactory.sendCallTraceLog(context, client.getToken(), callId, client.getDeviceId(), temp);
                            temp = new JSONArray();
                        }
                    }
                } else {
                    RequestFactory.sendCallTraceLog(context, client.getToken(), callId, client.getDeviceId(), statsLog);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void resumeVideo() {
        if (peerWrapper != null) {
            peerWrapper.updateMedia(true, true);
        }
    }

    /**
     * Receives events from the WebRtcCall built in ringing and turns them into signaling packets,
     * status changes and listener calls.
     */
    public WebRtcCall.PeerListener peerListener = new WebRtcCall.PeerListener() {
        @Override
        public void onSdpEvent(SignalingMessage sdp) {
            try {
                JSONObject json = new JSONObject();
                json.put("sdp", sdp.sdp);
                // Each SDP type maps to its lowercase name. Any other type leaves "type" out of
                // the data.
                if (sdp.type == SignalingMessage.SdpType.OFFER) {
                    json.put("type", "offer");
                } else if (sdp.type == SignalingMessage.SdpType.ANSWER) {
                    json.put("type", "answer");
                } else if (sdp.type == SignalingMessage.SdpType.PRANSWER) {
                    json.put("type", "pranswer");
                }

                Packet packet = new Packet(MessageType.CALL_SDP_CANDIDATE);
                packet.put("callId", callId);
                packet.put("data", json);

                // Every SDP and candidate packet takes its own fresh request id from the shared
                // counter.
                synchronized (GlobalState.sessionLock) {
                    packet.put("requestId", ++GlobalState.idBase);
                }
                packet.put("type", "sdp");
                client.getSignaling().send(packet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCallEvent(IceCandidateMessage ice) {
            try {
                JSONObject message = new JSONObject();
                message.put("sdpMid", ice.sdpMid);
                message.put("sdpMLineIndex", ice.sdpMLineIndex);
                message.put("candidate", ice.candidate);

                Packet packet = new Packet(MessageType.CALL_SDP_CANDIDATE);
                packet.put("callId", callId);
                synchronized (GlobalState.sessionLock) {
                    packet.put("requestId", ++GlobalState.idBase);
                }
                packet.put("type", "candidate");
                packet.put("data", message);
                // Below status 1000 candidates are always sent. Once media has connected, they are
                // sent only while the client reports it is connected.
                if (callStatus < 1000) {
                    client.getSignaling().send(packet);
                } else {
                    if (client.isConnected()) {
                        client.getSignaling().send(packet);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceStateChanged(String id, WebRtcCall.PeerListener.IceConnectionState iceConnectionState) {
            // A connected ICE state promotes status 200 to 1000 but leaves any other status as it
            // is. States other than connected and disconnected are ignored.
            if (iceConnectionState == WebRtcCall.PeerListener.IceConnectionState.CONNECTED) {
                if (callStatus == 200) {
                    setCallStatus(1000);
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }
            if (iceConnectionState == WebRtcCall.PeerListener.IceConnectionState.DISCONNECTED) {
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The mute flag is applied again once the remote stream exists, so a mute set before
            // the stream arrived still takes effect.
            remoteStream = stream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            MilatroCall.this.peerWrapper.setMuted(mute);
        }
    };

    /**
     * Callbacks come on whichever thread raises them: the client's executor, a timer thread, or
     * the peer's callback thread.
     */
    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState callState, String callReason, int sipCode, String sipReason);

        void onError(MilatroCall call, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall call, SignalingState state, String description);

        void onMediaStateChange(MilatroCall call, MediaState mediaState);

        void onLocalStream(MilatroCall call);

        void onRemoteStream(MilatroCall call);

        void onCallInfo(MilatroCall call, JSONObject jsonObject);
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats milatroCallStats);
    }

    /**
     * One stats snapshot from the peer, read by the one-second quality timer and the three-second
     * upload log.
     */
    public static class MilatroCallStats {
        public long timeStamp;
        public int callPacketsLost;
        public int callPacketsReceived;
        public int callBytesReceived;
    }

    /**
     * Each value equals the constant's declaration position, stored as a short.
     */
    public enum SignalingState {
        CALLING(0),
        RINGING(1),
        ANSWERED(2),
        BUSY(3),
        ENDED(4);

        public final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Each value equals the declaration position, stored as a short. Only these two states are
     * reported, from onIceStateChanged.
     */
    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        public final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }
}
