// Stand-in for the native WebRTC engine, written for this project's tests; it is not real WebRTC.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public String getId() {
        return id;
    }

    /**
     * Only clears the lists; real WebRTC also disposes the tracks.
     */
    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }
}
