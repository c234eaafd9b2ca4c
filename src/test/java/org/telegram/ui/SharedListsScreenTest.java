/*
 * Covers the contents screen's grid of shared lists: creating a list by name, the options menu's
 * delete and move to another chat, the request sent for a version-0 list and from the menu, a
 * member without edit rights, offline sending, a list announced by another member, and the title's
 * loading state. Lists are set up either through the UI with createList or directly with
 * SharedList.save and the shared-content API. Checks read the grid rows, the messages each action
 * posts in the chat, and the dialogs and toasts it raises. Grid row 0 is the entry cell, and lists
 * start at row 1.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.EditText;

import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.ui.SharedContentsActivity;
import com.draderen.telegrampro.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;

public class SharedListsScreenTest extends ScreenTestBase {

    @Test
    public void aTypedNameAndEnterCreatesAListInTheGrid() throws Exception {
        SharedContentsActivity contents = openContents("Home");
        find(t("Lists.title"));
        createList(contents, "Groceries");
        // A row lists its items first and the title last; a new list has none.
        assertEquals(Arrays.asList("Groceries v.1"), row(contents.listsGrid, 1));
        waitFor("announced", () -> lastMessage(HOME).equals(t("parser.ActionYouCreateList").replace("%LIST%", "Groceries")));

        // a blank name sends nothing
        int sent = messages(HOME).size();
        tapRow(contents.listsGrid, 0);
        EditText field = (EditText) contents.getFragmentView().findViewById(R.id.lists_text_edit);
        type(field, "   ");
        enter(field);
        // settle() gives any wrong send time to arrive before the count is compared.
        settle();
        assertEquals(sent, messages(HOME).size());
        // Two cells: the entry cell and Groceries, so no list was added.
        assertEquals(2, contents.listsGrid.getAdapter().getCount());
    }

    @Test
    public void optionsDeleteAsksThenDeletesAndMoveTakesTheListToAnotherChat() throws Exception {
        SharedContentsActivity contents = openContents("Home");
        createList(contents, "Old");
        createList(contents, "Trip");
        // Row 1 is Old, created first; the options are Delete, Move and Copy in that order, and
        // index 0 picks Delete.
        options(contents, 1);
        assertEquals(Arrays.asList(t("Lists.menuDelete"), t("Lists.menuMove"), t("Lists.menuCopy")), items());
        Shadows.shadowOf(alert()).clickOnItem(0);
        idle();
        // Delete asks for confirmation before anything is removed.
        assertEquals(t("Lists.deletelist"), Shadows.shadowOf(alert()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", () -> contents.listsGrid.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Trip v.1"), row(contents.listsGrid, 1));

        options(contents, 1);
        // Index 1 is Move; it opens the chat picker, where row 1 is the target chat.
        Shadows.shadowOf(alert()).clickOnItem(1);
        DialogsActivity picker = top(DialogsActivity.class);
        tapRow((AbsListView) picker.getFragmentView(), 1);
        // the target chat replaces this one, and the list is there
        top(ChatActivity.class);
        assertEquals("Ben Okafor", texts(page()).get(0));
        // A stack size of 2 checks that the move replaced screens rather than adding to them.
        assertEquals(2, launch.fragmentsStack.size());
        waitFor("announced", () -> lastMessage(BEN).contains("Trip"));
        // menu(1) opens the target chat's contents screen, where the moved list sits at row 1.
        menu(1);
        SharedContentsActivity there = top(SharedContentsActivity.class);
        waitFor("moved", () -> there.listsGrid.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Trip v.1"), row(there.listsGrid, 1));
        launch.onBackPressed();
        back();
        // Back in the source chat, only the entry cell remains, because the list left with the
        // move.
        SharedContentsActivity here = openContents("Home");
        assertEquals(1, here.listsGrid.getAdapter().getCount());
    }

    @Test
    public void versionZeroListTapAndTheRefreshItemSendTheirRequests() throws Exception {
        // Saved straight to storage with content_version 0, skipping the UI, to reach the
        // version-0 path.
        SharedList legacy = new SharedList(HOME, "Legacy");
        legacy.content_version = 0;
        legacy.save();
        SharedContentsActivity contents = openContents("Home");
        assertEquals(Arrays.asList("Legacy v.0"), row(contents.listsGrid, 1));
        // Tapping a version-0 list posts a refresh request for it and opens no details screen.
        tapRow(contents.listsGrid, 1);
        waitFor("42", () -> lastMessage(HOME).equals(t("parser.ActionYouRequestListRefresh").replace("%USER2%", "Legacy")));
        assertTrue(top() instanceof SharedContentsActivity);
        menu(11);
        waitFor("1", () -> lastMessage(HOME).equals(t("parser.ActionYouRequestRefresh")));
    }

    @Test
    public void aMemberCantEditAndOfflineSendsNothing() throws Exception {
        SharedContentsActivity contents = openContents("Book club");
        // In this chat the user is a member without edit rights, so even the entry cell raises the
        // cantEditList alert.
        tapRow(contents.listsGrid, 0);
        assertEquals(t("Lists.cantEditList"), Shadows.shadowOf(alert()).getMessage().toString());
        // While Connecting, the menu action shows the no-connection toast and posts nothing.
        ConnectionsManager.getInstance().setConnectionState(ConnectionsManager.ConnectionStateConnecting);
        idle();
        int sent = messages(BOOK_CLUB).size();
        menu(11);
        assertEquals(t("General.noConnection"), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(sent, messages(BOOK_CLUB).size());
    }

    @Test
    public void anotherMembersNewListShowsWithItsFirstFiveItems() throws Exception {
        SharedContentsActivity contents = openContents("Home");
        // Shop is built with six items and uploaded, then a link message from another member
        // announces it.
        SharedList shop = new SharedList(HOME, "Shop");
        shop.content_version = 1;
        for (int i = 1; i <= 6; i++) shop.listItems.add(new SharedListItem("item" + i, 0, i, shop));
        LPSharedContentAPI.getInstance().uploadList(shop);
        MessagesController.getInstance().receiveMessage(HOME, (int) BEN, "https://shared.example/sharedContent/list/"
                + shop.chat_id + "/" + shop.content_id + "/1?e=33&n=Shop");
        waitFor("reloaded", () -> contents.listsGrid.getAdapter().getCount() == 2);
        // Only item1 to item5 appear in the cell, followed by the title.
        assertEquals(Arrays.asList("item1", "item2", "item3", "item4", "item5", "Shop v.1"), row(contents.listsGrid, 1));
    }

    @Test
    public void titleShowsLoadingUntilTheHistoryScanEnds() throws Exception {
        // a server that doesn't answer holds the scan at Ben's list
        server.stop();
        server = null;
        // A ServerSocket that never calls accept still takes connections into its backlog of 50,
        // so requests to port 8765 connect and then get no reply.
        ServerSocket silent = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress());
        try {
            // The message is received before launch(), so it is already in the history the title
            // waits on.
            MessagesController.getInstance().receiveMessage(HOME, (int) BEN, "https://shared.example/sharedContent/list/c/x1/1?e=33&n=Shop");
            launch();
            openChat("Home");
            menu(1);
            top(SharedContentsActivity.class);
            // The title shows Loading while the scan is held.
            assertEquals(LocaleController.getString("Loading", R.string.Loading), texts(page()).get(0));
        } finally {
            // Closing the socket ends the held connection, and the title then changes to the lists
            // title.
            silent.close();
        }
        waitFor("scanned", () -> texts(page()).get(0).equals(t("Lists.title")));
        // A fresh server is started for the tests that follow.
        server = startServer();
    }

    static void options(SharedContentsActivity contents, int position) {
        // Builds a fresh cell for position through the adapter and clicks its options button;
        // idle() lets the resulting dialog show.
        android.view.View cell = contents.listsGrid.getAdapter().getView(position, null, contents.listsGrid);
        cell.findViewById(R.id.lists_row_options).performClick();
        idle();
    }

    static java.util.List<String> items() {
        // Returns the current alert's item labels as strings, in order.
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (CharSequence c : Shadows.shadowOf(alert()).getItems()) out.add(c.toString());
        return out;
    }
}
