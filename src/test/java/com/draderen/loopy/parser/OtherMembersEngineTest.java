/*
 * Tests how the engine handles content that another member, BEN, sends into a chat, using the
 * server replacement and listener log set up by EngineTestSupport. Incoming messages are injected
 * into the messages controller, and each callback is expected with fromMe false. V2 control URLs
 * make the engine fetch the stated version from the server and store or remove it in the V2
 * tables. A fetch that fails is reported as a failure and is applied later by a single history
 * scan. V1 commands update the legacy tables, and refresh and list requests are answered by this
 * device with a message of its own.
 */
package com.draderen.loopy.parser;

import static org.junit.Assert.*;

import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;

@RunWith(RobolectricTestRunner.class)
public class OtherMembersEngineTest extends EngineTestSupport {

    /**
     * Injects the text as a message from BEN into the dialog, the way another device's message
     * would arrive.
     */
    private static void receive(long dialog, String text) {
        MessagesController.getInstance().receiveMessage(dialog, BEN, text);
    }

    /** Ben's device puts a version of a list on the server. */
    private static void bensVersion(String id, long version, String name) throws Exception {
        // This only uploads the list to the server and leaves the local tables alone, so the later
        // control URL has something to fetch.
        SharedList list = new SharedList(GROUP, name);
        list.content_id = id;
        list.content_version = version;
        LPSharedContentAPI.getInstance().uploadList(list);
    }

    /** The next message this device sends into the chat, parsed. */
    private static TProCommand awaitMyAnswer(long dialog, int before) {
        // The received message sits at index before, so this device's answer is expected at before
        // + 1, and it must be sent by the client user.
        await(() -> chat(dialog).size() > before + 1);
        assertEquals(me(), chat(dialog).get(before + 1).from_id);
        return TProCommand.parseTProCommandFromMessageText(chat(dialog).get(before + 1).message);
    }

    @Test
    public void anotherMembersControlUrlIsFetchedStoredAndHeardAsNotFromMe() throws Exception {
        SharedList mine = new SharedList(GROUP, "Shared");
        // Sending event 33 with the same list as old and new content first puts the list into this
        // device's V2 table, as heard with fromMe true.
        send(GROUP, 33, mine, mine);
        hear(GROUP, 33, true);

        bensVersion(mine.content_id, 2, "Ben's");
        // The control URL names the chat, the content id and version 2, with the event and names
        // in the query; "%27" is the URL-encoded apostrophe. The engine is expected to fetch
        // version 2 and store it with Ben's name.
        receive(GROUP, CONTROL + "list/g7001/" + mine.content_id + "/2?e=35&n=Ben%27s&on=Shared");
        SharedList heardList = (SharedList) hear(GROUP, 35, false)[4];
        assertEquals("Ben's", heardList.list_name);
        SharedList stored = SharedList.v2_getSharedListByDialogAndContentId(GROUP, mine.content_id);
        assertEquals(2, stored.content_version);
        assertEquals("Ben's", stored.list_name);

        // Event 34 at version 3 is expected to remove the stored V2 list.
        receive(GROUP, CONTROL + "list/g7001/" + mine.content_id + "/3?e=34&n=Ben%27s");
        hear(GROUP, 34, false);
        assertNull(SharedList.v2_getSharedListByDialogAndContentId(GROUP, mine.content_id));
    }

    @Test
    public void aMessageLeftUnappliedIsAppliedByTheHistoryScanOnlyOnce() throws Exception {
        // With the server stopped the fetch cannot succeed. hear does not check the failed flag,
        // so index 5 is checked here to confirm the failure callback.
        server.stop();
        receive(GROUP, CONTROL + "list/g7001/BENLIST1/1?e=33&n=Tools");
        Object[] failed = hear(GROUP, 33, false);
        assertEquals(true, failed[5]);
        assertNull(SharedList.v2_getSharedListByDialogAndContentId(GROUP, "BENLIST1"));

        // The test restarts the server and uploads the content, so the history scan can now fetch
        // what the message referred to.
        server = startServer();
        bensVersion("BENLIST1", 1, "Tools");
        final List<Object> loaded = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate observer = (id, args) -> loaded.add(args[0]);
        NotificationCenter.getInstance().addObserver(observer, NotificationCenter.chatHistoryLoaded);
        try {
            engine.loadChatHistory(GROUP);
            hear(GROUP, 33, false);
            await(() -> loaded.size() == 1);
            assertEquals(GROUP, loaded.get(0));
            assertEquals("Tools", SharedList.v2_getSharedListByDialogAndContentId(GROUP, "BENLIST1").list_name);
            assertTrue(TProUtils.isHistoryAlreadySearched(GROUP));

            // A second scan still posts chatHistoryLoaded, but the dialog is marked as already
            // searched, so no callback is expected.
            engine.loadChatHistory(GROUP);
            await(() -> loaded.size() == 2);
            assertNothingMoreHeard();
        } finally {
            NotificationCenter.getInstance().removeObserver(observer, NotificationCenter.chatHistoryLoaded);
        }
    }

