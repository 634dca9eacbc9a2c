/*
 * Forwards a message sent to a room by another user to that room's listener, on the calling
 * thread; messages for a room not found by roomId are dropped.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            String roomId = packet.getString("roomId");
            // msg is passed to the listener as the raw JSON object.
            JSONObject msg = (JSONObject) packet.get("msg");
            JSONObject fromUserJO = (JSONObject) packet.get("fromUser");
            String userId = fromUserJO.getString("userId");
            // A new RemoteParticipant holding only the sender's userId is built for each message,
            // not looked up in the room.
            RemoteParticipant remoteParticipant = new RemoteParticipant(userId);

            MilatroRoom room = client.getRoomsByName().get(roomId);
            if (room == null) {
                return;
            }
            MilatroRoomListener roomListener = room.getListener();
            if (roomListener != null) {
                roomListener.onMessage(room, msg, remoteParticipant);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
