/*
 * Drives the shared-list details screen end to end. Each test opens a list from the Home chat's
 * contents screen, then types items, taps popup actions, drags rows or renames, and waits for the
 * rendered texts. The title row reads the name plus a version, and the expected version rises by
 * one after each accepted change, so every expected text list also checks that the step made
 * exactly one new version. openList fills the details, field and list fields that add, popupAction
 * and struck read, so every test calls it first.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draderen.loopy.ui.SharedContentsActivity;
import com.draderen.loopy.ui.SharedListDetailsFragment;
import com.draderen.telegrampro.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;

public class SharedListDetailsScreenTest extends ScreenTestBase {

    SharedListDetailsFragment details;
    EditText field;
    DragSortListView list;

    /**
     * Creates the list through the contents screen and opens it from grid row 1, where a newly
     * created list lands; row 0 is the entry cell for naming a new list.
     */
    void openList(String name) throws Exception {
        SharedContentsActivity contents = openContents("Home");
        createList(contents, name);
        tapRow(contents.listsGrid, 1);
        details = top(SharedListDetailsFragment.class);
        field = (EditText) page().findViewById(R.id.list_text_edit);
        list = (DragSortListView) page().findViewById(R.id.dragsortlistview);
    }

    void shows(String... expected) throws Exception {
        // Waits until the page's texts equal expected in order, title first;
        // Arrays.toString(expected) is passed as the wait's description.
        waitFor(Arrays.toString(expected), () -> texts(page()).equals(Arrays.asList(expected)));
    }

    @Test
    public void itemsAddedByButtonEnterAndNewline() throws Exception {
        openList("Groceries");
        // A new list starts at version 1 with no items.
        shows("Groceries v.1");
        type(field, "Milk");
        tap(page().findViewById(R.id.list_add_button));
        shows("Groceries v.2", "Milk");
        type(field, "Eggs");
        enter(field);
        shows("Groceries v.3", "Milk", "Eggs");
        // A trailing newline in the typed text adds the item just as the button and Enter do, and
        // v.4 shows it was sent once.
        type(field, "Bread\n");
        shows("Groceries v.4", "Milk", "Eggs", "Bread");
        // an item too long for one message: the alert, and the list stays usable
        type(field, new String(new char[4100]).replace('\0', 'a'));
        enter(field);
        assertEquals(t("Lists.message_doesnt_fit"), Shadows.shadowOf(alert()).getMessage().toString());
        // The progress bar being GONE shows the refused send left nothing waiting.
        assertEquals(View.GONE, page().findViewById(R.id.rlProgressBar).getVisibility());
    }

    /**
     * Types item, presses Enter and waits for the whole expected texts, title included, so callers
     * pass the next version number.
     */
    void add(String item, String... expected) throws Exception {
        type(field, item);
        enter(field);
        shows(expected);
    }

    /** Taps row position, then the popup's action. */
    void popupAction(int position, int action, String label) {
        tapRow(list, position);
        TextView button = (TextView) popup().findViewById(action);
        // The label check pins which action the button currently offers: the same id reads Done or
        // Undone and Mark or UnMark depending on the row's state, compared upper-cased.
        assertEquals(t("parser." + label).toUpperCase(), button.getText().toString());
        tap(button);
    }

    boolean struck(int position) {
        // position is a child index of the list view, so it matches the adapter position only
        // while the first row is on screen.
        TextView text = (TextView) list.getChildAt(position).findViewById(R.id.list_row_textview);
        return (text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    @Test
    public void itemPopupChecksMarksCopiesEditsAndDeletes() throws Exception {
        openList("Groceries");
        add("Milk", "Groceries v.2", "Milk");
        add("Eggs", "Groceries v.3", "Milk", "Eggs");
        // Done strikes row 0 through and the next tap on the same button undoes it; each toggle is
        // a new version.
        popupAction(0, R.id.quickaction_done, "Done");
        shows("Groceries v.4", "Milk", "Eggs");
        assertTrue(struck(0));
        popupAction(0, R.id.quickaction_done, "Undone");
        shows("Groceries v.5", "Milk", "Eggs");
        assertFalse(struck(0));
        popupAction(0, R.id.quickaction_mark, "Mark");
        shows("Groceries v.6", "Milk", "Eggs");
        popupAction(0, R.id.quickaction_mark, "UnMark");
        shows("Groceries v.7", "Milk", "Eggs");
        popupAction(1, R.id.quickaction_copy, "copy");
        // Copy makes no version, so the clipboard is read straight away with no shows call.
        ClipboardManager clipboard = (ClipboardManager) launch.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Eggs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        popupAction(1, R.id.quickaction_edit, "Edit");
        // Edit puts the item's text back into the entry field; the next add then replaces that
        // item in place, as v.8 shows Milk, Brown eggs.
        assertEquals("Eggs", field.getText().toString());
        add("Brown eggs", "Groceries v.8", "Milk", "Brown eggs");
        popupAction(0, R.id.quickaction_delete, "Delete");
        shows("Groceries v.9", "Brown eggs");
    }

    @Test
    public void dragReordersTitleTapRenamesAndHistoryButtonFromVersionTwo() throws Exception {
        openList("Groceries");
        // The history button is the last child of the action bar; it stays hidden at version 1 and
        // appears from version 2.
        View history = top().getActionBar().getChildAt(top().getActionBar().getChildCount() - 1);
        assertEquals(View.GONE, history.getVisibility());
        add("Milk", "Groceries v.2", "Milk");
        assertEquals(View.VISIBLE, history.getVisibility());
        add("Eggs", "Groceries v.3", "Milk", "Eggs");
        // moveItem(1, 0) drags Eggs above Milk, and the reorder is itself a new version, v.4.
        list.moveItem(1, 0);
        shows("Groceries v.4", "Eggs", "Milk");
        tap("Groceries v.4");
        // The rename dialog's view holds the name field as its first child, prefilled with the
        // bare name without the version suffix.
        EditText name = (EditText) ((ViewGroup) Shadows.shadowOf(alert()).getView()).getChildAt(0);
        assertEquals("Groceries", name.getText().toString());
        name.setText("Market");
        press(DialogInterface.BUTTON_POSITIVE);
        // Renaming is a new version too, v.5, and keeps the item order.
        shows("Market v.5", "Eggs", "Milk");
    }

    @Test
    public void aDraftSurvivesLeavingTheList() throws Exception {
        openList("Groceries");
        // Butter is typed but never sent; after going back and reopening the same row, the field
        // still holds it.
        type(field, "Butter");
        back();
        SharedContentsActivity contents = top(SharedContentsActivity.class);
        tapRow(contents.listsGrid, 1);
        top(SharedListDetailsFragment.class);
        assertEquals("Butter", ((EditText) page().findViewById(R.id.list_text_edit)).getText().toString());
    }
}
