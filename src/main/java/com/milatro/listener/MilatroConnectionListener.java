/*
 * Callbacks the client raises for connection changes and for messages the server pushes;
 * IncomingRoomCallHandler calls onIncomingCall2 with each new room call.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Connection events of a {@link MilatroClient} and what the server pushes outside any request.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onCustomMessage(String fromUserId, JSONObject message);

    void onTopicMessage(String userId, JSONObject message);

    void onIncomingCall(MilatroCall call);

    /**
     * Receives calls built by IncomingRoomCallHandler after its duplicate check, so the same
     * callId is not reported twice while that call is known.
     */
    void onIncomingCall2(MilatroCall2 call);
}
