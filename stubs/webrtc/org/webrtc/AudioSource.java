// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

public class AudioSource extends MediaSource {
    /**
     * No native handle here, unlike real WebRTC.
     */
    AudioSource() {
    }
}
