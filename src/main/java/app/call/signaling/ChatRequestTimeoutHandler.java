/*
 * Runs on the client executor. It reads convId and looks up the stored ChatRequest for that
 * conversation and the logged-in user. If one exists, it deletes it and sends a DELETE change that
 * carries the object as it was read. If none is stored, nothing is deleted or reported, so a
 * repeated notice has no effect.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

/**
 * Handles the server's notice that a chat request routed to this agent timed out: the pending
 * request is dropped and observers get a DELETE for it.
 */
public class ChatRequestTimeoutHandler extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String convId = packet.getString("convId");
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    // Fetched before the delete so the change event can carry the full request.
                    ChatRequest chatRequest = db.getChatRequest(convId, client.getUserId());
                    if (chatRequest != null) {
                        db.deleteChatRequest(convId, client.getUserId());
                        ChangeEventListenter changeListener = client.getChangeEventListenter();
                        if (changeListener != null) {
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, chatRequest));
                        }
                    }
                } catch (JSONException e) {
                    // A payload without convId ends here, and nothing is deleted.
                    e.printStackTrace();
                }
            }
        });
    }
}
