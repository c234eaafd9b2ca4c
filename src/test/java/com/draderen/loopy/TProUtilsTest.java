/*
 * Exercises the static helpers of TProUtils under Robolectric: chat id conversion seen from both
 * members of a private chat, moving legacy and V2 shared content between dialogs, building a paged
 * PDF from text, date formatting, filename cleaning and random ids. The conversion test switches
 * the signed-in user by reflection on the messages controller, and the After hook resets that
 * controller so later tests see the default account. Migration tests write through the model save
 * methods and read back through their static lookups.
 */
package com.draderen.loopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.objects.SharedMailDeleteStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TProUtilsTest {

    @After
    public void restoreAccount() {
        // Runs after every test, including those that call signInAs, so a changed client user id
        // never leaks into the next test.
        MessagesController.getInstance().reset();
    }

    /** Signs another member of the account data in, as that member's device would be. */
    private static void signInAs(int userId) throws Exception {
        // The field is private, so reflection with setAccessible is how the test switches the
        // current user id without a login.
        Field f = MessagesController.class.getDeclaredField("clientUserId");
        f.setAccessible(true);
        f.setInt(MessagesController.getInstance(), userId);
    }

    @Test
    public void chatIdConversionsAreInverseAndShared() throws Exception {
        // Captured before signInAs changes the user, so the second half can convert this id from
        // the other member's side.
        int me = UserConfig.getClientUserId();
        int other = 100002;
        // A user id (100002) and a negative group id (-7001) must each round-trip through the chat
        // id string unchanged.
        String privateChat = TProUtils.convertConversationIdToSharedContentChatId(other);
        assertEquals(other, TProUtils.convertSharedContentChatIdToConversationId(privateChat));
        String group = TProUtils.convertConversationIdToSharedContentChatId(-7001);
        assertEquals(-7001, TProUtils.convertSharedContentChatIdToConversationId(group));
        // Distinct dialogs give distinct chat ids, both across kinds and between neighbouring user
        // ids.
        assertNotEquals(privateChat, group);
        assertNotEquals(privateChat, TProUtils.convertConversationIdToSharedContentChatId(100003));

        // the other member's device: its dialog with me gets the same chat id, which reads back as me
        signInAs(other);
        // From the other device the dialog is keyed by my id, yet it yields the same string, so
        // both ends file shared content under one chat id; the group id does not depend on who is
        // signed in.
        assertEquals(privateChat, TProUtils.convertConversationIdToSharedContentChatId(me));
        assertEquals(me, TProUtils.convertSharedContentChatIdToConversationId(privateChat));
        assertEquals(group, TProUtils.convertConversationIdToSharedContentChatId(-7001));

        // An empty chat id does not throw; it converts to 0.
        assertEquals(0, TProUtils.convertSharedContentChatIdToConversationId(""));
    }

    @Test
    public void migrateAndPurgeMovesV1AndV2ContentToTheNewChat() {
        long oldDialog = -424201, newDialog = -424202;
        SharedList list = new SharedList(oldDialog, "Groceries");
        list.save();
        SharedMail mail = new SharedMail(oldDialog, "Plan", "Body", 100002);
        mail.save();
        // The delete status is tied to the mail by content_id, so migration must carry it to the
        // new dialog with the mail.
        SharedMailDeleteStatus status = new SharedMailDeleteStatus();
        status.dialog_id = oldDialog;
        status.content_id = mail.content_id;
        status.save();
        SharedList v2List = new SharedList(oldDialog, "Trip");
        // Setting old to false sends save down the V2 path, so each storage holds content under
        // the old dialog.
        v2List.old = false;
        v2List.save();
        SharedMail v2Mail = new SharedMail(oldDialog, "Notes", "Text", 100002);
        v2Mail.old = false;
        v2Mail.save();

        // 0 and -1 name no migrated chat: nothing moves
        TProUtils.migrateAndPurgeSharedContent(newDialog, 0);
        TProUtils.v2_migrateAndPurgeSharedContent(newDialog, -1);
        // The list still sits under the old dialog, so neither call with a 0 or -1 source moved
        // anything.
        assertNotNull(SharedList.getSharedListByDialogAndContentId(oldDialog, list.content_id));

        TProUtils.migrateAndPurgeSharedContent(newDialog, oldDialog);
        TProUtils.v2_migrateAndPurgeSharedContent(newDialog, oldDialog);

        // Content keeps its content_id across the move, so lookups by the new dialog and the
        // original id must find every record.
        assertNotNull(SharedList.getSharedListByDialogAndContentId(newDialog, list.content_id));
        assertNotNull(SharedMail.getLatestVersionSharedMail(newDialog, mail.content_id));
        assertNotNull(SharedMailDeleteStatus.getSharedMailDeleteStatus(newDialog, mail.content_id));
        assertEquals(newDialog, SharedList.v2_getSharedListByDialogAndContentId(newDialog, v2List.content_id).dialog_id);
        assertNotNull(SharedMail.v2_getSharedMail(newDialog, v2Mail.content_id));

        // Purge half: no record of any kind may remain under the old dialog.
        assertTrue(SharedList.getAllSharedListsForDialogId(oldDialog).isEmpty());
        assertTrue(SharedMail.getAllSharedMailsForDialogId(oldDialog).isEmpty());
        assertNull(SharedMailDeleteStatus.getSharedMailDeleteStatus(oldDialog, mail.content_id));
        assertNull(SharedList.v2_getSharedListByDialogAndContentId(oldDialog, v2List.content_id));
        assertNull(SharedMail.v2_getSharedMail(oldDialog, v2Mail.content_id));
    }

    @Test
    public void createPdfFromTextWritesAPdfHoldingTheText() throws Exception {
        StringBuilder text = new StringBuilder("Buy milk (2 bottles)\n");
        for (int i = 0; i < 80; i++) {
            text.append("line ").append(i).append('\n');
        }
        File pdf = TProUtils.createPdfFromText(text.toString(), "Memo_(v1)");

        assertEquals("Memo_(v1).pdf", pdf.getName());
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets, which the
        // xref checks below rely on.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-1.4"));
        assertTrue(content.trim().endsWith("%%EOF"));
        // Parentheses inside a PDF string literal are escaped with a backslash; the Java literal
        // doubles each backslash, so the file holds \( and \).
        assertTrue(content.contains("(Buy milk \\(2 bottles\\)) Tj"));
        assertTrue(content.contains("(line 79) Tj"));
        // 82 lines do not fit one page
        assertTrue(content.contains("/Count 2"));
        // the cross-reference table points at the objects
        int xref = Integer.parseInt(content.substring(content.indexOf("startxref") + 10).trim().split("\\s")[0]);
        // The number after startxref is the byte offset of the cross-reference table, so "xref"
        // must begin exactly there.
        assertTrue(content.startsWith("xref", xref));
        // Split by lines the table gives "xref", the subsection header, the free entry for object
        // 0, then object 1's entry, whose first ten digits are its byte offset.
        int first = Integer.parseInt(content.substring(xref).split("\n")[3].substring(0, 10));
        assertTrue(content.startsWith("1 0 obj", first));
    }

    @Test
    public void dateFilenameAndIds() {
        // Default locale and zone are process wide, so they are saved and restored in finally to
        // leave other tests' formatting unchanged.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // Epoch second 1700000000 in milliseconds, formatted in UTC with US month names as
            // day, short month, year and 24-hour time.
            assertEquals("14 Nov 2023, 22:13", TProUtils.getDate(1700000000L * 1000));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }

        // Slash, colon, asterisk and question mark each become one underscore, so "*?" gives two;
        // letters, digits, underscores and parentheses stay.
        assertEquals("a_b_c__d_(v2)", TProUtils.sanitizeFilename("a/b:c*?d_(v2)"));
        assertEquals("Q1_plan_(v3)", TProUtils.sanitizeFilename("Q1_plan_(v3)"));

        Set<String> ids = new HashSet<>();
        // Each of 2000 ids must be eight ASCII letters or digits, and the set size proves none
        // repeats in this run.
        for (int i = 0; i < 2000; i++) {
            String id = TProUtils.generateRandomUniqueId();
            assertTrue(id, id.matches("[A-Za-z0-9]{8}"));
            ids.add(id);
        }
        assertEquals(2000, ids.size());
    }
}
