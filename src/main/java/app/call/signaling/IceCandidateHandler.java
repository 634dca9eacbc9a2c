/*
 * Applies a remote ICE candidate to a local video track of a room. On the client's executor it
 * reads the candidate JSON carried as a string in "data", finds the room by roomId and the track
 * by localTrackId. It then gives the track an IceCandidateMessage built from sdpMid, sdpMLineIndex
 * and candidate.
 */
package app.call.signaling;

import app.call.IceCandidateMessage;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

public class IceCandidateHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String localTrackId = packet.getString("localTrackId");
                    String data = packet.getString("data");
                    // "data" is parsed before the room lookup, so malformed data is logged as a
                    // JSONException even when the room is gone.
                    JSONObject dataJson = new JSONObject(data);
                    String roomId = packet.getString("roomId");
                    MilatroRoom room = client.getRoomsByName().get(roomId);
                    // Candidates for a room the client does not hold are dropped.
                    if (room == null) {
                        return;
                    }
                    MilatroVideoTrack localTrack = room.getVideoTrackMap().get(localTrackId);
                    // Candidates for a track the room no longer holds are ignored too.
                    if (localTrack == null) {
                        return;
                    }

                    IceCandidateMessage iceCandidate = new IceCandidateMessage(dataJson.getString("sdpMid"), dataJson.getInt("sdpMLineIndex"), dataJson.getString("candidate"));
                    localTrack.addIceCandidate(iceCandidate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
