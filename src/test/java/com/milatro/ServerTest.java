/*
 * Base class for the SDK tests. Before each test it resets the SDK's singleton stores and starts a
 * new MilatroServer; after each test it disconnects every client made and stops the server.
 * newClient points a client at that server's socket port and REST base URL and attaches an Events
 * listener. connect also connects with a server-issued token and waits for the first connect.
 * await drives the Robolectric main looper, so callbacks posted to it run while a test waits.
 */
package com.milatro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.network.PreferenceStore;
import app.storage.ChatDatabase;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MilatroServer;

/** Starts the replacement server and connects SDK clients to it, as an app would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected MilatroServer server;
    /**
     * Holds every client newClient makes, so stopServer can disconnect all of them.
     */
    protected final List<MilatroClient> clients = new ArrayList<>();

    /** Records what a client's connection listener is told, one line an event. */
    public static class Events implements MilatroConnectionListener {
        public final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Holds incoming call objects rather than text, so tests can take a call and act on it.
         */
        public final List<Object> received = new CopyOnWriteArrayList<>();

        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            log.add("connected " + isReconnecting);
        }

        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            log.add("disconnected " + isReconnecting);
        }

        public void onConnectionError(MilatroClient client, MilatroError error) {
            log.add("error " + error.getCode() + " " + error.getMessage());
        }

        public void onRequestNewToken(MilatroClient client) {
            log.add("new token");
        }

        public void onCustomMessage(String fromUserId, JSONObject message) {
            log.add("custom " + fromUserId + " " + message);
        }

        public void onTopicMessage(String userId, JSONObject message) {
            log.add("topic " + userId + " " + message);
        }

        public void onIncomingCall(MilatroCall call) {
            received.add(call);
        }

        public void onIncomingCall2(MilatroCall2 call) {
            received.add(call);
        }
    }

    @Before
    public void startServer() throws Exception {
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        // The SDK's stores are process singletons; each test starts with the new app's own.
        PreferenceStore.instance = null;
        ChatDatabase.instance = null;
        server = new MilatroServer();
    }

    @After
    public void stopServer() throws Exception {
        for (MilatroClient client : clients) {
            // Clients disconnect before the server stops, so none is left trying to reconnect to a
            // stopped server.
            client.disconnect();
        }
        server.stop();
    }

    protected MilatroClient newClient(Events events) {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        // A single-address list, so the client has no other host to fail over to.
        client.setHost(Collections.singletonList(new SocketAddress("127.0.0.1", server.port(), "127.0.0.1")));
        client.setBaseAPIUrl(server.baseUrl());
        client.setConnectionListener(events);
        clients.add(client);
        return client;
    }

    /** A client of the user, connected. */
    protected MilatroClient connect(String userId, Events events) {
        MilatroClient client = newClient(events);
        client.connect(MilatroServer.token(userId));
        // "connected false" marks a first connect, not a reconnect.
        await(() -> events.log.contains("connected false"));
        return client;
    }

    protected MilatroClient connect(String userId) {
        return connect(userId, new Events());
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(Callable<Boolean> condition) {
        // The deadline is 20 s from now.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                // This is checked only while the condition is false, so a condition that holds at
                // the deadline still passes.
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Runs everything queued on the main looper, delivering callbacks posted there,
                // before the next check.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition ends the wait and fails the test. The timeout's
            // AssertionError is an Error, not an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }
}
