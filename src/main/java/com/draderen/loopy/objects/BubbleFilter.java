/*
 * Stores one integer filter value per dialog in the BubbleFilter table and uses it to filter
 * dialog lists. Each instance maps to a row through fillContentValues and fillFromCursor, and the
 * v2_ variants reuse the same columns. Static helpers find a row by dialog_id through the
 * TProDatabase singleton, then create, update, delete or read it, with 0 as the default value.
 * applySelectedColorFilter reads the stored value of each dialog to decide which dialogs stay in a
 * list.
 */
package com.draderen.loopy.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.database.TProDatabaseObject;

import java.util.ArrayList;
import java.util.List;

import org.telegram.tgnet.TLRPC;

public class BubbleFilter extends TProDatabaseObject<BubbleFilter> {

    public final static String TABLE_NAME = "BubbleFilter";

    public long dialog_id = 0;
    /**
     * A value of 0 is also what getSelectedBubbleFilterIdForDialogId returns when no row exists,
     * so a dialog with no row and a dialog storing 0 cannot be told apart.
     */
    public int bubble_filter = 0;

    // region - BubbleFilter Constructor

    public BubbleFilter() {
        super();
    }

    public BubbleFilter(long dialogId){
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
        // dialog_id has no unique constraint, so uniqueness depends on setBubbleFilter reusing an
        // existing row before it creates a new one.
        return "CREATE TABLE " + TABLE_NAME + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dialog_id INTEGER, " +
                "bubble_filter INTEGER)";
    }

    @Override
    public void fillContentValues(ContentValues values) {
        values.put("dialog_id", this.dialog_id);
        values.put("bubble_filter", this.bubble_filter);
    }

    @Override
    public void v2_fillContentValues(ContentValues values) {
        fillContentValues(values);
    }

    @Override
    public void fillFromCursor(Cursor c) {
        // Fills the inherited mId from the autoincrement Id column, along with the two data
        // fields.
        this.mId = c.getLong(c.getColumnIndex("Id"));
        this.dialog_id = c.getLong(c.getColumnIndex("dialog_id"));
        this.bubble_filter = c.getInt(c.getColumnIndex("bubble_filter"));
    }

    @Override
    public void v2_fillFromCursor(Cursor c) {
        fillFromCursor(c);
    }

    //endregion

    // region - BubbleFilter Accessors

    public static List<BubbleFilter> getAllBubbleFilters() {
        return TProDatabase.getInstance().getBubbleFilters(null, null, null, null);
    }

    public static BubbleFilter getBubbleFilterByDialogId(long dialogId){
        return TProDatabase.getInstance().getBubbleFilter("dialog_id = ?", new String[]{ String.valueOf(dialogId) });
    }

    public static int getSelectedBubbleFilterIdForDialogId(long dialogId) {
        BubbleFilter bubbleFilter = TProDatabase.getInstance().getBubbleFilter("dialog_id = ?", new String[]{ String.valueOf(dialogId) });
        // Returns 0 when the dialog has no row.
        return bubbleFilter != null ? bubbleFilter.bubble_filter : 0;
    }

    public static void setBubbleFilter(long dialog_id, int bubble_filter) {

        BubbleFilter bubbleFilter = getBubbleFilterByDialogId(dialog_id);
        if (bubbleFilter == null)
            bubbleFilter = new BubbleFilter(dialog_id);

        // The row is written only when the value changes. For example, setBubbleFilter(42, 3) with
        // no row creates a row holding 3, while setBubbleFilter(42, 0) with no row writes nothing,
        // because the new object already holds 0.
        boolean differentBubbleFilterValue = (bubbleFilter.bubble_filter != bubble_filter);

        if (differentBubbleFilterValue) {
            bubbleFilter.bubble_filter = bubble_filter;
            bubbleFilter.save();
        }
    }

    public static void removeBubbleFilterForDialogId(long dialogId) {
        BubbleFilter bubbleFilter = TProDatabase.getInstance().getBubbleFilter("dialog_id = ?", new String[]{ String.valueOf(dialogId) });
        if (bubbleFilter != null) {
            bubbleFilter.delete();
        }
    }

    /**
     * Builds a new list in input order, drops null entries and leaves the input list unchanged. A
     * selection of 0 keeps every dialog. A selection of 6 keeps only dialogs with unread_count
     * above 0 and ignores the stored values. Any other selection keeps dialogs whose stored value
     * equals it, which costs one database lookup per dialog.
     */
    public static ArrayList<TLRPC.TL_dialog> applySelectedColorFilter(ArrayList<TLRPC.TL_dialog> dialogs, int selectedColorFilter) {
        ArrayList<TLRPC.TL_dialog> dialogsTmp = new ArrayList<>();
        for (TLRPC.TL_dialog dialog : dialogs) {
            if (dialog != null) {
                if (selectedColorFilter == 0)
                    dialogsTmp.add(dialog);
                else if (selectedColorFilter == 6) {
                    if (dialog.unread_count > 0)
                        dialogsTmp.add(dialog);
                } else {
                    int colorFilter = BubbleFilter.getSelectedBubbleFilterIdForDialogId(dialog.id);

                    if (colorFilter == selectedColorFilter)
                        dialogsTmp.add(dialog);
                }
            }
        }
        return dialogsTmp;
    }

    //endregion
}
