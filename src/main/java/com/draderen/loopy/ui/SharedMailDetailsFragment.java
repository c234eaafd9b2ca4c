/*
 * Shows one shared mail memo from a dialog, read-only, with action bar items to delete, restore,
 * edit, view history or export it as a PDF. newInstance packs the options into a Bundle,
 * onFragmentCreate reads them back, and createView builds the action bar, binds the text views and
 * calls refreshSharedMemo, which either renders the memo through updateUI or asks the ribbon to
 * pop this screen. Delete and restore send a modified copy of the memo through
 * TProMessagesController and show a loader. The sharedMailUpdated and sharedMailFailedUpdating
 * callbacks hide that loader and refresh or close the screen. Listeners are registered in onResume
 * and removed in onFragmentDestroy, and the cached connection state decides whether delete and
 * restore may proceed.
 */
package com.draderen.loopy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draderen.loopy.Analytics;
import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.parser.TProCommand;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.parser.TProSharedMailListener;
import com.draderen.telegrampro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.SizeNotifierRelativeLayout;

/**
 * Acts as its own listener for shared mail events, connection state notifications and layout size
 * changes, so all three registrations pass this fragment.
 */
public class SharedMailDetailsFragment extends BaseFragment implements TProSharedMailListener, NotificationCenter.NotificationCenterDelegate, SizeNotifierRelativeLayout.SizeNotifierFrameLayoutDelegate {
    private RelativeLayout rlProgressBar;

    /**
     * Chooses the storage lookup in refreshSharedMemo: v2_getSharedMail for v2 memos, versioned
     * SharedMail lookups otherwise.
     */
    private boolean isV2Memo;
    private boolean asAdmin;
    /**
     * A negative value means a group chat: deleteMemo and restoreMemo look up the chat with
     * -dialog_id to get its title.
     */
    private long dialog_id;
    private String memo_content_id;
    /**
     * Starts as the version passed in, and refreshSharedMemo overwrites it with the loaded memo's
     * version in normal and trash views; the history menu item appears only when it is above 1.
     */
    private long content_version;

    private TextView contact;
    private TextView subject;
    private TextView date;
    private TextView body;

    private SharedMail sharedMail;

    private boolean inTrash;
    private boolean inHistory;

    /**
     * A snapshot taken in createView and kept current by didReceivedNotification; delete and
     * restore show a toast instead of acting unless it equals ConnectionStateConnected.
     */
    private int currentConnectionState;
    private ActionBarMenuItem editItem;
    private ActionBarMenuItem restoreItem;
    private ActionBarMenuItem deleteItem;
    private ActionBarMenuItem historyItem;
    private ActionBarMenuItem pdfItem;

    /**
     * Recipient user ids passed to sendContentUpdateByChatMessage on delete or restore; it stays
     * null when no list was given.
     */
    private ArrayList<Integer> usersToSend = null;

    /**
     * Menu ids matched in onItemClick; id -1 there is the back button, not one of these.
     */
    private static final int delete_item = 1;
    private static final int edit_item = 2;
    private static final int history_item = 3;
    private static final int pdf_item = 4;
    private static final int restore_item = 5;

    public enum Mode {
        NORMAL,
        TRASH,
        HISTORY
    }

    public SharedMailDetailsFragment(Bundle args) {
        super(args);
    }

