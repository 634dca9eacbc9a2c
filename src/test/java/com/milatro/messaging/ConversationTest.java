/*
 * Checks the client's conversation API against the ChatBase test server. It covers creating
 * one-to-one and group chats, paging stored conversations by time window, ended flag and unread
 * state, ending, renaming, participant and role changes, deletion, user updates and blocking. Each
 * test connects clients for the shared users and hands asynchronous calls a Result or Status
 * holder, which it reads back with get, ok or error. Changes listeners collect pushed INSERT and
 * UPDATE events, and await polls them. Some tests feed hand-built reply packets straight to
 * response handlers after putting listeners under negative request ids. The last two write rows
 * into the database directly, one through a hand-made version 8 schema.
 */
package com.milatro.messaging;

import static com.milatro.messaging.MilatroChange.Type.INSERT;
import static com.milatro.messaging.MilatroChange.Type.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.call.signaling.AddParticipantsResponse;
import app.call.signaling.BlockUserResponseHandler;
import app.call.signaling.CommandHandler;
import app.call.signaling.ConversationListHandler;
import app.call.signaling.CreateConversationHandler;
import app.call.signaling.LoadConversationsHandler;
import app.call.signaling.LoadMessagesResponseHandler;
import app.call.signaling.DeleteMessagesResponseHandler;
import app.call.signaling.RemoveParticipantsHandler;
import app.net.socket.packet.MessageType;
import app.network.GlobalState;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConversationTest extends ChatBase {

    /**
     * Keeps list order, so assertions on the returned ids check ordering as well as membership.
     */
    static List<String> ids(List<Conversation> list) {
        List<String> ids = new ArrayList<>();
        for (Conversation c : list) {
            ids.add(c.getId());
        }
        return ids;
    }

    /**
     * Returns null when the user is not a participant, so await conditions built on it stay false
     * until the role shows up.
     */
    static String role(Conversation c, String userId) {
        for (User u : c.getParticipants()) {
            if (u.getUserId().equals(userId)) {
                return u.getRole();
            }
        }
        return null;
    }

    /**
     * Goes through getConversation. The test getsConversationLocallyFirstThenFromTheServer shows
     * that it serves the stored copy and asks the server only when none is stored.
     */
    Conversation local(MilatroClient client, String convId) {
        Result<Conversation> result = new Result<>();
        client.getConversation(convId, result);
        return result.get();
    }

    /**
     * Counts every request the test server has received whose service field equals the type's
     * code. The total runs for the whole test, so assertions compare against running counts such
     * as 1 and then 2.
     */
    long sent(MessageType type) {
        return server.received.stream().filter(r -> r.optInt("service") == type.code).count();
    }

    @Test
    public void createsOneToOneAndTheOtherHearsOfIt() {
        Changes bobChanges = new Changes();
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob, bobChanges);
        Conversation c = create(a, null, false, bob);
        assertFalse(c.isGroup());
        assertEquals(2, c.getParticipants().size());
        // Bob's INSERT change arrives asynchronously, so the test waits for it before reading the
        // creator from it.
        await(() -> bobChanges.find(INSERT, Conversation.class, c.getId()) != null);
        assertEquals(alice, bobChanges.<Conversation>find(INSERT, Conversation.class, c.getId()).getCreator());
        // The receiver's stored last-new-message time is expected to equal the creator's update
        // time for the new conversation.
        assertEquals(c.getUpdateAt(), local(b, c.getId()).getLastTimeNewMsg());
    }

    @Test
    public void createsGroupAndDistinctGivesTheExistingOne() {
        MilatroClient a = connect(alice);
        Conversation g = create(a, "team", true, bob, carol);
        assertTrue(g.isGroup());
        assertEquals("team", g.getName());
        assertEquals(3, g.getParticipants().size());
        assertEquals("admin", role(local(a, g.getId()), alice));
        Status ended = new Status();
        g.endChat(a, ended);
        ended.ok();
        // Recreating a group with the same name and the same members in another order returns the
        // earlier id, even after it was ended, and the stored copy stays ended.
        assertEquals(g.getId(), create(a, "team", true, carol, bob).getId());
        assertTrue(local(a, g.getId()).isEnded());
        // The same name and members with the group flag false must give a different id.
        assertNotEquals(g.getId(), create(a, "team", false, carol, bob).getId());
    }

    @Test
    public void createBeforeConnectIsRefused() {
        Result<Conversation> result = new Result<>();
        newClient(new Events()).createConversation(users(bob), result);
        assertEquals(-1, result.error().getCode());
    }

    @Test
    public void loadsByWindowCountEndedAndUnread() {
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob);
        // The three are created in order, so their update times ascend c1 < c3 within this set
        // before c2 is ended.
        Conversation c1 = create(a, null, false, bob);
        Conversation c2 = create(a, "two", false, bob);
        Conversation c3 = create(a, "three", false, bob);
        Status ended = new Status();
        a.endChat(c2.getId(), ended);
        ended.ok();
        // The window bounds are exclusive. getConversationsAfter(t1) leaves out c1 and
        // getConversationsBefore(t3) leaves out c3, which is why beforeAll passes t3 + 1.
        long t1 = c1.getUpdateAt(), t3 = c3.getUpdateAt();

        Result<List<Conversation>> last = new Result<>(), all = new Result<>(), one = new Result<>(), after = new Result<>(),
                afterAll = new Result<>(), before = new Result<>(), beforeAll = new Result<>();
        // The overloads with true also return ended conversations, and the plain ones omit them.
        // Every list is newest first.
        a.getLastConversations(10, last);
        a.getLastConversations(10, true, all);
        a.getLastConversations(1, one);
        a.getConversationsAfter(t1, 10, after);
        a.getConversationsAfter(t1, 10, true, afterAll);
        a.getConversationsBefore(t3, 10, before);
        // Ending c2 pushed its update time past t3, as c2 heading the all list shows. So t3 + 1
        // admits c3 but still not c2, giving [c3, c1].
        a.getConversationsBefore(t3 + 1, 10, true, beforeAll);
        assertEquals(Arrays.asList(c3.getId(), c1.getId()), ids(last.get()));
        assertEquals(Arrays.asList(c2.getId(), c3.getId(), c1.getId()), ids(all.get()));
        assertEquals(Arrays.asList(c3.getId()), ids(one.get()));
        assertEquals(Arrays.asList(c3.getId()), ids(after.get()));
        assertEquals(Arrays.asList(c2.getId(), c3.getId()), ids(afterAll.get()));
        assertEquals(Arrays.asList(c1.getId()), ids(before.get()));
        assertEquals(Arrays.asList(c3.getId(), c1.getId()), ids(beforeAll.get()));

        Result<List<Conversation>> mine = new Result<>(), unread = new Result<>(), unreadAfter = new Result<>(), unreadBefore = new Result<>();
        a.getLastUnreadConversations(10, mine);
        b.getLastUnreadConversations(10, unread);
        b.getUnreadConversationsAfter(t1, 10, unreadAfter);
        b.getUnreadConversationsBefore(t3, 10, unreadBefore);
        // The creator has no unread conversations. Bob's unread lists leave out the ended c2 and
        // use the same exclusive bounds as the listings above.
        assertEquals(0, mine.get().size());
        assertEquals(Arrays.asList(c3.getId(), c1.getId()), ids(unread.get()));
        assertEquals(Arrays.asList(c3.getId()), ids(unreadAfter.get()));
        assertEquals(Arrays.asList(c1.getId()), ids(unreadBefore.get()));
    }

    @Test
    public void endChatMarksEndedInBothFormsAndLiveChatReadsItBack() {
        Changes changes = new Changes();
        MilatroClient a = connect(alice, changes);
        Conversation open = create(a, null, false, bob);
        Conversation first = create(a, "first", false, bob);
        Conversation second = create(a, "second", false, bob);
        Status s1 = new Status(), s2 = new Status();
        // Ending through the client by id and through the conversation object must both mark the
        // conversation ended.
        a.endChat(first.getId(), s1);
        second.endChat(a, s2);
        s1.ok();
        s2.ok();
        // The UPDATE for the second conversation is pushed asynchronously, so the test waits for
        // it before checking isEnded.
        await(() -> changes.find(UPDATE, Conversation.class, second.getId()) != null);
        assertTrue(changes.<Conversation>find(UPDATE, Conversation.class, second.getId()).isEnded());

        Result<List<Conversation>> ended = new Result<>(), live = new Result<>(), stored = new Result<>();
        // getLiveChat with true yields the two ended conversations and with false only the open
        // one, while getLocalConversations returns all three stored rows.
        a.getLiveChat(alice, true, ended);
        a.getLiveChat(alice, false, live);
        a.getLocalConversations(alice, stored);
        assertEquals(2, ended.get().size());
        assertFalse(ids(ended.get()).contains(open.getId()));
        assertEquals(Arrays.asList(open.getId()), ids(live.get()));
        assertEquals(3, stored.get().size());
    }

    @Test
    public void getsConversationLocallyFirstThenFromTheServer() {
        MilatroClient a = connect(alice);
        Conversation c = create(a, null, false, bob);
        local(a, c.getId());
        // Creation already stored the conversation, so the first lookup sends no GET_CONVERSATION
        // request.
        assertEquals(0, sent(MessageType.GET_CONVERSATION));
        // clearDb empties local storage, which the empty listing below confirms.
        a.clearDb();
        Result<List<Conversation>> cleared = new Result<>();
        a.getLocalConversations(alice, cleared);
        assertEquals(0, cleared.get().size());

        // With nothing stored, the lookup sends one GET_CONVERSATION request. Its answer is
        // stored, so the repeat lookup leaves the count at 1.
        assertEquals(2, local(a, c.getId()).getParticipants().size());
        assertEquals(1, sent(MessageType.GET_CONVERSATION));
        local(a, c.getId());
        assertEquals(1, sent(MessageType.GET_CONVERSATION));
        Result<Conversation> fresh = new Result<>();
        // This call goes to the server even though a stored copy exists, raising the count to 2.
        a.getConversationFromServer(c.getId(), fresh);
        assertEquals(c.getId(), fresh.get().getId());
        assertEquals(2, sent(MessageType.GET_CONVERSATION));
    }

    @Test
    public void findsTheOneToOneOfTwoUsersAndCountsUnread() {
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob);
        // A named non-group conversation with the same two users is created first. The lookup by
        // user is still expected to return c, the unnamed one.
        create(a, "group", false, bob);
        Conversation c = create(a, null, false, bob);
        Result<Conversation> found = new Result<>(), none = new Result<>();
        a.getConversationByUserId(bob, found);
        a.getConversationByUserId(carol, none);
        assertEquals(c.getId(), found.get().getId());
        // No conversation with Carol exists, so the lookup reports code -100.
        assertEquals(-100, none.error().getCode());

        Result<Integer> bobs = new Result<>(), alices = new Result<>();
        b.getTotalUnread(bobs);
        a.getTotalUnread(alices);
        // Bob's total is 2 after Alice created two conversations with him, and hers is 0.
        assertEquals(2, (int) bobs.get());
        assertEquals(0, (int) alices.get());
    }

    @Test
    public void renamesAndTheOthersHearOfIt() {
        Changes bobChanges = new Changes();
        MilatroClient a = connect(alice);
        connect(bob, bobChanges);
        Conversation g = create(a, "old", false, bob);
        // The rename is sent only after Bob holds the conversation.
        await(() -> bobChanges.find(INSERT, Conversation.class, g.getId()) != null);
        Status status = new Status();
        g.updateConversation(a, "new", "http://img", status);
        status.ok();
        // After ok, the sender's stored copy already carries the new name.
        assertEquals("new", local(a, g.getId()).getName());
        // Bob may receive several UPDATE changes, so the test waits until the one found carries
        // the new name.
        await(() -> {
            Conversation c = bobChanges.find(UPDATE, Conversation.class, g.getId());
            return c != null && "new".equals(c.getName());
        });
    }

    @Test
    public void addsAndRemovesParticipants() {
        Changes carolChanges = new Changes();
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob);
        MilatroClient c = connect(carol, carolChanges);
        Conversation g = create(a, "team", false, bob);

        Result<List<User>> added = new Result<>();
        // The reply lists the users actually added, and the new participant gets the "member"
        // role.
        g.addParticipants(a, users(carol), added);
        assertEquals(carol, added.get().get(0).getUserId());
        assertEquals("member", role(local(a, g.getId()), carol));
        await(() -> carolChanges.find(INSERT, Conversation.class, g.getId()) != null);

        Result<List<User>> removed = new Result<>(), left = new Result<>();
        g.removeParticipants(a, users(carol), removed);
        assertEquals(carol, removed.get().get(0).getUserId());
        Result<List<Conversation>> carols = new Result<>();
        // Carol's listing call is completed before her stored copy is read, and at that point the
        // copy shows STATE_LEFT.
        c.getLastConversations(10, carols);
        carols.get();
        assertEquals(Conversation.STATE_LEFT, local(c, g.getId()).getState());
        Conversation bobs = local(b, g.getId());
        // Bob removes himself, which leaves his copy in STATE_LEFT as well.
        bobs.removeParticipants(b, users(bob), left);
        left.get();
        assertEquals(Conversation.STATE_LEFT, local(b, g.getId()).getState());
        // The server keys participants by user id, and after both removals only the creator
        // remains.
        assertEquals(Arrays.asList(alice), new ArrayList<>(server.chat.convs.get(g.getId()).parts.keySet()));
    }

    @Test
    public void reAddedParticipantIsStoredOnce() {
        MilatroClient a = connect(alice);
        Conversation g = create(a, "team", false, bob);
        // Carol is added twice, yet the stored participant count stays 3, so the repeat does not
        // create a duplicate row.
        for (int i = 0; i < 2; i++) {
            Result<List<User>> added = new Result<>();
            g.addParticipants(a, users(carol), added);
            added.get();
        }
        assertEquals(3, local(a, g.getId()).getParticipants().size());
    }

    @Test
    public void setsRolesAndTheLocalCopyFollows() {
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob);
        Conversation g = create(a, "team", false, bob);
        Status refused = new Status();
        // Bob is not an admin, so his request is refused with code 3.
        local(b, g.getId()).setAsAdmin(b, bob, refused);
        assertEquals(3, refused.error().getCode());

        Status admin = new Status();
        g.setAsAdmin(a, bob, admin);
        admin.ok();
        // Role changes reach Alice's stored copy asynchronously, hence the waits.
        await(() -> "admin".equals(role(local(a, g.getId()), bob)));
        Status member = new Status();
        g.setAsMember(a, bob, member);
        member.ok();
        await(() -> "member".equals(role(local(a, g.getId()), bob)));
    }

    @Test
    public void deletesGroupLocallyAndOneToOneOnTheServer() {
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob);
        Conversation g = create(a, "team", false, bob);
        Conversation c = create(a, null, false, bob);
        Status group = new Status(), single = new Status();
        // Deleting the group sends no request. Only the one-to-one delete sends one, so the count
        // is 1.
        g.delete(a, group);
        group.ok();
        c.delete(a, single);
        single.ok();
        assertEquals(1, sent(MessageType.CHAT_DELETE_CONVERSATION));

        Result<List<Conversation>> stored = new Result<>(), alices = new Result<>(), bobs = new Result<>();
        a.getLocalConversations(alice, stored);
        a.getLastConversations(10, alices);
        b.getLastConversations(10, bobs);
        // Both are gone locally. Alice's server list still has the group but not the one-to-one,
        // and Bob still sees both.
        assertEquals(0, stored.get().size());
        assertEquals(Arrays.asList(g.getId()), ids(alices.get()));
        assertEquals(2, bobs.get().size());
    }

    @Test
    public void updatesUserAndOthersSeeTheNameOnTheirNextLoad() {
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob);
        Conversation c = create(a, null, false, bob);
        Status status = new Status();
        // Bob sees the new name and avatar only after he loads a conversation from the server that
        // includes Alice.
        a.updateUser("Alice A", "alice@example.com", "http://avatar", status);
        status.ok();
        Result<Conversation> loaded = new Result<>();
        b.getConversationFromServer(c.getId(), loaded);
        loaded.get();
        assertEquals("Alice A", b.getUser(alice).getName());
        assertEquals("http://avatar", b.getUser(alice).getAvatarUrl());
    }

    @Test
    public void blocksAUserAndGroupInvitations() {
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob);
        Status blocked = new Status(), prevented = new Status(), nothing = new Status();
        a.blockUser(bob, blocked);
        // Bob opts out of being added to groups. Creating a group with him and adding him to one
        // then both fail with code 4.
        b.preventAddingToGroup(bob, prevented);
        // A null user id is refused with code 1.
        a.blockUser(null, nothing);
        blocked.ok();
        prevented.ok();
        assertEquals(1, nothing.error().getCode());
        assertTrue(server.chat.users.get(alice).blocked.contains(bob));

        Result<Conversation> group = new Result<>();
        ConversationOptions options = new ConversationOptions();
        options.setGroup(true);
        a.createConversation(users(bob), options, group);
        assertEquals(4, group.error().getCode());
        Result<List<User>> added = new Result<>();
        create(a, "team", false, carol).addParticipants(a, users(bob), added);
        assertEquals(4, added.error().getCode());
    }

    @Test
    public void unusualRepliesStillAnswerTheRequester() throws Exception {
        MilatroClient a = connect(alice);
        // A late reply to a block request whose listener is gone is dropped.
        new BlockUserResponseHandler().handle(a, packet(MessageType.CHAT_BLOCK_USER, "{r:0, requestId:-1}"));

        Result<Conversation> groupsOnly = new Result<>(), textContent = new Result<>(), noLastMsg = new Result<>();
        Result<List<Conversation>> sameTimes = new Result<>();
        // Negative ids keep these listeners apart from real requests. Each handler finds its
        // listener by the packet's requestId.
        a.getCallbacks().put(-2, groupsOnly);
        a.getCallbacks().put(-3, textContent);
        a.getCallbacks().put(-4, sameTimes);
        a.getCallbacks().put(-5, noLastMsg);
        // A reply holding only a group conversation is expected to answer with code -100.
        new ConversationListHandler().handle(a, packet(MessageType.CHAT_CONVERSATION_FOR_USERS,
                "{r:0, requestId:-2, conversations:[{isGroup:true}]}"));
        // A reply whose last message has text content yields -1, and so does one without lastMsg.
        new CreateConversationHandler().handle(a, packet(MessageType.CHAT_CREATE_CONVERSATION,
                "{r:0, requestId:-3, convId:c, distinct:false, lastMsg:{content:hi}}"));
        new CreateConversationHandler().handle(a, packet(MessageType.CHAT_CREATE_CONVERSATION,
                "{r:0, requestId:-5, convId:c, distinct:false}"));
        // Builds 32 conversations whose lastUpdate alternates 0 and 1, so sixteen share each time.
        // All 32 must come back, the first one with update time 1.
        StringBuilder convs = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            convs.append(",{convId:'").append(alice).append(i).append("', lastTimeNewMsg:0, lastMsgType:0, unread:0, lastUpdate:")
                    .append(i % 2).append(", created:0, lastMsg:{}, creator:x, isGroup:false, convName:x, participants:[], convLastSeq:0}");
        }
        new LoadConversationsHandler().handle(a, packet(MessageType.CHAT_CONVERSATION_LOAD,
                "{r:0, requestId:-4, listConvs:[" + convs.substring(1) + "]}"));
        assertEquals(-100, groupsOnly.error().getCode());
        assertEquals(-1, textContent.error().getCode());
        assertEquals(-1, noLastMsg.error().getCode());
        assertEquals(32, sameTimes.get().size());
        assertEquals(1, sameTimes.get().get(0).getUpdateAt());

        // A success reply without its list answers the requester with the error.
        CommandHandler[] listReplies = {new LoadConversationsHandler(), new RemoveParticipantsHandler(),
                new AddParticipantsResponse(), new LoadMessagesResponseHandler()};
        // Each handler gets request id -10 - i, and its toString labels a failed assertion.
        for (int i = 0; i < listReplies.length; i++) {
            Result<Object> noList = new Result<>();
            a.getCallbacks().put(-10 - i, noList);
            listReplies[i].handle(a, packet(MessageType.CHAT_MESSAGE_LOAD, "{r:0, requestId:" + (-10 - i) + ", convId:c}"));
            assertEquals(listReplies[i].toString(), -1, noList.error().getCode());
        }
        Status noIds = new Status();
        // This handler answers a Status kept in GlobalState.statusListeners rather than in the
        // client's callback map.
        GlobalState.statusListeners.put(-20, noIds);
        new DeleteMessagesResponseHandler().handle(a, packet(MessageType.DELETE_MESSAGES, "{r:0, requestId:-20, convId:c}"));
        assertEquals(-1, noIds.error().getCode());
    }

    @Test
    public void serverRefusalsReachTheListeners() {
        MilatroClient a = connect(alice);
        MilatroClient b = connect(bob);
        Conversation g = create(a, "team", false, bob, carol);
        Result<Conversation> missing = new Result<>();
        // An id the server does not know is refused with code 1.
        a.getConversationFromServer("conv-missing", missing);
        assertEquals(1, missing.error().getCode());

        Result<List<User>> removed = new Result<>();
        // Bob is only a member, so removing Carol is refused with code 3.
        local(b, g.getId()).removeParticipants(b, users(carol), removed);
        assertEquals(3, removed.error().getCode());

        // Built locally with an id the server lacks, so renaming, ending and deleting it each fail
        // with code 1.
        Conversation stranger = new Conversation();
        stranger.setId("conv-missing");
        stranger.setClientId(alice);
        Status renamed = new Status(), ended = new Status(), deleted = new Status();
        stranger.updateConversation(a, "x", null, renamed);
        stranger.endChat(a, ended);
        stranger.delete(a, deleted);
        assertEquals(1, renamed.error().getCode());
        assertEquals(1, ended.error().getCode());
        assertEquals(1, deleted.error().getCode());
    }

    @Test
    public void listsManyConversationsAndRequestsWithEqualTimes() {
        // The client is never connected. All rows go straight into its database.
        MilatroClient a = newClient(new Events());
        ChatDatabase db = ChatDatabase.getInstance(a.getContext());
        // Update times alternate 0 and 1, so sixteen rows share each value. All three listings
        // must still return every one of the 32.
        for (int i = 0; i < 32; i++) {
            Conversation c = new Conversation();
            c.setId(String.format("conv-%02d", i));
            c.setClientId(alice);
            c.setUpdateAt(i % 2);
            db.insertConversation(c);
            ChatRequest request = new ChatRequest();
            request.setConversationId(c.getId());
            request.setUserId(alice);
            request.setState(1);
            request.setUpdatedAt(i % 2);
            db.insertChatRequest(request);
        }
        Result<List<Conversation>> stored = new Result<>(), open = new Result<>();
        Result<List<ChatRequest>> requests = new Result<>();
        a.getLocalConversations(alice, stored);
        a.getLiveChat(alice, false, open);
        a.getChatRequests(alice, requests);
        assertEquals(32, stored.get().size());
        assertEquals(32, open.get().size());
        assertEquals(32, requests.get().size());
    }

    @Test
    public void conversationsOfAnOlderDatabaseStayOpenAfterTheUpgrade() {
        Context app = RuntimeEnvironment.getApplication();
        // The client's database file name is the package name followed by this suffix. Deleting it
        // first makes the hand-built file below the one the client opens.
        String name = app.getPackageName() + "com.milatro.db";
        app.deleteDatabase(name);
        // The version 8 tables, as far as the upgrade and the listing read them.
        SQLiteDatabase old = app.openOrCreateDatabase(name, 0, null);
        // The row inserted below sets only conversation_id and user_id, so every other column is
        // null when the upgrade reads it.
        old.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY, local_id TEXT, conversation_id TEXT, name TEXT, "
                + "is_group INTEGER, is_distinct INTEGER, user_id TEXT, last_update_time INTEGER, last_message_text TEXT, "
                + "last_sender_id TEXT, last_message_type INTEGER, total_unread INTEGER, creator TEXT, last_time_new_message INTEGER, "
                + "last_message_state INTEGER, type INTEGER, state INTEGER, last_sequence INTEGER, last_message_id TEXT, "
                + "created_at INTEGER, last_message TEXT, last_msg_seq_received INTEGER, pinned_msg_id TEXT)");
        old.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE participants (id INTEGER PRIMARY KEY, conversation_id TEXT, user_id TEXT, "
                + "last_msg_received_seq INTEGER, last_msg_seen_seq INTEGER)");
        old.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, user_id TEXT UNIQUE, full_name TEXT, avatar TEXT)");
        old.execSQL("CREATE TABLE chatRequest (id INTEGER PRIMARY KEY)");
        old.execSQL("INSERT INTO conversations (conversation_id, user_id) VALUES ('conv-old', ?)", new Object[] {alice});
        // Marking the file as version 8 means the client's first open runs its upgrade path.
        // Afterwards the old row must be listed as an open live chat.
        old.setVersion(8);
        old.close();
        Result<List<Conversation>> open = new Result<>();
        newClient(new Events()).getLiveChat(alice, false, open);
        assertEquals(Arrays.asList("conv-old"), ids(open.get()));
    }
}
