/*
 * Callbacks for the first rendered frame and for frame size or rotation changes.
 */
package app.call.webrtc;

public interface FrameListener {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
}
