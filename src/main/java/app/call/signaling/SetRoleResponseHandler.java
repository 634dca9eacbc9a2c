/*
 * Runs on the thread that calls handle, without the client's executor. When r is 0 it notifies the
 * status listener registered under requestId, if there is one, then refetches the conversation
 * named by convId and passes it to the change listener. Otherwise it sends the listener an error
 * built from r and the packet's message field.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;
import app.network.GlobalState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

/**
 * Completes a set-role request, then refreshes the conversation and raises an UPDATE
 * event.
 */
public class SetRoleResponseHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        packet.parsePayload();
        try {
            int result = packet.getInt("r");
            int globalId = packet.getInt("requestId");
            StatusListener listener = GlobalState.statusListeners.get(globalId);
            if (result == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                // The refetch runs whether or not a status listener was found, and a missing
                // convId throws only after onSuccess has been delivered.
                client.getConversationFromServer(packet.getString("convId"), new CallbackListener() {

                    @Override
                    public void onSuccess(Object data) {
                        Conversation conversation = (Conversation) data;
                        ChangeEventListenter changeListener = client.getChangeEventListenter();
                        if (changeListener != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                            changeListener.onChangeEvent(change);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    // The error text defaults to Error when the packet carries no message field.
                    String message = packet.optString("message", "Error");
                    MilatroError error = new MilatroError(result, message);
                    listener.onError(error);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
