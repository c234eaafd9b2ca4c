package org.telegram.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.ui.SharedContentsActivity;
import com.draderen.telegrampro.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import sharedcontent.SharedContentServer;

/** The app as a user meets it: server replacement up, fresh account, database and engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    static final long HOME = -7001, BOOK_CLUB = -7002, BEN = 100002;

    SharedContentServer server;
    ActivityController<LaunchActivity> controller;
    LaunchActivity launch;

    @Before
    public void startApp() throws Exception {
        server = startServer();
        resetDatabase();
        TProMessagesController.Instance = new TProMessagesController();
        MessagesController.getInstance().reset();
        ConnectionsManager.getInstance().setConnectionState(ConnectionsManager.ConnectionStateConnected);
        idle();
    }

    @After
    public void stopApp() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) server.stop();
        resetDatabase();
    }

    /** The port the shipped setting names; another test run may hold it for a while. */
    static SharedContentServer startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return SharedContentServer.start(8765);
            } catch (IllegalStateException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    static void resetDatabase() throws Exception {
        Field f = TProDatabase.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        TProDatabase db = (TProDatabase) f.get(null);
        if (db != null) db.closeDatabase();
        f.set(null, null);
    }

    LaunchActivity launch() {
        controller = Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra("fromIntro", true)).setup();
        launch = controller.get();
        idle();
        return launch;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-thread work until cond holds (the engine works on its own thread). */
    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the engine's thread and the main thread finish what they started. */
    static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    BaseFragment top() {
        return launch.fragmentsStack.get(launch.fragmentsStack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    <T> T top(Class<T> type) throws Exception {
        waitFor(type.getSimpleName() + " on top", () -> type.isInstance(top()));
        return (T) top();
    }

    View page() {
        return (View) top().getActionBar().getParent();
    }

    /** The visible view of the top screen (action bar included) showing exactly text. */
    View find(String text) {
        ArrayList<View> out = new ArrayList<>();
        collect(page(), text, out);
        assertTrue("no view shows " + text, !out.isEmpty());
        return out.get(0);
    }

    static void collect(View v, String text, ArrayList<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add(v);
        if (text.equals(String.valueOf(v.getContentDescription()))) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    /** Every text the view shows, in view order. */
    static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    void tap(View v) {
        assertTrue(v.performClick());
        idle();
    }

    void tap(String text) {
        tap(find(text));
    }

    /** Taps the top screen's action-bar item id. */
    void menu(int id) {
        tap(top().getActionBar().findViewWithTag(id));
    }

    void back() {
        tap("Back");
    }

    /** Taps row position of a list or grid as a finger would. */
    static void tapRow(AbsListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    static void type(EditText field, String text) {
        field.setText(text);
    }

    static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** The content of the popup shown last. */
    static View popup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    /** Launches the app and opens the shared contents of the chat titled title. */
    SharedContentsActivity openContents(String title) throws Exception {
        if (launch == null) launch();
        openChat(title);
        menu(1);
        SharedContentsActivity contents = top(SharedContentsActivity.class);
        loaded();
        return contents;
    }

    /** Waits until the top screen's loader, which takes every tap while shown, is gone. */
    void loaded() throws Exception {
        waitFor("loaded", () -> page().findViewById(R.id.rlProgressBar).getVisibility() == View.GONE);
    }

    /** Types a new list's name into the lists screen and presses Enter. */
    static void createList(SharedContentsActivity contents, String name) throws Exception {
        int count = contents.listsGrid.getAdapter().getCount();
        tapRow(contents.listsGrid, 0);
        EditText field = (EditText) contents.getFragmentView().findViewById(R.id.lists_text_edit);
        type(field, name);
        enter(field);
        waitFor("list " + name, () -> contents.listsGrid.getAdapter().getCount() == count + 1);
    }

    /** What row position of a list or grid shows. */
    static ArrayList<String> row(AbsListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    static ArrayList<TLRPC.Message> messages(long dialogId) {
        return MessagesController.getInstance().getMessages(dialogId);
    }

    /** The text the chat shows for its newest message. */
    static String lastMessage(long dialogId) {
        ArrayList<TLRPC.Message> all = messages(dialogId);
        return ChatActivity.getMessageText(all.get(all.size() - 1)).toString();
    }

    /** The shipped text of "Loopy." + key. */
    static String t(String key) {
        return LocaleController.getString("Loopy." + key, 0);
    }

    /** Opens the chat titled title from the chats list. */
    ChatActivity openChat(String title) throws Exception {
        DialogsActivity dialogs = top(DialogsActivity.class);
        AbsListView list = (AbsListView) dialogs.getFragmentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().startsWith(title)) {
                tapRow(list, i);
                return top(ChatActivity.class);
            }
        }
        fail("no chat " + title);
        return null;
    }
}
