package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

/**
 * Handles the server's reply to a track subscribe request; r is the result code and 0 means
 * success.
 */
public class SubscribeTrackResponse extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener listener = GlobalState.statusListeners.get(requestId);
            if (r == 0) {
                String serverTrackId = packet.getString("serverTrackId");
                String serverPcId = packet.getString("serverPcId");
                String roomId = packet.getString("roomId");
                MilatroRoom milatroRoom = client.getRoomsByName().get(roomId);
                if (milatroRoom == null) return;
                // The track is keyed by its server id, or by its last local id when it was
                // subscribed before; a null means it is unknown to this room, yet the listener is
                // still told of success.
                MilatroVideoTrack milatroVideoTrack = null;
                for (MilatroVideoTrack track : milatroRoom.getVideoTrackMap().values()) {
                    if (serverTrackId.equals(track.getId())) milatroVideoTrack = track;
                }
                if (milatroVideoTrack != null) {
                    // re-key the track by its local id once the server peer connection is known
                    milatroRoom.getVideoTrackMap().values().remove(milatroVideoTrack);
                    milatroVideoTrack.setPcId(serverPcId);
                    milatroRoom.getVideoTrackMap().put(milatroVideoTrack.getLocalId(), milatroVideoTrack);
                    // Subscribing after the re-key means later lookups by local id find the track
                    // with its peer connection id already set.
                    milatroVideoTrack.subscribe(client.getContext());
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, packet.optString("message", "Failed to subscribe the video track")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
