// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always succeeds here.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
