/*
 * Reports a user leaving a room to the room's listener, running on the calling thread. It does not
 * build a new participant but reuses the one ParticipantConnectedHandler stored.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantDisconnectedHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            String roomId = packet.getString("roomId");
            MilatroRoom room = client.getRoomsByName().get(roomId);
            if (room != null) {
                JSONObject userObj = (JSONObject) packet.get("user");
                String userId = userObj.getString("userId");
                // The listener gets the same object it received on connect; an unknown userId or
                // roomId produces no callback. This handler only reads the map and does not remove
                // the entry.
                RemoteParticipant participant = room.getRemoteParticipantMap().get(userId);
                if (participant != null) {
                    MilatroRoomListener listener = room.getListener();
                    if (listener != null) {
                        listener.onParticipantDisconnected(room, participant);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
