/*
 * Applies an SDP from the server to a local video track, on the client's executor. The room is
 * found by roomId in client.getRoomsByName(), and the track by localTrackId in that room's track
 * map. The SDP is set as the track's remote description through a TrackSdpObserver. An unknown
 * room or track ends the work silently.
 */
package app.call.signaling;

import app.call.webrtc.TrackSdpObserver;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class VideoRemoteSdpHandler extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String localTrackId = packet.getString("localTrackId");
                    String roomId = packet.getString("roomId");
                    String serverPcId = packet.getString("serverPeerConnectionId");
                    JSONObject data = (JSONObject) packet.get("data");
                    String type = data.getString("type");
                    String sdp = data.getString("sdp");
                    // The description is created with type ANSWER, though the type field in data
                    // must still be present for this line to be reached.
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    MilatroRoom room = client.getRoomsByName().get(roomId);
                    if (room == null) {
                        return;
                    }
                    MilatroVideoTrack remoteTrack = room.getVideoTrackMap().get(localTrackId);
                    if (remoteTrack != null) {
                        remoteTrack.setRemoteDescription(sessionDescription, new TrackSdpObserver(remoteTrack, false));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
