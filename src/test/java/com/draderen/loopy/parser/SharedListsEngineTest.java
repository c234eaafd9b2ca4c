/*
 * Drives the shared-list engine end to end under Robolectric, using the chats, server and helpers
 * inherited from EngineTestSupport. Each test sends a command with send, waits for the engine's
 * callback with hear, and then checks where the change must land: the last parsed chat command,
 * the local table read through SharedList and, in some tests, the server through
 * LPSharedContentAPI. The step helper bundles those checks and returns the stored list. Each later
 * edit is built from that stored list, so the steps must run in order. The tests share the support
 * class's fixture state, such as the GROUP chat, the heard callback log and the running server.
 */
package com.draderen.loopy.parser;

import static org.junit.Assert.*;

import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.database.TProDatabaseTest;
import com.draderen.loopy.objects.DialogContentInfo;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedMail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedListsEngineTest extends EngineTestSupport {

    /** Checks one step's callback, chat message and stored version; returns the stored list. */
    private SharedList step(int event, String id, long version) {
        hear(GROUP, event, true);
        TProCommand command = lastCommand(GROUP);
        // A v2 step must reach the chat as a new-form command, so old is false.
        assertFalse(command.old);
        assertEquals(event, command.eventType);
        assertEquals(id, command.contentId);
        // The chat message is a control link whose path carries the chat, the content id and the
        // version, and whose query carries the event; for the first step of a list with id L it
        // starts CONTROL + "list/g7001/L/1?e=33".
        assertTrue(last(GROUP).message.startsWith(CONTROL + "list/g7001/" + id + "/" + version + "?e=" + event));
        SharedList stored = SharedList.v2_getSharedListByDialogAndContentId(GROUP, id);
        assertEquals(version, stored.content_version);
        return stored;
    }

    /**
     * Builds an edit of the item at index in the way the UI does: a fresh item with that item's
     * fields plus the list's current name, so the edit is made on a new object rather than on the
     * stored item.
     */
    private static SharedListItem edited(SharedList list, int index) {
        SharedListItem item = new SharedListItem();
        item.copyFieldsFrom(list.listItems.get(index));
        item.list_name = list.list_name;
        return item;
    }

    /**
     * Reduces items to name:stroke strings such as "Eggs:0", so one assertion can check both order
     * and stroke state.
     */
    private static List<String> names(List<SharedListItem> items) {
        List<String> names = new ArrayList<>();
        for (SharedListItem item : items) {
            names.add(item.list_item_name + ":" + item.list_item_is_stroke);
        }
        return names;
    }

    /**
     * Asks the server for the list's version history and waits with await until the single result
     * arrives; an error callback fails the test.
     */
    private static List<SharedList> history(String id) {
        final List<List<SharedList>> result = new ArrayList<>();
        LPSharedContentAPI.getInstance().getListHistoryForChatId("g7001", id, result::add, e -> fail(e.toString()));
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void everyChangeOfAV2ListLeavesANewVersionOnTheServerInTheTableAndInTheChat() {
        SharedList created = new SharedList(GROUP, "Groceries");
        assertTrue(send(GROUP, 33, created, created));
        // The id is read from created after send and followed through every later step.
        String id = created.content_id;
        SharedList list = step(33, id, 1);
        // heard holds each callback's arguments: index 1 is the content id and index 4 is the list
        // the engine reports.
        assertEquals("Groceries", ((SharedList) heard.get(0)[4]).list_name);
        assertEquals(id, heard.get(0)[1]);

        SharedList renamed = new SharedList();
        renamed.copyFieldsFrom(list);
        // A rename carries both names, with old_list_name taken from the stored list.
        renamed.old_list_name = list.list_name;
        renamed.list_name = "Food";
        send(GROUP, 35, list, renamed);
        list = step(35, id, 2);
        assertEquals("Food", list.list_name);

        // Event 36 adds an item. The first goes one past the list's highest position and the
        // second goes at position 2, so Milk comes before Eggs and the version climbs to 3 and
        // then 4.
        send(GROUP, 36, list, new SharedListItem("Milk", 0, SharedListItem.getMaxPositionForListId(list.getId()) + 1, list));
        list = step(36, id, 3);
        send(GROUP, 36, list, new SharedListItem("Eggs", 0, 2, list));
        list = step(36, id, 4);

        // Index 0 is Milk; event 38 renames it and keeps the old name alongside the new one,
        // giving version 5.
        SharedListItem milk = edited(list, 0);
        milk.old_list_item_name = milk.list_item_name;
        milk.list_item_name = "Oat milk";
        send(GROUP, 38, list, milk);
        list = step(38, id, 5);

        // check, mark, uncheck, unmark: stroke and mark share one field
        int[] events = {39, 43, 39, 43};
        // Each toggle is a new version, 6 to 9. Starting from 0, the field reads 1 after checking,
        // 3 after marking, 2 after unchecking and 0 after unmarking.
        int[] values = {1, 3, 2, 0};
        for (int i = 0; i < 4; i++) {
            SharedListItem item = edited(list, 0);
            item.list_item_is_stroke = events[i] == 39 ? SharedListItem.toggleStroke(item.list_item_is_stroke) : SharedListItem.toggleMark(item.list_item_is_stroke);
            send(GROUP, events[i], list, item);
            list = step(events[i], id, 6 + i);
            assertEquals(values[i], list.listItems.get(0).list_item_is_stroke);
        }

        SharedList reordered = new SharedList();
        reordered.copyFieldsFrom(list);
        // Event 40 sends the whole list with its items reversed, so Eggs leads at version 10.
        Collections.reverse(reordered.listItems);
        send(GROUP, 40, list, reordered);
        list = step(40, id, 10);
        assertEquals(List.of("Eggs:0", "Oat milk:0"), names(list.listItems));

        // Event 37 with the first item, Eggs, removes it, leaving only Oat milk at version 11.
        send(GROUP, 37, list, edited(list, 0));
        list = step(37, id, 11);
        assertEquals(List.of("Oat milk:0"), names(list.listItems));

        // restore version 2 as the history screen does
        List<SharedList> versions = history(id);
        // There is one version per step so far, 1 to 11. Index 1 is version 2, renamed to Food
        // before any item was added, which is why the restore leaves the list empty.
        assertEquals(11, versions.size());
        LPSharedContentAPI.getInstance().selectedListFromHistory = versions.get(1);
        // The chosen version is set where the history screen sets it and is also sent as the new
        // state.
        send(GROUP, 44, list, LPSharedContentAPI.getInstance().selectedListFromHistory);
        list = step(44, id, 12);
        assertEquals("Food", list.list_name);
        assertTrue(list.listItems.isEmpty());
        // The restore is itself a new version, so the history grows to 12 instead of going back.
        assertEquals(12, history(id).size());

        // Event 34 deletes the list: the table row disappears, and the server's error callback
        // shows it no longer returns the list.
        send(GROUP, 34, list, list);
        hear(GROUP, 34, true);
        assertEquals(34, lastCommand(GROUP).eventType);
        assertNull(SharedList.v2_getSharedListByDialogAndContentId(GROUP, id));
        final Exception[] missing = new Exception[1];
        LPSharedContentAPI.getInstance().getListForChatId("g7001", id, l -> fail("still on the server"), e -> missing[0] = e);
        await(() -> missing[0] != null);
        assertEquals(14, chat(GROUP).size()); // the chat's first message and 13 commands
    }

    @Test
    public void aLegacyListEditedTheFirstTimeBecomesAV2CopyThatHidesIt() {
        // legacyList stores an old-form list, here at version 3 with one item, Bread.
        SharedList legacy = legacyList(GROUP, "Old shop", 3, "Bread");
        SharedList current = SharedList.getSharedListByDialogAndContentId(GROUP, legacy.content_id);
        // There is no v2 copy yet, so the first edit goes out as a v2 command, as the old flag
        // checked below shows.
        SharedList.setConflictedState(current);
        send(GROUP, 36, current, new SharedListItem("Jam", 0, SharedListItem.getMaxPositionForListId(current.getId()) + 1, current));

        // The callback's list is a new v2 list with its own id, recording the legacy id and
        // version it came from.
        SharedList copy = (SharedList) hear(GROUP, 36, true)[4];
        assertNotEquals(legacy.content_id, copy.content_id);
        assertEquals(legacy.content_id, copy.old_content_id);
        assertEquals(3, copy.old_content_version);
        SharedList stored = SharedList.v2_getSharedListByDialogAndContentId(GROUP, copy.content_id);
        // The copy numbers its own versions from 1 and keeps the legacy item before the added one.
        assertEquals(1, stored.content_version);
        assertEquals(List.of("Bread:0", "Jam:0"), names(stored.listItems));
        assertFalse(lastCommand(GROUP).old);
        // The merged view shows only the copy; the legacy list it came from is hidden.
        List<SharedList> merged = SharedList.v2_getAllMergedSharedList(GROUP);
        assertEquals(1, merged.size());
        assertEquals(copy.content_id, merged.get(0).content_id);

        // deleting the copy doesn't bring the legacy list back
        send(GROUP, 34, merged.get(0), merged.get(0));
        hear(GROUP, 34, true);
        assertTrue(SharedList.v2_getAllMergedSharedList(GROUP).isEmpty());
    }

    @Test
    public void conflictedLegacyEditsRefreshRequestsAndLegacyDeletesGoAsV1Messages() {
        SharedList legacy = legacyList(GROUP, "Old shop", 3, "Bread");
        // a v2 copy made from version 2: the legacy list changed since, so it is conflicted
        SharedList copy = new SharedList(GROUP, "Old shop");
        copy.old = false;
        copy.old_content_id = legacy.content_id;
        copy.old_content_version = 2;
        // The copy is saved directly rather than sent, so the legacy list stays at 3 while the
        // copy records 2.
        copy.save();
        SharedList current = SharedList.getSharedListByDialogAndContentId(GROUP, legacy.content_id);
        SharedList.setConflictedState(current);
        assertTrue(current.conflicted);

        SharedList renamed = new SharedList();
        renamed.copyFieldsFrom(current);
        renamed.list_name = "New shop";
        // An edit of a conflicted legacy list is sent in the old form and applied to the legacy
        // row, moving it from 3 to 4 while the copy stays at 1.
        assertTrue(send(GROUP, 35, current, renamed));
        hear(GROUP, 35, true);
        assertTrue(lastCommand(GROUP).old);
        SharedList applied = SharedList.getSharedListByDialogAndContentId(GROUP, legacy.content_id);
        assertEquals("New shop", applied.list_name);
        assertEquals(4, applied.content_version);
        assertEquals(1, SharedList.v2_getSharedListByDialogAndContentId(GROUP, copy.content_id).content_version);

        // Event 42, a refresh request for a second legacy list at version 0, also goes out in the
        // old form and names that list's id.
        SharedList unknown = legacyList(GROUP, "Asked", 0);
        assertTrue(send(GROUP, 42, unknown, unknown));
        // This step is checked only through the chat command, so the test polls lastCommand.
        await(() -> lastCommand(GROUP) != null && lastCommand(GROUP).eventType == 42);
        assertTrue(lastCommand(GROUP).old);
        assertEquals(unknown.content_id, lastCommand(GROUP).contentId);

        // Deleting the legacy list goes out in the old form and marks the row deleted instead of
        // removing it; the merged view then leaves it out.
        assertTrue(send(GROUP, 34, applied, applied));
        hear(GROUP, 34, true);
        assertTrue(lastCommand(GROUP).old);
        assertTrue(SharedList.getSharedListByDialogAndContentId(GROUP, legacy.content_id).deleted);
        for (SharedList list : SharedList.v2_getAllMergedSharedList(GROUP)) {
            assertNotEquals(legacy.content_id, list.content_id);
        }
    }

    @Test
    public void aListCopiedToAnotherChatIsCreatedThereAsANewList() {
        SharedList legacy = legacyList(GROUP, "Trip", 2, "Tent", "Map");
        int groupMessages = chat(GROUP).size();
        // The merged view's only list, the legacy Trip, is copied into BEN_CHAT. It arrives there
        // as a creation, event 33, with a fresh id, version 1 and the same items, while GROUP gets
        // no new message.
        assertTrue(engine.sendSharedListCopy(BEN_CHAT, GROUP, SharedList.v2_getAllMergedSharedList(GROUP).get(0), false, null, null));

        String id = (String) hear(BEN_CHAT, 33, true)[1];
        assertNotEquals(legacy.content_id, id);
        SharedList copy = SharedList.v2_getSharedListByDialogAndContentId(BEN_CHAT, id);
        assertEquals("Trip", copy.list_name);
        assertEquals(1, copy.content_version);
        assertEquals(List.of("Tent:0", "Map:0"), names(copy.listItems));
        assertEquals(33, lastCommand(BEN_CHAT).eventType);
        assertEquals(id, lastCommand(BEN_CHAT).contentId);
        assertEquals(groupMessages, chat(GROUP).size());
    }

    @Test
    public void aChatsContentIsLoadedFromTheServerWithThatOfTheChatItWasMigratedFrom() throws Exception {
        SharedList created = new SharedList(GROUP, "Groceries");
        send(GROUP, 33, created, created);
        hear(GROUP, 33, true);
        SharedMail memo = new SharedMail(GROUP, "Plan", "Paint", me());
        send(GROUP, 513, memo, memo);
        hear(GROUP, 513, true);
        // Wipes the local tables, so everything that follows can only come from the server.
        TProDatabaseTest.resetDatabase();
        DialogContentInfo.deleteAllContent();

        final List<Integer> counts = new ArrayList<>();
        // The second argument names the chat the content was migrated from; it is empty here, and
        // the callback counts the returned lists and mails.
        LPSharedContentAPI.getInstance().getAllContentsForChatId("g7001", "", (lists, mails) -> {
            counts.add(lists.size());
            counts.add(mails.size());
        }, e -> fail(e.toString()));
        await(() -> counts.size() == 2);
        assertEquals(List.of(1, 1), counts);
        // The list and the memo that came back are stored again under GROUP.
        assertEquals("Groceries", SharedList.v2_getSharedListByDialogAndContentId(GROUP, created.content_id).list_name);
        assertEquals("Paint", SharedMail.v2_getSharedMail(GROUP, memo.content_id).mail_body);

        // a group migrated from "Home": its content comes along, stored under the new chat
        LPSharedContentAPI.getInstance().getAllListsForChatId("g7002", "g7001", lists -> counts.add(lists.size()), e -> fail(e.toString()));
        await(() -> counts.size() == 3);
        // Migrated content is stored under the new chat's dialog, -7002 for g7002, and keeps its
        // original content id.
        assertEquals(created.content_id, SharedList.v2_getAllMergedSharedList(-7002L).get(0).content_id);
    }

    @Test
    public void aCommandTooLongForOneMessageIsRefusedAndNothingIsSent() {
        int messages = chat(GROUP).size();
        // A 5000-character name is far too long for one message, so send returns false at once:
        // there is no callback, no chat message and no stored list.
        SharedList big = new SharedList(GROUP, "x".repeat(5000));
        assertFalse(send(GROUP, 33, big, big));
        assertNothingMoreHeard();
        assertEquals(messages, chat(GROUP).size());
        assertTrue(SharedList.v2_getAllMergedSharedList(GROUP).isEmpty());
    }

    @Test
    public void withTheServerDownAnUpdateFailsAndNothingIsStoredOrSent() {
        // With the server stopped, send still returns true because the command fits. The callback
        // then reports the failure, its sixth argument being true, and nothing is stored or
        // posted.
        server.stop();
        server = null;
        int messages = chat(GROUP).size();
        SharedList created = new SharedList(GROUP, "Offline");
        assertTrue(send(GROUP, 33, created, created));
        Object[] h = hear(GROUP, 33, true);
        assertEquals(true, h[5]);
        assertNull(SharedList.v2_getSharedListByDialogAndContentId(GROUP, created.content_id));
        assertNothingMoreHeard();
        assertEquals(messages, chat(GROUP).size());
    }
}
