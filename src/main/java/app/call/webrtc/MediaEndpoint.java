package app.call.webrtc;

/**
 * A participant of a room, known by its user id.
 */
public interface MediaEndpoint {
    /**
     * Returns the participant's user id.
     */
    String getId();
}
