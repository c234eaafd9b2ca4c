/*
 * Checks the version history of one shared list. Two items are added to a fresh list, giving three
 * versions, and the history screen lists them newest first. Opening an older version shows it
 * read-only in the details screen. Restoring it from the header asks for confirmation, returns to
 * the contents screen and saves that content as a new, newest version.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.draderen.loopy.ui.SharedContentsActivity;
import com.draderen.loopy.ui.SharedListDetailsFragment;
import com.draderen.loopy.ui.SharedListHistoryFragment;
import com.draderen.telegrampro.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;
import org.telegram.tgnet.ConnectionsManager;

public class SharedListHistoryScreenTest extends ScreenTestBase {

    /** The history button, or the restore button of a version, at the end of the action bar. */
    void tapHeaderButton() {
        // Both buttons sit at this spot, so the same tap opens history from the live list and
        // restores from an old version's screen.
        tap(top().getActionBar().getChildAt(top().getActionBar().getChildCount() - 1));
    }

    @Test
    public void everyVersionNewestFirstAndRestoreMakesOneTheNewest() throws Exception {
        SharedContentsActivity contents = openContents("Home");
        createList(contents, "Groceries");
        tapRow(contents.listsGrid, 1);
        top(SharedListDetailsFragment.class);
        for (String item : new String[]{"Milk", "Eggs"}) {
            type((android.widget.EditText) page().findViewById(R.id.list_text_edit), item);
            enter((android.widget.EditText) page().findViewById(R.id.list_text_edit));
            // Each item is awaited before the next is typed, so the versions land in order.
            waitFor(item, () -> texts(page()).contains(item));
        }
        tapHeaderButton();
        SharedListHistoryFragment history = top(SharedListHistoryFragment.class);
        // Three rows: v.1 empty, v.2 with Milk, v.3 with Milk and Eggs; each row lists items first
        // and the title last.
        waitFor("versions", () -> history.listsGrid.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Milk", "Eggs", "Groceries v.3"), row(history.listsGrid, 0));
        assertEquals(Arrays.asList("Milk", "Groceries v.2"), row(history.listsGrid, 1));
        assertEquals(Arrays.asList("Groceries v.1"), row(history.listsGrid, 2));

        // Row 1 is v.2, which opens in the details screen.
        tapRow(history.listsGrid, 1);
        top(SharedListDetailsFragment.class);
        assertEquals(Arrays.asList("Groceries v.2", "Milk"), texts(page()));
        // read-only: no entry field, and a tap on an item opens nothing
        assertEquals(View.GONE, page().findViewById(R.id.list_compose_panel).getVisibility());
        tapRow((android.widget.AbsListView) page().findViewById(R.id.dragsortlistview), 0);
        assertTrue(top() instanceof SharedListDetailsFragment);
        // the connection coming back doesn't let its items be dragged
        ConnectionsManager.getInstance().setConnectionState(ConnectionsManager.ConnectionStateConnecting);
        idle();
        ConnectionsManager.getInstance().setConnectionState(ConnectionsManager.ConnectionStateConnected);
        idle();
        assertFalse(((DragSortListView) page().findViewById(R.id.dragsortlistview)).isDragEnabled());

        // On an old version's screen the same header spot is the restore button.
        tapHeaderButton();
        assertEquals(t("Lists.overrideListVersion"), Shadows.shadowOf(alert()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top(SharedContentsActivity.class) == contents);
        // The restored content comes back as v.4, the newest, rather than replacing v.2 in place.
        waitFor("restored", () -> row(contents.listsGrid, 1).equals(Arrays.asList("Milk", "Groceries v.4")));
    }
}
