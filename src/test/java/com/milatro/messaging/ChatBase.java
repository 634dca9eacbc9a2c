package com.milatro.messaging;

import static org.junit.Assert.assertNull;

import app.net.socket.packet.MessageType;
import app.net.socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.ServerTest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;

/** Chat test helpers: listeners that record what they are told, and users unique to each test. */
public abstract class ChatBase extends ServerTest {
    /** User ids unique to this test, since the process-wide chat database outlives a test. */
    protected String alice, bob, carol;

    /**
     * Eight characters of a random UUID tag the three user ids, giving each test its own users in
     * the shared chat database.
     */
    @Before
    public void names() {
        String run = UUID.randomUUID().toString().substring(0, 8);
        alice = "alice-" + run;
        bob = "bob-" + run;
        carol = "carol-" + run;
    }

    /** Records change events as "TYPE Class id". */
    public static class Changes implements ChangeEventListenter {
        /**
         * Listener threads add while the test thread scans, so a copy-on-write list is used.
         */
        public final List<MilatroChange> all = new CopyOnWriteArrayList<>();

        public void onChangeEvent(MilatroChange change) {
            all.add(change);
        }

        /** The last object of that change type and class whose id is given, or null. */
        @SuppressWarnings("unchecked")
        public <T> T find(MilatroChange.Type type, Class<T> kind, String id) {
            // Scans from the end so the most recent matching change wins.
            for (int i = all.size() - 1; i >= 0; i--) {
                Object o = all.get(i).getObject();
                // Objects that are not a Conversation are cast to Message, so kind must be one of
                // the two.
                if (all.get(i).getType() == type && kind.isInstance(o)
                        && id.equals(o instanceof Conversation ? ((Conversation) o).getId() : ((Message) o).getId())) {
                    return (T) o;
                }
            }
            return null;
        }
    }

    public static class Result<T> extends CallbackListener<T> {
        /**
         * Volatile so the test thread sees what the callback thread set. done is written last, so
         * value and error are visible once done reads true.
         */
        volatile boolean done;
        volatile T value;
        volatile MilatroError error;

        public void onSuccess(T t) {
            value = t;
            done = true;
        }

        public void onError(MilatroError e) {
            error = e;
            done = true;
        }

        public T get() {
            await(() -> done);
            // Fails the test with "code message" when the request failed; otherwise returns the
            // value, which may be null.
            assertNull(error == null ? null : error.getCode() + " " + error.getMessage(), error);
            return value;
        }

        /**
         * Waits without asserting, for tests that expect a failure; null after a success.
         */
        public MilatroError error() {
            await(() -> done);
            return error;
        }
    }

    public static class Status extends StatusListener {
        volatile boolean done;
        volatile MilatroError error;
        public final List<Integer> progress = new CopyOnWriteArrayList<>();

        public void onSuccess() {
            done = true;
        }

        public void onError(MilatroError e) {
            error = e;
            done = true;
        }

        public void onProgress(int percent) {
            progress.add(percent);
        }

        public void ok() {
            await(() -> done);
            assertNull(error == null ? null : error.getCode() + " " + error.getMessage(), error);
        }

        public MilatroError error() {
            await(() -> done);
            return error;
        }
    }

    /**
     * Wraps each id in a User, keeping the order given.
     */
    protected static List<User> users(String... ids) {
        List<User> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new User(id));
        }
        return list;
    }

    /** A reply to hand to a handler directly, its JSON written leniently (unquoted keys). */
    protected static Packet packet(MessageType type, String json) throws Exception {
        Packet packet = new Packet(type);
        // org.json accepts unquoted keys and values, which the hand-written replies rely on.
        packet.json = new JSONObject(json);
        return packet;
    }

    /** A conversation of the client's user with the others; a group when it has a name. */
    protected static Conversation create(MilatroClient client, String name, boolean distinct, String... others) {
        ConversationOptions options = new ConversationOptions();
        options.setName(name);
        // Group exactly when a name is given; distinct is passed through as is.
        options.setGroup(name != null);
        options.setDistinct(distinct);
        Result<Conversation> result = new Result<>();
        client.createConversation(users(others), options, result);
        // Blocks until the reply and fails the test on an error.
        return result.get();
    }

    /** A client of the user with a change listener. */
    protected MilatroClient connect(String userId, Changes changes) {
        MilatroClient client = connect(userId);
        client.setChangeEventListenter(changes);
        return client;
    }
}
