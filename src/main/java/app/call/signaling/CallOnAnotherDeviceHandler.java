/*
 * Applies a server-reported call outcome to a local call, for events whose reason texts say the
 * call was handled on another device. The type field picks the family. CALL_* events act on a
 * MilatroCall found in getCallsByCallId, and CALL2_* events act on a MilatroCall2 found in
 * getCall2ByCallId. Each family splits into an END event and a STATE event carrying a numeric
 * code. End, busy and answered outcomes mark the call as handled elsewhere, set its state, notify
 * the listener and then release it, while ringing only updates state and notifies.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

public class CallOnAnotherDeviceHandler extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Offloaded to the client's executor, like CallCreatedHandler, so listener callbacks never
        // run on the thread that called handle.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String type = packet.getString("type");
                    // Any other type value, or a missing data object, is ignored or logged; no
                    // branch handles it.
                    if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                        JSONObject data = (JSONObject) packet.get("data");
                        String callId = data.getString("callId");
                        // An unknown callId, for example for a call already released here, makes
                        // the event a no-op.
                        MilatroCall call = client.getCallsByCallId().get(callId);
                        if (call != null) {
                            MilatroCall.MilatroCallListener callListener = call.getCallListener();
                            if (type.equals("CALL_END")) {
                                MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
                                String reason = "This call is ended from another device.";
                                // The flag and state are set before the callback, so the listener
                                // already sees the final state when it is called.
                                call.setHandledOnAnotherDevice(true);
                                call.setState(state);
                                // An END event always records status 487, whatever code the server
                                // last sent.
                                call.setCallStatus(487);
                                if (callListener != null) {
                                    callListener.onHandledOnAnotherDevice(call, state, reason);
                                }
                                call.releaseResources(true);
                            } else if (type.equals("CALL_STATE")) {
                                // A STATE packet without code throws here, before anything on the
                                // call changes.
                                int code = data.getInt("code");
                                // The status is stored for every code, including codes that match
                                // no branch below; those change nothing else and fire no callback.
                                call.setCallStatus(code);
                                // Code 486 maps to BUSY and releases the call just as END does.
                                if (code == 486) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.BUSY;
                                    String reason = "This call is rejected from another device.";
                                    call.setHandledOnAnotherDevice(true);
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    call.releaseResources(true);
                                } else if (code == 200) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.ANSWERED;
                                    String reason = "This call is answered from another device.";
                                    call.setHandledOnAnotherDevice(true);
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    call.releaseResources(false);
                                } else if (code == 183) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                } else if (code == 180) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                }
                            }
                        }
                    } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                        // Same flow for MilatroCall2, looked up in its own callId map; its
                        // cleanup takes no argument.
                        JSONObject data = (JSONObject) packet.get("data");
                        String callId = data.getString("callId");
                        // This map is filled by CallCreatedHandler once the server returns a
                        // callId, so only calls that got that far are matched.
                        MilatroCall2 call = client.getCall2ByCallId().get(callId);
                        if (call != null) {
                            MilatroCall2.MilatroCallListener callListener = call.getCallListener();
                            if (type.equals("CALL2_END")) {
                                MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ENDED;
                                String reason = "This call is ended from another device.";
                                call.setHandledOnAnotherDevice(true);
                                call.setState(state);
                                call.setCallStatus(487);
                                if (callListener != null) {
                                    callListener.onHandledOnAnotherDevice(call, state, reason);
                                }
                                call.cleanup();
                            } else if (type.equals("CALL2_STATE")) {
                                int code = data.getInt("code");
                                call.setCallStatus(code);
                                if (code == 486) {
                                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.BUSY;
                                    String reason = "This call is rejected from another device.";
                                    call.setHandledOnAnotherDevice(true);
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    call.cleanup();
                                } else if (code == 200) {
                                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ANSWERED;
                                    String reason = "This call is answered from another device.";
                                    call.setHandledOnAnotherDevice(true);
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    // For MilatroCall2 the answered case cleans up exactly like
                                    // end and busy, since cleanup takes no argument.
                                    call.cleanup();
                                } else if (code == 183) {
                                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                } else if (code == 180) {
                                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A missing field aborts at the first failing get; changes made to the call
                    // before that point stay in place.
                    e.printStackTrace();
                }
            }
        });
    }
}
