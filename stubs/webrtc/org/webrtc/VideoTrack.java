// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        // Null is stored; real WebRTC throws.
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    // Not in the real API: lets tests see which views this track feeds.
    public List<VideoSink> getSinks() {
        return sinks;
    }
}
