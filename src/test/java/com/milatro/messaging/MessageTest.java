/*
 * Drives a pair of Milatro chat clients, Alice and Bob, through sending, loading, reading,
 * pinning, editing, revoking and deleting messages in one 1-to-1 conversation, against the test
 * server and helpers from ChatBase. Each client is connected with its own Changes recorder, and
 * the tests read those recorders to learn which objects were inserted, updated or deleted on each
 * side. The send helper ties the two sides together: it waits for Alice's UPDATE carrying the
 * server-assigned id, then for Bob's INSERT under that id, so later steps can use either copy.
 * Each test starts from a fresh conversation, so the expected sequence numbers start at 2 in every
 * test.
 */
package com.milatro.messaging;

import static com.milatro.messaging.MilatroChange.Type.DELETE;
import static com.milatro.messaging.MilatroChange.Type.INSERT;
import static com.milatro.messaging.MilatroChange.Type.UPDATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.call.signaling.EditMessageResponseHandler;
import app.net.socket.packet.MessageType;
import app.network.GlobalState;
import android.media.MediaMetadataRetriever;

import app.network.RequestFactory;
import app.storage.ChatDatabase;

import com.milatro.MilatroClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class MessageTest extends ChatBase {
    /**
     * Change recorders handed to connect, one per client; sent, got and the awaits read them.
     */
    Changes aliceChanges, bobChanges;
    MilatroClient a, b;
    /** Alice's copy of a 1-to-1 conversation with Bob, once Bob has stored his. */
    Conversation c;

    /**
     * Runs before each test, so every test gets its own conversation; waiting for Bob's INSERT
     * means Bob holds the conversation before any message is sent into it.
     */
    @Before
    public void conversation() {
        aliceChanges = new Changes();
        bobChanges = new Changes();
        a = connect(alice, aliceChanges);
        b = connect(bob, bobChanges);
        c = create(a, null, false, bob);
        await(() -> bobChanges.find(INSERT, Conversation.class, c.getId()) != null);
    }

    /** Sends from Alice; gives her stored copy, which has the server's id, once Bob has his. */
    Message send(Message message) {
        Status status = new Status();
        c.sendMessage(a, message, status);
        status.ok();
        // Matches Alice's UPDATE by local id, then looks up Bob's INSERT by the server id that
        // update carries; both must be present before the copy is returned.
        await(() -> sent(message) != null && got(sent(message)) != null);
        return sent(message);
    }

    Message sent(Message message) {
        // Scans in recorded order and returns the first UPDATE of a Message with the same local
        // id, or null while none has arrived; later updates of the same message are never the one
        // returned.
        for (MilatroChange change : aliceChanges.all) {
            Object o = change.getObject();
            if (change.getType() == UPDATE && o instanceof Message && message.getLocalId().equals(((Message) o).getLocalId())) {
                return (Message) o;
            }
        }
        return null;
    }

    /** Bob's copy of a message. */
    Message got(Message message) {
        return bobChanges.find(INSERT, Message.class, message.getId());
    }

    List<Message> load(MilatroClient client, java.util.function.Consumer<Result<List<Message>>> request) {
        // Hands the request lambda a fresh Result and returns what result.get() gives; the lambda
        // itself chooses which client and which query to run.
        Result<List<Message>> result = new Result<>();
        request.accept(result);
        return result.get();
    }

    /**
     * Reduces a loaded list to its sequence numbers in list order, so assertions can compare
     * orders such as [3, 4].
     */
    static List<Long> seqs(List<Message> list) {
        List<Long> seqs = new ArrayList<>();
        for (Message m : list) {
            seqs.add(m.getSequence());
        }
        return seqs;
    }

    File file(String name, int size) throws Exception {
        // Writes size zero-valued bytes under name in the app cache directory, replacing any
        // earlier file of that name.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    File picture(String name) throws Exception {
        // Compresses a 200 by 100 bitmap to PNG, so the uploaded photo has a width-to-height ratio
        // of 2, which uploadsPhotoAndItsThumbnail checks.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Whether a cursor that this ChatDatabase method opened is still open. */
    static boolean cursorLeftOpen(String method) {
        // Each Throwable from ShadowCloseGuard.getErrors carries the stack trace of where a
        // guarded resource was opened; the method matches if any frame is in ChatDatabase under
        // this method name. The loop repeats the whole scan until it finishes without a
        // ConcurrentModificationException.
        while (true) {
            try {
                return ShadowCloseGuard.getErrors().stream().anyMatch(opened -> Arrays.stream(opened.getStackTrace()).anyMatch(
                        e -> e.getClassName().equals(ChatDatabase.class.getName()) && e.getMethodName().equals(method)));
            } catch (ConcurrentModificationException e) {
                // another thread opened or closed a cursor meanwhile
            }
        }
    }

    @Test
    public void sendsTextThatIsSentReceivedAndDelivered() {
        Message message = send(new Message("hello"));
        // Sequence 2 is what the test expects for the first message of a fresh conversation, on
        // both Alice's and Bob's copies.
        assertEquals(Message.State.SENT, message.getState());
        assertEquals(2, message.getSequence());
        Message received = got(message);
        assertEquals("hello", received.getText());
        assertEquals(alice, received.getSenderId());
        assertEquals(2, received.getSequence());
        // Delivery reaches Alice after her send has finished, so it is awaited; her stored last
        // message must then also read DELIVERED.
        await(() -> aliceChanges.<Message>find(UPDATE, Message.class, message.getId()).getState() == Message.State.DELIVERED);
        assertEquals(Message.State.DELIVERED, c.getLastMessage(a.getContext()).getState());
    }

    @Test
    public void uploadsPhotoAndItsThumbnail() throws Exception {
        Message photo = new Message(2);
        photo.setFilePath(picture("photo.png").getPath());
        Status status = new Status();
        // Goes through the same status calls as send, but checks the progress reports before
        // waiting for Bob.
        c.sendMessage(a, photo, status);
        status.ok();
        // Progress was reported at least once during the upload.
        assertFalse(status.progress.isEmpty());
        await(() -> sent(photo) != null && got(sent(photo)) != null);
        Message received = got(sent(photo));
        assertTrue(received.getFileUrl().startsWith(server.baseUrl() + "/v1/file/"));
        assertTrue(received.getThumbnailUrl().endsWith(".jpeg"));
        // 200 / 100 gives 2, within a tolerance of 0.01.
        assertEquals(2f, received.getImageRatio(), 0.01f);
        // The server holds two files afterwards: the photo and its thumbnail.
        assertEquals(2, server.chat.files.size());

        // Bob's loaded copy of the latest message must carry the same thumbnail URL as the pushed
        // copy.
        Message loaded = load(b, r -> c.getLastMessages(b, 1, r)).get(0);
        assertEquals(received.getThumbnailUrl(), loaded.getThumbnailUrl());
    }

    @Test
    public void uploadsVideoAudioAndFile() throws Exception {
        File video = file("clip.mp4", 10);
        // The shadow retriever is given 64 by 32 dimensions, a zero duration and a frame at time 0
        // for the video path; the test then expects a non-empty thumbnail URL. The durations set
        // on the messages, 7 and 3, are what Bob must receive.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        Message clip = new Message(3);
        clip.setFilePath(video.getPath());
        clip.setDuration(7);
        Message sound = new Message(4);
        sound.setFilePath(file("sound.m4a", 20).getPath());
        sound.setDuration(3);
        Message doc = new Message(5);
        File report = file("report.pdf", 3000);
        doc.setFilePath(report.getPath());

        // Each send waits for Bob's copy before the next starts, so the three messages go out one
        // after another.
        Message gotClip = got(send(clip)), gotSound = got(send(sound)), gotDoc = got(send(doc));
        assertTrue(gotClip.getFileUrl().endsWith("/clip.mp4"));
        assertFalse(gotClip.getThumbnailUrl().isEmpty());
        assertEquals(7, gotClip.getDuration());
        assertTrue(gotSound.getFileUrl().endsWith("/sound.m4a"));
        assertEquals(3, gotSound.getDuration());
        assertTrue(gotDoc.getFileUrl().endsWith("/report.pdf"));
        assertEquals("report.pdf", gotDoc.getFileName());
        assertEquals(3000, gotDoc.getFileLength());
        // Downloads the file from its URL and compares every byte with the 3000 written.
        assertArrayEquals(Files.readAllBytes(report.toPath()), new URL(gotDoc.getFileUrl()).openStream().readAllBytes());
    }

    @Test
    public void sendsPhotoAndVideoThatCannotBeDecodedAsTheyAre() throws Exception {
        // With invalid image data refused, Robolectric's BitmapFactory cannot decode the
        // zero-filled files, so the photo and the video are sent without a decodable image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Message photo = new Message(2), clip = new Message(3);
        photo.setFilePath(file("broken.jpg", 3000).getPath());
        clip.setFilePath(file("broken.mp4", 3000).getPath());
        Message gotPhoto = got(send(photo)), gotClip = got(send(clip));
        // The photo is uploaded unchanged, its ratio stays 0, and createThumbnail returns an empty
        // string for it.
        assertArrayEquals(new byte[3000], new URL(gotPhoto.getFileUrl()).openStream().readAllBytes());
        assertEquals(0f, gotPhoto.getImageRatio(), 0f);
        assertTrue(gotClip.getFileUrl().endsWith("/broken.mp4"));
        assertEquals("", RequestFactory.createThumbnail(photo.getFilePath(), 2));
    }

    @Test
    public void fileThatCannotBeUploadedIsNotSent() {
        Message doc = new Message(5);
        // Points at a file in the cache directory that was never written, so the upload cannot
        // read it; the error code -1 comes back and ok() is never called.
        doc.setFilePath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.pdf").getPath());
        Status status = new Status();
        c.sendMessage(a, doc, status);
        assertEquals(-1, status.error().getCode());
    }

    @Test
    public void sendsLocationContactAndSticker() {
        Message place = new Message(9);
        place.setLatitude(21.03);
        place.setLongitude(105.85);
        Message card = new Message(10);
        card.setContact("BEGIN:VCARD\nFN:Carol\nEND:VCARD");
        Message sticker = new Message(11);
        sticker.setStickerCategory("cats");
        sticker.setStickerName("wave");

        // Bob's copies must keep the longitude, the vCard text, and the sticker's name and
        // category.
        Message gotPlace = got(send(place)), gotCard = got(send(card)), gotSticker = got(send(sticker));
        assertEquals(105.85, gotPlace.getLongitude(), 1e-9);
        assertEquals(card.getContact(), gotCard.getContact());
        assertEquals("wave", gotSticker.getStickerName());
        assertEquals("cats", gotSticker.getStickerCategory());
    }

    @Test
    public void loadsMessagesBySequenceAndById() {
        // The three texts get sequences 2, 3 and 4.
        Message first = got(send(new Message("one")));
        send(new Message("two"));
        send(new Message("three"));
        // The last 2 by sequence are 3 and 4; the overload with three flags gives the same result
        // here.
        assertEquals(Arrays.asList(3L, 4L), seqs(load(b, r -> c.getLastMessages(b, 2, r))));
        assertEquals(Arrays.asList(3L, 4L), seqs(load(b, r -> c.getLastMessages(b, 2, false, false, true, r))));
        // After sequence 1 with a limit of 2, the result is 2 and 3.
        assertEquals(Arrays.asList(2L, 3L), seqs(load(b, r -> c.getMessagesAfter(b, 1, 2, r))));
        assertEquals(Arrays.asList(2L, 3L), seqs(load(b, r -> c.getMessagesAfter(b, 1, 2, false, false, false, r))));
        // Before sequence 3 with a limit of 5, the expected result is 1 and 2; with a limit of 1,
        // only 2, the nearest one.
        assertEquals(Arrays.asList(1L, 2L), seqs(load(b, r -> c.getMessagesBefore(b, 3, 5, r))));
        assertEquals(Arrays.asList(2L), seqs(load(b, r -> c.getMessagesBefore(b, 3, 1, false, false, false, r))));
        // Alice's local store holds the three sent messages in ascending order.
        assertEquals(Arrays.asList(2L, 3L, 4L), seqs(load(a, r -> c.getLocalMessages(a, 10, r))));
        // The local query must have closed the cursor it opened in ChatDatabase.getMessages.
        assertFalse(cursorLeftOpen("getMessages"));
        assertEquals("three", c.getLastMessage(a.getContext()).getText());
        // Lookup by server id returns exactly the one message asked for.
        List<Message> byId = load(b, r -> c.getMessages(b, new String[] {first.getId()}, r));
        assertEquals("one", byId.get(0).getText());
        assertEquals(1, byId.size());
    }

    @Test
    public void markAsReadReachesTheSenderAndUnreadDrops() {
        Message received = got(send(new Message("read me")));
        Result<Integer> before = new Result<>(), after = new Result<>();
        // Bob's unread total counts the one received message; it must drop to 0 after he marks it
        // read and Alice sees READ.
        b.getTotalUnread(before);
        assertEquals(1, (int) before.get());
        Status status = new Status();
        received.markAsRead(b, status);
        status.ok();
        // The READ state reaches Alice's stored last message asynchronously, so it is awaited
        // rather than read at once.
        await(() -> c.getLastMessage(a.getContext()).getState() == Message.State.READ);
        b.getTotalUnread(after);
        assertEquals(0, (int) after.get());
    }

    @Test
    public void pinsEditsAndBothSidesFollow() {
        Message message = send(new Message("draft"));
        Message received = got(message);
        Status pinned = new Status(), edited = new Status();
        // Pinning is checked on both sides, starting with Bob's conversation UPDATE naming the
        // message as pinned.
        message.pinOrUnpin(a, true, pinned);
        pinned.ok();
        await(() -> {
            Conversation bobs = bobChanges.find(UPDATE, Conversation.class, c.getId());
            return bobs != null && message.getId().equals(bobs.getPinnedMsgId());
        });
        // A delivery report may update alice's copy again after the pin: any of her updates counts.
        await(() -> aliceChanges.all.stream().anyMatch(change -> change.getObject() instanceof Conversation
                && message.getId().equals(((Conversation) change.getObject()).getPinnedMsgId())));
        Status unpinned = new Status();
        // Unpinning shows on Bob's side as an empty pinned id.
        message.pinOrUnpin(a, false, unpinned);
        unpinned.ok();
        await(() -> "".equals(bobChanges.<Conversation>find(UPDATE, Conversation.class, c.getId()).getPinnedMsgId()));

        // The edit must reach Bob's UPDATE of his copy and Alice's stored last message.
        message.edit(a, "final", edited);
        edited.ok();
        await(() -> {
            Message bobs = bobChanges.find(UPDATE, Message.class, received.getId());
            return bobs != null && "final".equals(bobs.getText());
        });
        await(() -> "final".equals(c.getLastMessage(a.getContext()).getText()));
    }

    @Test
    public void revokesAndDeletesMessages() {
        // The three messages get sequences 2, 3 and 4.
        Message mine = send(new Message("oops")), other = send(new Message("keep")), third = send(new Message("drop"));
        Result<JSONArray> forAll = new Result<>(), forMe = new Result<>();
        // Revoking for everyone returns the revoked ids and makes Bob's store delete his copy.
        a.revokeMessages(c.getId(), new JSONArray().put(mine.getId()), true, forAll);
        assertEquals(mine.getId(), forAll.get().optString(0));
        await(() -> bobChanges.find(DELETE, Message.class, mine.getId()) != null);
        // Bob revokes "keep" only for himself: his list after sequence 1 keeps only 4, while
        // Alice's still has 3 and 4.
        b.revokeMessages(c.getId(), new JSONArray().put(other.getId()), false, forMe);
        forMe.get();
        assertEquals(Arrays.asList(4L), seqs(load(b, r -> c.getMessagesAfter(b, 1, 10, r))));
        assertEquals(Arrays.asList(3L, 4L), seqs(load(a, r -> c.getMessagesAfter(a, 1, 10, r))));

        Status byClient = new Status(), byConversation = new Status();
        // Alice then deletes "keep" through the client by id and "drop" through the conversation
        // by object, which leaves her local list empty.
        a.deleteMessages(c.getId(), new JSONArray().put(other.getId()), byClient);
        byClient.ok();
        c.deleteMessages(a, Arrays.asList(third), byConversation);
        byConversation.ok();
        assertEquals(0, load(a, r -> c.getLocalMessages(a, 10, r)).size());
        // The test expects last message type 100 on the stored conversation once all its messages
        // are gone, and getMessagesAfter for Alice to come back empty as well.
        assertEquals(100, local(a).getLastMsgType());
        assertEquals(0, load(a, r -> c.getMessagesAfter(a, 1, 10, r)).size());
    }

    Conversation local(MilatroClient client) {
        // Reads the conversation through the client by its id and returns result.get().
        Result<Conversation> result = new Result<>();
        client.getConversation(c.getId(), result);
        return result.get();
    }

    @Test
    public void updateAttachmentStoresAndTellsTheListener() {
        Message attached = new Message(5);
        // The message already has a file URL and name when sent; updateAttachment then replaces
        // the URL on Alice's stored copy.
        attached.setFileUrl("http://files/old.pdf");
        attached.setFileName("old.pdf");
        Message message = send(attached);
        message.setFileUrl("http://files/new.pdf");
        a.updateAttachment(message);
        // The listener must receive the very object passed in, compared by identity, and the new
        // URL must be stored as the last message's file URL.
        assertTrue(aliceChanges.all.stream().anyMatch(change -> change.getObject() == message));
        assertEquals("http://files/new.pdf", c.getLastMessage(a.getContext()).getFileUrl());
    }

    @Test
    public void repliesWithoutTheLocalIdKeepTheMessagesLink() {
        send(new Message("linked"));
        // Clears the localDbId the test server keeps for the conversation, so the replies below
        // carry none.
        server.chat.convs.get(c.getId()).localDbId = null;
        Result<Conversation> info = new Result<>(), byUser = new Result<>();
        Result<List<Conversation>> list = new Result<>();
        // Three fetches, by id, as part of the conversation list and by user, each refresh the
        // conversation from the server; after every one, the stored message must still point at
        // the conversation's local id.
        a.getConversationFromServer(c.getId(), info);
        info.get();
        assertEquals(c.getLocalId(), load(a, r -> c.getLocalMessages(a, 10, r)).get(0).getConversationLocalId());
        a.getLastConversations(10, list);
        list.get();
        assertEquals(c.getLocalId(), load(a, r -> c.getLocalMessages(a, 10, r)).get(0).getConversationLocalId());
        a.getConversationByUserId(bob, byUser);
        byUser.get();
        assertEquals(c.getLocalId(), load(a, r -> c.getLocalMessages(a, 10, r)).get(0).getConversationLocalId());
    }

    @Test
    public void refusedRequestsGiveTheirErrors() throws Exception {
        // These three calls use a message that was never sent, or an empty id list; each is
        // expected to fail with -1.
        Message message = new Message("x");
        Status edit = new Status(), read = new Status();
        message.edit(a, null, edit);
        assertEquals(-1, edit.error().getCode());
        message.markAsRead(b, read);
        assertEquals(-1, read.error().getCode());
        Result<JSONArray> none = new Result<>();
        a.revokeMessages(c.getId(), new JSONArray(), true, none);
        assertEquals(-1, none.error().getCode());

        // The checks from here on follow a real send, and each expected code is what the server or
        // the handler reports.
        Message received = got(send(new Message("mine")));
        Status notAuthor = new Status(), blocked = new Status(), pin = new Status(), noText = new Status();
        // Bob editing Alice's message is expected to fail with 3.
        received.edit(b, "theirs", notAuthor);
        assertEquals(3, notAuthor.error().getCode());
        // Registers noText under request id -20 and feeds the handler a CHAT_EDIT_MESSAGE packet
        // with r 3 and that id; the listener must receive 3 as its error code, with no request
        // sent at all.
        GlobalState.statusListeners.put(-20, noText);
        new EditMessageResponseHandler().handle(b, packet(MessageType.CHAT_EDIT_MESSAGE, "{r:3, requestId:-20}"));
        assertEquals(3, noText.error().getCode());
        Result<JSONArray> revokeOthers = new Result<>();
        // Bob revoking Alice's message for everyone also fails with 3.
        b.revokeMessages(c.getId(), new JSONArray().put(received.getId()), true, revokeOthers);
        assertEquals(3, revokeOthers.error().getCode());
        // The message has id "missing" but sits in the real conversation; pinning it fails with 1.
        Message ghost = new Message("ghost");
        ghost.setConversationId(c.getId());
        ghost.setId("missing");
        ghost.pinOrUnpin(a, true, pin);
        assertEquals(1, pin.error().getCode());

        Status block = new Status();
        // Once Bob has blocked Alice, her next send fails with 5.
        b.blockUser(alice, block);
        block.ok();
        c.sendMessage(a, new Message("blocked"), blocked);
        assertEquals(5, blocked.error().getCode());
    }
}
