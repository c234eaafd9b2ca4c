/*
 * Records a last_modified_date and a has_index flag for each dialog in the DialogContentInfo
 * table, and clears or counts that dialog's shared content. Row mapping follows the other
 * TProDatabaseObject subclasses, and the v2_ methods delegate to the plain ones. The update
 * helpers never lower a stored date. Both delete helpers run inside a TProDatabase transaction:
 * they begin it, mark it successful only after every step has run, and end it in finally. The
 * count helpers run raw count queries on SharedList and return 0 on any error.
 */
package com.draderen.loopy.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.database.TProDatabaseObject;

import java.util.List;

public class DialogContentInfo extends TProDatabaseObject<DialogContentInfo> {

    public final static String TABLE_NAME = "DialogContentInfo";

    public long dialog_id = 0;
    public int last_modified_date = 0;
    /**
     * Written as a boolean through ContentValues. fillFromCursor treats only a stored 1 as true.
     */
    public boolean has_index = false;

    // region - DialogContentInfo Constructor

    public DialogContentInfo() {
        super();
    }

    public DialogContentInfo(long dialogId){
        this();
        dialog_id = dialogId;
    }

    // endregion

    // region - TProDatabaseObject Methods

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String v2_getTableName() {
        return TABLE_NAME;
    }

    public static String getCreateTableSql() {
        return "CREATE TABLE " + TABLE_NAME + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dialog_id INTEGER, " +
                "last_modified_date INTEGER, " +
                "has_index INTEGER)";
    }

    @Override
    public void fillContentValues(ContentValues values) {
        values.put("dialog_id", this.dialog_id);
        values.put("last_modified_date", this.last_modified_date);
        values.put("has_index", this.has_index);
    }

    @Override
    public void v2_fillContentValues(ContentValues values) {
        fillContentValues(values);
    }

    @Override
    public void fillFromCursor(Cursor c) {
        this.mId = c.getLong(c.getColumnIndex("Id"));
        this.dialog_id = c.getLong(c.getColumnIndex("dialog_id"));
        this.last_modified_date = c.getInt(c.getColumnIndex("last_modified_date"));
        this.has_index = (c.getInt(c.getColumnIndex("has_index")) == 1);
    }

    @Override
    public void v2_fillFromCursor(Cursor c) {
        fillFromCursor(c);
    }

    //endregion

    // region - DialogContentInfo Accessors

    public static List<DialogContentInfo> getAllDialogContentInfos() {
        return TProDatabase.getInstance().getDialogContentInfos(null, null, null, null);
    }

    public static DialogContentInfo getDialogContentInfoByDialogId(long dialogId){
        // The lookup goes through getDialogIndex, filtered by dialog_id.
        return TProDatabase.getInstance().getDialogIndex("dialog_id = ?", new String[]{ String.valueOf(dialogId) });
    }

    public static int lastModifiedDateForDialogId(long dialogId) {
        DialogContentInfo dialogContentInfo = TProDatabase.getInstance().getDialogIndex("dialog_id = ?", new String[]{ String.valueOf(dialogId) });
        // Returns 0 when no row exists, the same value as a fresh object.
        return dialogContentInfo != null ? dialogContentInfo.last_modified_date : 0;
    }

    public static boolean hasIndexForDialogId(long dialogId) {
        DialogContentInfo dialogContentInfo = TProDatabase.getInstance().getDialogIndex("dialog_id = ?", new String[]{ String.valueOf(dialogId) });
        // Returns false both when no row exists and when the flag is unset.
        return dialogContentInfo != null && dialogContentInfo.has_index;
    }

    public static void updateDialogContentInfo(long dialogId, int lastModifiedDate) {

        DialogContentInfo dialogContentInfo = getDialogContentInfoByDialogId(dialogId);
        if (dialogContentInfo == null)
            dialogContentInfo = new DialogContentInfo(dialogId);

        // The date is only raised. With 100 stored, a call with 90 writes nothing and a call with
        // 120 saves 120. With no row, a positive date creates one, while 0 or a negative date
        // writes nothing.
        boolean newModifiedDateIsGreater = (dialogContentInfo.last_modified_date < lastModifiedDate);

        if (newModifiedDateIsGreater) {
            dialogContentInfo.last_modified_date = lastModifiedDate;
            dialogContentInfo.save();
        }
    }

