/*
 * Runs on the calling thread, not the client executor. It reads the result code and request id and
 * looks up the StatusListener registered under that id in GlobalState.statusListeners. When r is
 * 0, it updates the room named by roomId and reports success. Any other r goes to onError with the
 * server's message or a default text.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

/**
 * Completes a leave-room request: on success the room is marked DISCONNECTED, dropped from the
 * client's rooms and its listener told; its media is left to MilatroVideo.release.
 */
public class RoomDisconnectedHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener listener = GlobalState.statusListeners.get(requestId);
            if (r == 0) {
                // roomId is optional: without it, or for an unknown id, no room is changed, but
                // the request still reports success.
                String roomId = packet.optString("roomId", null);
                MilatroRoom room = roomId != null ? client.getRoomsByName().get(roomId) : null;
                if (room != null) {
                    room.setState(MilatroRoom.State.DISCONNECTED);
                    // The state is set before removal, so the room listener receives a room that
                    // is already DISCONNECTED and no longer in the map.
                    client.getRoomsByName().remove(roomId);
                    MilatroRoomListener roomListener = room.getListener();
                    if (roomListener != null) {
                        roomListener.onDisconnected(room);
                    }
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // For example, r = 5 with no message gives MilatroError(5, "Failed to leave
                    // the room").
                    listener.onError(new MilatroError(r, packet.optString("message", "Failed to leave the room")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
