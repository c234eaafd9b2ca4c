/*
 * Tests the shared-content model classes under Robolectric against a database that is emptied
 * before and after each test. The helpers save legacy rows and V2 rows; a V2 row points back to a
 * legacy content through old_content_id and old_content_version. listNames and mailKeys turn each
 * result into short strings, so a whole ordered query result can be checked with one assertEquals.
 * The tests cover JSON round trips, the merging of legacy and V2 rows, mail versions and deletion,
 * per-dialog bubble filters, dialog content info, bulk deletion, item flag bits and item ordering
 * JSON.
 */
package com.draderen.loopy.objects;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.database.TProDatabaseTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class SharedContentModelsTest {

    /**
     * Two dialog ids. Rows saved under OTHER check that each query for D leaves other dialogs'
     * rows out.
     */
    private static final long D = -300L;
    private static final long OTHER = -301L;

    @Before
    public void setUp() throws Exception {
        // Resetting here and again in tearDown means each test starts with empty tables and leaves
        // none of its rows behind.
        TProDatabaseTest.resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        TProDatabaseTest.resetDatabase();
    }

    private static SharedList legacyList(long dialog, String name, long version, boolean deleted) {
        SharedList l = new SharedList(dialog, name);
        l.content_version = version;
        l.deleted = deleted;
        l.save();
        return l;
    }

    /**
     * The link version decides the merge outcome. If fromVersion equals the legacy row's
     * content_version, the legacy row counts as copied and is hidden. If fromVersion is lower, the
     * legacy row changed after the copy and is shown flagged as conflicted.
     */
    private static SharedList v2List(long dialog, String name, SharedList from, long fromVersion) {
        SharedList l = new SharedList(dialog, name);
        l.old = false;
        l.old_content_id = from.content_id;
        l.old_content_version = fromVersion;
        l.save();
        return l;
    }

    /**
     * The subject encodes id and version, so "mailA001" at version 2 gets the subject
     * "SmailA0012". Assertions can then tell which row of a content was returned.
     */
    private static SharedMail legacyMail(long dialog, String id, long version, int date, boolean deleted) {
        SharedMail m = new SharedMail(dialog, "S" + id + version, "B", 7);
        m.content_id = id;
        m.content_version = version;
        m.content_creation_date = date;
        m.deleted = deleted;
        m.save();
        return m;
    }

    /**
     * The subject is "N" plus the creation date, so a V2 mail dated 25 shows up as "N25@2" in
     * mailKeys.
     */
    private static SharedMail v2Mail(long dialog, String fromId, long fromVersion, int date, boolean deleted) {
        SharedMail m = new SharedMail(dialog, "N" + date, "B", 7);
        m.old = false;
        m.old_content_id = fromId;
        m.old_content_version = fromVersion;
        m.content_creation_date = date;
        m.deleted = deleted;
        m.save();
        return m;
    }

    private static List<String> listNames(List<SharedList> lists) {
        List<String> names = new ArrayList<>();
        // A conflicted legacy row "cherry" becomes "cherry!", and a V2 row "Apple v2" becomes
        // "Apple v2@2". A null name becomes the text "null" through string concatenation.
        for (SharedList l : lists) names.add(l.list_name + (l.conflicted ? "!" : "") + (l.old ? "" : "@2"));
        return names;
    }

    private static List<String> mailKeys(List<SharedMail> mails) {
        List<String> keys = new ArrayList<>();
        for (SharedMail m : mails) keys.add(m.mail_subject + (m.conflicted ? "!" : "") + (m.old ? "" : "@2"));
        return keys;
    }

    @Test
    public void sharedListJsonRoundTripsInBothForms() throws Exception {
        // The non-ASCII name checks that the JSON text form keeps the characters intact.
        SharedList list = legacyList(D, "Café ☕", 3, false);
        list.content_creation_date = 1700000000;
        list.save();
        // The constructor arguments are name, stroke/mark flags, position and list, as the
        // assertion on "Milk" shows: is_stroke 1 and position 0. The quantity is set separately,
        // after construction.
        SharedListItem milk = new SharedListItem("Milk", 1, 0, list);
        milk.list_item_quantity = 2;
        milk.save();
        new SharedListItem("Brød", 2, 1, list).save();

        // The JSON is converted to text and parsed again, so the round trip goes through the real
        // serialized form and not through the same JSONObject.
        SharedList back = SharedList.fromJSON(new JSONObject(list.toJSON().toString()));
        assertEquals(Arrays.asList(list.list_name, list.content_id, 3L, 1700000000, D, false),
                Arrays.asList(back.list_name, back.content_id, back.content_version, back.content_creation_date, back.dialog_id, back.deleted));
        // The items are keyed by item_id so the check does not depend on the order in which
        // fromJSON returns them.
        Map<String, SharedListItem> items = new HashMap<>();
        for (SharedListItem i : back.listItems) items.put(i.item_id, i);
        assertEquals(2, items.size());
        SharedListItem m = items.get(milk.item_id);
        assertEquals(Arrays.asList("Milk", 2, 1, 0), Arrays.asList(m.list_item_name, m.list_item_quantity, m.list_item_is_stroke, m.list_item_position));
        // The index form must drop the "a" and "d" keys but still carry the content id under "i".
        JSONObject index = list.toJSONIndex();
        assertFalse(index.has("a") || index.has("d"));
        assertEquals(list.content_id, index.getString("i"));
        // A JSON object with only a name reads back with version 0 and a null content id, which
        // are the defaults when those keys are missing.
        SharedList bare = SharedList.fromJSON(new JSONObject("{\"n\":\"x\"}"));
        assertEquals(0, bare.content_version);
        assertNull(bare.content_id);

        // This V2 list is only built in memory; its items are added straight to listItems and
        // nothing is saved.
        SharedList v2 = new SharedList(D, "Shop");
        v2.old = false;
        v2.content_version = 4;
        v2.old_content_id = list.content_id;
        v2.old_content_version = 3;
        v2.listItems.add(new SharedListItem("Eggs", 3, 0, v2));
        v2.listItems.add(new SharedListItem("Tea", 0, 1, v2));
        SharedList v2back = SharedList.v2_fromJSON(new JSONObject(v2.v2_toJSON().toString()));
        assertEquals(Arrays.asList("Shop", 4L, list.content_id, 3L, false),
                Arrays.asList(v2back.list_name, v2back.content_version, v2back.old_content_id, v2back.old_content_version, v2back.old));
        assertEquals(2, v2back.items().size());
        // The items are checked by position, so the V2 form must keep both the item order and each
        // item_id.
        assertEquals(Arrays.asList(v2.listItems.get(0).item_id, "Eggs", 3, v2.listItems.get(1).item_id, "Tea", 0),
                Arrays.asList(v2back.items().get(0).item_id, v2back.items().get(0).list_item_name, v2back.items().get(0).list_item_is_stroke,
                        v2back.items().get(1).item_id, v2back.items().get(1).list_item_name, v2back.items().get(1).list_item_is_stroke));
        // Without a link there is no "oi"/"ov" and none comes back.
        JSONObject unlinked = new SharedList(D, "Plain").v2_toJSON();
        assertFalse(unlinked.has("oi") || unlinked.has("ov"));
        // A missing "oi" reads back as an empty string. In the legacy form, a missing id reads
        // back as null.
        assertEquals("", SharedList.v2_fromJSON(unlinked).old_content_id);
    }

    @Test
    public void sharedMailJsonRoundTripsInBothForms() throws Exception {
        // A subject with an accent and a body with a newline check that the text survives
        // escaping.
        SharedMail mail = new SharedMail(D, "Sujet é", "Corps\nligne", 77);
        mail.content_version = 2;
        mail.content_creation_date = 1700000100;
        mail.deleted = true;
        SharedMail back = SharedMail.fromJSON(new JSONObject(mail.toJSON().toString()));
        assertEquals(Arrays.asList("Sujet é", "Corps\nligne", 77, 2L, 1700000100, D, true, mail.content_id),
                Arrays.asList(back.mail_subject, back.mail_body, back.user_id, back.content_version, back.content_creation_date, back.dialog_id, back.deleted, back.content_id));
        // Reading the legacy form marks the mail as old, and it links the mail to itself by
        // copying its own content_id into old_content_id.
        assertTrue(back.old);
        assertEquals(mail.content_id, back.old_content_id);

        SharedMail v2 = new SharedMail(D, "Hola ñ", "Cuerpo", 77);
        v2.old = false;
        v2.content_version = 3;
        v2.old_content_id = "legacy01";
        v2.old_content_version = 5;
        for (int v = 1; v <= 2; v++) {
            SharedMail h = new SharedMail(D, "Hola v" + v, "", 77);
            h.content_version = v;
            h.old = false;
            v2.history.add(h);
        }
        // In the full-history form, the mail's own version is under "v" and the history entries
        // are in the "h" array, in the order they were added.
        JSONObject full = new JSONObject(v2.v2_toJSONFullHistory().toString());
        assertEquals(3, full.getLong("v"));
        JSONArray h = full.getJSONArray("h");
        assertEquals(2, h.length());
        // History entry 1 was built with no link of its own. The assertion expects it to come back
        // with the parent's "legacy01" link at version 5, so the single-mail JSON carries the
        // parent's link.
        SharedMail h2 = SharedMail.v2_fromJSONSingleMail(h.getJSONObject(1));
        assertEquals(Arrays.asList("Hola v2", "", 2L, "legacy01", 5L), Arrays.asList(h2.mail_subject, h2.mail_body, h2.content_version, h2.old_content_id, h2.old_content_version));

        // Stored in the V2 table, read back with the chat's dialog id and flags from the columns.
        v2.deleted = true;
        v2.readed = true;
        v2.save();
        // The dialog id and the deleted and readed flags are expected from the V2 table columns,
        // together with the link fields.
        SharedMail loaded = SharedMail.v2_getSharedMail(D, v2.content_id);
        assertEquals(Arrays.asList("Hola ñ", "Cuerpo", 77, 3L, D, true, true, "legacy01", 5L, false),
                Arrays.asList(loaded.mail_subject, loaded.mail_body, loaded.user_id, loaded.content_version, loaded.dialog_id, loaded.deleted, loaded.readed, loaded.old_content_id, loaded.old_content_version, loaded.old));
    }

    @Test
    public void mergedListsHideMigratedLegacyListsAndFlagNewerOnes() {
        SharedList plain = legacyList(D, "banana", 3, false);
        SharedList copied = legacyList(D, "Apple", 2, false);
        SharedList changed = legacyList(D, "cherry", 5, false);
        legacyList(D, "Deleted", 1, true);
        legacyList(OTHER, "Elsewhere", 1, false);
        v2List(D, "Apple v2", copied, 2);
        v2List(D, "Cherry v2", changed, 4);
        // a legacy row saved without a name sorts first
        legacyList(D, null, 1, false);

        // Walk-through of the expected result: "Apple" v2 was copied at version 2, so only its
        // copy shows. "cherry" v5 was copied at version 4, so both rows show and the legacy one is
        // flagged. "Deleted" and OTHER's row are left out. The order is case-insensitive: a
        // case-sensitive sort would put "Cherry v2" before "banana".
        assertEquals(Arrays.asList("null", "Apple v2@2", "banana", "cherry!", "Cherry v2@2"), listNames(SharedList.v2_getAllMergedSharedList(D)));

        // setConflictedState is checked on a freshly loaded row. A list copied at an older version
        // is conflicted. A list copied at its current version is not, and neither is a list with
        // no V2 copy.
        SharedList reloaded = SharedList.getSharedListById(changed.getId());
        SharedList.setConflictedState(reloaded);
        assertTrue(reloaded.conflicted);
        SharedList same = SharedList.getSharedListById(copied.getId());
        SharedList.setConflictedState(same);
        assertFalse(same.conflicted);
        SharedList.setConflictedState(plain);
        assertFalse(plain.conflicted);
    }

    @Test
    public void mergedAndTrashedMailsFollowTheOriginRule() {
        // There are legacy contents A (versions 1 and 2), B (version 3), C, and deleted F and G.
        // V2 copies take A at version 2, B at version 1, G at version 1, plus one unlinked deleted
        // mail. OTHER's row must not appear.
        legacyMail(D, "mailA001", 1, 10, false);
        legacyMail(D, "mailA001", 2, 20, false);
        legacyMail(D, "mailB001", 3, 30, false);
        legacyMail(D, "mailC001", 1, 5, false);
        legacyMail(D, "mailF001", 1, 50, true);
        legacyMail(D, "mailG001", 1, 60, true);
        legacyMail(OTHER, "mailH001", 1, 70, false);
        v2Mail(D, "mailA001", 2, 25, false);
        v2Mail(D, "mailB001", 1, 15, false);
        v2Mail(D, "", 0, 40, true);
        v2Mail(D, "mailG001", 1, 45, true);

        // Newest row of each legacy content; A's copy is current, B's copy is older than B.
        assertEquals(Arrays.asList("SmailB0013!", "N25@2", "N15@2", "SmailC0011"), mailKeys(SharedMail.v2_getAllMergedSharedMail(D)));
        // The trash holds only deleted rows. G is left out because its copy was taken at its
        // latest version, 1, while F has no copy. The rows are ordered by creation date, newest
        // first: 50, 45, 40.
        assertEquals(Arrays.asList("SmailF0011", "N45@2", "N40@2"), mailKeys(SharedMail.v2_getAllTrashedMergedSharedMail(D)));

        // B's newest row is version 3 and its V2 copy came from version 1, so B is conflicted. A's
        // copy matches its newest version 2, so A is not conflicted.
        SharedMail b = SharedMail.getLatestVersionSharedMail(D, "mailB001");
        SharedMail.setConflictedState(b);
        assertTrue(b.conflicted);
        SharedMail a = SharedMail.getLatestVersionSharedMail(D, "mailA001");
        SharedMail.setConflictedState(a);
        assertFalse(a.conflicted);
    }

    @Test
    public void mailVersionsDeletionAndDeleteStatus() {
        // The versions are saved out of order (1, 3, 2), so the "latest" check proves the choice
        // is made by content_version and not by insertion order. The history is expected in
        // ascending version order.
        legacyMail(D, "mailA001", 1, 10, false);
        legacyMail(D, "mailA001", 3, 30, false);
        legacyMail(D, "mailA001", 2, 20, false);
        legacyMail(D, "mailB001", 1, 15, false);
        legacyMail(OTHER, "mailA001", 9, 90, false);

        assertEquals(3, SharedMail.getLatestVersionSharedMail(D, "mailA001").content_version);
        assertEquals("SmailA0012", SharedMail.getSharedMail(D, "mailA001", 2).mail_subject);
        SharedMail latest = SharedMail.getLatestVersionSharedMail(D, "mailA001");
        List<Long> versions = new ArrayList<>();
        for (SharedMail m : latest.history()) versions.add(m.content_version);
        assertEquals(Arrays.asList(1L, 2L, 3L), versions);

        // This marks every version of mailA001 in D as deleted. Each list shows one row per
        // content, so the deleted list holds only A's newest row, version 3. OTHER's mailA001
        // keeps its flag.
        SharedMail.setSharedMailsDeleted(D, "mailA001", true);
        assertEquals(Arrays.asList("SmailB0011"), mailKeys(SharedMail.getAllSharedMailsForDialogIdOrderedByCreationDate(D)));
        assertEquals(Arrays.asList("SmailA0013"), mailKeys(SharedMail.getAllDeletedSharedMailsForDialogIdOrderedByCreationDate(D)));
        assertFalse(SharedMail.getLatestVersionSharedMail(OTHER, "mailA001").deleted);
        SharedMail.setSharedMailsDeleted(D, "mailA001", false);
        assertEquals(2, SharedMail.getAllSharedMailsForDialogIdOrderedByCreationDate(D).size());

        // A delete status is looked up by both dialog id and content id, so a different dialog or
        // a different content returns null.
        SharedMailDeleteStatus status = new SharedMailDeleteStatus();
        status.dialog_id = D;
        status.content_id = "mailA001";
        status.latest_version = 3;
        status.deleted = true;
        status.save();
        SharedMailDeleteStatus found = SharedMailDeleteStatus.getSharedMailDeleteStatus(D, "mailA001");
        assertEquals(Arrays.asList(3L, true), Arrays.asList(found.latest_version, found.deleted));
        assertNull(SharedMailDeleteStatus.getSharedMailDeleteStatus(OTHER, "mailA001"));
        assertNull(SharedMailDeleteStatus.getSharedMailDeleteStatus(D, "mailB001"));
    }

    /**
     * Builds only the fields the bubble filter reads: the dialog id and the unread count.
     */
    private static TLRPC.TL_dialog dialog(long id, int unread) {
        TLRPC.TL_dialog d = new TLRPC.TL_dialog();
        d.id = id;
        d.unread_count = unread;
        return d;
    }

    @Test
    public void bubbleFiltersAreStoredPerDialogAndFilterTheDialogList() {
        // Setting a filter again for dialog 11 replaces its value, and filter id 0 stores no row.
        // That gives two stored filters, for 11 and 12, while dialog 13 reads back as 0.
        BubbleFilter.setBubbleFilter(11, 3);
        BubbleFilter.setBubbleFilter(11, 5);
        BubbleFilter.setBubbleFilter(12, 3);
        BubbleFilter.setBubbleFilter(13, 0);
        assertEquals(2, BubbleFilter.getAllBubbleFilters().size());
        assertEquals(5, BubbleFilter.getSelectedBubbleFilterIdForDialogId(11));
        assertEquals(0, BubbleFilter.getSelectedBubbleFilterIdForDialogId(13));

        // The null entry checks that filtering skips null dialogs.
        ArrayList<TLRPC.TL_dialog> dialogs = new ArrayList<>(Arrays.asList(dialog(11, 0), null, dialog(12, 2), dialog(13, 1)));
        // Filter 0 keeps every non-null dialog (3). Filter 6 keeps the dialogs with unread
        // messages, here 12 and 13, in input order. Filter 5 keeps only dialog 11, whose stored
        // filter is 5. The input list itself stays at 4 entries.
        assertEquals(3, BubbleFilter.applySelectedColorFilter(dialogs, 0).size());
        ArrayList<TLRPC.TL_dialog> unread = BubbleFilter.applySelectedColorFilter(dialogs, 6);
        assertEquals(Arrays.asList(12L, 13L), Arrays.asList((long) unread.get(0).id, (long) unread.get(1).id));
        ArrayList<TLRPC.TL_dialog> five = BubbleFilter.applySelectedColorFilter(dialogs, 5);
        assertEquals(1, five.size());
        assertEquals(11L, (long) five.get(0).id);
        assertEquals(4, dialogs.size());

        // Once dialog 11's filter row is removed, it reads back as 0, and filter 5 matches
        // nothing.
        BubbleFilter.removeBubbleFilterForDialogId(11);
        assertNull(BubbleFilter.getBubbleFilterByDialogId(11));
        assertEquals(0, BubbleFilter.getSelectedBubbleFilterIdForDialogId(11));
        assertTrue(BubbleFilter.applySelectedColorFilter(dialogs, 5).isEmpty());
    }

    @Test
    public void dialogContentInfoDateOnlyGrowsAndIndexFlagIsKept() {
        // A date of 0 creates no row. After that, the stored date only goes up: 100 then 50 keeps
        // 100. The index flag is set or cleared independently of the date, and a call with 0 and
        // false clears the flag but keeps the single row. An unknown dialog reads as 0 and false.
        DialogContentInfo.updateDialogContentInfo(D, 0);
        assertNull(DialogContentInfo.getDialogContentInfoByDialogId(D));
        DialogContentInfo.updateDialogContentInfo(D, 100);
        DialogContentInfo.updateDialogContentInfo(D, 50);
        assertEquals(100, DialogContentInfo.lastModifiedDateForDialogId(D));
        assertFalse(DialogContentInfo.hasIndexForDialogId(D));
        DialogContentInfo.updateDialogContentInfo(D, 50, true);
        assertEquals(100, DialogContentInfo.lastModifiedDateForDialogId(D));
        assertTrue(DialogContentInfo.hasIndexForDialogId(D));
        DialogContentInfo.updateDialogContentInfo(D, 150, true);
        assertEquals(150, DialogContentInfo.lastModifiedDateForDialogId(D));
        DialogContentInfo.updateDialogContentInfo(D, 0, false);
        assertFalse(DialogContentInfo.hasIndexForDialogId(D));
        assertEquals(1, DialogContentInfo.getAllDialogContentInfos().size());
        assertEquals(0, DialogContentInfo.lastModifiedDateForDialogId(OTHER));
        assertFalse(DialogContentInfo.hasIndexForDialogId(OTHER));
    }

    /**
     * The table name is concatenated into a raw count query. This checks tables, such as
     * SharedMailDeleteStatus, that the model methods used here do not list.
     */
    private static int rows(String table) {
        Cursor c = TProDatabase.getInstance().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void countsAndDeletingADialogsContentOrAllContent() {
        SharedList list = legacyList(D, "Shop", 2, false);
        new SharedListItem("Milk", 0, 0, list).save();
        legacyList(D, "Index only", 0, false);
        legacyList(D, "Gone", 0, true);
        legacyMail(D, "mailA001", 1, 10, false);
        SharedMailDeleteStatus status = new SharedMailDeleteStatus();
        status.dialog_id = D;
        status.save();
        DialogContentInfo.updateDialogContentInfo(D, 100, true);
        SharedList kept = legacyList(OTHER, "Kept", 1, false);
        new SharedListItem("Tea", 0, 0, kept).save();
        legacyMail(OTHER, "mailB001", 1, 10, false);
        DialogContentInfo.updateDialogContentInfo(OTHER, 100, true);
        v2List(D, "New", list, 2);
        v2Mail(D, "", 0, 10, false);

        assertEquals(3, DialogContentInfo.getCountAllContentsForDialogId(D));
        assertEquals(2, DialogContentInfo.getCountUnversionedContentsForDialogId(D));

        // Deleting D's content must remove its lists, items, mails, info row and delete status,
        // but keep OTHER's list item "Tea", its mail and its index flag. That is why one
        // SharedListItem row remains.
        DialogContentInfo.deleteAllContentForDialogId(D);
        assertTrue(SharedList.getAllSharedListsForDialogId(D).isEmpty());
        assertTrue(SharedMail.getAllSharedMailsForDialogId(D).isEmpty());
        assertNull(DialogContentInfo.getDialogContentInfoByDialogId(D));
        assertEquals(0, rows("SharedMailDeleteStatus"));
        assertEquals(1, rows("SharedListItem"));
        assertEquals(1, SharedList.getSharedListById(kept.getId()).items().size());
        assertEquals(1, SharedMail.getAllSharedMailsForDialogId(OTHER).size());
        assertTrue(DialogContentInfo.hasIndexForDialogId(OTHER));

        // The wipe must empty all seven tables, V2 tables included.
        DialogContentInfo.deleteAllContent();
        for (String table : new String[]{"SharedMailDeleteStatus", "SharedMail", "SharedListItem", "SharedList", "DialogContentInfo", "SharedListV2", "SharedMailV2"}) {
            assertEquals(table, 0, rows(table));
        }
    }

    @Test
    public void strokeAndMarkToggleOneFlagEachAndKeepTheOther() {
        // Values 0 to 3 act as two bits: 1 is stroke and 2 is mark. toggleStroke flips only bit 1
        // (2 becomes 3), toggleMark flips only bit 2 (1 becomes 3), and each toggle leaves the
        // other flag unchanged.
        int[] stroke = {1, 0, 3, 2};
        int[] mark = {2, 3, 0, 1};
        for (int v = 0; v <= 3; v++) {
            assertEquals(stroke[v], SharedListItem.toggleStroke(v));
            assertEquals(mark[v], SharedListItem.toggleMark(v));
            assertEquals(v == 1 || v == 3, SharedListItem.isStroke(v));
            assertEquals(v >= 2, SharedListItem.isMark(v));
            assertEquals(SharedListItem.isMark(v), SharedListItem.isMark(SharedListItem.toggleStroke(v)));
            assertEquals(SharedListItem.isStroke(v), SharedListItem.isStroke(SharedListItem.toggleMark(v)));
        }
        // Both toggles return 7, a value outside 0 to 3, unchanged.
        assertEquals(7, SharedListItem.toggleStroke(7));
        assertEquals(7, SharedListItem.toggleMark(7));
    }

    @Test
    public void itemsOrderingJsonKeepsTheListOrder() throws Exception {
        SharedList list = new SharedList(D, "Shop");
        List<SharedListItem> items = Arrays.asList(new SharedListItem("c", 0, 0, list), new SharedListItem("a", 0, 1, list), new SharedListItem("b", 0, 2, list));
        // Only the list name and the item ids, in list order, are expected to survive the ordering
        // round trip.
        SharedListItemsOrdering back = SharedListItemsOrdering.fromJSON(new JSONObject(new SharedListItemsOrdering("Shop", items).toJSON().toString()));
        assertEquals("Shop", back.list_name);
        assertEquals(Arrays.asList(items.get(0).item_id, items.get(1).item_id, items.get(2).item_id), back.items);
        // JSON with a name but no item ids yields null, not an empty ordering.
        assertNull(SharedListItemsOrdering.fromJSON(new JSONObject("{\"n\":\"Shop\"}")));
    }
}
