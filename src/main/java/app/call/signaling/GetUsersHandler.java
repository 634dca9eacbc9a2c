/*
 * Saves user details from a get-users reply and then replays packets that were queued while
 * waiting for those users, all on the client's executor thread. Each entry updates the user when
 * it is already in the local database and inserts it otherwise. Any queue kept under that userId
 * in QueueRegistry.queuesByKey is then drained through the connection's packet listener and
 * removed. A reply with non-zero r is ignored.
 */
package app.call.signaling;

import app.net.socket.SocketThread;
import app.net.socket.packet.Packet;
import app.network.QueueRegistry;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUsersHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    if (packet.getInt("r") == 0) {
                        JSONArray array = (JSONArray) packet.get("users");
                        // An absent or empty users array does nothing.
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // A missing userId throws and stops the loop, so users earlier in
                                // the array are already saved and later ones are not.
                                String userId = object.getString("userId");
                                // optString gives an empty string for a missing displayName or
                                // avatarUrl, so such a field overwrites any stored value with
                                // empty text.
                                String displayName = object.optString("displayName");
                                String avatarUrl = object.optString("avatarUrl");

                                boolean exist = true;
                                User user = ChatDatabase.getInstance(client.getContext()).getUser(userId);
                                if (user == null) {
                                    exist = false;
                                    user = new User(userId);
                                }
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                if (exist) {
                                    ChatDatabase.getInstance(client.getContext()).updateUser(user);
                                } else {
                                    ChatDatabase.getInstance(client.getContext()).insertUser(user);
                                }

                                // replay packets that were waiting for this user's info
                                Queue<Packet> queue = QueueRegistry.queuesByKey.get(userId);
                                if (queue != null) {
                                    while (!queue.isEmpty()) {
                                        // Packets leave the queue head first and are dispatched
                                        // one by one on this thread.
                                        Packet packetNeedQueue = queue.remove();
                                        SocketThread connection = client.getConnection();
                                        connection.listener.dispatch(packetNeedQueue, connection);
                                    }

                                    QueueRegistry.queuesByKey.remove(userId);
                                }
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
