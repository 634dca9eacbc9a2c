/*
 * Adds a remote participant to a room and notifies the room's listener when the server reports
 * that a user joined. The room is looked up by roomId in getRoomsByName. Unlike the call handlers,
 * this runs directly on the thread that called handle.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantConnectedHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            String roomId = packet.getString("roomId");
            JSONObject userObj = (JSONObject) packet.get("user");
            String userId = userObj.getString("userId");
            // Built before the room check; it is discarded if roomId is unknown.
            RemoteParticipant participant = new RemoteParticipant(userId);
            MilatroRoom room = client.getRoomsByName().get(roomId);
            if (room != null) {
                // A repeated join for the same userId replaces the stored participant with this
                // new object.
                room.getRemoteParticipantMap().put(userId, participant);
                MilatroRoomListener listener = room.getListener();
                if (listener != null) {
                    listener.onParticipantConnected(room, participant);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
