// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

// The capturer both enumerators hand out: it keeps its camera name and whether it is capturing.
public class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String cameraName;
    private boolean capturing;
    // Not in the real API: the size the last startCapture asked for.
    public int width;
    public int height;

    CameraCapturer(CameraEnumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    public String getCameraName() {
        return cameraName;
    }

    public boolean isCapturing() {
        return capturing;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    /**
     * Only records the call; real WebRTC opens the camera on its own thread.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    // Moves to the next camera of the enumerator.
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        // Handlers are called at once here; real WebRTC calls them from its camera thread.
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int index = Arrays.asList(names).indexOf(cameraName);
        switchTo(switchEventsHandler, names[(index + 1) % names.length]);
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
            return;
        }
        switchTo(switchEventsHandler, cameraName);
    }

    private void switchTo(CameraSwitchHandler switchEventsHandler, String name) {
        if (!capturing) {
            switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running.");
            return;
        }
        cameraName = name;
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(name));
    }
}
