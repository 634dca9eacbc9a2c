/*
 * Completes a pending room connect when its reply arrives, running directly on the calling thread
 * rather than posting to the client's executor. The room is taken out of the static pending map by
 * request id. On success it gets its server id, CONNECTED state, recording flag and a local
 * participant carrying the granted permissions. The reply's tracks are then built and attached to
 * the remote participants who published them, and the room is registered by its id before the
 * listener hears onConnected.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectRoomResponse extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            MilatroRoom room = MilatroClient.roomsById.get(requestId);
            // An unknown request id, such as a second reply for the same room, is dropped here
            // because the first reply already removed the entry.
            if (room == null) return;
            // Removed before the result is checked, so a failed connect leaves no pending entry
            // either.
            MilatroClient.roomsById.remove(requestId);
            MilatroRoomListener listener = room.getListener();
            if (r == 0) {
                String roomId = packet.getString("roomId");
                boolean permissionControlRoom = packet.getBoolean("permissionControlRoom");
                boolean permissionPublish = packet.getBoolean("permissionPublish");
                boolean permissionSubscribe = packet.getBoolean("permissionSubscribe");
                boolean record = packet.getBoolean("record");
                // If either array is null, the matching loop below is skipped and the room gets no
                // tracks or no remote participants.
                JSONArray users = (JSONArray) packet.get("users");
                JSONArray tracks = (JSONArray) packet.get("tracks");

                room.setId(roomId);
                room.setState(MilatroRoom.State.CONNECTED);
                room.setRecorded(record);
                LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
                localParticipant.setCanControl(permissionControlRoom);
                localParticipant.setCanPublish(permissionPublish);
                localParticipant.setCanSubscribe(permissionSubscribe);
                room.setLocalParticipant(localParticipant);

                // tracks grouped by the user who published them
                Map<String, List<MilatroVideoTrack>> usersTracksMap = new HashMap<>();
                if (tracks != null) {
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject jTrack = tracks.getJSONObject(i);
                        MilatroVideoTrack track = new MilatroVideoTrack();
                        track.setClient(client);
                        track.setId(jTrack.getString("serverId"));
                        track.setAudio(jTrack.getBoolean("audio"));
                        track.setVideo(jTrack.getBoolean("video"));
                        track.setScreen(jTrack.getBoolean("screen"));
                        track.setPlayer(jTrack.optBoolean("isPlayer", false));
                        track.setUserId(jTrack.getString("userPublish"));
                        track.setRoomId(roomId);

                        // The room's track map is keyed by the server id set just above.
                        room.getVideoTrackMap().put(track.getId(), track);
                        List<MilatroVideoTrack> userTracks = usersTracksMap.get(track.getUserId());
                        if (userTracks == null) {
                            userTracks = new ArrayList<>();
                            usersTracksMap.put(track.getUserId(), userTracks);
                        }
                        userTracks.add(track);
                    }
                }

                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject jUser = users.getJSONObject(i);
                        String userId = jUser.getString("userId");
                        RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                        // A listed user with no tracks still becomes a remote participant with
                        // none attached; tracks whose publisher is not listed stay only in the
                        // room's track map.
                        List<MilatroVideoTrack> userTracks = usersTracksMap.get(userId);
                        if (userTracks != null && userTracks.size() > 0) {
                            for (int j = 0; j < userTracks.size(); j++) {
                                remoteParticipant.addVideoTrack(userTracks.get(j));
                            }
                        }
                        // Keyed by user id, so a duplicate user entry replaces the earlier
                        // participant.
                        room.getRemoteParticipantMap().put(userId, remoteParticipant);
                    }
                }

                // Registered under the server room id, which the subscribe-track reply uses to
                // find this room.
                client.getRoomsByName().put(roomId, room);
                if (listener != null) {
                    listener.onConnected(room);
                }
            } else {
                if (listener != null) {
                    // On failure the room is neither connected nor registered; the listener gets
                    // the server code with a fixed text.
                    listener.onError(room, new MilatroError(r, "Failed to connect the room"));
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged, and the listener is not called.
            e.printStackTrace();
        }
    }
}
