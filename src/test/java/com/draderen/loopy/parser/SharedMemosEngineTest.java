/*
 * Drives the shared-memo engine under Robolectric in the same way as the list tests: send a
 * command, wait for its callback, then check the chat command and the stored version. The step
 * helper runs those checks for v2 memo events and returns the stored memo, which the next edit
 * copies through changed. One test follows a memo through creation, editing, trashing and
 * restoring, then reads its history back from the server. The other fills the subject and body to
 * their limits and checks that both the v2 form and the legacy form still fit in one message.
 */
package com.draderen.loopy.parser;

import static org.junit.Assert.*;

import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.objects.SharedMail;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedMemosEngineTest extends EngineTestSupport {

    private SharedMail step(int event, String id, long version) {
        hear(GROUP, event, true);
        TProCommand command = lastCommand(GROUP);
        assertFalse(command.old);
        assertEquals(event, command.eventType);
        assertEquals(id, command.contentId);
        SharedMail stored = SharedMail.v2_getSharedMail(GROUP, id);
        assertEquals(version, stored.content_version);
        return stored;
    }

    /** A changed copy, as the editor and the details screen make it. */
    private static SharedMail changed(SharedMail mail, String body, boolean deleted) {
        SharedMail next = new SharedMail();
        next.copyFieldsFrom(mail);
        next.mail_body = body;
        next.deleted = deleted;
        // Each change is attributed to this client's user.
        next.user_id = me();
        return next;
    }

    private static boolean contains(List<SharedMail> mails, String id) {
        for (SharedMail mail : mails) {
            if (mail.content_id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aMemoIsCreatedEditedTrashedAndRestoredAsV2VersionsWithItsHistory() {
        SharedMail memo = new SharedMail(GROUP, "", "", me());
        memo.mail_subject = "Plan";
        memo.mail_body = "Buy paint";
        memo.content_creation_date = 1700001000;
        // Event 513 creates the memo at version 1; event 514 then edits it to version 2.
        assertTrue(send(GROUP, 513, memo, memo));
        String id = memo.content_id;
        SharedMail stored = step(513, id, 1);
        assertEquals("Buy paint", stored.mail_body);

        send(GROUP, 514, stored, changed(stored, "Buy paint and brushes", false));
        stored = step(514, id, 2);
        assertEquals("Buy paint and brushes", stored.mail_body);

        // Event 515 with deleted set trashes the memo at version 3, moving it from the merged list
        // to the trashed one; the same event with deleted cleared restores it at version 4.
        send(GROUP, 515, stored, changed(stored, stored.mail_body, true));
        stored = step(515, id, 3);
        assertTrue(contains(SharedMail.v2_getAllTrashedMergedSharedMail(GROUP), id));
        assertFalse(contains(SharedMail.v2_getAllMergedSharedMail(GROUP), id));

        send(GROUP, 515, stored, changed(stored, stored.mail_body, false));
        step(515, id, 4);
        assertTrue(contains(SharedMail.v2_getAllMergedSharedMail(GROUP), id));

        final List<List<SharedMail>> result = new ArrayList<>();
        // The history is read from lastQueriedMemoHistory once the callback has fired; result here
        // only signals that the wait can end.
        LPSharedContentAPI.getInstance().getMemoHistoryForChatId("g7001", id, result::add, e -> fail(e.toString()));
        await(() -> !result.isEmpty());
        List<SharedMail> history = LPSharedContentAPI.getInstance().lastQueriedMemoHistory;
        // The history runs oldest first: index 0 is version 1 with the first body, index 2 is the
        // trashed version 3, and index 3 is the restore, which keeps the edited body.
        assertEquals(4, history.size());
        assertEquals("Buy paint", history.get(0).mail_body);
        assertEquals(3, history.get(2).content_version);
        assertTrue(history.get(2).deleted);
        assertEquals("Buy paint and brushes", history.get(3).mail_body);
    }

    @Test
    public void aMemoWithinTheLimitsFitsOneMessageInBothWireForms() {
        Random random = new Random(7);
        // The subject and body are as long as the app's limits allow, in characters that each take
        // three bytes in UTF-8.
        String subject = randomText(random, TProMessagesController.getLimitEmailSubjectChars());
        String body = randomText(random, TProMessagesController.getLimitEmailTextChars());

        SharedMail memo = new SharedMail(GROUP, subject, body, me());
        assertTrue(send(GROUP, 513, memo, memo));
        hear(GROUP, 513, true);

        // a conflicted legacy memo: changed at version 2 after a v2 copy was made from version 1
        SharedMail legacy = new SharedMail(GROUP, "Old", "memo", BEN);
        legacy.content_version = 2;
        legacy.save();
        SharedMail copy = new SharedMail(GROUP, "Old", "memo", BEN);
        copy.old = false;
        copy.old_content_id = legacy.content_id;
        copy.old_content_version = 1;
        copy.save();
        SharedMail current = SharedMail.getLatestVersionSharedMail(GROUP, legacy.content_id);
        SharedMail.setConflictedState(current);
        assertTrue(current.conflicted);
        SharedMail edited = changed(current, body, false);
        edited.mail_subject = subject;
        // The edit of the conflicted memo goes out in the old form and still fits one message;
        // once applied, the legacy memo moves from version 2 to 3 with the full body.
        assertTrue(send(GROUP, 514, current, edited));
        hear(GROUP, 514, true);
        assertTrue(lastCommand(GROUP).old);
        SharedMail applied = SharedMail.getLatestVersionSharedMail(GROUP, legacy.content_id);
        assertEquals(3, applied.content_version);
        assertEquals(body, applied.mail_body);
    }

    /** Characters that neither compress nor encode short. */
    private static String randomText(Random random, int length) {
        StringBuilder sb = new StringBuilder();
        // A fixed seed gives the same text on every run. Each char lies between U+4E00 and U+9DFF
        // and adds exactly one to the length, so the result is exactly length characters long.
        while (sb.length() < length) {
            sb.append((char) (0x4E00 + random.nextInt(0x5000)));
        }
        return sb.toString();
    }
}
