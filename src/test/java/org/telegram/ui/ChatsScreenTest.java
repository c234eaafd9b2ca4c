/*
 * Walks the chats list, a chat and its shared contents through the real screens set up by
 * ScreenTestBase. Messages are put into the account before launch, so the list and the chat show
 * them. Menu item 1 of a chat then opens SharedContentsActivity for that dialog, with or without
 * admin rights depending on the chat.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.draderen.loopy.parser.TProCommand;
import com.draderen.loopy.ui.SharedContentsActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;

public class ChatsScreenTest extends ScreenTestBase {

    @Test
    public void chatsListOpensAChatWithReadableCommandsAndItsSharedContents() throws Exception {
        // The command arrives in Home from Ben; the chat shows it as the localized refresh
        // request, with %USER% replaced by the sender's name.
        MessagesController.getInstance().receiveMessage(HOME, (int) BEN, new TProCommand(1, 0, new JSONObject()).toMessageText());
        launch();
        assertEquals(Arrays.asList("Loopy", "Home", "Ben Okafor (1)", "Book club", "Chen Wei"), texts(page()));

        ChatActivity chat = openChat("Home");
        assertSame(chat, ChatActivity.getInstance());
        String refresh = LocaleController.getString("Loopy.parser.ActionRequestRefresh", 0).replace("%USER%", "Ben Okafor");
        assertEquals(Arrays.asList("Home", "Who buys bread tomorrow?", refresh), texts(page()));

        menu(1);
        SharedContentsActivity contents = top(SharedContentsActivity.class);
        // The contents are tied to Home's dialog id, have no migrated dialog and are opened with
        // admin rights.
        assertEquals(HOME, contents.getDialogId());
        assertEquals(0, contents.getMigratedDialogId());
        assertTrue(contents.asAdmin());
    }

    @Test
    public void hiddenCommandsTakeNoRowDocumentsShowTheirNameAndBackClosesTheChat() throws Exception {
        // Built with the four-argument constructor, this command is one that takes no row: Ben's
        // chat shows only its text message and the document's file name.
        MessagesController.getInstance().receiveMessage(BEN, (int) BEN, new TProCommand(1, 0, 0, new JSONObject()).toMessageText());
        MessagesController.getInstance().sendDocument("/sdcard/plan.pdf", BEN);
        launch();
        openChat("Ben");
        assertEquals(Arrays.asList("Ben Okafor", "See you at six.", "plan.pdf"), texts(page()));
        // the member of a group who isn't admin opens its contents as a member
        back();
        assertNull(ChatActivity.getInstance());
        openChat("Book club");
        menu(1);
        assertFalse(top(SharedContentsActivity.class).asAdmin());
        // a chat the account doesn't know can't be opened
        Bundle args = new Bundle();
        args.putInt("chat_id", 9999);
        // Chat id 9999 is not one the account has, so both the check and presentFragment refuse it
        // and nothing is pushed.
        assertFalse(MessagesController.checkCanOpenChat(args, top()));
        assertFalse(top().presentFragment(new ChatActivity(args)));
    }
}
