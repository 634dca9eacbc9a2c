/*
 * Handles the reply to a push-token registration on the client executor. It reports the outcome to
 * the StatusListener stored in GlobalState under the reply's requestId, then records the outcome
 * next to the token saved in PreferenceStore under a key built from the app's package name. Result
 * codes 0 and 2 both count as registered; any other code counts as failed.
 */
package app.call.signaling;

import app.network.GlobalState;
import app.network.PreferenceStore;
import app.net.socket.packet.Packet;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegisterHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    Context context = client.getContext();
                    String packageName = context.getPackageName();
                    // The key is per package, so the same preference entry is read here and
                    // rewritten below.
                    String key = "push_register_" + packageName;
                    boolean success = false;
                    String msg = "";
                    String status = "";
                    if (r == 0 || r == 2) {
                        success = true;
                        msg = "Push token is registered successfully.";
                        status = "registered";
                    } else {
                        success = false;
                        msg = "Fail to register push token. Package name is not configured.";
                        status = "fail";
                    }
                    StatusListener statusListener = GlobalState.statusListeners.get(requestId);
                    if (statusListener != null) {
                        if (success) {
                            statusListener.onSuccess();
                        } else {
                            statusListener.onError(new MilatroError(r, msg));
                        }
                    }
                    // check token status
                    String tokenJS = PreferenceStore.getInstance(context).getString(key);
                    // The listener is notified first, so a stored entry that is not valid JSON or
                    // lacks a token field only fails the status write, which is logged; with no
                    // stored entry the status is not recorded.
                    if (tokenJS != null) {
                        JSONObject tokenJO = new JSONObject(tokenJS);
                        String token = tokenJO.getString("token");
                        PreferenceStore.getInstance(context).putTokenStatus(key, token, status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
