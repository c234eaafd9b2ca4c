/*
 * Checks TProDatabase through the model classes built on it: legacy save, update and delete of a
 * list with its item, V2 save replacing the row for one chat and content id, upgrade of files made
 * at schema versions 1 to 5, and rollback when a bulk delete fails. The database is a process
 * singleton, so resetDatabase closes it and clears sInstance before and after each test; otherwise
 * getInstance would hand back a connection to the previous test's file. The schema helper reduces
 * a database to table names and create statements, so upgraded and fresh files compare directly.
 */
package com.draderen.loopy.database;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.draderen.loopy.objects.BubbleFilter;
import com.draderen.loopy.objects.DialogContentInfo;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.objects.SharedMailDeleteStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TProDatabaseTest {

    /**
     * Negative dialog id used for all content except in the upgrade test, which uses dialog 7.
     */
    private static final long GROUP = -4200L;

    /** Each test has a new app data dir: drop the shared instance so getInstance opens the new file. */
    public static void resetDatabase() throws Exception {
        Field f = TProDatabase.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        TProDatabase db = (TProDatabase) f.get(null);
        // The open connection is closed first so the file is released before a test deletes or
        // recreates it.
        if (db != null) db.closeDatabase();
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        resetDatabase();
    }

    private static TreeMap<String, String> schema(SQLiteDatabase db) {
        TreeMap<String, String> tables = new TreeMap<>();
        // android_metadata is created by Android and sqlite_sequence by SQLite itself, so both are
        // left out; keying a TreeMap by name makes comparison independent of creation order.
        Cursor c = db.rawQuery("select name, sql from sqlite_master where type = 'table' and name not in ('android_metadata', 'sqlite_sequence')", null);
        while (c.moveToNext()) tables.put(c.getString(0), c.getString(1));
        c.close();
        return tables;
    }

    @Test
    public void saveUpdateAndDeleteALegacyListWithItsItem() {
        SharedList list = new SharedList(GROUP, "Shop");
        list.content_version = 2;
        list.save();
        // The first save must assign a row id; the second save below keeps it, showing it updates
        // instead of inserting.
        Long id = list.getId();
        assertNotNull(id);
        // The item takes its parent list, and items() read back resolve each item to that same
        // list id.
        SharedListItem milk = new SharedListItem("Milk", 0, 1, list);
        milk.save();

        list.list_name = "Market";
        list.save();
        assertEquals(id, list.getId());
        assertEquals(1, SharedList.getAllSharedListsForDialogId(GROUP).size());
        SharedList loaded = SharedList.getSharedListById(id);
        assertEquals("Market", loaded.list_name);
        assertEquals(list.content_id, loaded.content_id);
        assertEquals(2, loaded.content_version);
        assertEquals(GROUP, loaded.dialog_id);
        List<SharedListItem> items = loaded.items();
        assertEquals(1, items.size());
        assertEquals("Milk", items.get(0).list_item_name);
        assertEquals(id, items.get(0).getList().getId());

        milk.delete();
        list.delete();
        assertNull(SharedList.getSharedListById(id));
        // Null selection, arguments and ordering read every item row, so an empty result shows no
        // item outlived its list.
        assertTrue(TProDatabase.getInstance().getSharedListItems(null, null, null, null).isEmpty());
    }

    @Test
    public void v2SaveReplacesTheRowOfTheSameChatAndContent() {
        SharedList list = new SharedList(GROUP, "Shop");
        list.old = false;
        // V2 items travel with the list: they are added to listItems before saving, with no
        // separate item save.
        list.listItems.add(new SharedListItem("Milk", 1, 0, list));
        list.save();
        list.list_name = "Market";
        list.content_version = 2;
        // A second save for the same chat and content id replaces the row: name and version
        // change, the id stays.
        list.save();
        SharedList other = new SharedList(GROUP, "Other");
        other.old = false;
        other.save();
        // The same content_id under dialog GROUP - 1 has another chat id, so it must be stored as
        // its own row, not overwrite the first.
        SharedList sameIdOtherChat = new SharedList(GROUP - 1, "Market");
        sameIdOtherChat.content_id = list.content_id;
        sameIdOtherChat.old = false;
        sameIdOtherChat.save();

        // Filtering column c by the list's chat_id finds the two GROUP lists, Market and Other;
        // the replacing save added no third.
        assertEquals(2, TProDatabase.getInstance().v2_getSharedLists("c = ?", new String[]{list.chat_id}, null, null).size());
        SharedList loaded = SharedList.v2_getSharedListByDialogAndContentId(GROUP, list.content_id);
        assertEquals("Market", loaded.list_name);
        assertEquals(2, loaded.content_version);
        assertEquals(GROUP, loaded.dialog_id);
        assertFalse(loaded.old);
        assertEquals("Milk", loaded.items().get(0).list_item_name);
        assertEquals(1, loaded.items().get(0).list_item_is_stroke);
        assertEquals(list.getId(), loaded.getId());
        // The copy in the other chat survives the replace, so rows are keyed by chat and content
        // id together, not content id alone.
        assertNotNull(SharedList.v2_getSharedListByDialogAndContentId(GROUP - 1, list.content_id));

        loaded.delete();
        assertNull(SharedList.v2_getSharedListByDialogAndContentId(GROUP, list.content_id));
        // The legacy table is untouched by the V2 path.
        assertTrue(SharedList.getAllSharedListsForDialogId(GROUP).isEmpty());
    }

    @Test
    public void databasesMadeAtEachOlderVersionUpgradeToTheFullSchema() throws Exception {
        TreeMap<String, String> full = schema(TProDatabase.getInstance().openDatabase());
        // A fresh file holds eight app tables at schema version 6.
        assertEquals(8, full.size());
        assertEquals(6, TProDatabase.getInstance().openDatabase().getVersion());
        // Tables in the order onUpgrade adds them after version 1.
        String[] added = {DialogContentInfo.getCreateTableSql(), BubbleFilter.getCreateTableSql(),
                SharedMail.getCreateTableSql(), SharedMailDeleteStatus.getCreateTableSql()};
        // The file the singleton opens; it is deleted and rebuilt for each starting version.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("Application.db");

        for (int version = 1; version <= 5; version++) {
            resetDatabase();
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL(SharedList.getCreateTableSql());
            old.execSQL(SharedListItem.getCreateTableSql());
            // Version n holds the two list tables plus the first n-1 of added, e.g. version 3 adds
            // DialogContentInfo and BubbleFilter; version 5 has six tables, so the upgrade must
            // create two more to reach eight.
            for (int k = 1; k < version; k++) old.execSQL(added[k - 1]);
            // A row written before the upgrade, read back afterwards to prove the upgrade keeps
            // existing data.
            old.execSQL("insert into SharedList (content_id, list_name, dialog_id, content_version, deleted) values ('old00001', 'Kept', 7, 2, 0)");
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = TProDatabase.getInstance().openDatabase();
            // Opening through the singleton runs the upgrade; comparing create statements, not
            // just names, means upgraded tables must match a fresh create exactly.
            assertEquals("from version " + version, 6, db.getVersion());
            assertEquals("from version " + version, full, schema(db));
            assertEquals("Kept", SharedList.getSharedListByDialogAndContentId(7, "old00001").list_name);
        }
    }

    @Test
    public void aThrowInsideDeleteAllContentForDialogIdRollsEveryDeleteBack() {
        SharedList list = new SharedList(GROUP, "Shop");
        list.save();
        new SharedListItem("Milk", 0, 0, list).save();
        new SharedMail(GROUP, "Subject", "Body", 7).save();
        // The last table it clears is gone, so the transaction ends without success.
        TProDatabase.getInstance().openDatabase().execSQL("drop table SharedMailDeleteStatus");

        try {
            // Expected to throw partway through, after earlier deletes in the same transaction
            // have run.
            DialogContentInfo.deleteAllContentForDialogId(GROUP);
            fail("expected the missing table to throw");
        } catch (SQLiteException expected) {
        }
        // The transaction was ended, not left open, and the list, its item and the mail remain, so
        // the earlier deletes were rolled back.
        assertFalse(TProDatabase.getInstance().openDatabase().inTransaction());
        assertNotNull(SharedList.getSharedListById(list.getId()));
        assertEquals(1, SharedList.getSharedListById(list.getId()).items().size());
        assertEquals(1, SharedMail.getAllSharedMailsForDialogId(GROUP).size());
    }
}
