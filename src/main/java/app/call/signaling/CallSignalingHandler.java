/*
 * Applies or stores a remote SDP or ICE candidate for a call, on the client's executor thread.
 * Signals for unknown calls, or for calls handled on another device, are dropped. Each remaining
 * signal is either handed to the call's peer wrapper at once or kept with client.storeSignal under
 * callId plus deviceId, depending on the call's kind, direction and status. At status 1000, an SDP
 * whose BUNDLE group mentions video switches a call not yet marked as video to video.
 */
package app.call.signaling;

import app.call.StringPair;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public class CallSignalingHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String callId = packet.getString("callId");
                    // deviceId defaults to an empty string, so the storage key falls back to the
                    // bare callId.
                    String deviceId = packet.optString("deviceId", "");

                    MilatroCall call = client.getCallsByCallId().get(callId);
                    if (call == null) {
                        return;
                    }
                    if (call.isHandledOnAnotherDevice()) {
                        return;
                    }

                    String type = packet.getString("type");
                    String data = packet.getString("data");
                    StringPair signal = new StringPair(type, data);
                    // An incoming call's key suffix follows the deviceId of the latest signal;
                    // outgoing calls never change it here, and below an outgoing app-to-app call
                    // applies only an SDP whose deviceId matches it.
                    if (!call.isOutgoing()) {
                        call.setKeySuffix(deviceId);
                    }

                    boolean isVideoCall = false;
                    // This check matches "sdp" with case, while the branch below ignores case.
                    // Only the first line holding "a=group:BUNDLE" is examined: "a=group:BUNDLE
                    // audio video" sets video, while "a=group:BUNDLE audio" ends the scan with no
                    // change.
                    if (call.getCallStatus() == 1000 && !call.isVideoCall() && type.equals("sdp")) {
                        JSONObject sdp = new JSONObject(data);
                        String s = sdp.getString("sdp");
                        String[] split = s.split("\r\n");
                        for (int i = 0; i < split.length; i++) {
                            String line = split[i];
                            if (line != null) {
                                if (line.contains("a=group:BUNDLE")) {
                                    if (line.contains("video")) {
                                        isVideoCall = true;
                                        call.setVideoCall(true);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Example: callId "c1" and deviceId "d2" give the key "c1d2"; an empty
                    // deviceId gives "c1".
                    String key = callId + deviceId;
                    int callStatus = call.getCallStatus();
                    // Both SDP and candidate data must parse as a JSON object; if not, the
                    // JSONException is printed and the signal is neither applied nor stored.
                    JSONObject json = new JSONObject(signal.second);
                    if (signal.first.equalsIgnoreCase("sdp")) {
                        if (isVideoCall) {
                            // For the switch to video, the remote-SDP and ICE-connected flags and
                            // the media are reset before the new SDP is applied, while the call
                            // status stays at 1000.
                            call.setRemoteSdpSet(false);
                            call.setIceConnected(false);
                            call.getPeerWrapper().updateMedia(false, false);
                            call.getPeerWrapper().handleRemoteSdp(call, json);
                        } else if (call.isAppToPhoneCall()) {
                            // call from app to phone
                            call.getPeerWrapper().handleRemoteSdp(call, json);
                        } else if (call.isPhoneToAppCall()) {
                            // call from phone to app
                            if (callStatus == 200 || callStatus == 1000) {
                                call.getPeerWrapper().handleRemoteSdp(call, json);
                            } else {
                                client.storeSignal(key, signal);
                            }
                        } else {
                            // app to app
                            if (call.isOutgoing()) {
                                // An outgoing app-to-app call applies an SDP only at status 200 or
                                // 1000 and only from the device in its key suffix; an SDP from
                                // another device, or at any other status, is stored under its own
                                // key.
                                if (callStatus == 200 || callStatus == 1000) {
                                    if (call.getKeySuffix() != null && call.getKeySuffix().equals(deviceId)) {
                                        call.getPeerWrapper().handleRemoteSdp(call, json);
                                    } else {
                                        client.storeSignal(key, signal);
                                    }
                                } else {
                                    client.storeSignal(key, signal);
                                }
                            } else {
                                // An incoming app-to-app call also applies the SDP while
                                // reconnecting, whatever its status.
                                if (call.isReconnecting() || callStatus == 200 || callStatus == 1000) {
                                    call.getPeerWrapper().handleRemoteSdp(call, json);
                                } else {
                                    client.storeSignal(key, signal);
                                }
                            }
                        }
                    } else {
                        // candidates are ignored once the media is connected (status 1000)
                        if (callStatus != 1000) {
                            // Candidates are applied only in status 200 after the remote SDP is
                            // set, as ICE needs them to connect; earlier ones are stored under the
                            // key.
                            if (callStatus == 200 && call.isRemoteSdpSet()) {
                                call.getPeerWrapper().addRemoteIceCandidate(json);
                            } else {
                                client.storeSignal(key, signal);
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
