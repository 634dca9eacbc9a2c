/*
 * Tests connecting, refused and malformed tokens, automatic reconnection after a drop, an explicit
 * reconnect and host failover. Results are read from the Events log that the connection listener
 * fills in order. The client's host list and host index show which server address it ended up on.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.common.SocketAddress;
import com.milatro.video.MilatroVideo;

import java.util.Arrays;

import org.junit.Test;

import server.MilatroServer;

public class ConnectTest extends ServerTest {

    @Test
    public void connectsWithToken() {
        MilatroClient client = connect("alice");
        assertEquals("alice", client.getUserId());
        assertEquals(1, client.getProjectId());
        // After connecting, the first ICE server is expected to be the STUN address on the local
        // host.
        assertEquals("stun:127.0.0.1:3478[:]", MilatroVideo.iceServers.get(0).toString());
    }

    @Test
    public void refusedTokenReportsErrorAndDoesNotReconnect() throws Exception {
        Events events = new Events();
        MilatroClient client = newClient(events);
        // The server refuses this token with code 6, and the listener is also expected to be asked
        // for a new token.
        client.connect(MilatroServer.token("alice", 1));
        await(() -> events.log.contains("new token"));
        assertTrue(events.log.contains("error 6 Access token is expired or invalid."));
        // The pause gives any reconnect attempt time to show up. The server must still have
        // received only the one request, and the client must stay disconnected.
        Thread.sleep(1500);
        assertEquals(1, server.received.size());
        assertEquals(false, client.isConnected());
    }

    @Test
    public void malformedTokenMapsItsCode() {
        Events events = new Events();
        // A string that is not a token maps to code 3 and, unlike a refused token, does not ask
        // for a new one.
        newClient(events).connect("not-a-jwt");
        await(() -> events.log.contains("error 3 Access token format is invalid."));
        assertTrue(!events.log.contains("new token"));
    }

    @Test
    public void reconnectsWithSameSessionAfterDrop() {
        Events events = new Events();
        MilatroClient client = connect("alice", events);
        String session = server.sessions.get(0).sessionId;
        // After the server drops the connection, the client reconnects by itself, reporting both
        // events with isReconnecting true. The server keeps the same session id.
        server.drop("alice");
        await(() -> events.log.contains("connected true"));
        // Entry 0 is the first connect, so the drop's disconnect must come right after it.
        assertEquals("disconnected true", events.log.get(1));
        assertEquals(session, server.sessions.get(0).sessionId);
        assertTrue(client.isConnected());
    }

    @Test
    public void disconnectThenConnectAgain() {
        Events events = new Events();
        MilatroClient client = connect("alice", events);
        client.disconnect();
        await(() -> events.log.contains("disconnected false"));
        await(() -> server.sessions.isEmpty());
        client.connect(MilatroServer.token("alice"));
        // A lastIndexOf above 0 means a second "connected false" line, from the new connect, after
        // the first one at index 0.
        await(() -> events.log.lastIndexOf("connected false") > 0);
    }

    @Test
    public void triesNextHostAfterRepeatedFailures() throws Exception {
        Events events = new Events();
        MilatroClient client = newClient(events);
        // Binding and closing a socket yields a port with nothing listening, so connecting to the
        // first host fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int deadPort = closed.getLocalPort();
        closed.close();
        client.setHost(Arrays.asList(new SocketAddress("127.0.0.1", deadPort, "127.0.0.1"),
                new SocketAddress("127.0.0.1", server.port(), "127.0.0.1")));
        client.connect(MilatroServer.token("alice"));
        await(() -> events.log.contains("connected false"));
        // The client ended on the second host, at index 1. The failure on the first was reported
        // as a reconnecting disconnect before any connect.
        assertEquals(1, client.getHostIndex());
        assertEquals("disconnected true", events.log.get(0));
    }
}
