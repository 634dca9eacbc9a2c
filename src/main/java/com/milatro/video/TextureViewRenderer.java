package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * The TextureView counterpart of SurfaceViewRenderer: a view that a video track feeds through
 * addSink. It keeps the settings it is given; release() undoes init().
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
    /**
     * Set by init. Null before init and after release.
     */
    public EglBase.Context eglContext;
    public RendererCommon.RendererEvents rendererEvents;
    public boolean mirror;
    /**
     * Used until setScalingType is called.
     */
    public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    public boolean enableHardwareScaler;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    /**
     * Only stores the context and the events, so init can be called again to replace them.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.eglContext = sharedContext;
        this.rendererEvents = rendererEvents;
    }

    /**
     * Clears only what init stored. Mirror, scaling and hardware scaler settings are kept.
     */
    public void release() {
        this.eglContext = null;
        this.rendererEvents = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        this.enableHardwareScaler = enabled;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Frames are drawn only by a real engine; with the stand-in there is nothing to draw.
    }
}
