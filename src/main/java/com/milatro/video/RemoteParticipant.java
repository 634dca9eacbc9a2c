/*
 * Represents another user in a video room: the user id serves as the MediaEndpoint id. The user's
 * video tracks sit in a plain HashMap keyed by each track's getId(), so adding a track with an id
 * already present replaces the old one, and removal goes by that id.
 */
package com.milatro.video;

import app.call.webrtc.MediaEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteParticipant implements MediaEndpoint {

    public String userId;

    /**
     * A plain HashMap, unlike the concurrent maps in MilatroRoom, so concurrent writers need their
     * own locking.
     */
    public Map<String, MilatroVideoTrack> videoTracks = new HashMap<>();

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }

    @Override
    public String getId() {
        return userId;
    }

    /**
     * Returns a copy, so later adds or removes do not change a list already handed out.
     */
    public List<MilatroVideoTrack> getVideoTracks() {
        return new ArrayList<>(videoTracks.values());
    }

    public MilatroVideoTrack getVideoTrack(String trackId) {
        return videoTracks.get(trackId);
    }

    public void addVideoTrack(MilatroVideoTrack videoTrack) {
        videoTracks.put(videoTrack.getId(), videoTrack);
    }

    public void removeVideoTrack(MilatroVideoTrack videoTrack) {
        videoTracks.remove(videoTrack.getId());
    }
}
