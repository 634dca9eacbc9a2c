/*
 * Wraps one WebRTC media track of a room participant, local or remote, together with its peer
 * connection, capture objects and on-screen renderers. A local track starts with create, which
 * passes itself and its Options to the shared WebRtcManager. publish or subscribe then builds a
 * fresh peer connection and starts an offer, and this track is handed to TrackSdpObserver and
 * TrackPeerObserver so their callbacks can reach it. ICE candidates from signaling go through
 * addIceCandidate, which depends on localSDPSet and remoteSDPSet being set from outside this
 * class. To display video, first get a view with getView or getView2, then call renderView or
 * renderView2; release tears everything down.
 */
package com.milatro.video;

import app.call.IceCandidateMessage;
import app.call.WebRtcCall;
import app.call.webrtc.TrackPeerObserver;
import app.call.webrtc.TrackSdpObserver;
import app.call.webrtc.WebRtcManager;
import app.text.WebRtcUtils;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MilatroVideoTrack {
    public String id;
    /**
     * Defaults to true; publishOrSubscribe reads it to set the OfferToReceiveAudio constraint, so
     * clearing it before publish or subscribe makes the offer decline audio.
     */
    public boolean audio = true;
    /**
     * Defaults to true; publishOrSubscribe turns it into the OfferToReceiveVideo constraint in the
     * same way as audio.
     */
    public boolean video = true;
    /**
     * Only screenEnabled and setScreen use this flag; nothing else in this class consults it.
     */
    public boolean screen = false;
    /**
     * Only isPlayer and setPlayer use this flag; nothing else in this class consults it.
     */
    public boolean isPlayer = false;

    public String userId;
    public String roomId;
    public String pcId;
    public String localId;
    public MilatroClient client;
    /**
     * Holds IceCandidateMessage objects that arrive before both SDPs are set. The queue is drained by
     * addIceCandidate.
     */
    public LinkedBlockingQueue candidatesQueue = new LinkedBlockingQueue();

    /**
     * Both flags start false and are changed in this class only by their setters; until both are
     * true, addIceCandidate queues candidates instead of applying them.
     */
    public boolean localSDPSet;
    public boolean remoteSDPSet;

    /**
     * Stored and returned only; no method in this class calls the listener.
     */
    public Listener listener;

    /**
     * Assigned by create and by publishOrSubscribe; the unchecked renderView and renderView2
     * overloads need it set before they are called.
     */
    public WebRtcManager videoFactory;
    /**
     * For a published track this stream is added to the peer connection; for a remote track its
     * first video track is what gets rendered.
     */
    public MediaStream mediaStream;
    public PeerConnection peerConnection;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceTextureHelper;
    public AudioSource audioSource;

    public AudioTrack localAudioTrack;
    public VideoTrack localVideoTrack;

    /**
     * Chooses between localVideoTrack and the stream's first video track when rendering, and
     * decides whether release disposes the capturer, its helper and the video source.
     */
    public boolean isLocal;

    /**
     * Created lazily by getView, released and nulled by release; renderView only draws into this
     * one.
     */
    public SurfaceViewRenderer renderer;
    /**
     * Created lazily by getView2 for renderView2, and released and nulled by release like
     * renderer.
     */
    public TextureViewRenderer renderer2;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean audioEnabled() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public boolean videoEnabled() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean screenEnabled() {
        return screen;
    }

    public void setScreen(boolean screen) {
        this.screen = screen;
    }

    public boolean isPlayer() {
        return isPlayer;
    }

    public void setPlayer(boolean player) {
        isPlayer = player;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getPcId() {
        return pcId;
    }

    public void setPcId(String pcId) {
        this.pcId = pcId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public MilatroClient getClient() {
        return client;
    }

    public void setClient(MilatroClient client) {
        this.client = client;
    }

    public LinkedBlockingQueue getCandidatesQueue() {
        return candidatesQueue;
    }

    public void setLocalSDPSet(boolean localSDPSet) {
        this.localSDPSet = localSDPSet;
    }

    public void setRemoteSDPSet(boolean remoteSDPSet) {
        this.remoteSDPSet = remoteSDPSet;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void setLocalAudioTrack(AudioTrack localAudioTrack) {
        this.localAudioTrack = localAudioTrack;
    }

    public void setLocalVideoTrack(VideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    /**
     * Keeps the shared manager in videoFactory so that the renderView methods can reach it later;
     * Options decides what the manager receives for this track.
     */
    public void create(Context context, Options options) {
        videoFactory = WebRtcManager.getInstance(context);
        videoFactory.addLocalTracks(context, this, options);
    }

    /**
     * Disposes in a fixed order: peer connection, then renderers, then the audio source. The
     * capturer, its helper and the video source are touched only for local tracks, because remote
     * tracks do not own them. The capturer is stopped before it is disposed, and its InterruptedException is
     * rethrown unchecked. Each field is nulled after disposal, so a second call does nothing.
     */
    public void release() {
        if (this.peerConnection != null) {
            this.peerConnection.dispose();
            this.peerConnection = null;
        }
        if (this.renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (this.renderer2 != null) {
            renderer2.release();
            renderer2 = null;
        }
        if (this.audioSource != null) {
            this.audioSource.dispose();
            this.audioSource = null;
        }
        if (this.isLocal) {
            if (this.videoCapturer != null) {
                try {
                    this.videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                this.videoCapturer.dispose();
                this.videoCapturer = null;
            }
            if (this.surfaceTextureHelper != null) {
                this.surfaceTextureHelper.dispose();
                this.surfaceTextureHelper = null;
            }
            if (this.videoSource != null) {
                this.videoSource.dispose();
                this.videoSource = null;
            }
        }
    }

    /**
     * Repeated calls return the same renderer until release nulls it, after which a new one is
     * built for the given context.
     */
    public SurfaceViewRenderer getView(Context context) {
        if (renderer == null) {
            renderer = new SurfaceViewRenderer(context);
        }
        return renderer;
    }

    /**
     * Same lazy pattern as getView, but for the texture-based renderer used by renderView2.
     */
    public TextureViewRenderer getView2(Context context) {
        if (renderer2 == null) {
            renderer2 = new TextureViewRenderer(context);
        }
        return renderer2;
    }

    /**
     * Does nothing if videoFactory or renderer is still null, or if a remote stream has no video
     * tracks; for a remote stream with two video tracks, only index 0 is shown.
     */
    public void renderView(boolean isOverlay) {
        if (videoFactory != null && renderer != null) {
            if (isLocal) {
                videoFactory.attachSurfaceRenderer(localVideoTrack, renderer, isOverlay, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            } else {
                if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                    videoFactory.attachSurfaceRenderer(mediaStream.videoTracks.get(0), renderer, isOverlay, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
                }
            }
        }
    }

    /**
     * Same checks as renderView, but attaches to renderer2 with no overlay flag and fits by aspect
     * ratio.
     */
    public void renderView2() {
        if (videoFactory != null && renderer2 != null) {
            if (isLocal) {
                videoFactory.attachTextureRenderer(localVideoTrack, renderer2, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            } else {
                if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                    videoFactory.attachTextureRenderer(mediaStream.videoTracks.get(0), renderer2, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
                }
            }
        }
    }

    /**
     * Neither videoFactory nor renderer is checked here, so call this only after create or
     * publish/subscribe and getView; the remote branch still skips streams with no video tracks.
     */
    public void renderView(boolean isOverlay, MilatroVideo.ScalingType type) {
        if (isLocal) {
            videoFactory.attachSurfaceRenderer(localVideoTrack, renderer, isOverlay, type);
        } else {
            if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                videoFactory.attachSurfaceRenderer(mediaStream.videoTracks.get(0), renderer, isOverlay, type);
            }
        }
    }

    /**
     * Like the overload above, this expects videoFactory and renderer2 to be set already and
     * checks only the remote stream.
     */
    public void renderView2(MilatroVideo.ScalingType type) {
        if (isLocal) {
            videoFactory.attachTextureRenderer(localVideoTrack, renderer2, type);
        } else {
            if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                videoFactory.attachTextureRenderer(mediaStream.videoTracks.get(0), renderer2, type);
            }
        }
    }

    /**
     * The flag is inverted into the enabled state, so mute(true) disables the local audio track;
     * on a track with no localAudioTrack, this does nothing.
     */
    public void mute(boolean mute) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!mute);
        }
    }

    /**
     * Does nothing when there is no localVideoTrack, as on a remote track that never had one set.
     */
    public void enableVideo(boolean enable) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enable);
        }
    }

    /**
     * Only a CameraVideoCapturer can switch; with no capturer or another kind, nothing happens and
     * statusListener is never called. A failure reaches the listener as a MilatroError with code
     * -1 and the capturer's description.
     */
    public void switchCamera(StatusListener statusListener) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    if (statusListener != null) {
                        statusListener.onError(new MilatroError(-1, errorDescription));
                    }
                }
            });
        }
    }

    /**
     * Same callbacks as switchCamera(StatusListener), but the integer id is passed as its decimal
     * string as the camera name, so 1 becomes "1".
     */
    public void switchCamera(StatusListener statusListener, int cameraId) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    if (statusListener != null) {
                        statusListener.onError(new MilatroError(-1, errorDescription));
                    }
                }
            }, String.valueOf(cameraId));
        }
    }

    /**
     * Differs from subscribe only in that the local mediaStream is added to the new peer
     * connection.
     */
    public void publish(Context context) {
        publishOrSubscribe(context, true);
    }

    /**
     * No local stream is attached; what is received is decided by the offer constraints built from
     * audio and video.
     */
    public void subscribe(Context context) {
        publishOrSubscribe(context, false);
    }

    private void publishOrSubscribe(Context context, boolean isPublish) {
        // The ICE servers come from the static MilatroVideo.iceServers, so every track's
        // connection uses the same list.
        LinkedList iceServers = WebRtcCall.toIceServers(MilatroVideo.iceServers);
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        videoFactory = WebRtcManager.getInstance(context);
        // Any previous peerConnection is disposed before it is replaced; a published stream is
        // taken off it first, so that disposing it leaves the stream to the new one.
        if (peerConnection != null) {
            if (isPublish) {
                peerConnection.removeStream(mediaStream);
            }
            peerConnection.dispose();
        }
        // Each call makes a new connection whose observer points back at this track, so connection
        // events are reported here.
        peerConnection = videoFactory.createPeerConnection(rtcConfig, new TrackPeerObserver(this));
        // Adding the stream only when publishing keeps a subscribe-only connection from sending
        // local media.
        if (isPublish) {
            peerConnection.addStream(mediaStream);
        }

        // Each flag always produces an explicit value; for example, audio=true and video=false
        // gives OfferToReceiveAudio=true and OfferToReceiveVideo=false.
        MediaConstraints mediaConstraintsSubscribe = new MediaConstraints();
        if (audio) {
            WebRtcUtils.addConstraint("OfferToReceiveAudio", "true", mediaConstraintsSubscribe.mandatory);
        } else {
            WebRtcUtils.addConstraint("OfferToReceiveAudio", "false", mediaConstraintsSubscribe.mandatory);
        }
        if (video) {
            WebRtcUtils.addConstraint("OfferToReceiveVideo", "true", mediaConstraintsSubscribe.mandatory);
        } else {
            WebRtcUtils.addConstraint("OfferToReceiveVideo", "false", mediaConstraintsSubscribe.mandatory);
        }

        // The offer result goes to a TrackSdpObserver bound to this track; the SDP-set flags that
        // addIceCandidate checks are not changed here.
        peerConnection.createOffer(new TrackSdpObserver(this, true), mediaConstraintsSubscribe);
    }

    /**
     * Delegates to the current peerConnection, which exists only after publish or subscribe has
     * run.
     */
    public void setLocalDescription(SessionDescription sessionDescription, TrackSdpObserver sdpObserver) {
        this.peerConnection.setLocalDescription(sdpObserver, sessionDescription);
    }

    /**
     * Like setLocalDescription, this needs a peerConnection from publish or subscribe.
     */
    public void setRemoteDescription(SessionDescription sessionDescription, TrackSdpObserver sdpObserver) {
        this.peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
    }

    // Candidates are queued until both local and remote descriptions are set.
    public synchronized void addIceCandidate(IceCandidateMessage iceCandidate) {
        // Queued candidates are flushed only by a later call made once both flags are true, and
        // first-in first-out. For example, three queued candidates followed by a fourth arriving
        // after both descriptions are applied go in as 1, 2, 3, then 4. Being synchronized keeps
        // concurrent callers from interleaving that drain.
        if (this.localSDPSet && this.remoteSDPSet) {
            while (!candidatesQueue.isEmpty()) {
                setIceCandidate((IceCandidateMessage) candidatesQueue.poll());
            }
            setIceCandidate(iceCandidate);
        } else {
            candidatesQueue.add(iceCandidate);
        }
    }

    /**
     * Builds the WebRTC candidate from the message's sdpMid, line index and candidate string;
     * calling it directly skips the queue, so peerConnection must already exist.
     */
    public synchronized void setIceCandidate(IceCandidateMessage iceCandidate) {
        IceCandidate candidate = new IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.candidate);
        this.peerConnection.addIceCandidate(candidate);
    }

    /**
     * Each state carries a fixed short code: CONNECTED is 0 and DISCONNECTED is 1.
     */
    public enum MediaState {
        CONNECTED(0), DISCONNECTED(1);

        public final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Passed to WebRtcManager.addLocalTracks by create. Its flags default to false, unlike the
     * track's own audio and video fields, which default to true.
     */
    public static class Options {
        public boolean audio;
        public boolean video;
        public boolean screen;
        public VideoDimensions videoDimensions;

        public boolean audioEnabled() {
            return audio;
        }

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public void video(boolean video) {
            this.video = video;
        }

        public boolean screenEnabled() {
            return screen;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }

        public void videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
        }
    }

    /**
     * Callbacks for media state and availability; this class only stores the instance and never
     * invokes these methods itself.
     */
    public interface Listener {
        void onMediaStateChange(MediaState state);

        void onMediaAvailable();
    }
}
