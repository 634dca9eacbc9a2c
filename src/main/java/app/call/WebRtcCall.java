/*
 * Runs one WebRTC peer connection for a call. startCall initializes the library, EGL and a
 * factory, and builds a local stream with an audio track plus, for video calls, a camera track. It
 * then creates the connection and optionally an offer handled by OfferAnswerObserver. Remote SDP
 * and ICE candidates arrive as JSON and go to that connection; updateMedia rebuilds the local
 * stream and can send a new offer, and stopCall disposes the connection and, on request, the
 * media. The factory, EGL, sources, capturer and executor are static, so every instance shares
 * them. Most methods dereference peerConnection or the factory, so startCall must come first.
 */
package app.call;

import android.content.Context;

import app.text.WebRtcUtils;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRtcCall {

    /**
     * Taken from the call's client in each constructor; setMuted and getCallStats post their work
     * to it.
     */
    public static ScheduledExecutorService executor;

    /**
     * Created by each startCall and disposed only by stopCall(true); updateMedia builds its new
     * stream and tracks from it.
     */
    public static PeerConnectionFactory peerConnectionFactory;

    /**
     * Its context is given to the video codec factories, the capture surface helper and the call.
     */
    public static EglBase eglBase;

    public static EglBase.Context eglContext;

    /**
     * Made once per startCall with the audio processing constraints; updateMedia reuses it for
     * each new audio track.
     */
    public static AudioSource audioSource;

    /**
     * Null for audio-only calls until updateMedia adds video; switchCamera and switchCameraById do
     * nothing while it is null.
     */
    public static VideoCapturer videoCapturer;

    public static VideoSource videoSource;

    public MilatroCall call;

    /**
     * Null before startCall and after stopCall; most methods here assume it is set.
     */
    public PeerConnection peerConnection;

    public MediaStream localStream;

    public AudioTrack audioTrack;

    public VideoTrack videoTrack;

    public Context context;

    public LinkedList<LabeledPair> iceServers;

    public MediaConstraints sdpConstraints;

    public SurfaceTextureHelper surfaceHelper;

    /**
     * Written by OfferAnswerObserver with the edited SDP just before that SDP is set on the
     * connection.
     */
    public SessionDescription localDescription;

    /**
     * Set by startCall and cleared by stopCall, so a second stopCall does nothing.
     */
    public boolean started;

    public PeerListener listener;

    public boolean pending;

    /**
     * Event callbacks for an added stream, ICE candidate and SDP messages, and ICE state changes
     * reported with an id.
     */
    public interface PeerListener {
        void onAddStream(MediaStream stream);

        void onCallEvent(IceCandidateMessage event);

        void onIceStateChanged(String id, IceConnectionState state);

        void onSdpEvent(SignalingMessage event);

        public enum IceConnectionState {
            NEW,
            CHECKING,
            CONNECTED,
            COMPLETED,
            FAILED,
            DISCONNECTED,
            CLOSED
        }
    }

    /**
     * Maps each pair, in order, to an IceServer built from name as the URI, key as the user name
     * and value as the password; an empty list gives an empty list.
     */
    public static LinkedList<PeerConnection.IceServer> toIceServers(LinkedList<LabeledPair> configs) {
        LinkedList<PeerConnection.IceServer> servers = new LinkedList<>();
        Iterator<LabeledPair> it = configs.iterator();
        while (it.hasNext()) {
            LabeledPair next = it.next();
            servers.add(new PeerConnection.IceServer(next.name, next.key, next.value));
        }
        return servers;
    }

    public WebRtcCall(MilatroCall milatroCall, LinkedList<LabeledPair> iceServerList, PeerListener peerListener) {
        this.pending = false;
        this.started = false;
        this.listener = null;
        this.call = milatroCall;
        this.context = this.call.getContext();
        this.listener = peerListener;
        this.iceServers = iceServerList;
        // Overwrites the shared static executor, so the last instance constructed decides where
        // every instance's queued tasks run.
        executor = this.call.getClient().getExecutor();
    }

    public void startCall(boolean createOffer) {
        this.started = true;
        boolean isVideoCall = this.call.isVideoCall();
        // The library must be initialized before a factory is built; each startCall repeats this
        // step.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this.context.getApplicationContext()).createInitializationOptions());
        eglBase = EglBase.create();
        eglContext = eglBase.getEglBaseContext();
        // Both encoder factory flags are false, so neither the Intel VP8 encoder nor H.264 High
        // profile is enabled.
        peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, false, false)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext)).createPeerConnectionFactory();
        // These constraints reach only the audio source, turning on echo cancellation, gain
        // control, high-pass filtering and noise suppression, and turning off audio mirroring.
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalEchoCancellation", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalAutoGainControl", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalNoiseSuppression", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
        audioSource = peerConnectionFactory.createAudioSource(mediaConstraints);
        // Stream and track ids get the current time in milliseconds appended, so ids made in
        // different milliseconds differ.
        MediaStream stream = peerConnectionFactory.createLocalMediaStream(WebRtcUtils.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString());
        this.localStream = stream;
        this.audioTrack = peerConnectionFactory.createAudioTrack(WebRtcUtils.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString(), audioSource);
        this.audioTrack.setEnabled(true);
        this.localStream.addTrack(this.audioTrack);
        if (isVideoCall) {
            videoCapturer = createCameraCapturer(this.context);
            this.surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            int width = 800;
            int height = 480;
            // Quality 1 gives 1280x720, 2 gives 1920x1080, and any other value keeps 800x480;
            // capture runs at 30 frames per second.
            switch (this.call.getQuality()) {
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }
            // The capturer must be initialized with the helper and the source's observer before
            // startCapture, so that frames flow into videoSource.
            videoCapturer.initialize(this.surfaceHelper, this.context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, 30);
            this.videoTrack = peerConnectionFactory.createVideoTrack(WebRtcUtils.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString(), videoSource);
            this.videoTrack.setEnabled(true);
            this.localStream.addTrack(this.videoTrack);
            // The call gets the shared EGL context only when video is set up here.
            this.call.setEglContext(eglContext);
        }
        this.call.setLocalStream(this.localStream);
        // The listener is told of the local stream after setLocalStream, so it can read the stream
        // from the call.
        MilatroCall.MilatroCallListener callListener = this.call.getCallListener();
        if (callListener != null) {
            callListener.onLocalStream(this.call);
        }
        // The observer is made even without an offer, but only createOffer uses it.
        OfferAnswerObserver offerAnswerObserver = new OfferAnswerObserver(true, this.call);
        PeerObserver peerObserver = new PeerObserver(this.call);
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(toIceServers(this.iceServers));
        // App-to-phone calls use MAXCOMPAT bundling, which keeps a separate transport per media
        // track; other calls use BALANCED.
        if (this.call.isAppToPhoneCall()) {
            configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            configuration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        // RTCP must share the RTP port, candidates keep being gathered after the first set, and
        // TCP candidates are not gathered.
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        this.peerConnection = peerConnectionFactory.createPeerConnection(configuration, peerObserver);
        // The call is flagged ICE-connected as soon as the connection exists, before any ICE state
        // is reported.
        this.call.setIceConnected(true);
        this.peerConnection.addStream(this.localStream);
        // Without createOffer no SDP is made here; OfferToReceiveVideo follows whether the call is
        // a video call.
        if (createOffer) {
            this.sdpConstraints = new MediaConstraints();
            this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideoCall ? "true" : "false"));
            this.peerConnection.createOffer(offerAnswerObserver, this.sdpConstraints);
        }
    }

    public void stopCall(boolean releaseMedia) {
        // Guarded by started, so repeated calls, or a stop before startCall, do nothing.
        if (this.started) {
            this.started = false;
            PeerConnection connection = this.peerConnection;
            // The connection is disposed before the sources and factory that produced its media.
            if (connection != null) {
                connection.dispose();
                this.peerConnection = null;
            }
            // With releaseMedia false, only the connection is closed, and the static sources,
            // capturer, factory and EGL stay alive.
            if (releaseMedia) {
                MediaSource mediaSource = audioSource;
                if (mediaSource != null) {
                    mediaSource.dispose();
                    audioSource = null;
                }
                if (videoCapturer != null) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        // Being interrupted while stopping capture ends teardown here, so the
                        // capturer, helper, video source, factory and EGL are not released.
                        throw new RuntimeException(e);
                    }
                    videoCapturer.dispose();
                    videoCapturer = null;
                }
                if (this.surfaceHelper != null) {
                    this.surfaceHelper.dispose();
                    this.surfaceHelper = null;
                }
                VideoSource source = videoSource;
                if (source != null) {
                    source.dispose();
                    videoSource = null;
                }
                // The factory is disposed after every source and the helper, and EGL is released
                // last, since the factory's codecs were built on its context.
                PeerConnectionFactory factory = peerConnectionFactory;
                if (factory != null) {
                    factory.dispose();
                    peerConnectionFactory = null;
                }
                EglBase egl = eglBase;
                if (egl != null) {
                    egl.release();
                    eglBase = null;
                }
                eglContext = null;
            }
        }
    }

    /**
     * Runs on the shared executor, so the track change happens after earlier queued tasks; before
     * startCall the track is null and nothing changes.
     */
    public void setMuted(final boolean muted) {
        executor.execute(new Runnable() {

            @Override // java.lang.Runnable
            public void run() {
                MediaStreamTrack track = WebRtcCall.this.audioTrack;
                if (track != null) {
                    track.setEnabled(!muted);
                }
            }
        });
    }

    /**
     * Does nothing when there is no capturer or it is not a camera capturer; a null listener is
     * allowed.
     */
    public void switchCamera(final StatusListener statusListener) {
        VideoCapturer capturer = videoCapturer;
        if (capturer != null && (capturer instanceof CameraVideoCapturer)) {
            ((CameraVideoCapturer) capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {

                @Override // org.webrtc.CameraVideoCapturer.CameraSwitchHandler
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    StatusListener listener = statusListener;
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override // org.webrtc.CameraVideoCapturer.CameraSwitchHandler
                public void onCameraSwitchError(String error) {
                    StatusListener listener = statusListener;
                    if (listener != null) {
                        // Errors are wrapped with code -1 and the library's message.
                        listener.onError(new MilatroError(-1, error));
                    }
                }
            });
        }
    }

    /**
     * Works like switchCamera, but the camera id is turned into a string and passed as the target
     * device name, which must match a name the capturer's enumerator reports.
     */
    public void switchCameraById(final StatusListener statusListener, int cameraId) {
        VideoCapturer capturer = videoCapturer;
        if (capturer != null && (capturer instanceof CameraVideoCapturer)) {
            ((CameraVideoCapturer) capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {

                @Override // org.webrtc.CameraVideoCapturer.CameraSwitchHandler
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    StatusListener listener = statusListener;
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override // org.webrtc.CameraVideoCapturer.CameraSwitchHandler
                public void onCameraSwitchError(String error) {
                    StatusListener listener = statusListener;
                    if (listener != null) {
                        listener.onError(new MilatroError(-1, error));
                    }
                }
            }, String.valueOf(cameraId));
        }
    }

    /**
     * The type is read as a number or a name, in any letter case: 0 or offer, 1 or pranswer, 2 or
     * answer; anything else is treated as an offer.
     */
    public void handleRemoteSdp(MilatroCall milatroCall, JSONObject message) {
        try {
            String typeName = message.getString("type");
            String sdp = message.getString("sdp");
            SignalingMessage.SdpType sdpKind = SignalingMessage.SdpType.OFFER;
            if (typeName.equalsIgnoreCase("0") || typeName.equalsIgnoreCase("offer")) {
                sdpKind = SignalingMessage.SdpType.OFFER;
            } else if (typeName.equalsIgnoreCase("1") || typeName.equalsIgnoreCase("pranswer")) {
                sdpKind = SignalingMessage.SdpType.PRANSWER;
            } else if (typeName.equalsIgnoreCase("2") || typeName.equalsIgnoreCase("answer")) {
                sdpKind = SignalingMessage.SdpType.ANSWER;
            }
            // Only an offer keeps isOffer true; for example, type "Answer" maps to ANSWER with
            // isOffer false.
            boolean isOffer = true;
            SessionDescription.Type sdpType = SessionDescription.Type.OFFER;
            if (sdpKind == SignalingMessage.SdpType.OFFER) {
                sdpType = SessionDescription.Type.OFFER;
            } else if (sdpKind == SignalingMessage.SdpType.PRANSWER) {
                sdpType = SessionDescription.Type.PRANSWER;
                isOffer = false;
            } else if (sdpKind == SignalingMessage.SdpType.ANSWER) {
                sdpType = SessionDescription.Type.ANSWER;
                isOffer = false;
            }
            this.peerConnection.setRemoteDescription(new SdpResultObserver(false, isOffer, milatroCall), new SessionDescription(sdpType, sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs sdpMid, an integer sdpMLineIndex and candidate; a missing key or a non-integer index
     * is printed and the candidate is dropped.
     */
    public void addRemoteIceCandidate(JSONObject message) {
        try {
            String sdpMid = message.getString("sdpMid");
            int sdpMLineIndex = message.getInt("sdpMLineIndex");
            String candidate = message.getString("candidate");
            WebRtcUtils.concat("add ice candidate ", candidate);
            this.peerConnection.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports only the entry with id RTCTransport_audio_1; if the report lacks it, the listener is
     * never called.
     */
    public void getCallStats(final MilatroCall.CallStatsListener callStatsListener) {
        executor.execute(new Runnable() {

            @Override // java.lang.Runnable
            public void run() {
                WebRtcCall.this.peerConnection.getStats(new RTCStatsCollectorCallback() {

                    @Override // org.webrtc.RTCStatsCollectorCallback
                    public void onStatsDelivered(RTCStatsReport report) {
                        Map<String, RTCStats> statsMap = report.getStatsMap();
                        if (statsMap != null) {
                            RTCStats stats = statsMap.get("RTCTransport_audio_1");
                            if (stats != null) {
                                Map<String, Object> members = stats.getMembers();
                                MilatroCall.MilatroCallStats callStats = new MilatroCall.MilatroCallStats();
                                // bytesReceived is read as a BigInteger and cut to an int, so
                                // counts past the int range wrap; the packet counts accept any
                                // Number.
                                callStats.callBytesReceived = ((BigInteger) members.get("bytesReceived")).intValue();
                                callStats.callPacketsReceived = ((Number) members.get("packetsReceived")).intValue();
                                callStats.callPacketsLost = ((Number) members.get("packetsLost")).intValue();
                                // The timestamp is local wall-clock time when the report is
                                // handled, not the report's own time.
                                callStats.timeStamp = System.currentTimeMillis();
                                callStatsListener.onCallStats(callStats);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Requires a started call: the old stream is taken off the connection and disposed, and a new
     * one with a fresh audio track on the shared audio source is added.
     */
    public void updateMedia(boolean createOffer, boolean withVideo) {
        this.call.setEglContext(eglContext);
        this.peerConnection.removeStream(this.localStream);
        this.localStream.dispose();
        this.localStream = peerConnectionFactory.createLocalMediaStream(WebRtcUtils.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString());
        this.audioTrack = peerConnectionFactory.createAudioTrack(WebRtcUtils.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString(), audioSource);
        // The new audio track starts enabled or disabled to match the call's mute state.
        this.audioTrack.setEnabled(!this.call.isMute());
        this.localStream.addTrack(this.audioTrack);
        // Without withVideo no video track is added, so the new stream is audio-only even if video
        // was sent before.
        if (withVideo) {
            // Makes a new static capturer and video source, disposing of any earlier ones and the
            // earlier helper first.
            if (videoCapturer != null) {
                videoCapturer.dispose();
                videoSource.dispose();
            }
            if (this.surfaceHelper != null) {
                this.surfaceHelper.dispose();
            }
            videoCapturer = createCameraCapturer(this.context);
            this.surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            int width = 800;
            int height = 480;
            switch (this.call.getQuality()) {
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }
            videoCapturer.initialize(this.surfaceHelper, this.context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, 30);
            this.videoTrack = peerConnectionFactory.createVideoTrack(WebRtcUtils.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString(), videoSource);
            this.videoTrack.setEnabled(true);
            this.localStream.addTrack(this.videoTrack);
            // The call is marked as a video call only here; a later audio-only update does not
            // clear the mark.
            this.call.setVideoCall(true);
        }
        this.call.setLocalStream(this.localStream);
        // The stream is set on the call and added to the connection before listeners hear of it
        // and before any offer.
        this.peerConnection.addStream(this.localStream);
        MilatroCall.MilatroCallListener callListener = this.call.getCallListener();
        if (callListener != null) {
            callListener.onLocalStream(this.call);
        }
        if (createOffer) {
            // Marked as reconnecting so that an incoming call applies the answer to this offer.
            this.call.setReconnecting(true);
            this.sdpConstraints = new MediaConstraints();
            this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", withVideo ? "true" : "false"));
            // A fresh OfferAnswerObserver with sdpMode 0 handles the result, so no direction
            // rewrite applies to it.
            this.peerConnection.createOffer(new OfferAnswerObserver(true, this.call), this.sdpConstraints);
        }
    }

    public static VideoCapturer createCameraCapturer(Context context) {
        // Camera2 is used when the device supports it; otherwise Camera1 is used with capture to
        // texture turned on.
        if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
            return findCapturer(new Camera2Enumerator(context.getApplicationContext()));
        }
        return findCapturer(new Camera1Enumerator(true));
    }

    // Prefers a front-facing camera, then any other one
    public static VideoCapturer findCapturer(CameraEnumerator cameraEnumerator) {
        // Capturers are made with no event handler; a device whose capturer comes back null is
        // passed over, and null is returned when none works, including when there are no devices.
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (cameraEnumerator.isFrontFacing(deviceName)) {
                VideoCapturer capturer = cameraEnumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        for (String deviceName : deviceNames) {
            if (!cameraEnumerator.isFrontFacing(deviceName)) {
                VideoCapturer capturer = cameraEnumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }
}