    @Test
    public void anotherMembersV1CommandAppliesToTheV1Tables() throws Exception {
        SharedList legacy = legacyList(GROUP, "Old shop", 3, "Bread");
        SharedListItem jam = new SharedListItem("Jam", 0, 2, legacy);
        JSONObject payload = jam.toJSON();
        payload.put("ln", legacy.list_name);
        // The V1 payload is the item JSON plus the list name under "ln", sent as event 36 at
        // version 4. It is expected to raise the legacy list to version 4 and add Jam after Bread.
        receive(GROUP, v1(36, 4, legacy.content_id, "c", payload));

        hear(GROUP, 36, false);
        SharedList applied = SharedList.getSharedListByDialogAndContentId(GROUP, legacy.content_id);
        assertEquals(4, applied.content_version);
        assertEquals(2, applied.items().size());
        assertEquals("Jam", applied.items().get(1).list_item_name);
    }

    @Test
    public void aRefreshRequestIsAnsweredWithTheLegacyIndexAndAnIndexAddsUnknownLists() throws Exception {
        SharedList legacy = legacyList(GROUP, "Trip", 2, "Tent");
        int before = chat(GROUP).size();
        // A V1 event 1 with an empty payload should make this device answer with a V1 event 0
        // whose "c" array lists its legacy contents by "i".
        receive(GROUP, v1(1, 0, null, "c", new JSONObject()));
        TProCommand answer = awaitMyAnswer(GROUP, before);
        assertTrue(answer.old);
        assertEquals(0, answer.eventType);
        JSONArray index = answer.jsonCommand.getJSONArray("c");
        assertEquals(1, index.length());
        assertEquals(legacy.content_id, index.getJSONObject(0).getString("i"));

        JSONArray bens = new JSONArray().put(new JSONObject().put("n", "Ben's list").put("i", "BENLIST2").put("v", 5).put("dl", 0));
        // An index entry for an unknown id adds a legacy row under that name, at version 0 rather
        // than the advertised 5.
        receive(GROUP, v1(0, 0, null, "c", bens));
        await(() -> SharedList.getSharedListByDialogAndContentId(GROUP, "BENLIST2") != null);
        SharedList added = SharedList.getSharedListByDialogAndContentId(GROUP, "BENLIST2");
        assertEquals(0, added.content_version);
        assertEquals("Ben's list", added.list_name);
    }

    @Test
    public void aListRequestIsAnsweredByItsHolderAndTheAnswerFillsTheList() throws Exception {
        SharedList legacy = legacyList(GROUP, "Trip", 2, "Tent");
        int before = chat(GROUP).size();
        // Event 42 asks for a list this device holds. The answer is event 41, with the full list
        // under "f" and its items under "a", keyed by item id.
        receive(GROUP, v1(42, 0, legacy.content_id, "c", legacy.toJSON(false)));
        TProCommand answer = awaitMyAnswer(GROUP, before);
        assertEquals(41, answer.eventType);
        assertEquals(legacy.content_id, answer.contentId);
        JSONObject full = answer.jsonCommand.getJSONObject("f");
        assertEquals("Trip", full.getString("n"));
        assertEquals("Tent", full.getJSONObject("a").getJSONObject(full.getJSONObject("a").keys().next()).getString("n"));

        // This legacy list starts empty at version 0. Ben's event 41 at version 3 is expected to
        // fill in the item Rope and set version 3.
        SharedList asked = legacyList(GROUP, "Asked", 0);
        JSONObject bens = new JSONObject().put("n", "Asked").put("v", 3).put("i", asked.content_id)
                .put("a", new JSONObject().put("k1", new JSONObject().put("n", "Rope").put("p", 1)));
        receive(GROUP, v1(41, 3, asked.content_id, "f", bens));
        await(() -> SharedList.getSharedListByDialogAndContentId(GROUP, asked.content_id).content_version == 3);
        SharedList filled = SharedList.getSharedListByDialogAndContentId(GROUP, asked.content_id);
        assertEquals(1, filled.items().size());
        assertEquals("Rope", filled.items().get(0).list_item_name);
    }

    @Test
    public void aRefreshRequestGoesAsAV1MessageShownAsTheRequestText() {
        int before = chat(GROUP).size();
        engine.sendRequestAllContentRefreshByChatMessage(GROUP, null, "Home");
        await(() -> chat(GROUP).size() == before + 1);
        TProCommand command = lastCommand(GROUP);
        assertTrue(command.old);
        assertEquals(1, command.eventType);
        // Rendering the command as the client user's own message must produce the localized text
        // for a refresh request.
        command.updateTProCommandMessage(me(), 0);
        assertEquals(LocaleController.getString("Loopy.parser.ActionYouRequestRefresh", 0), command.messageTextTPro.toString());
    }
}
