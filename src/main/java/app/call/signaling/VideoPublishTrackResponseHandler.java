/*
 * Completes a request to publish a local video track. On success, the pending track saved under
 * requestId is given the server track id, room id, server peer connection id and current user,
 * then published, and only after that is the status listener told. On failure, the listener gets
 * an error with the server's message or a default text.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

public class VideoPublishTrackResponseHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = GlobalState.statusListeners.get(requestId);
            if (r == 0) {
                MilatroVideoTrack videoTrack = client.getVideoTracks().get(requestId);
                // Taken out of the map before the fields are read, so if a read below throws, the
                // track is gone from the map without being published and no listener is notified.
                client.getVideoTracks().remove(requestId);
                String id = packet.getString("serverTrackId");
                String roomId = packet.getString("roomId");
                String serverPcId = packet.getString("serverPcId");

                if (videoTrack != null) {
                    videoTrack.setUserId(client.getUserId());
                    videoTrack.setRoomId(roomId);
                    videoTrack.setId(id);
                    videoTrack.setPcId(serverPcId);
                    videoTrack.publish(client.getContext());
                }

                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    MilatroError error = new MilatroError(r, packet.optString("message", "Failed to publish the video track"));
                    statusListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
