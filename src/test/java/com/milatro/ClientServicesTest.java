/*
 * Tests push-token registration, custom messages, user attributes, and server-pushed topic
 * messages and user info against the in-process test server. Each test connects a user through
 * ServerTest's connect and starts a request with a Status recorder. It then waits with await until
 * the recorder or the server's state shows the outcome, and checks the server's recorded tokens or
 * attributes, or the client's caches. Push-token tests also read the status the SDK stores in
 * PreferenceStore under the push-registration key.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.network.PreferenceStore;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.MilatroServer;

/** Push tokens, custom messages, attributes and the events the server starts. */
public class ClientServicesTest extends ServerTest {
    /**
     * This is the preference key under which the SDK stores a push token's status as JSON. Its
     * suffix is the package name Robolectric gives the test app, the same one that names the
     * server's token list as user/package.
     */
    static final String PUSH_KEY = "push_register_org.robolectric.default";

    /** Records a status listener's outcome as "ok" or "error <code> <message>". */
    static class Status extends StatusListener {
        /**
         * Copy-on-write, so a read in an await condition never conflicts with an append from a
         * callback.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess() {
            log.add("ok");
        }

        @Override
        public void onError(MilatroError error) {
            // Yields lines such as "error 1 Fail to register push token. ..." that the tests
            // compare whole.
            log.add("error " + error.getCode() + " " + error.getMessage());
        }
    }

    /**
     * Parses the JSON stored under PUSH_KEY and returns its status field. If the stored value is
     * not JSON with a status, this throws, and await turns the exception into a failed test at
     * once instead of retrying.
     */
    static String pushStatus() throws Exception {
        return new JSONObject(PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).getString(PUSH_KEY)).getString("status");
    }

    @Test
    public void registerPushToken() throws Exception {
        MilatroClient client = connect("alice");
        Status status = new Status();
        client.registerPushToken("device-token", status);
        await(() -> status.log.contains("ok"));
        // The listener's ok and the stored status turning registered are awaited separately, so
        // the test does not depend on which comes first.
        await(() -> pushStatus().equals("registered"));
        assertTrue(server.pushTokens.get("alice/org.robolectric.default").contains("device-token"));
    }

    @Test
    public void unregisteredPushTokenIsSentAgainOnConnect() throws Exception {
        // Seeds a token whose last registration failed, so a plain connect, with no
        // registerPushToken call, is expected to send it again.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putTokenStatus(PUSH_KEY, "device-token", "fail");
        connect("alice");
        await(() -> pushStatus().equals("registered"));
        assertTrue(server.pushTokens.get("alice/org.robolectric.default").contains("device-token"));
    }

    @Test
    public void pushTokenOfUnknownPackageIsRefused() throws Exception {
        // With no configured package names, the server refuses the token with code 1, and the
        // stored status ends as fail.
        server.pushPackages.clear();
        MilatroClient client = connect("alice");
        Status status = new Status();
        client.registerPushToken("device-token", status);
        await(() -> !status.log.isEmpty());
        assertEquals("error 1 Fail to register push token. Package name is not configured.", status.log.get(0));
        await(() -> pushStatus().equals("fail"));
    }

    @Test
    public void unregisterPushToken() throws Exception {
        MilatroClient client = connect("alice");
        Status registered = new Status();
        client.registerPushToken("device-token", registered);
        // After the same token is registered twice, the single unregister below is expected to
        // leave the server's list for this user and package empty.
        client.registerPushToken("device-token", registered);
        await(() -> registered.log.size() == 2);
        Status status = new Status();
        client.unregisterPushToken("device-token", status);
        await(() -> status.log.contains("ok"));
        assertTrue(server.pushTokens.get("alice/org.robolectric.default").isEmpty());
        // Unregistering is also expected to leave nothing pending under the push_unregister key.
        assertNull(PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).getString("push_unregister"));
    }

    @Test
    public void unregisterPushTokenErrors() {
        MilatroClient offline = newClient(new Events());
        Status before = new Status();
        // On a client that never connected, the error is reported at once with code -1, so the log
        // is read without awaiting.
        offline.unregisterPushToken("device-token", before);
        assertEquals("error -1 MilatroClient not connected.", before.log.get(0));

        MilatroClient client = connect("alice");
        Status unknown = new Status();
        client.unregisterPushToken("never-registered", unknown);
        await(() -> !unknown.log.isEmpty());
        assertEquals("error 2 Fail to unregister push token. Device token does not exist.", unknown.log.get(0));
        // No request naming device-token reached the server, so the offline unregister never left
        // the client.
        assertTrue(server.received.stream().noneMatch(r -> r.optString("deviceToken").equals("device-token")));
    }

    @Test
    public void sendCustomMessage() throws Exception {
        MilatroClient alice = connect("alice");
        Events bobEvents = new Events();
        connect("bob", bobEvents);
        Status status = new Status();
        alice.sendCustomMessage("bob", new JSONObject().put("hello", "world"), status);
        await(() -> status.log.contains("ok"));
        await(() -> bobEvents.log.contains("custom alice {\"hello\":\"world\"}"));
        // A null listener is accepted, and delivery is then seen only on bob's side.
        alice.sendCustomMessage("bob", new JSONObject().put("hello", "again"), null);
        await(() -> bobEvents.log.contains("custom alice {\"hello\":\"again\"}"));
    }

    @Test
    public void changeAttribute() {
        MilatroClient client = connect("alice");
        Status status = new Status();
        client.changeAttribute("mood", "happy", status);
        await(() -> status.log.contains("ok"));
        assertEquals("happy", server.attributes.get("alice").get("mood"));
        Status refused = new Status();
        // An empty attribute name is refused with code 1.
        client.changeAttribute("", "happy", refused);
        await(() -> !refused.log.isEmpty());
        assertEquals("error 1 Attribute name is empty.", refused.log.get(0));
        // Again a null listener, so success shows only in the server's stored attributes.
        client.changeAttribute("mood", "calm", null);
        await(() -> "calm".equals(server.attributes.get("alice").get("mood")));
    }

    @Test
    public void topicMessageAndUserInfoFromServer() throws Exception {
        Events events = new Events();
        MilatroClient client = connect("alice", events);
        // The published JSON's userId, news, is what the Events listener logs as the sender.
        server.publish("alice", new JSONObject().put("userId", "news").put("text", "hi"));
        await(() -> events.log.stream().anyMatch(line -> line.startsWith("topic news ")));
        // User info pushed by the server is cached by the client and served by getUser, with
        // displayName read into the user's name.
        server.pushUserInfo("alice", new JSONArray().put(new JSONObject().put("userId", "carol").put("displayName", "Carol").put("avatarUrl", "a.png")));
        await(() -> client.getUser("carol") != null);
        assertEquals("Carol", client.getUser("carol").getName());
    }
}
