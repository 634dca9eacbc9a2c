/*
 * Keeps the client-side view of one video room, meaning its id, state, local participant, remote
 * participants and video tracks, and sends the room operations over the client's signaling. Every
 * operation takes a request id from GlobalState.idBase under sessionLock and registers the
 * listener in GlobalState.statusListeners under that id. It then builds a Packet carrying
 * requestId and roomId and sends it only if getSignaling() is non-null. Only publish also records
 * the track locally, in client.getVideoTracks() and in videoTrackMap. The request methods do not
 * change state or remove map entries; only setState changes state. roomId should be set through
 * setId before any request, since each packet copies it as it stands.
 */
package com.milatro.video;

import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MilatroRoom {
    /**
     * A new room starts DISCONNECTED, and in this class only setState moves it to another value.
     */
    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED;
    }

    public String roomId;
    public boolean recorded;
    public State state;
    public LocalParticipant localParticipant;
    /**
     * Keyed by each participant's getId(); ConcurrentHashMap rejects null keys and values, so
     * adding a participant with a null id throws.
     */
    public ConcurrentHashMap<String, RemoteParticipant> remoteParticipants = new ConcurrentHashMap<>();
    public MilatroRoomListener listener;
    public MilatroClient client;
    /**
     * Keyed by the local id that publish generates, not by the track's server id.
     */
    public ConcurrentHashMap<String, MilatroVideoTrack> videoTrackMap = new ConcurrentHashMap<>();

    public MilatroRoom(MilatroClient client) {
        this.client = client;
        this.state = State.DISCONNECTED;
    }

    public String getId() {
        return roomId;
    }

    public void setId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public void setLocalParticipant(LocalParticipant localParticipant) {
        this.localParticipant = localParticipant;
    }

    /**
     * Returns the live map, so changes made through it change the room itself.
     */
    public Map<String, RemoteParticipant> getRemoteParticipantMap() {
        return remoteParticipants;
    }

    /**
     * Returns a copy, so later joins or removals do not affect a list already handed out.
     */
    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants.values());
    }

    public RemoteParticipant getRemoteParticipant(String participantId) {
        return remoteParticipants.get(participantId);
    }

    /**
     * A participant whose id is already present replaces the earlier entry.
     */
    public void addRemoteParticipant(RemoteParticipant participant) {
        remoteParticipants.put(participant.getId(), participant);
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public MilatroRoomListener getListener() {
        return listener;
    }

    public MilatroClient getClient() {
        return client;
    }

    public ConcurrentHashMap<String, MilatroVideoTrack> getVideoTrackMap() {
        return videoTrackMap;
    }

    public List<MilatroVideoTrack> getVideoTrackList() {
        return new ArrayList<>(videoTrackMap.values());
    }

    /**
     * Works on a copy from getVideoTrackList and walks it backwards, so removing by index never
     * skips an element. For example, [local, remote, local] loses index 2, keeps index 1, loses
     * index 0, and returns [remote].
     */
    public List<MilatroVideoTrack> getRemoteVideoTracks() {
        List<MilatroVideoTrack> videoTracks = getVideoTrackList();
        if (videoTracks.size() > 0) {
            for (int i = videoTracks.size() - 1; i >= 0; i--) {
                if (videoTracks.get(i).isLocal()) {
                    videoTracks.remove(i);
                }
            }
        }
        return videoTracks;
    }

    /**
     * Both videoTrack and client must be non-null, and the track gets the client before any id is
     * built.
     */
    public void publish(MilatroVideoTrack videoTrack, final StatusListener listener) {
        videoTrack.setClient(client);
        // For a device id "abc" at time 5000 the id is "abc-5000". Two publishes on the same
        // device within one millisecond produce the same id, and the second replaces the first in
        // videoTrackMap.
        String localId = client.getDeviceId() + "-" + System.currentTimeMillis();
        videoTrack.setLocalId(localId);

        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, listener);
        // The track is stored under the request id in the client and under its local id in this
        // room, so it can be found from either key.
        client.getVideoTracks().put(requestId, videoTrack);
        videoTrackMap.put(localId, videoTrack);

        Packet request = new Packet(MessageType.VIDEO_PUBLISH_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        // The generated local id travels as localPcId, together with the track's audio, video and
        // screen flags.
        request.put("localPcId", videoTrack.getLocalId());
        request.put("audio", videoTrack.audioEnabled());
        request.put("video", videoTrack.videoEnabled());
        request.put("screen", videoTrack.screenEnabled());
        if (client.getSignaling() != null) {
            client.getSignaling().send(request);
        }
    }

    /**
     * Sends the track's server id from getId(); neither videoTrackMap nor client.getVideoTracks()
     * is changed here.
     */
    public void unpublish(MilatroVideoTrack videoTrack, StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, listener);

        String trackId = videoTrack.getId();
        Packet request = new Packet(MessageType.VIDEO_UNPUBLISH_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("serverTrackId", trackId);
        if (client.getSignaling() != null) {
            client.getSignaling().send(request);
        }
    }

    public void subscribe(MilatroVideoTrack subscribeTrack, MilatroVideoTrack.Options options, StatusListener listener) {
        // With null options, a subscription defaults to audio only; non-null options replace all
        // three flags.
        boolean audio = true;
        boolean video = false;
        boolean screen = false;
        if (options != null) {
            audio = options.audioEnabled();
            video = options.videoEnabled();
            screen = options.screenEnabled();
        }
        subscribeTrack.setAudio(audio);
        subscribeTrack.setVideo(video);
        subscribeTrack.setScreen(screen);

        // This id also embeds the subscribed track's id, as in "abc-T1-5000" for device "abc",
        // track "T1" and time 5000.
        String localId = client.getDeviceId() + "-" + subscribeTrack.getId() + "-" + System.currentTimeMillis();
        subscribeTrack.setLocalId(localId);
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, listener);

        // The packet carries only the track id and the local id; the audio, video and screen flags
        // set above stay on the track object.
        Packet request = new Packet(MessageType.VIDEO_SUBSCRIBE_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("subscribeTrackId", subscribeTrack.getId());
        request.put("localPcId", subscribeTrack.getLocalId());
        if (client.getSignaling() != null) {
            client.getSignaling().send(request);
        }
    }

    public void unsubscribe(MilatroVideoTrack subscribeTrack, StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }

        GlobalState.statusListeners.put(requestId, listener);

        // Sent as an unpublish request carrying the server peer connection id
        Packet request = new Packet(MessageType.VIDEO_UNPUBLISH_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        // Unlike unpublish, this request also sends the track's pcId as serverPcId.
        request.put("serverTrackId", subscribeTrack.getId());
        request.put("serverPcId", subscribeTrack.getPcId());
        if (client.getSignaling() != null) {
            client.getSignaling().send(request);
        }
    }

    /**
     * leaveAll is sent as the allMilatroClient flag.
     */
    public void leave(boolean leaveAll, final StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }

        // The room's state and maps are left unchanged here, whatever the value of leaveAll.
        GlobalState.statusListeners.put(requestId, listener);

        Packet request = new Packet(MessageType.VIDEO_LEFT_ROOM);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("allMilatroClient", leaveAll);
        if (client.getSignaling() != null) {
            client.getSignaling().send(request);
        }
    }

    /**
     * The given JSONObject goes into the packet under "msg" as it is, with no checks on its
     * content.
     */
    public void sendMessge(JSONObject message, StatusListener listener) {
        int requestId;
        synchronized (GlobalState.sessionLock) {
            requestId = ++GlobalState.idBase;
        }
        GlobalState.statusListeners.put(requestId, listener);

        Packet request = new Packet(MessageType.VIDEO_ROOM_SEND_MSG);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("msg", message);
        if (client.getSignaling() != null) {
            client.getSignaling().send(request);
        }
    }
}
