package app.call.signaling;

/**
 * Handles the reply to a request for messages by id; the reply has the shape of a message load
 * reply and is stored and reported the same way.
 */
public class GetMessagesHandler extends LoadMessagesResponseHandler {
}
