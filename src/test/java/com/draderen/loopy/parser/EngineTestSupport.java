package com.draderen.loopy.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draderen.loopy.database.TProDatabaseTest;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedMail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

import sharedcontent.SharedContentServer;

/**
 * The engine as the screens use it: the server replacement on the port the shipped setting names,
 * the host stand-in's account and chats, a fresh engine listened to like a screen does.
 */
public abstract class EngineTestSupport implements TProSharedListListener, TProSharedMailListener {

    static final long GROUP = -7001L;          // "Home", the shared-content chat id "g7001"
    static final long BEN_CHAT = 100002L;      // private chat with Ben
    static final int BEN = 100002;
    static final String CONTROL = TProCommand.TProCommandControlUrl;

    SharedContentServer server;
    TProMessagesController engine;
    /** {dialog, content id, event, fromMe, list or mail, failed} per callback. */
    final List<Object[]> heard = new ArrayList<>();
    private int seen = 0;

    @Before
    public void startEngine() throws Exception {
        TProDatabaseTest.resetDatabase();
        MessagesController.getInstance().reset();
        engine = TProMessagesController.Instance = new TProMessagesController();
        engine.addSharedListListener(this);
        engine.addSharedMailListener(this);
        server = startServer();
    }

    /** Waits for the port while another test run holds it. */
    static SharedContentServer startServer() {
        for (int i = 0; ; i++) {
            try {
                return SharedContentServer.start(8765);
            } catch (IllegalStateException e) {
                if (i == 600) {
                    throw e;
                }
                sleep(100);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        settle();
        if (server != null) {
            server.stop();
        }
        TProDatabaseTest.resetDatabase();
    }

    @Override
    public void sharedListUpdated(long dialogId, String contentId, int eventType, boolean fromMe, SharedList list) {
        heard.add(new Object[]{dialogId, contentId, eventType, fromMe, list, false});
    }

    @Override
    public void sharedListFailedUpdating(long dialogId, String contentId, int eventType, boolean fromMe, SharedList list) {
        heard.add(new Object[]{dialogId, contentId, eventType, fromMe, list, true});
    }

    @Override
    public void sharedMailUpdated(long dialogId, String contentId, int eventType, boolean fromMe, SharedMail mail) {
        heard.add(new Object[]{dialogId, contentId, eventType, fromMe, mail, false});
    }

    @Override
    public void sharedMailFailedUpdating(long dialogId, String contentId, int eventType, boolean fromMe, SharedMail mail) {
        heard.add(new Object[]{dialogId, contentId, eventType, fromMe, mail, true});
    }

    /** Runs posted main-thread work until cond holds, for at most about ten seconds. */
    static void await(BooleanSupplier cond) {
        for (int i = 0; i < 2000 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Lets the worker and the main thread finish whatever is under way. */
    static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next callback, which must be a success of event for dialog, told with fromMe. */
    Object[] hear(long dialog, int event, boolean fromMe) {
        await(() -> heard.size() > seen);
        Object[] h = heard.get(seen++);
        assertEquals(dialog, h[0]);
        assertEquals(event, h[2]);
        assertEquals(fromMe, h[3]);
        return h;
    }

    void assertNothingMoreHeard() {
        settle();
        assertEquals(seen, heard.size());
    }

    boolean send(long dialog, int event, Object oldContent, Object newContent) {
        return engine.sendContentUpdateByChatMessage(dialog, event, oldContent, newContent, null, "Home");
    }

    static List<TLRPC.Message> chat(long dialog) {
        return MessagesController.getInstance().getMessages(dialog);
    }

    static TLRPC.Message last(long dialog) {
        List<TLRPC.Message> messages = chat(dialog);
        return messages.get(messages.size() - 1);
    }

    static TProCommand lastCommand(long dialog) {
        return TProCommand.parseTProCommandFromMessageText(last(dialog).message);
    }

    static int me() {
        return UserConfig.getClientUserId();
    }

    /** A list in the V1 tables, as an older app version left it. */
    static SharedList legacyList(long dialog, String name, long version, String... items) {
        SharedList list = new SharedList(dialog, name);
        list.content_version = version;
        list.save();
        for (int i = 0; i < items.length; i++) {
            new SharedListItem(items[i], 0, i + 1, list).save();
        }
        return SharedList.getSharedListByDialogAndContentId(dialog, list.content_id);
    }

    /** The text of a command message that another member's device sends. */
    static String v1(int event, long version, String contentId, String key, Object payload) throws Exception {
        org.json.JSONObject json = new org.json.JSONObject();
        json.put(key, payload);
        return (contentId == null ? new TProCommand(event, version, json) : new TProCommand(event, version, 0, contentId, 1, json)).toMessageText();
    }
}
