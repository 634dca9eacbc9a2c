// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * Arguments ignored here, unlike real WebRTC.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
