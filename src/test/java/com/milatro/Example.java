package com.milatro;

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
        alice.disconnect();
        bob.disconnect();
        await(() -> aliceEvents.log.contains("disconnected false") && bobEvents.log.contains("disconnected false"));
        System.out.println("alice heard: " + aliceEvents.log);
        System.out.println("bob heard: " + bobEvents.log);
    }
}