    public static void updateDialogContentInfo(long dialogId, int lastModifiedDate, boolean hasIndex) {
        DialogContentInfo dialogContentInfo = getDialogContentInfoByDialogId(dialogId);
        if (dialogContentInfo == null)
            dialogContentInfo = new DialogContentInfo(dialogId);

        boolean newModifiedDateIsGreater = (dialogContentInfo.last_modified_date < lastModifiedDate);
        boolean differentHasIndexValue = (dialogContentInfo.has_index != hasIndex);

        // Saves when the date grows or the flag differs. With (100, false) stored, a call with
        // (90, true) saves (100, true).
        if (newModifiedDateIsGreater || differentHasIndexValue) {
            // This check repeats because the save may be triggered by the flag alone, and the date
            // must still not drop.
            if (dialogContentInfo.last_modified_date < lastModifiedDate)
                dialogContentInfo.last_modified_date = lastModifiedDate;

            dialogContentInfo.has_index = hasIndex;
            dialogContentInfo.save();
        }
    }

    public static void deleteAllContentForDialogId(long dialogId) {
        TProDatabase.getInstance().beginTransaction();

        try {
            // Each list's items are deleted before the list itself, followed by the dialog's
            // mails, their delete statuses and finally the info row.
            List<SharedList> sharedLists = SharedList.getAllSharedListsForDialogId(dialogId);
            // A null or empty result skips straight to the mail deletions.
            if (sharedLists != null && sharedLists.size() > 0) {
                for (SharedList sharedList : sharedLists) {
                    List<SharedListItem> sharedListItems = sharedList.items();
                    for (SharedListItem sharedListItem : sharedListItems) {
                        sharedListItem.delete();
                    }
                    sharedList.delete();
                }
            }

            SharedMail.deleteAllMailsForDialogId(dialogId);
            SharedMailDeleteStatus.deleteAllMailDeleteStatusForDialogId(dialogId);

            DialogContentInfo dialogContentInfo = getDialogContentInfoByDialogId(dialogId);
            if (dialogContentInfo != null)
                dialogContentInfo.delete();

            // Reached only if no step threw an exception.
            TProDatabase.getInstance().setTransactionSuccessful();

        } finally {
            TProDatabase.getInstance().endTransaction();
        }
    }

    public static void deleteAllContent() {
        TProDatabase.getInstance().beginTransaction();

        // The same null where clause and arguments go to every batchDelete, so no call is limited
        // to one dialog.
        String whereStr = null;
        String[] whereArgs = null;

        try {
            // V1
            TProDatabase.getInstance().batchDelete("SharedMailDeleteStatus", whereStr, whereArgs);
            TProDatabase.getInstance().batchDelete("SharedMail", whereStr, whereArgs);
            TProDatabase.getInstance().batchDelete("SharedListItem", whereStr, whereArgs);
            TProDatabase.getInstance().batchDelete("SharedList", whereStr, whereArgs);
            TProDatabase.getInstance().batchDelete("DialogContentInfo", whereStr, whereArgs);

            // V2
            TProDatabase.getInstance().batchDelete("SharedListV2", whereStr, whereArgs);
            TProDatabase.getInstance().batchDelete("SharedMailV2", whereStr, whereArgs);

            TProDatabase.getInstance().setTransactionSuccessful();

        } finally {
            TProDatabase.getInstance().endTransaction();
        }
    }

    /**
     * Counts SharedList rows for the dialog and ignores the other tables. Any exception is
     * swallowed and leaves the count at 0, and the cursor is closed in finally even if the query
     * fails.
     */
    public static int getCountAllContentsForDialogId(long dialogId) {
        int contentsCount = 0;
        Cursor c = null;

        try {
            c = TProDatabase.getInstance().rawQuery("select count(*) from SharedList where dialog_id = ?", new String[]{ String.valueOf(dialogId) });

            // An empty cursor leaves the count at 0.
            if (c.moveToFirst())
                contentsCount = c.getInt(0);
        } catch (Exception e) {

        } finally {
            try {
                if (c != null)
                    c.close();
            } catch (Exception e) {

            }
        }

        return contentsCount;
    }

    /**
     * Uses the same pattern as getCountAllContentsForDialogId but counts only the dialog's
     * SharedList rows where content_version is 0.
     */
    public static int getCountUnversionedContentsForDialogId(long dialogId) {
        int contentsCount = 0;
        Cursor c = null;

        try {
            c = TProDatabase.getInstance().rawQuery("select count(*) from SharedList where content_version = 0 and dialog_id = ?", new String[]{ String.valueOf(dialogId) });

            if (c.moveToFirst())
                contentsCount = c.getInt(0);
        } catch (Exception e) {

        } finally {
            try {
                if (c != null)
                    c.close();
            } catch (Exception e) {

            }
        }

        return contentsCount;
    }

    //endregion
}
