/*
 * Checks live chat between a portal customer and the agents of a queue against the test server. It
 * covers REST profile and token lookup, tickets, routing a started chat to an agent as a chat
 * request, accepting, rejecting, transferring, timing out and ending. Before each test a portal
 * with one "Sales" queue is registered under KEY, and customer() gets a token for that key and
 * connects with it. Agents learn of requests through pushed ChatRequest changes, so the tests wait
 * for those before acting. The later tests assert the error codes for bad keys, unreachable URLs,
 * a malformed profile and refused answers.
 */
package com.milatro.messaging;

import static com.milatro.messaging.MilatroChange.Type.DELETE;
import static com.milatro.messaging.MilatroChange.Type.INSERT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.call.signaling.CommandHandler;
import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import server.Chat;

public class LiveChatTest extends ChatBase {
    /**
     * NAME holds a non-ASCII letter and an ampersand, and the tests compare it after it has passed
     * through the REST calls and the server.
     */
    static final String KEY = "portal-key", NAME = "Ann Lê & Co";
    Chat.Portal portal;
    Chat.Queue sales;
    /**
     * Each test gets fresh collectors, because JUnit builds a new instance per test method.
     */
    Changes aliceChanges = new Changes(), bobChanges = new Changes(), customerChanges = new Changes();

    @Before
    public void portal() {
        portal = new Chat.Portal();
        // Accept and reject calls pass this channel type back, and the stored requests carry it (3
        // in getChatRequestsKeepsChannelAndRequestType).
        portal.channelType = 3;
        // Carol is in the queue but no test connects her. Requests therefore reach Alice when she
        // is connected, and Bob after a rejection or transfer.
        sales = portal.queue("Sales", carol, alice, bob);
        server.chat.portals.put(KEY, portal);
    }

    /** A customer connected with a live-chat token, as an app gets it from the portal's key. */
    MilatroClient customer() {
        Events events = new Events();
        MilatroClient client = newClient(events);
        Result<String> token = new Result<>();
        client.getLiveChatToken(KEY, NAME, "0900", token);
        client.connect(token.get());
        // The change listener is attached only once the events log shows the connection, after
        // which customerChanges collects the customer's changes.
        await(() -> events.log.contains("connected false"));
        client.setChangeEventListenter(customerChanges);
        return client;
    }

    /** The customer's live chat in the sales queue, once the agent who is offered it has stored its request. */
    Conversation start(MilatroClient customer, Changes agentChanges) {
        Result<Conversation> started = new Result<>();
        // The started conversation is named after the queue id, as
        // startLiveChatGoesToAConnectedAgentOfTheQueue checks.
        customer.startLiveChat(sales.id, started);
        Conversation c = started.get();
        await(() -> request(agentChanges, INSERT, c.getId()) != null);
        return c;
    }

    /** The last chat request of that change type for the conversation, or null. */
    static ChatRequest request(Changes changes, MilatroChange.Type type, String convId) {
        // Walks the changes backwards so that the latest matching one is returned.
        for (int i = changes.all.size() - 1; i >= 0; i--) {
            Object o = changes.all.get(i).getObject();
            if (changes.all.get(i).getType() == type && o instanceof ChatRequest && convId.equals(((ChatRequest) o).getConversationId())) {
                return (ChatRequest) o;
            }
        }
        return null;
    }

    static List<ChatRequest> requests(MilatroClient agent) {
        Result<List<ChatRequest>> result = new Result<>();
        agent.getChatRequests(agent.getUserId(), result);
        return result.get();
    }

    Conversation accept(MilatroClient agent, Conversation c) {
        Result<Conversation> accepted = new Result<>();
        // Answers with the portal's channel type.
        agent.acceptChatRequest(c.getId(), portal.channelType, accepted);
        return accepted.get();
    }

    @Test
    public void profileListsTheQueuesAndTheTokenConnectsTheCustomer() {
        Result<ChatProfile> profile = new Result<>();
        MilatroClient customer = customer();
        customer.getChatProfile(KEY, profile);
        Queue queue = (Queue) profile.get().getQueues().get(0);
        assertEquals(Arrays.asList(sales.id, "Sales"), Arrays.asList(queue.getId(), queue.getName()));
        assertEquals(portal.portal, profile.get().getPortalId());
        assertEquals(NAME, server.chat.users.get(customer.getUserId()).name);
    }