    /**
     * The keys written here must match the ones onFragmentCreate reads, or the defaults there take
     * over.
     */
    public static SharedMailDetailsFragment newInstance(boolean isV2Memo, long dialog_id, String memo_content_id, long content_version, boolean asAdmin,
                                                        boolean inTrash, boolean inHistory, ArrayList<Integer> usersToSend) {
        Bundle args = new Bundle();
        args.putBoolean("isV2Memo", isV2Memo);
        args.putLong("dialog_id", dialog_id);
        args.putString("memo_content_id", memo_content_id);
        args.putLong("content_version", content_version);
        args.putBoolean("as_admin", asAdmin);
        args.putBoolean("in_trash", inTrash);
        args.putBoolean("in_history", inHistory);
        args.putIntegerArrayList("usersToSend", usersToSend);
        return new SharedMailDetailsFragment(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (getArguments() != null) {
            // Defaults apply when a key is absent: v2 memo, dialog -1, version 1, admin rights on,
            // neither trash nor history.
            isV2Memo = getArguments().getBoolean("isV2Memo", true);
            dialog_id = getArguments().getLong("dialog_id", -1);
            memo_content_id = getArguments().getString("memo_content_id");
            content_version = getArguments().getLong("content_version", 1);
            asAdmin = getArguments().getBoolean("as_admin", true);
            inTrash = getArguments().getBoolean("in_trash", false);
            inHistory = getArguments().getBoolean("in_history", false);

            usersToSend = getArguments().getIntegerArrayList("usersToSend");
        }

        // Returns true even with no arguments, leaving every field at its Java default (false, 0
        // or null).
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Pairs with addListeners in onResume, so events stop reaching a destroyed fragment.
        removeListeners();
    }

    @Override
    public View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.sharedmemos_detail_fragment, null, false);
        ((SizeNotifierRelativeLayout) rootView).setDelegate(this);
        currentConnectionState = ConnectionsManager.getInstance().getConnectionState();

