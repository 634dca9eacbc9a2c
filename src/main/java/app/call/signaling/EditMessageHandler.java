/*
 * Applies a message edit pushed by the server to the local copy and announces it with an UPDATE
 * change event. It runs directly on the thread that calls handle, not on the client's executor.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parsePayload();
        try {
            String convId = packet.getString("convId");
            String msgId = packet.getString("msgId");
            String newContent = packet.getString("newContent");
            // newContent is itself JSON text, and only its "content" field is used: a newContent
            // of {"content":"hi"} sets the text to hi.
            JSONObject json = new JSONObject(newContent);
            String content = json.getString("content");

            Message message = ChatDatabase.getInstance(client.getContext())
                    .getMessage(convId, msgId, client.getUserId(), false);
            // A message not in the local database is skipped without an event.
            if (message != null) {
                message.setText(content);
                ChatDatabase.getInstance(client.getContext()).updateMessageByMessageId(message);

                ChangeEventListenter changeEventListenter = client.getChangeEventListenter();
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