    @Test
    public void ticketIsRecorded() {
        Status status = new Status();
        newClient(new Events()).createLiveChatTicket(KEY, NAME, "0900", "call me & soon", status);
        status.ok();
        // The server keeps each ticket as a map keyed by field name.
        assertEquals(Arrays.asList(NAME, "call me & soon"), Arrays.asList(portal.tickets.get(0).get("username"), portal.tickets.get(0).get("note")));
    }

    @Test
    public void startLiveChatGoesToAConnectedAgentOfTheQueue() {
        connect(alice, aliceChanges);
        MilatroClient customer = customer();
        Conversation c = start(customer, aliceChanges);
        assertEquals(sales.id, c.getName());
        ChatRequest request = request(aliceChanges, INSERT, c.getId());
        assertEquals(Arrays.asList(customer.getUserId(), NAME, 1), Arrays.asList(request.getCustomerId(), request.getName(), request.getState()));
    }

    @Test
    public void getChatRequestsKeepsChannelAndRequestType() {
        MilatroClient a = connect(alice, aliceChanges);
        Conversation c = start(customer(), aliceChanges);
        ChatRequest stored = requests(a).get(0);
        // A freshly routed request has request type 0. A transferred one has 1 and records its
        // sender in transferFrom.
        assertEquals(Arrays.asList(c.getId(), 3, 0), Arrays.asList(stored.getConversationId(), stored.getChannelType(), stored.getRequestType()));
    }

    @Test
    public void acceptedChatCarriesMessagesBothWays() {
        MilatroClient a = connect(alice, aliceChanges);
        MilatroClient customer = customer();
        Conversation c = start(customer, aliceChanges);
        Conversation mine = accept(a, c);
        assertEquals(2, mine.getParticipants().size());
        // Accepting removes the request from the agent's stored list.
        assertTrue(requests(a).isEmpty());

        Status sent = new Status(), answered = new Status();
        c.sendMessage(customer, new Message("hello"), sent);
        sent.ok();
        // Each side learns of the other's message only through a pushed Message change, hence the
        // waits.
        await(() -> aliceChanges.all.stream().anyMatch(ch -> ch.getObject() instanceof Message && "hello".equals(((Message) ch.getObject()).getText())));
        mine.sendMessage(a, new Message("how can I help?"), answered);
        answered.ok();
        await(() -> customerChanges.all.stream().anyMatch(ch -> ch.getObject() instanceof Message && "how can I help?".equals(((Message) ch.getObject()).getText())));
    }

    @Test
    public void rejectedRequestIsRemovedAndGoesToTheNextAgent() {
        MilatroClient a = connect(alice, aliceChanges);
        connect(bob, bobChanges);
        Conversation c = start(customer(), aliceChanges);
        Result<ChatRequest> rejected = new Result<>();
        // The rejected request comes back and leaves Alice's list, and the server then offers it
        // to Bob.
        a.rejectChatRequest(c.getId(), portal.channelType, rejected);
        assertEquals(c.getId(), rejected.get().getConversationId());
        assertTrue(requests(a).isEmpty());
        await(() -> request(bobChanges, INSERT, c.getId()) != null);
    }

    @Test
    public void transferGoesToTheOtherAgentAndLeavesTheFirst() {
        MilatroClient a = connect(alice, aliceChanges);
        MilatroClient b = connect(bob, bobChanges);
        MilatroClient customer = customer();
        Conversation c = accept(a, start(customer, aliceChanges));
        Status status = new Status();
        // Passes the target agent, the customer's id and a display name.
        c.transferTo(a, bob, customer.getUserId(), "Ann", status);
        status.ok();
        await(() -> request(bobChanges, INSERT, c.getId()) != null);
        ChatRequest stored = requests(b).get(0);
        assertEquals(Arrays.asList(1, alice), Arrays.asList(stored.getRequestType(), stored.getTransferFrom()));
        // The first agent's copy is removed by a DELETE change, and Bob can then accept the same
        // conversation id.
        await(() -> aliceChanges.find(DELETE, Conversation.class, c.getId()) != null);
        assertEquals(c.getId(), accept(b, c).getId());
    }

