/*
 * Drives the IM module, registered as RongCloudIMManager, through ReactHost's ask and checks its
 * answers and messageReceiveListener events. The host holds one session, so connecting as another
 * user switches who is signed in. A test sees what a user received by connecting as that user and
 * reading the events printed during that connect. Messages sent to a user who is not connected are
 * delivered on that connect.
 */
package com.valmetix.chat.rongyunapi;

import android.content.Context;
import android.net.ConnectivityManager;

import com.valmetix.chat.ReactHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Users are new in each test: the in-process server keeps its stores for the whole run. */
@RunWith(RobolectricTestRunner.class)
public class RongCloudIMModuleTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own host and random ids.
     */
    private final ReactHost host = new ReactHost();
    private final String alice = "alice-" + UUID.randomUUID();
    private final String bob = "bob-" + UUID.randomUUID();
    private final String carol = "carol-" + UUID.randomUUID();

    @Test
    public void connectionAnswersTheUserAndTellsJsWhenItIsLost() throws Exception {
        // initSDK comes before any connect. The connect arg is the token: a given id comes back as
        // userId, while an empty one fails with userId 0.
        im("initSDK", "app-key");
        assertEquals("{\"success\":false,\"userId\":\"0\",\"error\":\"TOKEN_INCORRECT\"}", im("initServerConnect", "").getString(0));
        assertEquals("{\"success\":true,\"userId\":\"" + alice + "\",\"error\":\"\"}", im("initServerConnect", alice).getString(0));
        assertTrue(im("getConnectStatus").getJSONObject(0).getBoolean("isConnected"));
        // Logging out fires connectFailed. Afterwards calls answer their not-connected forms: an
        // error string for the list, and errorCode 30001 for a send.
        im("logout");
        assertEquals("event messageReceiveListener {\"eventType\":\"connectFailed\"}", last(host.run()));
        assertFalse(im("getConnectStatus").getJSONObject(0).getBoolean("isConnected"));
        assertEquals("Error && ErrorCode NOT_CONNECTED", im("getConversationList").getString(0));
        assertEquals(30001, im("sendMessage", "hi", bob).getJSONObject(0).getInt("errorCode"));

        // With no active network, the connect fires connectFailed just before its answer reports
        // NETWORK_UNAVAILABLE.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> out = host.run(call("initServerConnect", alice));
        assertTrue(out.get(out.size() - 2).endsWith("{\"eventType\":\"connectFailed\"}"));
        assertTrue(last(out).endsWith("\"error\":\"NETWORK_UNAVAILABLE\"}]"));
    }

    @Test
    public void heldMessagesReachTheTargetWhenItConnectsAndCountAsUnread() throws Exception {
        connect(alice);
        // Bob is offline, so both messages wait until events() connects him.
        int first = im("sendMessage", "hello 星禾", bob).getJSONObject(0).getInt("messageId");
        im("sendMessage", "are you there", bob);
        assertTrue(first > 0);
        List<JSONObject> received = events(bob, "messageReceive");
        assertEquals(2, received.size());
        // The first message arrives with content that differs from what was sent. countLeft counts
        // the held messages still to come: 1, then 0.
        assertEquals("hello 系统", received.get(0).getString("content"));
        assertEquals(1, received.get(0).getInt("countLeft"));
        assertEquals(0, received.get(1).getInt("countLeft"));
        assertEquals(alice, received.get(1).getString("senderUserId"));

        // The session is now signed in as bob, so this is his view: alice's conversation, with the
        // latest text and both messages unread.
        JSONObject conversation = im("getConversationList").getJSONArray(0).getJSONObject(0);
        assertEquals(alice, conversation.getString("targetId"));
        assertEquals("are you there", conversation.getString("content"));
        assertEquals(2, conversation.getInt("unreadMessageCount"));
        assertEquals(2, im("getTotalUnreadCount").getJSONObject(0).getInt("totalUnreadCount"));
        // The leading 1 is the same conversation-type value the other calls pass. Clearing it
        // brings the total to 0.
        assertTrue(im("clearMessagesUnreadStatus", 1, alice).getJSONObject(0).getBoolean("success"));
        assertEquals(0, im("getTotalUnreadCount").getJSONObject(0).getInt("totalUnreadCount"));
    }

    @Test
    public void conversationsListTopFirstThenNewestAndCanBeRemoved() throws Exception {
        connect(alice);
        im("sendMessage", "to bob", bob);
        im("sendMessage", "to carol", carol);
        // The newest conversation comes first, so carol leads until bob is put on top.
        assertEquals(List.of(carol, bob), targets());
        assertTrue(im("setConversationToTop", bob, true).getJSONObject(0).getBoolean("success"));
        assertEquals(List.of(bob, carol), targets());
        assertTrue(im("getConversationList").getJSONArray(0).getJSONObject(0).getBoolean("isTop"));
        // removeConversation answers success as the number 1.
        assertEquals(1, im("removeConversation", bob).getJSONObject(0).getInt("success"));
        assertEquals(List.of(carol), targets());
    }

    @Test
    public void recallTurnsBothCopiesIntoANoticeAndTellsTheTarget() throws Exception {
        // Bob's message waits for alice and is delivered when she connects, so her history with
        // bob holds it below her own oops.
        connect(bob);
        im("sendMessage", "bob's", alice);
        connect(alice);
        int mine = im("sendMessage", "oops", bob).getJSONObject(0).getInt("messageId");
        // Start id -1 reads from the newest, and oops is newest, so index 1 is bob's message,
        // which alice may not recall.
        JSONObject history = im("getHistoryMessages", 1, bob, "-1", 5).getJSONArray(0).getJSONObject(1);
        assertFalse(im("recallMessage", String.valueOf(history.getInt("messageId")), "").getJSONObject(0).getBoolean("success"));
        assertFalse(im("recallMessage", "999999", "").getJSONObject(0).getBoolean("success"));
        // Recalling her own message succeeds, and the newest history entry then carries alice as
        // operatorId.
        assertTrue(im("recallMessage", String.valueOf(mine), "recalled").getJSONObject(0).getBoolean("success"));
        assertEquals(alice, im("getHistoryMessages", 1, bob, "-1", 1).getJSONArray(0).getJSONObject(0).getString("operatorId"));

        // Bob, connecting after the recall, first gets the held message with originalObjectName
        // RC:TxtMsg. He then gets a messageRecall event with the same messageId.
        List<JSONObject> events = events(bob, null);
        assertEquals("messageReceive", events.get(0).getString("eventType"));
        assertEquals("RC:TxtMsg", events.get(0).getString("originalObjectName"));
        assertEquals("messageRecall", events.get(1).getString("eventType"));
        assertEquals(events.get(0).getInt("messageId"), events.get(1).getInt("messageId"));
    }

    @Test
    public void burnAfterReadingExpansionChangesOnBothCopies() throws Exception {
        connect(alice);
        // A signature holding the snap mark gives a three-key expansion map, all UNREAD. Bad JSON
        // or another signature gives none.
        JSONObject sent = im("sendMessageUpgrade", bob, "{\"signature\":\"#MESSAGE_IMAGE_SNAP_MARK_SL#\"}", "", "", "").getJSONObject(0);
        assertEquals("{\"keySignature\":\"MESSAGE_IMAGE_SNAP_UNREAD\",\"keyMale\":\"MESSAGE_IMAGE_SNAP_UNREAD\","
                + "\"keyFemale\":\"MESSAGE_IMAGE_SNAP_UNREAD\"}", sent.getJSONObject("expansionMap").toString());
        assertFalse(im("sendMessageUpgrade", bob, "{not json}", "", "", "").getJSONObject(0).getBoolean("isCanIncludeExpansion"));
        assertFalse(im("sendMessageUpgrade", bob, "{\"signature\":\"other\"}", "", "", "").getJSONObject(0).getBoolean("isCanIncludeExpansion"));

        connect(bob);
        String uId = sent.getString("messageUId");
        // Bob sending "1" sets keySignature and keyMale to READ, and the answer leaves keyFemale
        // out.
        assertEquals("{\"keySignature\":\"MESSAGE_IMAGE_SNAP_READ\",\"keyMale\":\"MESSAGE_IMAGE_SNAP_READ\",\"errorCode\":0}",
                im("updateMessageExpansion", uId, "1").getString(0));
        connect(alice);
        // History is newest first and the two later sends sit above it, so index 2 is the snap
        // message. Alice's own copy shows keyMale READ and keyFemale still UNREAD.
        JSONObject expansion = im("getHistoryMessages", 1, bob, "-1", 5).getJSONArray(0).getJSONObject(2).getJSONObject("expansionMap");
        assertEquals("MESSAGE_IMAGE_SNAP_READ", expansion.getString("keyMale"));
        assertEquals("MESSAGE_IMAGE_SNAP_UNREAD", expansion.getString("keyFemale"));

        // With "2" the answer names keyFemale instead of keyMale. An unknown uid answers errorCode
        // 30002 with UNREAD values.
        assertEquals("{\"keySignature\":\"MESSAGE_IMAGE_SNAP_UNREAD\",\"keyFemale\":\"MESSAGE_IMAGE_SNAP_UNREAD\",\"errorCode\":30002}",
                im("updateMessageExpansion", "no-such-uid", "2").getString(0));
        int plain = im("sendMessage", "plain", bob).getJSONObject(0).getInt("messageId");
        String plainUId = im("getHistoryMessages", 1, bob, "-1", 1).getJSONArray(0).getJSONObject(0).getString("messageUId");
        // A plain text message answers 30003, while one sent by sendExpansionMessage accepts the
        // update with 0.
        assertEquals(30003, im("updateMessageExpansion", plainUId, "1").getJSONObject(0).getInt("errorCode"));
        int expandable = im("sendExpansionMessage", bob, "open", "", "x", "").getJSONObject(0).getInt("messageId");
        // Message ids grow with each send.
        assertTrue(expandable > plain);
        String openUId = im("getHistoryMessages", 1, bob, "-1", 1).getJSONArray(0).getJSONObject(0).getString("messageUId");
        assertEquals(0, im("updateMessageExpansion", openUId, "2").getJSONObject(0).getInt("errorCode"));
    }

    @Test
    public void imagesNeedAReadableFileAndTypingReachesOnlyTheConnectedUser() throws Exception {
        File image = File.createTempFile("photo", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        connect(alice);
        assertEquals(0, im("sendImage", "file://" + image.getPath(), "ex", bob).getJSONObject(0).getInt("errorCode"));
        JSONObject sent = im("getHistoryMessages", 1, bob, "-1", 1).getJSONArray(0).getJSONObject(0);
        assertTrue(sent.getString("imageUrl").startsWith("memory://media/"));
        assertEquals(image.getPath(), sent.getString("localPath"));
        assertEquals(30004, im("sendImage", "file:///no/such/file.jpg", "", bob).getJSONObject(0).getInt("errorCode"));

        int before = host.run().size();
        // Typing to bob, who is not the connected user, adds only the answer line.
        im("sendTypingStatus", bob, "RC:TxtMsg");
        assertEquals(before + 1, host.run().size());
        im("sendTypingStatus", alice, "RC:TxtMsg");
        // Typing to alice while she is connected prints her event before the answer, so the event
        // sits right after bob's answer line.
        assertEquals("event messageReceiveListener {\"targetId\":\"" + alice + "\",\"userId\":\"" + alice
                + "\",\"message\":\"RC:TxtMsg\",\"eventType\":\"messageOnTyping\"}", host.run().get(before + 1));
    }

    @Test
    public void historyPagesNewestFirstAndDeletesAndInsertsStayLocal() throws Exception {
        connect(alice);
        for (String text : new String[]{"one", "two", "three"}) {
            im("sendMessage", text, bob);
        }
        // Pages come newest first. Passing the id of a page's last item as the start gives the
        // older messages, without that id.
        JSONArray page = im("getHistoryMessages", 1, bob, "-1", 2).getJSONArray(0);
        assertEquals("three", page.getJSONObject(0).getString("content"));
        assertEquals("two", page.getJSONObject(1).getString("content"));
        JSONArray older = im("getHistoryMessages", 1, bob, String.valueOf(page.getJSONObject(1).getInt("messageId")), 2).getJSONArray(0);
        assertEquals(1, older.length());
        assertEquals("one", older.getJSONObject(0).getString("content"));

        // deleteMessage answers the string success. An unknown id gets no answer line, so ask
        // gives null.
        assertEquals("success", im("deleteMessage", page.getJSONObject(0).getInt("messageId")).getString(0));
        assertNull(im("deleteMessage", 999999));
        assertEquals(2, im("getHistoryMessages", 1, bob, "-1", 5).getJSONArray(0).length());

        // Inserted messages are local. The outgoing one, inserted last, is newest with direction
        // 1; the incoming one has direction 2 and carol as sender.
        assertTrue(im("insertIncommingMessage", carol, "from carol", 1).getBoolean(0));
        assertTrue(im("insertOutgoingMessage", carol, "to carol").getBoolean(0));
        JSONArray local = im("getHistoryMessages", 1, carol, "-1", 5).getJSONArray(0);
        assertEquals(1, local.getJSONObject(0).getInt("messageDirection"));
        assertEquals(2, local.getJSONObject(1).getInt("messageDirection"));
        assertEquals(1, local.getJSONObject(1).getInt("receivedStatus"));
        assertEquals(carol, local.getJSONObject(1).getString("senderUserId"));

        // deleteMessagesById with a target id empties that conversation's history.
        assertEquals("{\"success\":1,\"errorCode\":0}", im("deleteMessagesById", bob).getString(0));
        assertEquals(0, im("getHistoryMessages", 1, bob, "-1", 5).getJSONArray(0).length());
        // The deletes and inserts stayed local: bob still gets all three held messages, and carol
        // gets nothing from the inserts.
        assertTrue(events(bob, "messageReceive").size() == 3 && events(carol, "messageReceive").isEmpty());
    }

    @Test
    public void draftsAreKeptPerConversation() throws Exception {
        connect(alice);
        // Drafts are keyed by conversation type and target. A draft is empty until saved, absent
        // under type 6 for the same target, and shown on the conversation.
        assertEquals("", im("getTextMessageDraft", 1, bob).getString(0));
        assertTrue(im("saveTextMessageDraft", 1, bob, "half a thought").getBoolean(0));
        assertEquals("half a thought", im("getTextMessageDraft", 1, bob).getString(0));
        assertEquals("", im("getTextMessageDraft", 6, bob).getString(0));
        assertEquals("half a thought", im("getConversationList").getJSONArray(0).getJSONObject(0).getString("draft"));
    }

    /**
     * Runs initSDK before each connect and fails the test unless the connect succeeds, which also
     * switches the session to this user.
     */
    private void connect(String user) throws JSONException {
        im("initSDK", "app-key");
        assertTrue(im("initServerConnect", user).getJSONObject(0).getBoolean("success"));
    }

    /** Connects as user and answers the payloads of the events of that type (null: all) it got. */
    private List<JSONObject> events(String user, String eventType) throws JSONException {
        // Only lines printed from before onward count, so events from earlier connects are not
        // picked up.
        int before = host.run().size();
        connect(user);
        List<String> out = host.run();
        List<JSONObject> events = new ArrayList<>();
        for (String line : out.subList(before, out.size())) {
            if (line.startsWith("event messageReceiveListener ")) {
                JSONObject event = new JSONObject(line.substring("event messageReceiveListener ".length()));
                if (eventType == null || event.getString("eventType").equals(eventType)) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /**
     * Target ids, in the order the list answers them.
     */
    private List<String> targets() throws JSONException {
        JSONArray list = im("getConversationList").getJSONArray(0);
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            targets.add(list.getJSONObject(i).getString("targetId"));
        }
        return targets;
    }

    /**
     * Null when the call gives no answer.
     */
    private JSONArray im(String method, Object... args) throws JSONException {
        return host.ask(call(method, args));
    }

    private static String call(String method, Object... args) {
        List<String> values = new ArrayList<>();
        for (Object arg : args) {
            // Strings are JSON-quoted and anything else goes in by String.valueOf. So
            // call("getHistoryMessages", 1, "x", "-1", 5) gives
            // RongCloudIMManager.getHistoryMessages(1, "x", "-1", 5).
            values.add(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
        }
        return "RongCloudIMManager." + method + "(" + String.join(", ", values) + ")";
    }

    /**
     * The newest printed line.
     */
    private static String last(List<String> out) {
        return out.get(out.size() - 1);
    }
}
