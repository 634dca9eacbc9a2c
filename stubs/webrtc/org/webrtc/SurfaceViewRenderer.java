// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

// Keeps the settings it is given; release() undoes init(). There are no frames to draw.
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public EglBase.Context eglContext;
    public boolean mirror;
    public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    public boolean enableHardwareScaler;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * Ignores rendererEvents, so no first-frame callback fires, unlike real WebRTC.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.eglContext = sharedContext;
    }

    public void release() {
        this.eglContext = null;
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
    }
}
