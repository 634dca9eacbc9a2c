// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final Map<String, Object> members;

    RTCStats(Map<String, Object> members) {
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
