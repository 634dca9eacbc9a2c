/*
 * Keeps one process-wide WebRTC setup: getInstance lazily builds a PeerConnectionFactory and an
 * EglBase and stores them in static fields that every other method reads. getInstance must
 * therefore run first, and again after release, which disposes both and clears the statics. The
 * attach methods reinitialise a renderer on the shared EGL context and subscribe it to a video
 * track. addLocalTracks builds a local MediaStream with optional audio and camera tracks and hands
 * each created object to the MilatroVideoTrack, while createPeerConnection forwards to the
 * factory.
 */
package app.call.webrtc;

import app.call.WebRtcCall;
import app.text.WebRtcUtils;

import android.content.Context;

import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRtcManager {
    /**
     * Set by the first getInstance call and reset to null by release, which is what lets
     * getInstance rebuild everything.
     */
    public static WebRtcManager instance;
    public static PeerConnectionFactory peerFactory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;

    /**
     * Only the call that finds instance null initialises WebRTC; later calls ignore the context
     * argument and return the same object.
     */
    public static synchronized WebRtcManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcManager();

            // The application context is what initialisation receives, not the possibly
            // shorter-lived context the caller passed.
            Context ctx = context.getApplicationContext();

            // Global initialisation has to happen before the factory below is built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
            WebRtcManager.eglBase = EglBase.create();
            WebRtcManager.eglContext = eglBase.getEglBaseContext();
            // The two false flags turn off the Intel VP8 encoder and H.264 High profile; both
            // codec factories share the EGL context used by the renderers and the capture helper.
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(WebRtcManager.eglContext, false, false);
            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(WebRtcManager.eglContext);
            WebRtcManager.peerFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
        }

        return instance;
    }

    /**
     * The factory is disposed before the EglBase its codec factories were given, and all statics
     * are nulled so a later getInstance starts from scratch.
     */
    public synchronized void release() {
        if (WebRtcManager.peerFactory != null) {
            WebRtcManager.peerFactory.dispose();
            WebRtcManager.peerFactory = null;
        }

        if (WebRtcManager.eglBase != null) {
            WebRtcManager.eglBase.release();
            WebRtcManager.eglBase = null;
        }

        WebRtcManager.eglContext = null;
        WebRtcManager.instance = null;
    }

    /**
     * The renderer is released first so it can be initialised again even if it was already in use;
     * init needs eglContext, so getInstance must have run.
     */
    public void attachSurfaceRenderer(VideoTrack videoTrack, SurfaceViewRenderer surfaceViewRenderer, boolean isOverlay, MilatroVideo.ScalingType scalingType) {
        surfaceViewRenderer.release();
        surfaceViewRenderer.setEnableHardwareScaler(true);
        surfaceViewRenderer.init(eglContext, null);
        // A scaling value outside these three cases leaves the renderer's current scaling type
        // unchanged.
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCALE_ASPECT_FILL:
                surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case SCALE_ASPECT_BALANCED:
                surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        // When set, places this surface above other media surfaces.
        surfaceViewRenderer.setZOrderMediaOverlay(isOverlay);
        // The renderer becomes a sink only after init, so frames reach an initialised renderer.
        videoTrack.addSink(surfaceViewRenderer);
    }

    /**
     * Same steps as attachSurfaceRenderer, without the z-order setting.
     */
    public void attachTextureRenderer(VideoTrack videoTrack, TextureViewRenderer textureViewRenderer, MilatroVideo.ScalingType scalingType) {
        textureViewRenderer.release();
        textureViewRenderer.setEnableHardwareScaler(true);
        textureViewRenderer.init(eglContext, null);
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                textureViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCALE_ASPECT_FILL:
                textureViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case SCALE_ASPECT_BALANCED:
                textureViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        videoTrack.addSink(textureViewRenderer);
    }

    public void addLocalTracks(Context context, MilatroVideoTrack localTrack, MilatroVideoTrack.Options option) {
        MediaConstraints constraints = new MediaConstraints();
        // These constraints are only passed to the audio source, not to video.
        WebRtcUtils.addConstraint("googEchoCancellation", "true", constraints.mandatory);
        WebRtcUtils.addConstraint("googExperimentalEchoCancellation", "true", constraints.mandatory);
        WebRtcUtils.addConstraint("googAutoGainControl", "true", constraints.mandatory);
        WebRtcUtils.addConstraint("googExperimentalAutoGainControl", "true", constraints.mandatory);
        WebRtcUtils.addConstraint("googHighpassFilter", "true", constraints.mandatory);
        WebRtcUtils.addConstraint("googNoiseSuppression", "true", constraints.mandatory);
        WebRtcUtils.addConstraint("googExperimentalNoiseSuppression", "true", constraints.mandatory);
        WebRtcUtils.addConstraint("googAudioMirroring", "false", constraints.mandatory);

        AudioTrack audioTrack;
        VideoTrack videoTrack;

        StringBuilder streamLabelBuilder = WebRtcUtils.newBuilder("ARDAMS");
        // The millisecond suffix gives labels from calls made at different times distinct names,
        // e.g. "ARDAMS" followed by the current time in milliseconds.
        streamLabelBuilder.append(System.currentTimeMillis());
        MediaStream mediaStream = WebRtcManager.peerFactory.createLocalMediaStream(streamLabelBuilder.toString());
        localTrack.setMediaStream(mediaStream);

        // A non-null option decides audio; otherwise the track's own flag does.
        if (option != null ? option.audioEnabled() : localTrack.audioEnabled()) {
            AudioSource audioSource = WebRtcManager.peerFactory.createAudioSource(constraints);
            StringBuilder trackLabelBuilder = WebRtcUtils.newBuilder("ARDAMSa0");
            trackLabelBuilder.append(System.currentTimeMillis());

            audioTrack = WebRtcManager.peerFactory.createAudioTrack(trackLabelBuilder.toString(), audioSource);
            localTrack.setLocalAudioTrack(audioTrack);
            localTrack.setAudioSource(audioSource);
            mediaStream.addTrack(audioTrack);
        }

        // Unlike audio, video is enabled only by the track's flag; option only supplies
        // dimensions.
        if (localTrack.videoEnabled()) {
            // Defaults used when no dimensions are given: 800x480 at 30 fps.
            int videoWidth = 800;
            int videoHeight = 480;

            VideoCapturer videoCapturer = WebRtcCall.createCameraCapturer(context);
            // The helper runs on a thread named "CaptureThread" and uses the shared EGL context.
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", WebRtcManager.eglContext);
            VideoSource videoSource = WebRtcManager.peerFactory.createVideoSource(videoCapturer.isScreencast());

            // Both option and its dimensions must be non-null; e.g. 1280x720 then replaces
            // 800x480.
            if (option != null && option.getVideoDimensions() != null) {
                videoWidth = option.getVideoDimensions().width;
                videoHeight = option.getVideoDimensions().height;
            }
            // The capturer must be initialised before startCapture; its frames go to the video
            // source's observer.
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(videoWidth, videoHeight, 30);

            StringBuilder trackLabelBuilder = WebRtcUtils.newBuilder("ARDAMSv0");
            trackLabelBuilder.append(System.currentTimeMillis());

            videoTrack = WebRtcManager.peerFactory.createVideoTrack(trackLabelBuilder.toString(), videoSource);

            localTrack.setLocalVideoTrack(videoTrack);
            localTrack.setVideoSource(videoSource);
            localTrack.setVideoCapturer(videoCapturer);
            // Kept so that releasing the track disposes the helper's capture thread.
            localTrack.surfaceTextureHelper = surfaceTextureHelper;
            mediaStream.addTrack(videoTrack);
        }
    }

    /**
     * Requires peerFactory to be non-null, meaning getInstance has run and release has not been
     * called since.
     */
    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfiguration, PeerConnection.Observer pcObserver) {
        return WebRtcManager.peerFactory.createPeerConnection(rtcConfiguration, pcObserver);
    }
}
