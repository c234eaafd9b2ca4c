/*
 * Nothing reaches a server: message ids are a local count that restarts at 1 on each reset, dates
 * come from the local clock, and the dialog list is reordered in place without any notification
 * being posted, where the messenger's store posts updates for new messages.
 */
package org.telegram.messenger;

import com.draderen.loopy.parser.TProMessagesController;
import com.google.gson.Gson;

import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the messenger host's message store and its server: the signed-in account, its
 * users, chats, dialogs and starting messages come from the data file host-account.json (in
 * stubs/, read from the class path). A sent message is stored as the server would echo it, from
 * the client user; every new message, sent or received, is handed to the sharing engine.
 */
public class MessagesController {

    private static final String DATA_FILE = "host-account.json";

    /** The data file's shape. */
    private static class AccountData {
        int client_user_id;
        ArrayList<TLRPC.User> users;
        ArrayList<TLRPC.Chat> chats;
        ArrayList<TLRPC.TL_dialog> dialogs;
        ArrayList<TLRPC.Message> messages;
    }

    private static volatile MessagesController Instance = null;

    int clientUserId;
    private final ConcurrentHashMap<Integer, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    public ArrayList<TLRPC.TL_dialog> dialogs = new ArrayList<>();
    private final HashMap<Long, ArrayList<TLRPC.Message>> messages = new HashMap<>();
    private int lastMessageId;

    public static MessagesController getInstance() {
        MessagesController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MessagesController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MessagesController();
                }
            }
        }
        return localInstance;
    }

    private MessagesController() {
        reset();
    }

    /** Reloads the account data file and drops every message sent or received since. */
    public synchronized void reset() {
        AccountData data;
        try {
            InputStream in = openDataFile();
            try {
                data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), AccountData.class);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        clientUserId = data.client_user_id;
        users.clear();
        for (TLRPC.User user : data.users) {
            users.put(user.id, user);
        }
        chats.clear();
        for (TLRPC.Chat chat : data.chats) {
            chats.put(chat.id, chat);
        }
        dialogs = data.dialogs;
        messages.clear();
        lastMessageId = 0;
        if (data.messages != null) {
            for (TLRPC.Message message : data.messages) {
                message.id = ++lastMessageId;
                store(message);
            }
        }
    }

    private static InputStream openDataFile() throws IOException {
        InputStream in = MessagesController.class.getResourceAsStream("/" + DATA_FILE);
        return in != null ? in : new FileInputStream(new File("stubs", DATA_FILE));
    }

    public ConcurrentHashMap<Integer, TLRPC.User> getUsers() {
        return users;
    }

    public TLRPC.User getUser(Integer id) {
        return id == null ? null : users.get(id);
    }

    public TLRPC.Chat getChat(Integer id) {
        return id == null ? null : chats.get(id);
    }

    /** The dialog's messages, oldest first (a copy). */
    public synchronized ArrayList<TLRPC.Message> getMessages(long dialogId) {
        ArrayList<TLRPC.Message> list = messages.get(dialogId);
        return list == null ? new ArrayList<TLRPC.Message>() : new ArrayList<>(list);
    }

    public TLRPC.Message sendMessage(String text, long dialogId) {
        return newMessage(dialogId, clientUserId, text, null);
    }

    public TLRPC.Message sendDocument(String path, long dialogId) {
        return newMessage(dialogId, clientUserId, new File(path).getName(), path);
    }

    /** A message of another member arriving in the dialog. */
    public TLRPC.Message receiveMessage(long dialogId, int fromId, String text) {
        return newMessage(dialogId, fromId, text, null);
    }

    private TLRPC.Message newMessage(long dialogId, int fromId, String text, String attachPath) {
        TLRPC.Message message = new TLRPC.Message();
        message.dialog_id = dialogId;
        message.from_id = fromId;
        message.message = text;
        message.attachPath = attachPath;
        message.date = (int) (System.currentTimeMillis() / 1000);
        synchronized (this) {
            message.id = ++lastMessageId;
            store(message);
            moveDialogToTop(dialogId);
        }
        TProMessagesController.Instance.didReceivedNewMessage(message);
        return message;
    }

    private void store(TLRPC.Message message) {
        ArrayList<TLRPC.Message> list = messages.get(message.dialog_id);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(message.dialog_id, list);
        }
        list.add(message);
    }

    private void moveDialogToTop(long dialogId) {
        TLRPC.TL_dialog dialog = null;
        for (int i = 0; i < dialogs.size(); i++) {
            if (dialogs.get(i).id == dialogId) {
                dialog = dialogs.remove(i);
                break;
            }
        }
        if (dialog == null) {
            dialog = new TLRPC.TL_dialog();
            dialog.id = dialogId;
        }
        dialogs.add(0, dialog);
    }

    /** Whether the chat that args name ("user_id" or "chat_id") can be opened: the account must know it. */
    public static boolean checkCanOpenChat(android.os.Bundle args, org.telegram.ui.ActionBar.BaseFragment fragment) {
        // The fragment argument is ignored here, so no alert is ever shown. The answer rests only
        // on whether the account data holds the chat or user; without "chat_id" or "user_id" the
        // id is 0, which gives false unless some user has id 0.
        if (args == null) {
            return false;
        }
        if (args.getInt("chat_id", 0) != 0) {
            return getInstance().getChat(args.getInt("chat_id")) != null;
        }
        return getInstance().getUser(args.getInt("user_id", 0)) != null;
    }
}
