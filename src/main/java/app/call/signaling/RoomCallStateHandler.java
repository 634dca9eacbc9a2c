/*
 * Runs on the client executor: it maps the packet's code to a signaling state, then updates and
 * notifies the matching MilatroCall2. When an outgoing call gets 200, each remote track of its
 * room that is not a player gets a listener and is subscribed with the audio and video it has
 * enabled. Media events from those tracks are posted back to the client executor before they reach
 * the call listener. Codes of 400 or more end in cleanup, after the listener has been told.
 */
package app.call.signaling;

import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.call.MilatroCall2.MediaState;
import com.milatro.call.MilatroCall2.SignalingState;
import com.milatro.call.MilatroCall2.MilatroCallListener;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;

import org.json.JSONException;

/**
 * Turns a server call-status code into a signaling state for an existing MilatroCall2, tells its
 * listener, subscribes remote tracks once an outgoing call is answered, and hangs up on any code
 * of 400 or more.
 */
public class RoomCallStateHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parsePayload();
                try {
                    String callId = packet.getString("callId");
                    int code = packet.getInt("code");
                    // CALLING is the fallback, so any code below 400 that the switch does not
                    // name, such as 181 or 202, leaves the call CALLING.
                    MilatroCall2.SignalingState callState = SignalingState.CALLING;
                    // No reason text is taken from the packet, so the listener always receives an
                    // empty reason.
                    String reason = "";
                    switch (code) {
                        case 200:
                            callState = SignalingState.ANSWERED;
                            break;
                        case 180:
                        case 183:
                            callState = SignalingState.RINGING;
                            break;
                        case 486:
                        case 603:
                            // 486 and 603 give BUSY rather than ENDED, although both are 400 or
                            // more.
                            callState = SignalingState.BUSY;
                            break;
                        case 100:
                            callState = SignalingState.CALLING;
                            break;
                        default:
                            // For example, 404 or 500 gives ENDED, while 302 stays CALLING.
                            if (code >= 400) {
                                callState = SignalingState.ENDED;
                            }
                            break;
                    }
                    // A callId with no MilatroCall2 in the map is dropped without notice.
                    final MilatroCall2 call = client.getCall2ByCallId().get(callId);
                    if (call != null) {
                        // Status and state are stored before the listener runs, so it reads the
                        // new values from the call.
                        call.setCallStatus(code);
                        call.setState(callState);

                        final MilatroCallListener listener = call.getCallListener();
                        if (listener != null) {
                            listener.onSignalingStateChange(call, callState, reason, -1, "");
                        }

                        // Only the caller subscribes here, and only on 200; an incoming call gets
                        // no subscription from this handler.
                        if (code == 200 && call.isOutgoing()) {
                            final MilatroRoom room = call.getRoom();
                            if (room != null) {
                                // The track list is read once at 200, so tracks that appear later
                                // are not subscribed by this loop.
                                final List<MilatroVideoTrack> videoTrackList = room.getRemoteVideoTracks();
                                for (int i = 0; i < videoTrackList.size(); i++) {
                                    final MilatroVideoTrack track = videoTrackList.get(i);
                                    // Tracks whose isPlayer() is true get neither a listener nor a
                                    // subscription.
                                    if (track.isPlayer()) {
                                        continue;
                                    }
                                    // Both callbacks hand their work to the client executor, so
                                    // call listener events run on the same executor as this
                                    // handler.
                                    track.setListener(new MilatroVideoTrack.Listener() {
                                        @Override
                                        public void onMediaAvailable() {
                                            client.getExecutor().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Each track that becomes available replaces the
                                                    // call's remote track, so with several tracks the
                                                    // last one to arrive wins.
                                                    call.setRemoteTrack(track);
                                                    if (listener != null) {
                                                        listener.onRemoteStream(call);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onMediaStateChange(final MilatroVideoTrack.MediaState state) {
                                            client.getExecutor().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) {
                                                        // Every track state other than CONNECTED is reported
                                                        // as DISCONNECTED.
                                                        listener.onMediaStateChange(call, state == MilatroVideoTrack.MediaState.CONNECTED ? MediaState.CONNECTED : MediaState.DISCONNECTED);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                                    // The subscription asks for exactly the audio and video the
                                    // track reports as enabled.
                                    options.audio(track.audioEnabled());
                                    options.video(track.videoEnabled());
                                    // Only success is overridden, so a failed subscription reaches
                                    // StatusListener's empty onError and goes unreported.
                                    room.subscribe(track, options, new StatusListener() {
                                        @Override
                                        public void onSuccess() {
                                            // ignore
                                        }
                                    });
                                }
                            }
                        }

                        // 486 and 603 are already covered by code >= 400; every BUSY or ENDED
                        // status ends with cleanup(), which runs after the listener has seen the
                        // state.
                        if (code == 486 || code == 603 || code >= 400) {
                            call.cleanup();
                        }
                    }
                } catch (JSONException e) {
                    // A packet without callId or an integer code is logged and dropped, with no
                    // state change.
                    e.printStackTrace();
                }
            }
        });
    }
}
