/*
 * Handles the server's reply to a make-call request on the client's executor thread, finding the
 * pending call by the reply's requestId in client.getCallsById(). On r == 0 it stores the callId
 * and call settings and registers the call under its callId. It then builds a WebRtcCall from the
 * reply's ICE servers, whose listener sends local SDP and candidates back as CALL_SDP_CANDIDATE
 * packets and reports ICE and stream changes. Last it starts the call and reports CALLING. A
 * non-zero r becomes a readable message for the call listener's onError.
 */
package app.call.signaling;

import app.call.IceCandidateMessage;
import app.call.LabeledPair;
import app.call.SignalingMessage;
import app.call.WebRtcCall;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;
import app.network.GlobalState;
import app.network.RequestFactory;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

public class MakeCallHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    int r = packet.getInt("r");
                    int requestId = packet.getInt("requestId");
                    // Defaults to empty text and is set on the call on both the success and the
                    // error path.
                    String customDataFromYourServer = packet.optString("customDataFromYourServer", "");
                    // The call is found by requestId; this entry is removed at the end whatever
                    // the result, unless an early return happens first.
                    MilatroCall call = client.getCallsById().get(requestId);
                    if (r == 0) {
                        String callId = packet.getString("callId");
                        // If the call is at status 487 when the reply comes, the server-side call
                        // is stopped with the new callId and the handler returns at once: no
                        // listener is called, nothing is registered under the callId and the
                        // requestId entry stays.
                        if (call != null && call.getCallStatus() == 487) {
                            RequestFactory.stopCall(client, callId);
                            return;
                        }

                        boolean peerToPeerCall = false;
                        JSONObject payload = packet.json;
                        if (payload != null) {
                            // optBoolean gives false when the field is missing, and the flag is
                            // then passed to setPendingStart.
                            peerToPeerCall = payload.optBoolean("peerToPeerCall");
                        }

                        String toType = packet.getString("toType");
                        boolean isAppToPhoneCall = false;
                        // The match ignores case, so "External" also marks an app-to-phone call;
                        // any other toType, such as "internal", leaves it false.
                        if (toType.equalsIgnoreCase("external")) {
                            isAppToPhoneCall = true;
                        }

                        // A missing "iceServers" field throws, as a missing callId or toType does.
                        JSONArray iceServersArr = packet.json.getJSONArray("iceServers");

                        // Each entry becomes one LabeledPair, in array order, holding url,
                        // username and credential.
                        LinkedList<LabeledPair> iceServers = new LinkedList<>();
                        for (int i = 0; i < iceServersArr.length(); i++) {
                            JSONObject iceServer = iceServersArr.getJSONObject(i);
                            // Every ICE server entry must have urls, or the call fails; username and
                            // credential are empty when missing, as for a plain STUN server.
                            String url = iceServer.getString("urls");
                            String userName = iceServer.optString("username");
                            String password = iceServer.optString("credential");
                            iceServers.add(new LabeledPair(url, userName, password));
                        }

                        // With no pending call for this requestId, a success reply builds nothing;
                        // only the requestId entry is removed below.
                        if (call != null) {
                            call.setPendingStart(peerToPeerCall);
                            call.setState(MilatroCall.SignalingState.CALLING);
                            call.setCallId(callId);
                            call.setAppToPhoneCall(isAppToPhoneCall);
                            call.setCustomDataFromYourServer(customDataFromYourServer);
                            // Registering under callId before the peer is started lets
                            // CallSignalingHandler and CallInfoHandler, which look calls up by
                            // callId, find this call; until then they drop its packets.
                            client.getCallsByCallId().put(callId, call);
                            // The listener callbacks capture the callId from this reply and the
                            // call object, and each builds and sends its own packet through
                            // client.getSignaling().
                            WebRtcCall peerWrapper = new WebRtcCall(call, iceServers, new WebRtcCall.PeerListener() {
                                @Override
                                public void onSdpEvent(SignalingMessage message) {
                                    try {
                                        JSONObject sdp = new JSONObject();
                                        sdp.put("sdp", message.sdp);
                                        // Any other SdpType leaves the type field out of the sent
                                        // object.
                                        if (message.type == SignalingMessage.SdpType.OFFER) {
                                            sdp.put("type", "offer");
                                        } else if (message.type == SignalingMessage.SdpType.ANSWER) {
                                            sdp.put("type", "answer");
                                        } else if (message.type == SignalingMessage.SdpType.PRANSWER) {
                                            sdp.put("type", "pranswer");
                                        }
                                        Packet sendPacket = new Packet(MessageType.CALL_SDP_CANDIDATE);
                                        sendPacket.put("callId", callId);
                                        sendPacket.put("data", sdp);
                                        // idBase is incremented under sessionLock so that callers
                                        // taking the same lock never get the same requestId; for
                                        // example, an idBase of 41 gives this packet 42 and leaves
                                        // 42 as the new base.
                                        synchronized (GlobalState.sessionLock) {
                                            sendPacket.put("requestId", ++GlobalState.idBase);
                                        }
                                        sendPacket.put("type", "sdp");
                                        client.getSignaling().send(sendPacket);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCallEvent(IceCandidateMessage message) {
                                    try {
                                        // The candidate goes out as a JSON object with sdpMid,
                                        // sdpMLineIndex and candidate under type "candidate", the
                                        // same type-and-data shape as the SDP packets.
                                        JSONObject data = new JSONObject();
                                        data.put("sdpMid", message.sdpMid);
                                        data.put("sdpMLineIndex", message.sdpMLineIndex);
                                        data.put("candidate", message.candidate);

                                        Packet packet = new Packet(MessageType.CALL_SDP_CANDIDATE);
                                        packet.put("callId", callId);

                                        synchronized (GlobalState.sessionLock) {
                                            packet.put("requestId", ++GlobalState.idBase);
                                        }

                                        packet.put("type", "candidate");
                                        packet.put("data", data);
                                        client.getSignaling().send(packet);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onIceStateChanged(String endpoint, IceConnectionState state) {
                                    // Only a call at status 200 moves to 1000, the status at which
                                    // CallSignalingHandler stops applying candidates and starts
                                    // checking SDPs for video; at any other status the listener is
                                    // still told CONNECTED.
                                    if (state == IceConnectionState.CONNECTED) {
                                        if (call.getCallStatus() == 200) {
                                            call.setCallStatus(1000);
                                        }

                                        MilatroCall.MilatroCallListener listener = call.getCallListener();
                                        if (listener != null) {
                                            listener.onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
                                        }
                                    }
                                    // DISCONNECTED is only reported; the call status is not
                                    // changed, and other ICE states are not passed on.
                                    if (state == IceConnectionState.DISCONNECTED) {
                                        MilatroCall.MilatroCallListener listener = call.getCallListener();
                                        if (listener != null) {
                                            listener.onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
                                        }
                                    }
                                }

                                @Override
                                public void onAddStream(MediaStream stream) {
                                    call.setRemoteStream(stream);
                                    MilatroCall.MilatroCallListener listener = call.getCallListener();
                                    if (listener != null) {
                                        listener.onRemoteStream(call);
                                    }
                                    // The call's stored mute flag is applied again once the remote
                                    // stream is attached.
                                    call.getPeerWrapper().setMuted(call.isMute());
                                }
                            });
                            // The wrapper is stored on the call before startCall, so callbacks and
                            // signaling handlers that reach it through call.getPeerWrapper() find
                            // it.
                            call.setPeerWrapper(peerWrapper);

                            peerWrapper.startCall(true);
                            // On success the request's status listener entry is removed here,
                            // after the peer is started.
                            GlobalState.statusListeners.remove(requestId);

                            MilatroCall.MilatroCallListener callListener = call.getCallListener();
                            if (callListener != null) {
                                // Phone-to-app calls report code 100 with reason "Trying"; every
                                // other call reports -1 with an empty reason.
                                int sipCode = -1;
                                String sipReason = "";
                                if (call.isPhoneToAppCall()) {
                                    sipCode = 100;
                                    sipReason = "Trying";
                                }
                                callListener.onSignalingStateChange(call, MilatroCall.SignalingState.CALLING, "Calling", sipCode, sipReason);
                            }
                        }
                    } else {
                        String message = "Can not make a call.";
                        // Codes 1 to 11 get their own text; any other non-zero r, such as 12,
                        // keeps "Can not make a call."
                        switch (r) {
                            case 1:
                                message = "answer_url is empty.";
                                break;
                            case 2:
                                message = "answer_url SCCO format is incorrect.";
                                break;
                            case 3:
                                message = "To type is not internal or external.";
                                break;
                            case 4:
                                message = "From number not found.";
                                break;
                            case 5:
                                message = "From number is not your account's answer.";
                                break;
                            case 6:
                                message = "Sip trunk not found.";
                                break;
                            case 7:
                                message = "Sip trunk is not linked to your account.";
                                break;
                            case 8:
                                message = "Your balance is not enough to make a call.";
                                break;
                            case 9:
                                message = "Can not connect to charging server.";
                                break;
                            case 10:
                                message = "Pricing table is not configured.";
                                break;
                            case 11:
                                message = "This call is blocked.";
                                break;
                        }
                        // The error reaches only a call that was found by requestId and has a
                        // listener.
                        if (call != null) {
                            call.setCustomDataFromYourServer(customDataFromYourServer);
                            MilatroCall.MilatroCallListener callListener = call.getCallListener();
                            if (callListener != null) {
                                callListener.onError(call, r, message);
                            }
                        }
                    }
                    // Reached on success with or without a call, and for every error code; the 487
                    // return skips it.
                    client.getCallsById().remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply missing a field fails the call as an unknown error code would.
                    MilatroCall call = client.getCallsById().remove(packet.optInt("requestId", -1));
                    if (call != null && call.getCallListener() != null) {
                        call.getCallListener().onError(call, -1, "Can not make a call.");
                    }
                }
            }
        });
    }
}
