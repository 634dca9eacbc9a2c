/*
 * Registers a track that the server reports as added to a room, on the client's executor. Rooms
 * are looked up by roomId in client.getRoomsByName(), and an unknown room ends the work. Unless
 * the room's track list already holds a local track with the same server id, it builds a
 * MilatroVideoTrack from the track object and puts it in the room's track map under that id. It
 * then attaches the track to the publishing participant when that participant is known, and tells
 * the room listener.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTrackAddedHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String roomId = packet.getString("roomId");
                    JSONObject trackData = (JSONObject) packet.get("track");
                    String id = trackData.getString("serverId");
                    MilatroRoom milatroRoom = client.getRoomsByName().get(roomId);
                    if (milatroRoom == null) {
                        return;
                    }
                    MilatroRoom room = client.getRoomsByName().get(roomId);
                    if (room != null) {
                        boolean hasLoaded = false;
                        List<MilatroVideoTrack> videoTrackList = milatroRoom.getVideoTrackList();
                        // Only a local track with an equal server id counts as already loaded, so
                        // a remote track already in the list with that id does not stop a new one
                        // from being made.
                        if (videoTrackList.size() > 0) {
                            for (int i = 0; i < videoTrackList.size(); i++) {
                                MilatroVideoTrack videoTrack = videoTrackList.get(i);
                                // Tracks whose id is still null are skipped, since calling equals
                                // on a null id would throw.
                                if (videoTrack.getId() != null) {
                                    if (videoTrack.getId().equals(id) && videoTrack.isLocal()) {
                                        hasLoaded = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!hasLoaded) {
                            MilatroVideoTrack track = new MilatroVideoTrack();
                            track.setClient(client);
                            track.setId(id);
                            // audio, video, screen and userPublish must be present, or the catch
                            // is reached and the room hears nothing; isPlayer defaults to false.
                            track.setAudio(trackData.getBoolean("audio"));
                            track.setVideo(trackData.getBoolean("video"));
                            track.setScreen(trackData.getBoolean("screen"));
                            track.setPlayer(trackData.optBoolean("isPlayer", false));
                            track.setUserId(trackData.getString("userPublish"));
                            track.setRoomId(roomId);
                            // put replaces any earlier track stored under this id in the map.
                            milatroRoom.getVideoTrackMap().put(id, track);

                            RemoteParticipant participant = room.getRemoteParticipant(track.getUserId());
                            if (participant != null) {
                                participant.addVideoTrack(track);
                            }

                            MilatroRoomListener listener = room.getListener();
                            if (listener != null) {
                                listener.onVideoTrackAdded(room, track);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
