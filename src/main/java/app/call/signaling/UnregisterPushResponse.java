/*
 * Processes the server's reply to a push-token unregister request on the client's executor.
 * Pending unregisters are kept in the preference store under push_unregister as a JSON array of
 * entries whose user_name is package, project id and user id joined by dots. A successful reply
 * drops the matching entry, and removes the key once none remain. Codes 1 and 2 get fixed failure
 * texts.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.network.PreferenceStore;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clears the pending unregister entry of the reply's project and user on success and answers the
 * listener only if the reply is for this project and user.
 */
public class UnregisterPushResponse extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    String message;
                    boolean isSuccess = false;
                    if (r == 0) {
                        isSuccess = true;
                        message = "Push token is unregistered successfully.";
                        String registeredTokens = PreferenceStore.getInstance(client.getContext()).getString("push_unregister");
                        // With nothing pending the store is left alone, and success is still
                        // reported.
                        if (registeredTokens != null) {
                            try {
                                JSONArray jRegisteredTokens = new JSONArray(registeredTokens);
                                JSONArray jNewTokens = new JSONArray();
                                // Built from the reply's own project and user, e.g. package
                                // app.pkg, project 7 and user u1 give app.pkg.7.u1.
                                String userName = client.getContext().getPackageName() + "." + packet.getInt("projectId") + "." + packet.getString("userId");
                                // keep every pending entry except the one the reply is for
                                for (int i = jRegisteredTokens.length() - 1; i >= 0; i--) {
                                    // Walking backwards reverses the kept order: entries [A, B, C]
                                    // with B matching become [C, A].
                                    JSONObject jToken = jRegisteredTokens.getJSONObject(i);
                                    String name = jToken.getString("user_name");
                                    if (name == null || !name.equals(userName)) {
                                        jNewTokens.put(jToken);
                                    }
                                }
                                // When the reply's entry was the only one, the key is removed
                                // rather than kept as an empty array.
                                if (jNewTokens.length() > 0) {
                                    PreferenceStore.getInstance(client.getContext()).putString("push_unregister", jNewTokens.toString());
                                } else {
                                    PreferenceStore.getInstance(client.getContext()).remove("push_unregister");
                                }
                            } catch (JSONException e) {
                            }
                        }
                    } else if (r == 1) {
                        message = "Fail to unregister push token. Package name is not configured.";
                    } else if (r == 2) {
                        message = "Fail to unregister push token. Device token does not exist.";
                    } else {
                        // Any other non-zero code is reported with an empty message.
                        message = "";
                    }
                    // A reply for another user has cleared only that user's entry and answers no
                    // listener.
                    int projectId = packet.getInt("projectId");
                    String userId = packet.getString("userId");
                    // Compared with the client's own project and user; if the reply lacks either
                    // field the read throws and no listener is answered.
                    if (projectId != client.getProjectId() || !userId.equals(client.getUserId()))
                        return;
                    StatusListener listener = GlobalState.statusListeners.get(requestId);
                    if (listener != null) {
                        if (isSuccess) {
                            listener.onSuccess();
                        } else {
                            // Failure passes the server's code on unchanged, with the text chosen
                            // above.
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
