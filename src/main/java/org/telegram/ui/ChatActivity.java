/*
 * Shows the messages of one dialog from MessagesController and opens the shared list and memo
 * screens on top of itself, keeping track of them so it can close them later. onFragmentCreate
 * works out the dialog and its recipients, registers four observers and starts loading history.
 * createView builds the list and adapter. reloadMessages refills the paired message and text lists
 * whenever history or shared content changes. The static instance points at the chat most recently
 * created or resumed, and only that chat acts on ribbon pop notifications; onFragmentDestroy
 * unregisters and removes the screens it tracked.
 */
package org.telegram.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draderen.loopy.parser.TProCommand;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.ui.SharedContentsActivity;
import com.draderen.loopy.ui.SharedListDetailsFragment;
import com.draderen.loopy.ui.SharedListHistoryFragment;
import com.draderen.loopy.ui.SharedMailDetailsFragment;
import com.draderen.loopy.ui.SharedMailEditorFragment;
import com.draderen.loopy.ui.SharedMailsListFragment;
import com.draderen.telegrampro.R;

import java.io.File;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * One chat: its messages, oldest first (a shared-content command shows the text it renders for
 * its sender, a document its file name), an action-bar item that opens the chat's shared lists
 * and memos, and a long press on a message that adds it to a memo. Every shared-content screen
 * of the chat is opened here, above the chat, and closed here on the ribbon notifications.
 */
