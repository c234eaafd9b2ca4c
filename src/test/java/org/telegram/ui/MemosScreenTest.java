/*
 * Exercises memos in a chat's shared contents through the screens: creating, rejecting over-limit
 * text, editing with a version conflict, deleting and restoring, viewing details and adding a chat
 * message to a memo. Each test opens Home's contents and switches the drop-down to memos. It then
 * taps action-bar items by tag, waiting after each step, because saving goes through the engine's
 * thread and the local shared-content server before the list updates. Memos are read back both
 * from screen rows and from SharedMail.v2_getAllMergedSharedMail; in these one-memo tests its
 * first entry is the memo just saved.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.ui.SharedMailDetailsFragment;
import com.draderen.loopy.ui.SharedMailsListFragment;
import com.draderen.loopy.ui.SharedContentsActivity;
import com.draderen.loopy.ui.SharedMailEditorFragment;
import com.draderen.telegrampro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;

public class MemosScreenTest extends ScreenTestBase {

    /**
     * Set by openMemos and compared with top() to tell that an editor or details screen has closed
     * back to the contents screen.
     */
    SharedContentsActivity contents;

    /**
     * Taps the parent of the lists title to open the drop-down, picks its entry tagged 1 and waits
     * for the memos title, which find asserts is shown.
     */
    void openMemos(String chat) throws Exception {
        contents = openContents(chat);
        tap((View) find(t("Lists.title")).getParent());
        tap(popup().findViewWithTag(1));
        find(t("Email_contact.title_topbar"));
    }

    /** New memo, typed, saved: back on the memos list with one memo more. */
    void newMemo(String subject, String body) throws Exception {
        // The count taken before saving is what the wait compares against: the save counts as done
        // only once the contents screen is on top again with one more row.
        int count = contents.memosList.getAdapter().getCount();
        // Tag 20 on the contents screen opens a new memo's editor; tag 1 in the editor saves.
        menu(20);
        top(SharedMailEditorFragment.class);
        ((EditText) page().findViewById(R.id.subject)).setText(subject);
        ((EditText) page().findViewById(R.id.body)).setText(body);
        menu(1);
        waitFor("saved", () -> top() == contents && contents.memosList.getAdapter().getCount() == count + 1);
    }

    @Test
    public void theDropDownSwitchesToMemosAndANewMemoShowsInTheList() throws Exception {
        openMemos("Home");
        assertEquals(View.VISIBLE, contents.memosList.getVisibility());
        assertEquals(t("Email_contact.emailsEmpty"), ((android.widget.TextView) page().findViewById(R.id.noItems)).getText().toString());
        newMemo("Plan", "Meet at six");
        // The first save gives version 1, shown as the subject with "(v.1)", then the author and
        // the creation date. content_creation_date is in seconds, hence the times 1000 for
        // TProUtils.getDate.
        SharedMail saved = SharedMail.v2_getAllMergedSharedMail(HOME).get(0);
        assertEquals(Arrays.asList("Plan (v.1)", "Ana Ribeiro", TProUtils.getDate(saved.content_creation_date * 1000L)),
                row(contents.memosList, 0));
        assertEquals(View.GONE, page().findViewById(R.id.noItems).getVisibility());

        // the plain memos list, neither trash nor history, shows it too
        top().presentFragment(SharedMailsListFragment.newInstance(true, HOME, null, false, false));
        SharedMailsListFragment plain = top(SharedMailsListFragment.class);
        assertEquals("Plan (v.1)", row(plain.memosList, 0).get(0));
    }

    @Test
    public void overLimitTextsAlertAndSendNothingAndBackAsksBeforeDiscarding() throws Exception {
        openMemos("Home");
        int sent = messages(HOME).size();
        menu(20);
        top(SharedMailEditorFragment.class);
        EditText subject = (EditText) page().findViewById(R.id.subject);
        EditText body = (EditText) page().findViewById(R.id.body);
        // One character over the subject limit, e.g. a limit of 100 gives 101 's'. A new char
        // array is all '\0', so replace fills every position.
        subject.setText(new String(new char[TProMessagesController.getLimitEmailSubjectChars() + 1]).replace('\0', 's'));
        menu(1);
        // The alert shows the shipped message with #LIMIT_CHARS# replaced by the limit itself.
        assertEquals(t("Email_contact.subject_exceeded_limit").replace("#LIMIT_CHARS#", "" + TProMessagesController.getLimitEmailSubjectChars()),
                Shadows.shadowOf(alert()).getMessage().toString());
        subject.setText("Plan");
        body.setText(new String(new char[TProMessagesController.getLimitEmailTextChars() + 1]).replace('\0', 'b'));
        menu(1);
        assertEquals(t("Email_contact.body_exceeded_limit").replace("#LIMIT_CHARS#", "" + TProMessagesController.getLimitEmailTextChars()),
                Shadows.shadowOf(alert()).getMessage().toString());
        // Gives the engine time to send; the chat's message count must not change, since neither
        // over-limit save went out.
        settle();
        assertEquals(sent, messages(HOME).size());

        back();
        assertEquals(t("Email_contact.discard_message"), Shadows.shadowOf(alert()).getMessage().toString());
        // The negative button keeps the editor open; only the positive one discards and returns to
        // the contents, where nothing was saved.
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertTrue(top() instanceof SharedMailEditorFragment);
        back();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top(SharedContentsActivity.class) == contents);
        assertEquals(0, contents.memosList.getAdapter().getCount());
    }

    /** Taps memo position of the memos list: its details. */
    SharedMailDetailsFragment details(int position) throws Exception {
        // Uses the contents field, so openMemos must have run first.
        tapRow(contents.memosList, position);
        return top(SharedMailDetailsFragment.class);
    }

    @Test
    public void anotherMembersMemoLeavesOpenTheEditorWhoseSaveFailed() throws Exception {
        openMemos("Home");
        menu(20);
        top(SharedMailEditorFragment.class);
        ((EditText) page().findViewById(R.id.subject)).setText("Plan");
        // With the server stopped the save fails and the editor stays open; the test waits out its
        // loader before restarting the server on the same port.
        server.stop();
        menu(1);
        loaded();
        server = startServer();
        // Ben's memo is uploaded directly and announced by a shared-content link message. Once it
        // is merged, the editor must still be on top with its unsaved subject intact.
        SharedMail trip = new SharedMail(HOME, "Trip", "Sunday", (int) BEN);
        trip.content_version = 1;
        LPSharedContentAPI.getInstance().uploadMail(trip);
        MessagesController.getInstance().receiveMessage(HOME, (int) BEN, "https://shared.example/sharedContent/mail/"
                + trip.chat_id + "/" + trip.content_id + "/1?e=513&n=Trip&b=Sunday");
        waitFor("Ben's memo", () -> SharedMail.v2_getAllMergedSharedMail(HOME).size() == 1);
        settle();
        assertTrue(top() instanceof SharedMailEditorFragment);
        assertEquals("Plan", ((EditText) page().findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void detailsShowTheMemoATagOpensItsMediaAndPdfSendsTheBody() throws Exception {
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "menu.txt");
        Files.write(doc.toPath(), "soup".getBytes());
        // The document's message id goes into the memo body as a FILEID tag, which the details
        // screen turns into exactly one clickable span.
        int docId = MessagesController.getInstance().sendDocument(doc.getPath(), HOME).id;
        openMemos("Home");
        newMemo("Dinner", "Menu: [FILEID-" + docId + "]");
        details(0);
        SharedMail saved = SharedMail.v2_getAllMergedSharedMail(HOME).get(0);
        assertEquals(Arrays.asList("Ana Ribeiro", TProUtils.getDate(saved.content_creation_date * 1000L), "Dinner (v.1)", "Menu: [FILEID-" + docId + "]"),
                texts(page()));

        TextView body = (TextView) page().findViewById(R.id.body);
        ClickableSpan[] tags = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
        assertEquals(1, tags.length);
        // Clicking the span starts a view intent for the cached file's own path, typed text/plain.
        tags[0].onClick(body);
        Intent view = Shadows.shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(doc.getPath(), view.getData().getPath());
        assertEquals("text/plain", view.getType());

        // Tag 4 sends the memo to the chat as a PDF. The file at its attachPath must start with
        // the PDF header and hold the body text; it is read as ISO-8859-1 so that each byte maps
        // to one char.
        menu(4);
        waitFor("pdf sent", () -> lastMessage(HOME).endsWith(".pdf"));
        ArrayList<TLRPC.Message> all = messages(HOME);
        byte[] pdf = Files.readAllBytes(new File(all.get(all.size() - 1).attachPath).toPath());
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF"));
        assertTrue(new String(pdf, "ISO-8859-1").contains("Menu: [FILEID-" + docId + "]"));
    }

    @Test
    public void editSavesVersionTwoAskingFirstWhenANewerExistsAndHistoryListsTheVersions() throws Exception {
        openMemos("Home");
        newMemo("Plan", "Meet at six");
        details(0);
        menu(2);
        top(SharedMailEditorFragment.class);
        ((EditText) page().findViewById(R.id.body)).setText("Meet at seven");
        menu(1);
        waitFor("v2", () -> top() == contents && row(contents.memosList, 0).get(0).equals("Plan (v.2)"));
        settle(); // the lists screen's reload on resume

        // another device saves version 3 while this editor holds version 2
        details(0);
        // The editor is opened on version 2 before the other update arrives, so its later save
        // finds a newer version.
        menu(2);
        top(SharedMailEditorFragment.class);
        SharedMail latest = SharedMail.v2_getAllMergedSharedMail(HOME).get(0);
        SharedMail other = new SharedMail();
        other.copyFieldsFrom(latest);
        other.mail_body = "Meet at eight";
        // Sends a changed copy as an update through the chat, as another device would; the merged
        // memo then reaches version 3.
        TProMessagesController.Instance.sendContentUpdateByChatMessage(HOME, 514, latest, other, null, null);
        waitFor("v3", () -> SharedMail.v2_getAllMergedSharedMail(HOME).get(0).content_version == 3);
        ((EditText) page().findViewById(R.id.body)).setText("Meet at nine");
        menu(1);
        assertEquals(t("Email_contact.overrideMemoVersion"), Shadows.shadowOf(alert()).getMessage().toString());
        // Confirming the override saves over version 3, giving version 4.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("v4", () -> top() == contents && row(contents.memosList, 0).get(0).equals("Plan (v.4)"));

        details(0);
        menu(3);
        SharedMailsListFragment history = top(SharedMailsListFragment.class);
        // History lists every version. The order is not relied on, only that all four are present
        // and that version 1 still holds the first body.
        waitFor("versions", () -> history.memosList.getAdapter().getCount() == 4);
        ArrayList<String> versions = new ArrayList<>();
        for (int i = 0; i < 4; i++) versions.add(row(history.memosList, i).get(0));
        assertTrue(versions.containsAll(Arrays.asList("Plan (v.1)", "Plan (v.2)", "Plan (v.3)", "Plan (v.4)")));
        tapRow(history.memosList, versions.indexOf("Plan (v.1)"));
        top(SharedMailDetailsFragment.class);
        assertEquals("Meet at six", ((TextView) page().findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void deleteAsksThenTrashesItAndTheTrashRestoresIt() throws Exception {
        openMemos("Home");
        newMemo("Plan", "Meet at six");
        details(0);
        // In details, tag 1 deletes. The trashed memo shows as version 2, and the contents screen
        // gains a "(1)" entry that leads to the trash.
        menu(1);
        assertEquals(t("Email_contact.confirm_delete_email"), Shadows.shadowOf(alert()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("trashed", () -> top() == contents && contents.memosList.getAdapter().getCount() == 0);
        tap("(1)");
        SharedMailsListFragment trash = top(SharedMailsListFragment.class);
        assertEquals("Plan (v.2)", row(trash.memosList, 0).get(0));
        tapRow(trash.memosList, 0);
        top(SharedMailDetailsFragment.class);
        // Tag 5 restores from the trash, raising the version to 3 and removing the "(1)" entry.
        menu(5);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("restored", () -> top() == contents && contents.memosList.getAdapter().getCount() == 1);
        assertEquals("Plan (v.3)", row(contents.memosList, 0).get(0));
        assertFalse(texts(page()).contains("(1)"));
    }

    @Test
    public void aLongPressedChatMessageGoesIntoAChosenMemo() throws Exception {
        openMemos("Home");
        newMemo("Shopping", "Milk");
        // Going back from the contents returns to Home's chat, whose first message is the one
        // long-pressed.
        launch.onBackPressed();
        ChatActivity chat = top(ChatActivity.class);
        ListView messagesList = (ListView) chat.getFragmentView();
        messagesList.getOnItemLongClickListener().onItemLongClick(messagesList, null, 0, 0);
        // The first item of the message menu leads to choosing a memo. Picking Shopping opens its
        // editor with the message appended after a blank line.
        Shadows.shadowOf(alert()).clickOnItem(0);
        idle();
        SharedContentsActivity choose = top(SharedContentsActivity.class);
        loaded();
        assertEquals(t("MemoFromMessages.SelectMemo"), texts(page()).get(0));
        tapRow(choose.memosList, 0);
        top(SharedMailEditorFragment.class);
        assertEquals("Milk\n\nWho buys bread tomorrow?", ((EditText) page().findViewById(R.id.body)).getText().toString());
    }
}
