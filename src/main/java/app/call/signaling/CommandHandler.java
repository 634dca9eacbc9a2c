/*
 * Base type for the handlers of incoming signaling packets, plus a static registry from packet
 * type code to handler instance. The static block fills the registry once, when the class is first
 * initialized, and creates a fresh instance for every entry. Several codes share a handler class,
 * but each entry still gets its own object. A caller looks up a packet's type code and calls
 * handle on the result with the client and the packet. A code with no entry yields null from get.
 */
package app.call.signaling;

import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;

import java.util.HashMap;
import java.util.Map;

public abstract class CommandHandler {

    /**
     * Keys are Short, so a lookup must pass a short or Short. An int argument autoboxes to
     * Integer, which never equals a Short, so get(5) returns null even when code 5 is registered.
     * The map is a plain HashMap that stays mutable through this public field.
     */
    public static final Map<Short, CommandHandler> handlers = new HashMap<Short, CommandHandler>();

    static {
        // Entries are applied in this order, and a later put for the same code replaces an earlier
        // one. A PING from the server is answered by PingHandler sending a PING back.
        handlers.put(MessageType.PING.code, new PingHandler());

        handlers.put(MessageType.AUTHEN.code, new ConnectHandler());
        handlers.put(MessageType.CALL_START.code, new MakeCallHandler());
        handlers.put(MessageType.CALL_STATE_FROM_SERVER.code, new CallStateHandler());
        handlers.put(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSignalingHandler());
        handlers.put(MessageType.CALL_STOP.code, new NoOpHandler());

        handlers.put(MessageType.CALL_STOP_FROM_SERVER.code, new CallTerminatedHandler());
        handlers.put(MessageType.CALL_START_FROM_SERVER.code, new IncomingCallHandler());
        handlers.put(MessageType.CALL_DTMF.code, new DtmfResponseHandler());
        handlers.put(MessageType.CALL_INFO_FROM_SERVER.code, new CallInfoHandler());
        handlers.put(MessageType.MSG_FROM_OTHER_DEVICE.code, new CallOnAnotherDeviceHandler());
        handlers.put(MessageType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushRegisterHandler());
        handlers.put(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new UnregisterPushResponse());
        handlers.put(MessageType.CALL_STATE.code, new CallStateResponseHandler());
        handlers.put(MessageType.CUSTOM_MESSAGE.code, new CustomMessageResponseHandler());
        handlers.put(MessageType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageHandler());
        // CallActionResponse also serves HOLD below, and CallEndedHandler is bound to two
        // video-room codes, so one handler class can answer several codes.
        handlers.put(MessageType.TRANSFER_CALL.code, new CallActionResponse());
        handlers.put(MessageType.CHANGE_ATTRIBUTE.code, new RequestResponseHandler());

        handlers.put(MessageType.SUBSCRIBE_FROM_SERVER.code, new TopicMessageHandler());

        handlers.put(MessageType.CALL_SDP_CANDIDATE.code, new NoOpHandler());
        handlers.put(MessageType.HOLD.code, new CallActionResponse());
        handlers.put(MessageType.VIDEO_ENDPOINT_JOIN_ROOM.code, new ConnectRoomResponse());
        // The publish reply and a later SDP for a track arrive under separate codes, handled by
        // VideoPublishTrackResponseHandler and VideoRemoteSdpHandler.
        handlers.put(MessageType.VIDEO_PUBLISH_TRACK.code, new VideoPublishTrackResponseHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_SDP_FROM_SERVER.code, new VideoRemoteSdpHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code, new IceCandidateHandler());
        handlers.put(MessageType.VIDEO_LEFT_ROOM.code, new RoomDisconnectedHandler());
        // VIDEO_ROOM_LEFT_FROM_SERVER is put again further down with
        // ParticipantDisconnectedHandler, and that later put replaces this NoOpHandler entry.
        handlers.put(MessageType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new NoOpHandler());
        handlers.put(MessageType.VIDEO_SUBSCRIBE_TRACK.code, new SubscribeTrackResponse());
        handlers.put(MessageType.VIDEO_UNPUBLISH_TRACK.code, new UnpublishTrackResponse());
        handlers.put(MessageType.VIDEO_UNSUBSCRIBE_TRACK.code, new UnsubscribeTrackResponse());
        handlers.put(MessageType.VIDEO_ROOM_JOINED_FROM_SERVER.code, new ParticipantConnectedHandler());
        // Tracks the server announces are added to the room by this handler; a local track with
        // the same server id is skipped.
        handlers.put(MessageType.VIDEO_TRACK_ADDED_FROM_SERVER.code, new VideoTrackAddedHandler());
        handlers.put(MessageType.VIDEO_TRACK_REMOVED_FROM_SERVER.code, new RemoveVideoTrackHandler());
        handlers.put(MessageType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new ParticipantDisconnectedHandler());
        handlers.put(MessageType.VIDEO_ROOM_SEND_MSG.code, new SendMessageResponseHandler());
        handlers.put(MessageType.VIDEO_ROOM_MSG_FROM_SERVER.code, new RoomMessageHandler());
        handlers.put(MessageType.CHAT_CREATE_CONVERSATION.code, new CreateConversationHandler());
        handlers.put(MessageType.CHAT_DELETE_CONVERSATION.code, new DeleteConversationHandler());
        handlers.put(MessageType.CHAT_CONVERSATION_LOAD.code, new LoadConversationsHandler());
        handlers.put(MessageType.CHAT_MESSAGE.code, new SendMessageHandler());
        handlers.put(MessageType.CHAT_MESSAGE_FROM_SERVER.code, new NewMessageHandler());
        handlers.put(MessageType.CHAT_MESSAGE_LOAD.code, new LoadMessagesResponseHandler());
        handlers.put(MessageType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new MessageStatusEvent());
        handlers.put(MessageType.CHAT_MESSAGE_REPORT.code, new MessageReportResponseHandler());
        handlers.put(MessageType.GET_USER_INFO.code, new GetUsersHandler());
        handlers.put(MessageType.GET_CONVERSATION.code, new ConversationInfoHandler());
        handlers.put(MessageType.ADD_PARTICIPANTS.code, new AddParticipantsResponse());
        handlers.put(MessageType.REMOVE_PARTICIPANTS.code, new RemoveParticipantsHandler());
        handlers.put(MessageType.DELETE_MESSAGES.code, new DeleteMessagesResponseHandler());
        handlers.put(MessageType.UPDATE_CONVERSATION.code, new UpdateConversationHandler());
        // BlockUserResponseHandler removes its listener from GlobalState.statusListeners on reply.
        // PinMessageResponseHandler and VideoPublishTrackResponseHandler only read theirs and do
        // not remove them.
        handlers.put(MessageType.CHAT_BLOCK_USER.code, new BlockUserResponseHandler());
        handlers.put(MessageType.CHAT_CONVERSATION_FOR_USERS.code, new ConversationListHandler());
        handlers.put(MessageType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadCountHandler());
        // Pinning uses two codes: one for the reply to this client's own pin request, and one for
        // a server push that updates the conversation named in the packet.
        handlers.put(MessageType.CHAT_PIN_MESSAGE.code, new PinMessageResponseHandler());
        handlers.put(MessageType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new PinMessageFromServerHandler());
        handlers.put(MessageType.CHAT_EDIT_MESSAGE.code, new EditMessageResponseHandler());
        handlers.put(MessageType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new EditMessageHandler());
        handlers.put(MessageType.CHAT_REVOKE_MESSAGE.code, new RevokeMessagesResponseHandler());
        handlers.put(MessageType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new DeleteMessagesEventHandler());
        handlers.put(MessageType.CHAT_SET_ROLE.code, new SetRoleResponseHandler());
        handlers.put(MessageType.GET_MESSAGES_INFO.code, new GetMessagesHandler());
        handlers.put(MessageType.CHAT_ROUTE_TO_AGENT.code, new ChatRequestEvent());
        handlers.put(MessageType.CHAT_AGENT_RESPONSE.code, new AgentResponseHandler());
        handlers.put(MessageType.END_CHAT.code, new EndChatResponseHandler());
        handlers.put(MessageType.CHAT_USER_UPDATE_INFO.code, new UpdateUserInfoHandler());
        handlers.put(MessageType.TIMEOUT_ROUTE_TO_AGENT.code, new ChatRequestTimeoutHandler());
        handlers.put(MessageType.CHAT_TRANSFER.code, new TransferChatResponse());
        handlers.put(MessageType.CHAT_TRANSFER_FROM_SERVER.code, new TransferRequestEvent());
        handlers.put(MessageType.CHAT_TRANSFER_RESPONSE.code, new SimpleResultResponse());

        //Call WebRTC
        handlers.put(MessageType.VIDEO_ROOM_MAKE_CALL.code, new CallCreatedHandler());
        handlers.put(MessageType.VIDEO_ROOM_CALL_INVITE.code, new IncomingRoomCallHandler());
        handlers.put(MessageType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.code, new RoomCallStateHandler());
        handlers.put(MessageType.VIDEO_ROOM_END_CALL_FROM_SERVER.code, new CallEndedHandler());
        handlers.put(MessageType.VIDEO_ROOM_CALL_INVITE_CANCEL.code, new CallEndedHandler());
        handlers.put(MessageType.VIDEO_ROOM_CALL_STATE.code, new RequestSuccessHandler());
    }

    /**
     * Called with the client that received the packet and the packet itself. The payload-reading
     * handlers call packet.parsePayload before reading fields, and some move their work onto
     * client.getExecutor().
     */
    public abstract void handle(MilatroClient client, Packet packet);
}