public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Action-bar item id passed to addItem and matched in onItemClick; it must differ from -1,
     * which onItemClick treats as the back button.
     */
    private static final int shared_contents_item = 1;

    /**
     * Set in onFragmentCreate and onResume and cleared on destroy only if it still points here, so
     * destroying an older chat never unsets a newer one.
     */
    private static ChatActivity instance;

    /**
     * Negative chat id for a group and positive user id for a private chat, so chat 42 gives -42
     * and user 42 gives 42.
     */
    private long dialog_id;
    private TLRPC.Chat currentChat;
    /**
     * Stays true for private chats; a group chat replaces it with the chat's admin flag.
     */
    private boolean asAdmin = true;
    /**
     * Recipients handed to each shared screen: the group's participants minus the current user, or
     * the single peer of a private chat.
     */
    private ArrayList<Integer> usersToSend;

    /**
     * messages and texts are parallel lists, where index i of texts is the shown text of index i
     * of messages; reloadMessages adds to both together, and the adapter and the long press depend
     * on that pairing.
     */
    private final ArrayList<TLRPC.Message> messages = new ArrayList<>();
    private final ArrayList<CharSequence> texts = new ArrayList<>();
    private BaseAdapter adapter;
    // the screens this chat opened: they close with it
    private final ArrayList<BaseFragment> sharedScreens = new ArrayList<>();

    /** The chat on screen. */
    public static ChatActivity getInstance() {
        return instance;
    }

    public ChatActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // Missing arguments give 0 for both ids, which falls to the user branch and fails unless
        // getUser(0) returns a user.
        int chatId = arguments != null ? arguments.getInt("chat_id", 0) : 0;
        int userId = arguments != null ? arguments.getInt("user_id", 0) : 0;
        usersToSend = new ArrayList<>();
        // A nonzero chat_id wins over user_id. Both failure returns happen before any observer is
        // registered, so there is nothing to undo.
        if (chatId != 0) {
            currentChat = MessagesController.getInstance().getChat(chatId);
            if (currentChat == null) {
                return false;
            }
            dialog_id = -chatId;
            asAdmin = currentChat.admin;
            for (Integer id : currentChat.participants) {
                if (id != UserConfig.getClientUserId()) {
                    usersToSend.add(id);
                }
            }
        } else {
            if (MessagesController.getInstance().getUser(userId) == null) {
                return false;
            }
            dialog_id = userId;
            usersToSend.add(userId);
        }
        // Observers are registered before loadChatHistory so a chatHistoryLoaded it causes reaches
        // this fragment; until createView builds the adapter, reloadMessages returns at once.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.ribbonPopStackRequested);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.ribbonPopToRootRequested);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.chatHistoryLoaded);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.sharedContentUpdated);
        instance = this;
        // apply the shared-content commands of this chat's history that were not applied yet
        TProMessagesController.Instance.loadChatHistory(dialog_id);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.ribbonPopStackRequested);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.ribbonPopToRootRequested);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.chatHistoryLoaded);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.sharedContentUpdated);
        // Loops over a copy so that changes to sharedScreens while screens are removed cannot
        // break the iteration.
        for (BaseFragment fragment : new ArrayList<>(sharedScreens)) {
            fragment.removeSelfFromStack();
        }
        sharedScreens.clear();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back_white);
        actionBar.setTitle(DialogsActivity.getDialogTitle(dialog_id));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == shared_contents_item) {
                    openSharedContents();
                }
            }
        });
        actionBar.createMenu().addItem(shared_contents_item, R.drawable.ic_ab_lists);

        ListView listView = new ListView(context);
        // Anchors rows at the bottom, so the last and newest message sits at the bottom edge as in
        // a chat.
        listView.setStackFromBottom(true);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public Object getItem(int position) {
                return messages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return messages.get(position).id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Styling is applied only when a new cell is made, but gravity and text are set on
                // every call because a recycled cell still carries another row's values.
                TextView cell = (TextView) convertView;
                if (cell == null) {
                    cell = new TextView(parent.getContext());
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    cell.setTextColor(0xff212121);
                    cell.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
                }
                // The current user's own messages align right and all others align left.
                boolean out = messages.get(position).from_id == UserConfig.getClientUserId();
                cell.setGravity(out ? Gravity.RIGHT : Gravity.LEFT);
                cell.setText(texts.get(position));
                return cell;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final TLRPC.Message message = messages.get(position);
                // a document goes into the memo as its tag, which the memo opens again
                final String appendText = message.attachPath != null ? "[FILEID-" + message.id + "]" : texts.get(position).toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                builder.setItems(new CharSequence[]{LocaleController.getString("AddToMemo", 0)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToMemo(appendText);
                    }
                });
                showDialog(builder.create());
                return true;
            }
        });
        fragmentView = listView;
        // This is the first fill, since reloadMessages does nothing while adapter is null.
        reloadMessages();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Claims instance again when this chat returns to the screen after another chat was shown,
        // so ribbon notifications act on it, and rebuilds its rows.
        instance = this;
        reloadMessages();
    }

    /** The text a message shows: a command's rendered text, a document's file name, else its text. */
    public static CharSequence getMessageText(TLRPC.Message message) {
        // The attachment check comes first, so a document's text never goes through command
        // parsing.
        if (message.attachPath != null) {
            return new File(message.attachPath).getName();
        }
        TProCommand command = TProCommand.parseTProCommandFromMessageText(message.message);
        if (command == null) {
            return message.message;
        }
        // Renders the command for its sender with its retry count; the resulting messageTextTPro
        // may be empty for hidden commands, which reloadMessages then leaves out.
        command.updateTProCommandMessage(message.from_id, command.retryCountCommand);
        return command.messageTextTPro;
    }

    private void reloadMessages() {
        if (adapter == null) {
            return;
        }
        // Both lists are rebuilt from scratch on each call, so rows never repeat across reloads.
        messages.clear();
        texts.clear();
        for (TLRPC.Message message : MessagesController.getInstance().getMessages(dialog_id)) {
            CharSequence text = getMessageText(message);
            // hidden commands render no text and take no row
            if (text != null && text.length() > 0) {
                messages.add(message);
                texts.add(text);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        // Only a push that succeeds is tracked.
        if (!super.presentFragment(fragment, removeLast)) {
            return false;
        }
        // Another chat pushed above this one is not tracked, so destroying this chat leaves it in
        // place; any other pushed screen is removed with this chat.
        if (!(fragment instanceof ChatActivity)) {
            sharedScreens.add(fragment);
        }
        return true;
    }

    public SharedContentsActivity openSharedContents() {
        SharedContentsActivity fragment = SharedContentsActivity.newInstance(dialog_id, 0, asAdmin, usersToSend);
        // Returns null when the push fails, and addToMemo checks for that.
        return presentFragment(fragment) ? fragment : null;
    }

    private void addToMemo(String appendText) {
        SharedContentsActivity fragment = openSharedContents();
        if (fragment != null) {
            // Switches the new screen to mode 1 and then hands it the memo text; nothing happens
            // when the screen could not be pushed.
            fragment.setSelectedMode(1);
            fragment.setSharedMemoSelectionMode(appendText);
        }
    }

    public void openSharedListDetails(int position, boolean isV2List, String content_id, boolean isEditable, SharedListDetailsFragment.Mode mode) {
        // The Mode value is reduced to a flag that is true only for HISTORY.
        presentFragment(SharedListDetailsFragment.newInstance(position, isV2List, dialog_id, content_id, asAdmin, usersToSend, isEditable,
                mode == SharedListDetailsFragment.Mode.HISTORY));
    }

    public void openSharedListHistory(boolean isV2List, String content_id, int position) {
        presentFragment(SharedListHistoryFragment.newInstance(isV2List, dialog_id, content_id, asAdmin, usersToSend, position));
    }

    public void openSharedMemoDetails(boolean isV2Memo, String content_id, long content_version, SharedMailDetailsFragment.Mode mode) {
        // Two flags come from the mode: one true only for TRASH, the other true only for HISTORY.
        presentFragment(SharedMailDetailsFragment.newInstance(isV2Memo, dialog_id, content_id, content_version, asAdmin,
                mode == SharedMailDetailsFragment.Mode.TRASH, mode == SharedMailDetailsFragment.Mode.HISTORY, usersToSend));
    }

    public void openSharedMemoEditor(boolean isV2Memo, String content_id, long content_version, String appendText, boolean inHistory) {
        presentFragment(SharedMailEditorFragment.newInstance(isV2Memo, dialog_id, content_id, content_version, asAdmin, usersToSend, appendText, inHistory));
    }

    public void openSharedMemoHistory(boolean isV2Memo, String content_id) {
        // The history listing for one memo: the trash flag is false and the history flag is true.
        presentFragment(SharedMailsListFragment.newInstance(isV2Memo, dialog_id, content_id, false, true));
    }

    public void openSharedMemoTrashBin() {
        // The trash bin has no content id, always uses the v2 format, and sets the trash flag
        // instead of the history flag.
        presentFragment(SharedMailsListFragment.newInstance(true, dialog_id, null, true, false));
    }

    /** Opens the media of message id of this chat (a memo's [FILEID-id] tag) in a viewer. */
    public void openMediaFromMemo(long id, boolean isFile) {
        // Linear search over this dialog's messages, where the first message with this id that has
        // an attachment wins.
        for (TLRPC.Message message : MessagesController.getInstance().getMessages(dialog_id)) {
            if (message.id != id || message.attachPath == null) {
                continue;
            }
            File file = new File(message.attachPath);
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime == null) {
                mime = isFile ? "*/*" : "image/*";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mime);
            // Lets the viewer app read the file URI it is given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getParentActivity().startActivity(intent);
            } catch (Exception e) {
                FileLog.e("cannot open " + file, e);
            }
            return;
        }
        // Reached only when no message in the dialog has this id together with an attachment.
        FileLog.d("no media message " + id + " in dialog " + dialog_id);
    }

    /** Sends the file into this chat as a document. */
    public void sendFile(String path) {
        MessagesController.getInstance().sendDocument(path, dialog_id);
        // Rebuilds the rows right after sending so the document shows if sendDocument has already
        // stored it.
        reloadMessages();
    }

    /** Closes the shared-content screens above this chat: the top one, or all down to the lists screen. */
    private void closeSharedScreens(boolean toRoot) {
        LaunchActivity host = getParentLayout();
        if (host == null) {
            return;
        }
        ArrayList<BaseFragment> stack = host.fragmentsStack;
        int self = stack.indexOf(this);
        // Pops screens from the top while any remain above this chat, and stops at a
        // SharedContentsActivity so the lists screen stays. For the stack [chat, contents,
        // details, history], toRoot pops history and then details; otherwise only history is
        // popped. If this chat is not in the stack, nothing is popped.
        while (self >= 0 && stack.size() - 1 > self) {
            BaseFragment top = stack.get(stack.size() - 1);
            if (top instanceof SharedContentsActivity) {
                break;
            }
            // In toRoot mode the loop ends only if finishFragment takes top off the stack.
            top.finishFragment();
            if (!toRoot) {
                break;
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.ribbonPopStackRequested || id == NotificationCenter.ribbonPopToRootRequested) {
            // Every open ChatActivity observes these notifications, so only the current chat
            // reacts.
            if (instance != this) {
                return;
            }
            final boolean toRoot = id == NotificationCenter.ribbonPopToRootRequested;
            // screens ask while they are being built or inside a listener call: close them after it
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    closeSharedScreens(toRoot);
                }
            });
        } else if (id == NotificationCenter.chatHistoryLoaded || id == NotificationCenter.sharedContentUpdated) {
            // Posted to the UI thread because reloadMessages changes the adapter's data, which
            // Android requires to happen on that thread.
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    reloadMessages();
                }
            });
        }
    }
}
