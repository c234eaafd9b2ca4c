/*
 * Checks TProCommand on its own: turning a command into message text and parsing it back, parsing
 * the control-link form, and rendering the chat and notification texts for each event. Rendering
 * depends on who acted, so setUp registers one cached user and makes sure another is absent. That
 * gives three cases: this client, a user whose name is known and a user who is unknown. Expected
 * texts are built with t from the same locale strings the app uses, so the assertions check which
 * string is chosen and which values fill it, not the wording.
 */
package com.draderen.loopy.parser;

import static org.junit.Assert.*;

import android.util.Base64;

import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedListItemsOrdering;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class TProCommandTest {

    /**
     * Control links are built from this prefix; text that merely contains it further in is treated
     * as plain text, as one test checks.
     */
    private static final String URL = "https://shared.example/sharedContent/";
    private static final int CACHED = 987654;
    /**
     * setUp removes this id from the cache, so rendering for it falls back to the texts without a
     * name.
     */
    private static final int UNKNOWN = 987655;
    private int me;
    private String cachedName;

    @Before
    public void setUp() {
        me = UserConfig.getClientUserId();
        TLRPC.User user = new TLRPC.User();
        user.id = CACHED;
        user.first_name = "Zoë";
        user.last_name = "Ødegaard";
        // Placing the user in MessagesController's cache lets rendering find a name; tearDown
        // removes it again so other tests don't see it.
        MessagesController.getInstance().getUsers().put(CACHED, user);
        MessagesController.getInstance().getUsers().remove(UNKNOWN);
        // The expected name comes from the same formatter the app uses, so the non-ASCII name
        // compares exactly.
        cachedName = ContactsController.formatName(user.first_name, user.last_name);
    }

    @After
    public void tearDown() {
        MessagesController.getInstance().getUsers().remove(CACHED);
    }

    /** The bundle's text for key with each placeholder replaced, as the app does. */
    private static String t(String key, String... pairs) {
        String s = LocaleController.getString(key, 0);
        // pairs alternate placeholder and value, such as "%LIST%", "Shop"; an odd count would
        // index past the end and throw.
        for (int i = 0; i < pairs.length; i += 2) s = s.replace(pairs[i], pairs[i + 1]);
        return s;
    }

    private static TProCommand roundTrip(TProCommand cmd) {
        String text = cmd.toMessageText();
        assertNotNull(text);
        // A command's message text starts with a no-break space, which separates it from plain
        // text when parsing.
        assertEquals('\u00A0', text.charAt(0));
        return TProCommand.parseTProCommandFromMessageText(text);
    }

    private static String[] rendered(TProCommand cmd, int userId) {
        // Renders the command as seen when userId acted; messageTextTPro is the chat line and
        // messageTextTProNotification is the notification.
        cmd.updateTProCommandMessage(userId, 0);
        return new String[]{cmd.messageTextTPro.toString(), cmd.messageTextTProNotification.toString()};
    }

    private static TProCommand url(String rest) {
        return TProCommand.parseTProCommandFromMessageText(URL + rest);
    }

    @Test
    public void messageTextAndParsingAreInversesForSevenAndSixFields() throws Exception {
        SharedList list = new SharedList(-5, "Compras ñandú 日本");
        JSONObject payload = new JSONObject().put("f", list.toJSON(false));
        // The form with a content id comes back with every field equal, old set and the payload's
        // non-ASCII list name intact.
        TProCommand back = roundTrip(new TProCommand(TProCommand.sharedList_listCreated, 12, 2, list.content_id, 1, payload));
        assertEquals(Arrays.asList(33, 12L, 2, list.content_id, 1, true),
                Arrays.asList(back.eventType, back.dbVersion, back.retryCountCommand, back.contentId, back.showCommand, back.old));
        assertEquals(payload.toString(), back.jsonCommand.toString());
        assertEquals("Compras ñandú 日本", back.jsonCommand.getJSONObject("f").getString("n"));

        JSONObject index = new JSONObject().put("c", new JSONObject().put(list.content_id, list.toJSONIndex()));
        // The form without a content id parses back with contentId null.
        TProCommand refresh = roundTrip(new TProCommand(TProCommand.allContentRefresh, 3, 1, 0, index));
        assertEquals(Arrays.asList(0, 3L, 1, 0, null), Arrays.asList(refresh.eventType, refresh.dbVersion, refresh.retryCountCommand, refresh.showCommand, refresh.contentId));
        assertEquals(index.toString(), refresh.jsonCommand.toString());
        // A null payload parses back as an empty JSON object.
        TProCommand request = roundTrip(new TProCommand(TProCommand.requestAllContentRefresh, 0, null));
        assertEquals(1, request.eventType);
        assertEquals("{}", request.jsonCommand.toString());
    }

    @Test
    public void brokenCommandsGiveProcessErrorAndPlainTextGivesNull() throws Exception {
        String text = new TProCommand(TProCommand.sharedList_listDeleted, 1, 0, "abcd1234", 1, new JSONObject().put("c", new JSONObject())).toMessageText();
        // The Base64 block sits between the second no-break space and the trailing one. Flipping
        // bits in its last decoded byte and re-encoding keeps the framing but spoils the content,
        // which must give processError rather than null.
        int start = text.indexOf('\u00A0', 1) + 1;
        byte[] raw = Base64.decode(text.substring(start, text.length() - 1), Base64.DEFAULT);
        raw[raw.length - 1] ^= 0x5A;
        String changed = text.substring(0, start) + Base64.encodeToString(raw, Base64.DEFAULT) + "\u00A0";
        TProCommand bad = TProCommand.parseTProCommandFromMessageText(changed);
        assertNotNull(bad);
        assertEquals(TProCommand.processError, bad.eventType);
        // A leading no-break space without a block still counts as a command, only a broken one.
        assertEquals(TProCommand.processError, TProCommand.parseTProCommandFromMessageText("\u00A0 no block").eventType);

        // Text that doesn't start as a command, empty text and null each give null.
        assertNull(TProCommand.parseTProCommandFromMessageText("See you at 8 https://shared.example/sharedContent/x"));
        assertNull(TProCommand.parseTProCommandFromMessageText(""));
        assertNull(TProCommand.parseTProCommandFromMessageText(null));
    }

    @Test
    public void aControlUrlGivesItsEventContentIdAndParams() {
        // The path is type/chat/contentId/version, and query values are percent-decoded. Text
        // after the first space is a caption, not part of the last value. A link parses as a
        // new-form command with showCommand 1.
        TProCommand cmd = url("list/chat_1_2/Lx9fK2aB/4?e=35&n=Caf%C3%A9%20nuevo&on=Old%20%26%20name caption text");
        assertEquals(Arrays.asList(35, "Lx9fK2aB", false, 1), Arrays.asList(cmd.eventType, cmd.contentId, cmd.old, cmd.showCommand));
        assertEquals("Café nuevo", cmd.params.get("n"));
        assertEquals("Old & name", cmd.params.get("on"));
        // A non-numeric e gives processError, and a link without the version segment gives an
        // empty content id.
        assertEquals(TProCommand.processError, url("mail/c/m1/2?e=x").eventType);
        assertEquals("", url("mail/c/m1?e=513").contentId);
    }

    @Test
    public void legacyCommandTextsForClientCachedAndUnknownUsers() throws Exception {
        TProCommand cmd = new TProCommand(TProCommand.sharedList_listCreated, 1, 0, "abcd1234", 1,
                new JSONObject().put("f", new SharedList(-5, "Groceries").toJSON(false)));
        String you = t("Loopy.parser.ActionYouCreateList", "%LIST%", "Groceries");
        String notif = t("Loopy.parser.ActionCreateListNotification", "%LIST%", "Groceries");
        // This client gets the You text, while the notification for the same event names no user.
        assertArrayEquals(new String[]{you, notif}, rendered(cmd, me));
        assertArrayEquals(new String[]{t("Loopy.parser.ActionCreateList", "%USER%", cachedName, "%LIST%", "Groceries"), notif}, rendered(cmd, CACHED));
        // A user missing from the cache gets the notification text in both slots.
        assertArrayEquals(new String[]{notif, notif}, rendered(cmd, UNKNOWN));
        assertTrue(you.contains("Groceries") && !you.contains("%"));
        // showCommand 0 hides the command, leaving both texts empty.
        cmd.showCommand = 0;
        assertArrayEquals(new String[]{"", ""}, rendered(cmd, CACHED));

        // 38: %ITEM% gets the old item name, %ITEM2% the new one, %LIST% the list ("ln").
        SharedListItem item = new SharedListItem("Oat milk", 0, 0, new SharedList(-5, "Shop"));
        // The legacy item payload is the item's JSON plus ln, the list name, and on, the old item
        // name.
        JSONObject c = item.toJSON().put("ln", "Shop").put("on", "Milk");
        TProCommand renamed = new TProCommand(TProCommand.sharedList_listItemUpdatedName, 1, 0, item.item_id, 1, new JSONObject().put("c", c));
        String[] pairs = {"%ITEM%", "Milk", "%ITEM2%", "Oat milk", "%LIST%", "Shop"};
        assertArrayEquals(new String[]{t("Loopy.parser.ActionUpdateItemList", "%USER%", cachedName, "%ITEM%", "Milk", "%ITEM2%", "Oat milk", "%LIST%", "Shop"),
                t("Loopy.parser.ActionUpdateItemListNotification", pairs)}, rendered(renamed, CACHED));
        assertEquals(t("Loopy.parser.ActionYouUpdateItemList", pairs), rendered(renamed, me)[0]);
    }

    @Test
    public void controlUrlTextsForClientCachedAndUnknownUsers() {
        // The link form of the same rename uses n for the list, in for the new item name and oin
        // for the old one, and renders the same texts as the legacy form.
        TProCommand cmd = url("list/c/L1/3?e=38&n=Shop&in=Oat%20milk&oin=Milk");
        String[] pairs = {"%ITEM%", "Milk", "%ITEM2%", "Oat milk", "%LIST%", "Shop"};
        String notif = t("Loopy.parser.ActionUpdateItemListNotification", pairs);
        assertArrayEquals(new String[]{t("Loopy.parser.ActionYouUpdateItemList", pairs), notif}, rendered(cmd, me));
        assertArrayEquals(new String[]{t("Loopy.parser.ActionUpdateItemList", "%USER%", cachedName, "%ITEM%", "Milk", "%ITEM2%", "Oat milk", "%LIST%", "Shop"), notif},
                rendered(cmd, CACHED));
        assertArrayEquals(new String[]{notif, notif}, rendered(cmd, UNKNOWN));
        cmd.showCommand = 0;
        assertArrayEquals(new String[]{"", ""}, rendered(cmd, me));

        TProCommand renamedList = url("list/c/L1/4?e=35&n=New&on=Old");
        // In a list rename, on fills %LIST% and n fills %LIST2%.
        assertEquals(t("Loopy.parser.ActionUpdateListNotification", "%LIST%", "Old", "%LIST2%", "New"), rendered(renamedList, UNKNOWN)[0]);
    }

    @Test
    public void mailTextsAreCutOnlyInTheLegacyFormAndTrashFollowsDl() throws Exception {
        StringBuilder longBody = new StringBuilder("Line one\n\n   ");
        while (longBody.length() < 200) longBody.append("word ");
        String body = longBody.toString();
        // Legacy texts keep the first 125 characters, turn newlines into spaces, squeeze
        // whitespace runs to one space and add "..."; the 200-character body here gets cut.
        String shown = body.substring(0, 125).replace("\n", " ").replaceAll("\\s+", " ") + "...";
        TProCommand legacy = new TProCommand(TProCommand.sharedMail_mailCreated, 1, 0, "m1", 1,
                new JSONObject().put("f", new JSONObject().put("n", "Hi").put("b", body)));
        assertEquals(t("Loopy.parser.ActionYouCreateMail", "%SUBJECT%", "Hi", "%BODY%", shown), rendered(legacy, me)[0]);

        // The link form passes the body through uncut and only squeezes whitespace.
        TProCommand v2 = url("mail/c/m1/2?e=514&n=Hi&b=" + android.net.Uri.encode(body));
        assertEquals(t("Loopy.parser.ActionEditMailNotification", "%SUBJECT%", "Hi", "%BODY%", body.replaceAll("\\s+", " ")), rendered(v2, UNKNOWN)[1]);

        String[] mail = {"%SUBJECT%", "S", "%BODY%", "B"};
        // Event 515 reads dl: 1 gives the deleted text and 2 gives the restored one.
        assertEquals(t("Loopy.parser.ActionUserDeletedMail", "%USER%", cachedName, "%SUBJECT%", "S", "%BODY%", "B"), rendered(url("mail/c/m1/3?e=515&n=S&b=B&dl=1"), CACHED)[0]);
        assertEquals(t("Loopy.parser.ActionYouRestoreMail", mail), rendered(url("mail/c/m1/3?e=515&n=S&b=B&dl=2"), me)[0]);
        // The legacy trash event also takes dl from its payload, and 1 renders the You-deleted
        // texts.
        TProCommand trashed = new TProCommand(TProCommand.sharedMail_mailSentToTrash, 1, 0, "m1", 1,
                new JSONObject().put("c", new JSONObject().put("n", "S").put("b", "B").put("dl", 1)));
        assertArrayEquals(new String[]{t("Loopy.parser.ActionYouDeleteMail", mail), t("Loopy.parser.ActionDeletedMailNotification", mail)}, rendered(trashed, me));
    }

    @Test
    public void strokeMarkAndReorderTextsFollowTheirFlags() throws Exception {
        String[] pairs = {"%USER%", cachedName, "%ITEM%", "Milk", "%LIST%", "Shop"};
        // For event 39, s=3 renders as checked and s=2 as unchecked; for event 43, s=1 renders as
        // unmarked.
        assertEquals(t("Loopy.parser.ActionUpdateCheckItemList", pairs), rendered(url("list/c/L1/2?e=39&n=Shop&in=Milk&s=3"), CACHED)[0]);
        assertEquals(t("Loopy.parser.ActionUpdateUncheckItemList", pairs), rendered(url("list/c/L1/2?e=39&n=Shop&in=Milk&s=2"), CACHED)[0]);
        assertEquals(t("Loopy.parser.ActionYouUpdateUncheckItemList", pairs), rendered(url("list/c/L1/2?e=39&n=Shop&in=Milk&s=2"), me)[0]);
        assertEquals(t("Loopy.parser.ActionYouUpdateUnmarkItemList", pairs), rendered(url("list/c/L1/2?e=43&n=Shop&in=Milk&s=1"), me)[0]);
        // The legacy mark event reads s from its payload, and 2 renders as marked.
        TProCommand marked = new TProCommand(TProCommand.sharedList_listItemUpdatedMark, 1, 0, "i1", 1,
                new JSONObject().put("c", new JSONObject().put("n", "Milk").put("ln", "Shop").put("s", 2)));
        assertArrayEquals(new String[]{t("Loopy.parser.ActionUpdateMarkItemList", pairs), t("Loopy.parser.ActionUpdateMarkItemListNotif", pairs)}, rendered(marked, CACHED));
        SharedList list = new SharedList(-5, "Shop");
        // The reorder payload is a SharedListItemsOrdering, and only the user and the list name
        // appear in the text.
        JSONObject order = new SharedListItemsOrdering("Shop", Arrays.asList(new SharedListItem("Milk", 0, 0, list))).toJSON();
        TProCommand reordered = new TProCommand(TProCommand.sharedList_listItemsReordered, 1, 0, list.content_id, 1, new JSONObject().put("c", order));
        assertEquals(t("Loopy.parser.ActionReorderedList", "%USER%", cachedName, "%LIST%", "Shop"), rendered(reordered, CACHED)[0]);
    }

    @Test
    public void unknownEventsShowTheParseErrorAndBrokenPayloadsTheFallback() throws Exception {
        TProCommand unknown = new TProCommand(TProCommand.processError, 0, null);
        // processError renders the parse-error texts, with the user's name when the user is
        // cached.
        assertArrayEquals(new String[]{t("Loopy.parser.ActionYouParseError"), t("Loopy.parser.ActionParseError")}, rendered(unknown, me));
        assertEquals(t("Loopy.parser.ActionUserParseError", "%USER%", cachedName), rendered(unknown, CACHED)[0]);
        // Event 41 in link form also gets the parse-error notification.
        assertEquals(t("Loopy.parser.ActionParseError"), rendered(url("list/c/L1/1?e=41"), CACHED)[1]);

        // 33 keeps its list under "f": a payload without it renders the fallback text.
        TProCommand broken = new TProCommand(TProCommand.sharedList_listCreated, 1, 0, "abcd1234", 1, new JSONObject().put("c", new JSONObject()));
        // The fallback leaves %USER2% empty and fills %USER% with the actor's name, which is empty
        // for an unknown user.
        String fallback = t("Loopy.parser.ActionDidChangeList", "%USER2%", "", "%USER%", cachedName);
        assertArrayEquals(new String[]{fallback, fallback}, rendered(broken, CACHED));
        assertEquals(t("Loopy.parser.ActionDidChangeList", "%USER2%", "", "%USER%", ""), rendered(broken, UNKNOWN)[0]);
    }

    @Test
    public void pushToChatTextsAreNeutral() throws Exception {
        TProCommand deleted = url("list/c/L1/5?e=34&n=Shop");
        // showCommand 0 does not suppress the push-to-chat text.
        deleted.showCommand = 0;
        deleted.updateTProCommandMessagePushToChat();
        assertEquals(t("Loopy.parser.ActionDeleteListNotification", "%LIST%", "Shop"), deleted.messageTextTProPushToChat.toString());

        TProCommand request = new TProCommand(TProCommand.requestAllContentRefresh, 0, null);
        request.updateTProCommandMessagePushToChat();
        assertEquals(t("Loopy.parser.ActionRequestRefreshNotification"), request.messageTextTProPushToChat.toString());

        TProCommand refresh = new TProCommand(TProCommand.sharedList_listRefresh, 1, 0, "L1", 1,
                new JSONObject().put("f", new SharedList(-5, "Shop").toJSON(false)));
        refresh.updateTProCommandMessagePushToChat();
        // A list refresh puts the list name into %USER2%.
        assertEquals(t("Loopy.parser.ActionListRefreshNotif", "%USER2%", "Shop"), refresh.messageTextTProPushToChat.toString());

        // A mark event is told as a mark (s=2: marked, not checked off), in both forms.
        String[] pairs = {"%ITEM%", "Milk", "%LIST%", "Shop"};
        TProCommand marked = url("list/c/L1/6?e=43&n=Shop&in=Milk&s=2");
        marked.updateTProCommandMessagePushToChat();
        assertEquals(t("Loopy.parser.ActionUpdateMarkItemListNotif", pairs), marked.messageTextTProPushToChat.toString());
        TProCommand unmarked = new TProCommand(TProCommand.sharedList_listItemUpdatedMark, 1, 0, "i1", 1,
                new JSONObject().put("c", new JSONObject().put("n", "Milk").put("ln", "Shop").put("s", 1)));
        unmarked.updateTProCommandMessagePushToChat();
        assertEquals(t("Loopy.parser.ActionUpdateUnmarkItemListNotif", pairs), unmarked.messageTextTProPushToChat.toString());

        TProCommand unknown = url("list/c/L1/1?e=1");
        unknown.updateTProCommandMessagePushToChat();
        // Event 1 in link form gets the parse-error text, although the legacy request with the
        // same number has its own text above.
        assertEquals(t("Loopy.parser.ActionParseError"), unknown.messageTextTProPushToChat.toString());

        TLRPC.User current = UserConfig.getCurrentUser();
        // A delete payload without its content gives the fallback, filled with the current user's
        // name from UserConfig.
        TProCommand broken = new TProCommand(TProCommand.sharedList_listDeleted, 1, 0, "L1", 1, new JSONObject());
        broken.updateTProCommandMessagePushToChat();
        assertEquals(t("Loopy.parser.ActionDidChangeList", "%USER2%", "", "%USER%", ContactsController.formatName(current.first_name, current.last_name)),
                broken.messageTextTProPushToChat.toString());
    }
}
