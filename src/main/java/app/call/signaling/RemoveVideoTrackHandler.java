/*
 * Handles a server notice that a video track left a room. On the client executor it finds the room
 * by the notice's roomId and the first video track whose id equals the track's serverId. It
 * detaches that track from the room's track map and from its remote participant, tells the room
 * listener, and releases it. Unknown rooms, empty track lists and unmatched ids end the task
 * without effect.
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

public class RemoveVideoTrackHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String roomId = packet.getString("roomId");
                    JSONObject track = (JSONObject) packet.get("track");
                    String serverId = track.getString("serverId");
                    MilatroRoom myRoom = client.getRoomsByName().get(roomId);
                    if (myRoom == null) {
                        return;
                    }
                    List videoTrackList = myRoom.getVideoTrackList();
                    if (videoTrackList.size() <= 0) {
                        return;
                    }
                    for (int i = 0; i < videoTrackList.size(); i++) {
                        final MilatroVideoTrack track1 = (MilatroVideoTrack) videoTrackList.get(i);
                        // A track without an id never matches, so tracks still lacking a server id
                        // are left alone.
                        if (track1.getId() != null && track1.getId().equals(serverId)) {
                            myRoom.getVideoTrackMap().remove(serverId);
                            // Removing by value as well drops any other map entry that points to
                            // the same track object, not only the one keyed by serverId.
                            myRoom.getVideoTrackMap().values().remove(track1);
                            RemoteParticipant remote = myRoom.getRemoteParticipant(track1.getUserId());
                            if (remote != null) {
                                remote.removeVideoTrack(track1);
                            }
                            MilatroRoomListener strListener = myRoom.getListener();
                            if (strListener != null) {
                                strListener.onVideoTrackRemoved(myRoom, track1);
                            }
                            // Released after the listener is told, so the listener can still
                            // detach the track's views.
                            track1.release();
                            // Only one track is removed per notice.
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
