/*
 * Handles the server's reply to an agent's answer on a routed chat request, on the client's
 * executor thread rather than the caller's. On success it deletes the matching pending chat
 * request from the local database and emits a DELETE change. If the agent accepted, it then
 * fetches the conversation from the server and emits an INSERT change. The callback registered
 * under the reply's requestId receives the conversation, the dropped request, or a MilatroError
 * built from the nonzero result code.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class AgentResponseHandler extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Work is queued on the client's executor, so handle returns at once and the database and
        // listener calls run off the dispatching thread.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int requestID = packet.getInt("requestId");
                    int r = packet.getInt("r");
                    // If reading any of these fields throws JSONException, control jumps to the
                    // catch and no listener is notified.
                    boolean answer = packet.getBoolean("answer");
                    // May be null; every use below checks for that before calling it.
                    final CallbackListener listener = client.getCallbacks().get(requestID);
                    if (r == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        ChangeEventListenter changeListener = client.getChangeEventListenter();
                        final String convId = packet.getString("convId");
                        // The pending request is keyed by conversation id and the current user.
                        // When none is stored locally, nothing is deleted, no DELETE event fires,
                        // and a rejection below reports null to the listener.
                        ChatRequest chatRequest = db.getChatRequest(convId, client.getUserId());
                        if (chatRequest != null) {
                            db.deleteChatRequest(convId, client.getUserId());
                            if (changeListener != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, chatRequest);
                                changeListener.onChangeEvent(change);
                            }
                        }
                        // Only an accepted request fetches the conversation; a rejection reports
                        // the dropped request to the caller's listener.
                        if (answer) {
                            // A failed fetch is reported to the caller's listener.
                            client.getConversationFromServer(convId, new CallbackListener() {
                                @Override
                                public void onSuccess(Object obj) {
                                    Conversation conv = (Conversation) obj;
                                    if (listener != null) {
                                        listener.onSuccess(conv);
                                    }
                                    // The change listener is read again when the fetch completes,
                                    // not reused from above, so whichever listener is installed at
                                    // that moment receives the INSERT.
                                    ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                                    if (changeEventListenter != null) {
                                        MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, conv);
                                        changeEventListenter.onChangeEvent(change);
                                    }
                                }

                                @Override
                                public void onError(MilatroError error) {
                                    if (listener != null) {
                                        listener.onError(error);
                                    }
                                }
                            });
                        } else if (listener != null) {
                            listener.onSuccess(chatRequest);
                        }
                    } else {
                        if (listener != null) {
                            // A missing message field gives an empty string, and the nonzero r
                            // becomes the error code.
                            MilatroError error = new MilatroError(r, packet.optString("message", ""));
                            listener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is only printed; the waiting callback is never told.
                    e.printStackTrace();
                }
            }
        });
    }
}