    @Test
    public void unansweredRequestTimesOut() {
        // Shortening the server's routing timeout to 300 ms makes the unanswered request come back
        // as a DELETE change.
        server.chat.routeTimeoutMillis = 300;
        MilatroClient a = connect(alice, aliceChanges);
        Conversation c = start(customer(), aliceChanges);
        await(() -> request(aliceChanges, DELETE, c.getId()) != null);
        assertTrue(requests(a).isEmpty());
    }

    @Test
    public void endChatEndsItForBothSides() {
        MilatroClient a = connect(alice, aliceChanges);
        MilatroClient customer = customer();
        Conversation c = accept(a, start(customer, aliceChanges));
        Status ended = new Status();
        a.endChat(c.getId(), ended);
        ended.ok();
        // Both sides must list the conversation among their ended live chats, which ended() reads
        // with getLiveChat(..., true).
        await(() -> ended(a).contains(c.getId()) && ended(customer).contains(c.getId()));
    }

    static List<String> ended(MilatroClient client) {
        Result<List<Conversation>> result = new Result<>();
        client.getLiveChat(client.getUserId(), true, result);
        return ConversationTest.ids(result.get());
    }

    @Test
    public void wrongKeyIsReportedByEachRestCall() {
        MilatroClient client = newClient(new Events());
        Result<ChatProfile> profile = new Result<>();
        Result<String> token = new Result<>();
        Status ticket = new Status();
        client.getChatProfile("nope", profile);
        client.getLiveChatToken("nope", "Ann", "0900", token);
        client.createLiveChatTicket("nope", "Ann", "0900", "x", ticket);
        // Code and message are joined so that one assertion checks both.
        assertEquals("1 Unknown access key.", profile.error().getCode() + " " + profile.error().getMessage());
        assertEquals(1, token.error().getCode());
        assertEquals(1, ticket.error().getCode());
    }

    @Test
    public void acceptedChatWhoseFetchFailsReportsTheError() {
        MilatroClient a = connect(alice);
        Result<Conversation> accepted = new Result<>();
        // The listener sits under -1 and the handler is picked by the packet's service. An
        // accepting reply for an unknown conversation reports code 1.
        a.getCallbacks().put(-1, accepted);
        Packet reply = new Packet(MessageType.CHAT_AGENT_RESPONSE);
        reply.put("requestId", -1);
        reply.put("r", 0);
        reply.put("answer", true);
        reply.put("convId", "no-such-conversation");
        CommandHandler.handlers.get(reply.service).handle(a, reply);
        assertEquals(1, accepted.error().getCode());
    }

    @Test
    public void malformedProfileAndHttpErrorsAreReported() {
        // A null hour makes the profile reply malformed, which is reported as -1.
        portal.hour = null;
        MilatroClient client = newClient(new Events());
        Result<ChatProfile> profile = new Result<>(), unreachable = new Result<>();
        Result<String> token = new Result<>();
        Status ticket = new Status();
        client.getChatProfile(KEY, profile);
        assertEquals(-1, profile.error().getCode());
        // The base URL now points at a path the test server does not serve, so all three REST
        // calls report -1.
        client.setBaseAPIUrl(server.baseUrl() + "/gone");
        client.getChatProfile(KEY, unreachable);
        client.getLiveChatToken(KEY, NAME, "0900", token);
        client.createLiveChatTicket(KEY, NAME, "0900", "x", ticket);
        assertEquals(Arrays.asList(-1, -1, -1), Arrays.asList(unreachable.error().getCode(), token.error().getCode(), ticket.error().getCode()));
    }

    @Test
    public void answeringARequestNotOfferedToYouFails() {
        connect(alice, aliceChanges);
        MilatroClient b = connect(bob);
        Conversation c = start(customer(), aliceChanges);
        Result<Conversation> accepted = new Result<>();
        // The request was offered to Alice, so Bob's accept is refused with code 1.
        b.acceptChatRequest(c.getId(), portal.channelType, accepted);
        assertEquals(1, accepted.error().getCode());
    }

    @Test
    public void transferToAnAgentNotConnectedFails() {
        MilatroClient a = connect(alice, aliceChanges);
        Conversation c = accept(a, start(customer(), aliceChanges));
        Status status = new Status();
        // Bob is not connected, so the transfer fails with code 2 and Alice's conversation is not
        // deleted.
        c.transferTo(a, bob, "", "", status);
        assertEquals(2, status.error().getCode());
        assertNull(aliceChanges.find(DELETE, Conversation.class, c.getId()));
    }
}
