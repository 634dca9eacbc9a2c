/*
 * Runs two connected clients through one exchange. Bob listens for local changes, while alice
 * creates a conversation with bob and, once it exists, sends a text message into it. The test
 * waits until a text Message appears among bob's changes and prints it. It then disconnects both
 * clients and prints each connection log.
 */
package com.milatro;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The example: starts the replacement server, connects two users as an app would and prints what
 * their listeners receive. Run it with the command in README.md.
 */
public class Example extends ServerTest {

    @Test
    public void run() {
        Events aliceEvents = new Events();
        Events bobEvents = new Events();
        MilatroClient alice = connect("alice", aliceEvents);
        MilatroClient bob = connect("bob", bobEvents);
        System.out.println("alice connected as " + alice.getUserId() + " in project " + alice.getProjectId());
        System.out.println("bob connected as " + bob.getUserId());

        List<Object> seen = new CopyOnWriteArrayList<>();
        // Collects the object of every change bob sees, whatever its type; only text Messages are
        // picked out below.
        bob.setChangeEventListenter(change -> seen.add(change.getObject()));
        alice.createConversation(new ArrayList<>(Collections.singletonList(new User("bob"))), new CallbackListener<Conversation>() {
            public void onSuccess(Conversation conversation) {
                // Sending happens inside onSuccess because the conversation exists only once the
                // create request has returned.
                conversation.sendMessage(alice, new Message("Hello Bob!"), new StatusListener() {
                    public void onSuccess() {
                    }
                });
            }
        });
        // Other changes, such as the new conversation itself, also land in seen, so the wait
        // filters for a text message.
        await(() -> seen.stream().anyMatch(o -> o instanceof Message && ((Message) o).getType() == Message.TYPE_TEXT));
        Message message = (Message) seen.stream().filter(o -> o instanceof Message && ((Message) o).getType() == Message.TYPE_TEXT).findFirst().get();
        System.out.println("bob received from " + message.getSenderId() + ": " + message.getText());
        alice.disconnect();
        bob.disconnect();
        // Waiting for both disconnects makes the printed logs complete.
        await(() -> aliceEvents.log.contains("disconnected false") && bobEvents.log.contains("disconnected false"));
        System.out.println("alice heard: " + aliceEvents.log);
        System.out.println("bob heard: " + bobEvents.log);
    }
}