        rootView.findViewById(R.id.memo_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avoids intercepting click
            }
        });

        actionBar.setExtraHeight(-AndroidUtilities.dp(12));
        actionBar.setBackgroundResource(R.color.ribbon_lists_bg);
        actionBar.setTitle("");
        actionBar.setAllowOverlayTitle(false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // The back button pops the ribbon stack through a notification rather than
                // finishing this fragment directly.
                if (id == -1) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                } else if (id == delete_item) {
                    // Non-admin taps on delete do nothing. The connection is checked before the
                    // dialog opens, and deleteMemo checks it again because the state can change
                    // while the dialog is showing.
                    if (asAdmin) {
                        if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                            Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                            builder.setTitle(LocaleController.getString("Loopy.General.Delete", 0));
                            builder.setMessage(LocaleController.getString("Loopy.Email_contact.confirm_delete_email", 0));
                            builder.setPositiveButton(LocaleController.getString("Loopy.General.Delete", 0), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteMemo();
                                }
                            });
                            builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                } else if (id == edit_item) {
                    // Passes the current content_version and history flag so the editor opens the
                    // same version that is displayed.
                    ChatActivity.getInstance().openSharedMemoEditor(isV2Memo, memo_content_id, content_version, null, inHistory);
                } else if (id == history_item) {
                    ChatActivity.getInstance().openSharedMemoHistory(isV2Memo, memo_content_id);
                } else if (id == pdf_item) {
                    createPdfFromMemoAndSend();
                } else if (id == restore_item) {
                    if (asAdmin) {
                        if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                            Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                            builder.setTitle(LocaleController.getString("Loopy.Email_contact.restoreTitle", 0));
                            builder.setMessage(LocaleController.getString("Loopy.Email_contact.confirmRestore", 0));
                            builder.setPositiveButton(LocaleController.getString("Loopy.Email_contact.restoreTitle", 0), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    restoreMemo();
                                }
                            });
                            builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        });
        actionBar.setBackButtonImage(R.drawable.ic_ab_back_white);
        ActionBarMenu menu = actionBar.createMenu();

        // Every item is added and then hidden, and the view mode decides which come back: trash
        // shows only restore, history shows only edit, and the normal view shows edit, delete and
        // PDF, plus history when the version is above 1. For example, a normal view of version 3
        // shows all four non-restore items.
        restoreItem = menu.addItem(restore_item, R.drawable.ic_ab_restoretrash);
        deleteItem = menu.addItem(delete_item, R.drawable.ic_ab_sendtrash);
        editItem = menu.addItem(edit_item, R.drawable.floating_pencil);
        historyItem = menu.addItem(history_item, R.drawable.ic_ab_memohistory);
        pdfItem = menu.addItem(pdf_item, R.drawable.ic_ab_savepdf);

        deleteItem.setVisibility(View.GONE);
        editItem.setVisibility(View.GONE);
        historyItem.setVisibility(View.GONE);
        pdfItem.setVisibility(View.GONE);
        restoreItem.setVisibility(View.GONE);
        if (inTrash) {
            restoreItem.setVisibility(View.VISIBLE);
        } else {
            editItem.setVisibility(View.VISIBLE);

            if (!inHistory) {
                if (content_version > 1) {
                    historyItem.setVisibility(View.VISIBLE);
                }
                deleteItem.setVisibility(View.VISIBLE);
                pdfItem.setVisibility(View.VISIBLE);
            }
        }
        contact = (TextView)rootView.findViewById(R.id.contact);
        subject = (TextView)rootView.findViewById(R.id.subject);
        date = (TextView)rootView.findViewById(R.id.date);
        body = (TextView)rootView.findViewById(R.id.body);
        rlProgressBar = (RelativeLayout)rootView.findViewById(R.id.rlProgressBar);

        // Must run after the text views are bound, because updateUI writes to them; it may instead
        // request a stack pop if the memo no longer fits this view.
        refreshSharedMemo();
        fragmentView = rootView;

        return fragmentView;
    }

    /**
     * Replaces the recipients used by later delete or restore sends.
     */
    public void updateUsersToSend(ArrayList<Integer> usersToSend) {
        this.usersToSend = usersToSend;
    }


    /**
     * Shown by deleteMemo and restoreMemo, and hidden by the listener callbacks when an event
     * comes from this user.
     */
    public void showLoader() {
        rlProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        rlProgressBar.setVisibility(View.GONE);
    }


    @Override
    public void onResume() {
        super.onResume();
        addListeners();
    }

    public void addListeners() {
        TProMessagesController.Instance.addSharedMailListener(this);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.didUpdatedConnectionState);
    }

    public void removeListeners() {
        TProMessagesController.Instance.removeSharedMailListener(this);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.didUpdatedConnectionState);
    }

    public void updateUI() {
        TLRPC.User fromUser = null;
        // Uses the sender only if it is already in the users cache; otherwise the contact line is
        // left empty.
        if (MessagesController.getInstance().getUsers() != null && MessagesController.getInstance().getUsers().containsKey(sharedMail.user_id))
            fromUser = MessagesController.getInstance().getUsers().get(sharedMail.user_id);
        if (fromUser != null) {
            contact.setText(ContactsController.formatName(fromUser.first_name, fromUser.last_name));
        } else {
            contact.setText("");
        }

        String mailSubject;
        // An empty subject gets a localized placeholder, a conflicted memo gets a localized
        // prefix, and the version is always appended. For example, a conflicted memo "Plan" at
        // version 4 reads as the conflicted label, then "Plan (v.4)".
        if (sharedMail.mail_subject.length() > 0) {
            mailSubject = sharedMail.mail_subject;
        } else {
            mailSubject = LocaleController.getString("Loopy.Email_contact.NoSubject", 0);
        }
        if (sharedMail.conflicted) {
            mailSubject = LocaleController.getString("Loopy.listV2.conflicted", 0) + " " + mailSubject;
        }
        this.subject.setText((mailSubject + " (v." + sharedMail.content_version + ")"));
        // The creation date is stored in seconds; the cast to long before multiplying by 1000
        // keeps the millisecond value from overflowing int.
        date.setText(TProUtils.getDate(((long)sharedMail.content_creation_date * 1000)));

        String bodyText = sharedMail.mail_body.trim();
        SpannableString ss = new SpannableString(bodyText);

        Log.i("Click memo", "entra");
        // Matches inline media tags such as [IMGID-12], [FILEID-7] or [VDID-42], and each match
        // becomes a clickable span over exactly its characters.
        Pattern mediaTagPattern = Pattern.compile("\\[IMGID-[0-9]+]|\\[FILEID-[0-9]+]|\\[VDID-[0-9]+]");
        Matcher match = mediaTagPattern.matcher(bodyText);
        while(match.find()) {
            ss.setSpan(new MediaTagClickableSpan(match.group(0)), match.start(), match.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod is required for the ClickableSpans to receive taps; without it the
        // tags render as plain text.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        body.setText(ss);
    }

    /**
     * Holds the full matched tag text, and on click opens the media item whose id is embedded in
     * that tag.
     */
    public class MediaTagClickableSpan extends ClickableSpan {

        String textTag;

        public MediaTagClickableSpan(String textTag){
            this.textTag = textTag;
        }

        @Override
        public void onClick(View widget) {
            // Takes the digits between the first '-' and the first ']': "[FILEID-7]" gives 7 and
            // opens it as a file (true), while image and video tags pass false.
            long mediaId = Long.parseLong(textTag.substring(textTag.indexOf("-")+1, textTag.indexOf("]")));
            if(textTag.contains("[FILEID-")) {
                ChatActivity.getInstance().openMediaFromMemo(mediaId, true);
            }else {
                ChatActivity.getInstance().openMediaFromMemo(mediaId, false);
            }
        }
    }

    public void refreshSharedMemo() {
        // Normal and trash views load the latest copy of the memo and sync content_version to it;
        // history views reach the other branches.
        if (inTrash || !inHistory) {
            if (isV2Memo) {
                sharedMail = SharedMail.v2_getSharedMail(dialog_id, memo_content_id);
            } else {
                sharedMail = SharedMail.getLatestVersionSharedMail(dialog_id, memo_content_id);
                // Legacy memos need their conflicted flag computed after loading, and the subject
                // line in updateUI reads that flag.
                SharedMail.setConflictedState(sharedMail);
            }
            if(sharedMail != null)
                content_version = sharedMail.content_version;
        } else if (isV2Memo){
            if (inHistory) {
                // In this branch inHistory is true and inTrash false, so the memo comes from the
                // one the shared content API marked as selected in the history list.
                sharedMail = LPSharedContentAPI.getInstance().selectedMemoFromHistory;
            }
            else {
                SharedMail lastVersion = SharedMail.v2_getSharedMail(dialog_id, memo_content_id);
                if (lastVersion.content_version != content_version) {
                    for (SharedMail mail : lastVersion.history()) {
                        if (mail.content_version == content_version) {
                            sharedMail = mail;
                            break;
                        }
                    }
                } else {
                    sharedMail = lastVersion;
                }
            }
        } else {
            // Legacy history views fetch the exact version requested instead of the latest one.
            sharedMail = SharedMail.getSharedMail(dialog_id, memo_content_id, content_version);
            SharedMail.setConflictedState(sharedMail);
        }
        // Closes the screen when the memo is gone, is deleted but shown outside trash (or in
        // history), or is not deleted but shown in trash. For example, a memo restored elsewhere
        // while its trash view is open is not deleted with inTrash true, so the screen pops.
        if (sharedMail == null || (sharedMail.deleted && (!inTrash || inHistory)) ||
                (!sharedMail.deleted && inTrash)) {

            NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
        } else {
            updateUI();
        }
    }

    /**
     * Sends a copy of the memo marked deleted and attributed to the current user. A send that does
     * not fit in a message shows an alert, and otherwise the result arrives later through the
     * listener callbacks.
     */
    public void deleteMemo() {
        if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
            Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
        } else {
            TLRPC.Chat currentChat = null;
            if (dialog_id < 0) {
                // The chat title is only looked up for group dialogs; private dialogs send a null
                // title.
                currentChat = MessagesController.getInstance().getChat((int) -dialog_id);
            }
            Analytics.getInstance().sendEvent("ui_action", "Edit_memo", null, null);
            SharedMail newMail = new SharedMail();
            newMail.copyFieldsFrom(sharedMail);
            newMail.deleted = true;
            newMail.user_id = UserConfig.getClientUserId();
            if (!sharedMail.conflicted) {
                // The loader is skipped for conflicted memos, so only non-conflicted sends leave
                // it visible until a callback with fromMe hides it.
                showLoader();
            }
            boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedMail_mailSentToTrash, newMail, newMail, usersToSend, currentChat != null ? currentChat.title : null);
            if (!fits)
                showDoesntFitAlert();
        }
    }

    /**
     * Mirrors deleteMemo with deleted set to false and the same trash command, so the deleted flag
     * in the copy is what tells the update apart from a delete.
     */
    public void restoreMemo() {
        if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
            Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
        } else {
            TLRPC.Chat currentChat = null;
            if (dialog_id < 0) {
                currentChat = MessagesController.getInstance().getChat((int) -dialog_id);
            }
            Analytics.getInstance().sendEvent("ui_action", "Edit_memo", null, null);
            SharedMail newMail = new SharedMail();
            newMail.copyFieldsFrom(sharedMail);
            newMail.deleted = false;
            newMail.user_id = UserConfig.getClientUserId();
            if (!sharedMail.conflicted) {
                showLoader();
            }
            boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedMail_mailSentToTrash, newMail, newMail, usersToSend, currentChat != null ? currentChat.title : null);
            if (!fits)
                showDoesntFitAlert();
        }
    }

    /**
     * Reached when sendContentUpdateByChatMessage returns false; the OK button only dismisses the
     * dialog.
     */
    public void showDoesntFitAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setMessage(LocaleController.getString("Loopy.Email_contact.message_doesnt_fit", 0));
        builder.setPositiveButton(LocaleController.getString("OK", 0), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void createPdfFromMemoAndSend() {
        try {
            // Spaces, dots and newlines become underscores, and names longer than 50 characters
            // are cut to 50 plus "_". For example, "Q3 plan." at version 2 becomes "Q3_plan__(v2)"
            // before sanitizing, and an empty subject at version 2 becomes "ShortMemo_(v2)".
            String filename = sharedMail.mail_subject.replace(' ', '_').replace('.', '_').replace('\n', '_');
            if (filename.length() > 50) {
                filename = filename.substring(0, 50) + "_";
            }
            if (filename.length() == 0) {
                filename = String.format(Locale.US, "ShortMemo_(v%d)", sharedMail.content_version);
            } else {
                filename = TProUtils.sanitizeFilename(String.format(Locale.US, "%s_(v%d)", filename, sharedMail.content_version));
            }

            // The PDF is built from the displayed body text, trimmed and with media tags left as
            // plain text, not from the stored memo fields; a null file means nothing is sent.
            File f = TProUtils.createPdfFromText(body.getText().toString(), filename);
            if (f != null) {
                ChatActivity.getInstance().sendFile(f.getAbsolutePath());
            }
        } catch (Exception e) {
            // PDF creation failures are ignored
        }
    }



    // TProSharedMailListener

    @Override
    public void sharedMailUpdated(long dId, String content_id, int eventType, boolean fromMe, SharedMail mail) {
        // Events from other dialogs are ignored. The loader is hidden only for this user's own
        // events, since only those were started by deleteMemo or restoreMemo.
        if (dialog_id == dId) {
            if (fromMe) {
                hideLoader();
            }

            // Any trash event in this dialog, for any memo, hides the keyboard and pops to the
            // ribbon root.
            if (eventType == TProCommand.sharedMail_mailSentToTrash) {
                AndroidUtilities.hideKeyboard(subject);

                NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopToRootRequested);
            }

            // A refresh happens only for this memo, and refreshSharedMemo may itself pop the
            // screen when the new state no longer matches the view mode.
            if (memo_content_id != null && memo_content_id.equals(content_id)) {
                refreshSharedMemo();
            }
        }
    }

    @Override
    public void sharedMailFailedUpdating(long did, String content_id, int eventType, boolean fromMe, SharedMail mail) {
        // A failed update only clears the loader for this user's own events and leaves the
        // displayed memo as it was.
        if (dialog_id == did) {
            if (fromMe) {
                hideLoader();
            }
        }
    }


    // NotificationCenter.NotificationCenterDelegate

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.didUpdatedConnectionState) {
            // Refreshes the cached state that gates delete and restore on each connection change
            // notification.
            if (currentConnectionState != ConnectionsManager.getInstance().getConnectionState()) {
                currentConnectionState = ConnectionsManager.getInstance().getConnectionState();
            }
        }
    }


    // SizeNotifierRelativeLayout.SizeNotifierFrameLayoutDelegate

    @Override
    public void onSizeChanged(int keyboardHeight, boolean isWidthGreater) {

    }
}
