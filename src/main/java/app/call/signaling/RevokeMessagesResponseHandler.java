/*
 * Applies a successful revoke reply by deleting the listed message ids from the local database for
 * the current user, then passing the reply's id array to the request's callback; failure codes and
 * parse errors go to onError.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles the reply to a revoke-messages request. Runs on the calling thread, unlike the handlers
 * that use the client executor.
 */
public class RevokeMessagesResponseHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        packet.parsePayload();
        CallbackListener callbackListener = null;
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            // The callback is fetched first, so any later parse failure, including a missing
            // convId, still reaches it with code -1.
            callbackListener = client.getCallbacks().get(requestId);
            if (r == 0) {
                String convId = packet.getString("convId");
                JSONArray msgIds = (JSONArray) packet.get("msgIds");
                // A missing or empty msgIds array skips the delete, yet the callback still
                // succeeds and receives that same array, possibly null.
                if (msgIds != null && msgIds.length() > 0) {
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                    String[] msgIdArr = new String[msgIds.length()];
                    for (int i = 0; i < msgIds.length(); i++) {
                        // Every id must be a string; otherwise parsing stops and the callback
                        // gets the error.
                        msgIdArr[i] = msgIds.getString(i);
                    }
                    // Stored messages are deleted without raising change events.
                    chatDatabase.deleteMessages(convId, client.getUserId(), msgIdArr);
                }
                if (callbackListener != null) {
                    callbackListener.onSuccess(msgIds);
                }
            } else {
                if (callbackListener != null) {
                    // The server's message text is used when present, with a fixed fallback.
                    MilatroError err = new MilatroError(r, packet.optString("message", "Failed to revoke the messages."));
                    callbackListener.onError(err);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callbackListener != null) {
                callbackListener.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
