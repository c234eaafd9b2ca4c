/*
 * Lets the user create or edit a shared mail (subject and body) for one dialog and send it to the
 * other members through `TProMessagesController`. `newInstance` packs the options into a Bundle,
 * `onFragmentCreate` reads them back, and `createView` builds the action bar and loads the mail to
 * edit. Saving goes through `saveMemo`, which checks the connection, the length limits and the
 * version before sending. The result comes back asynchronously through the shared-mail listener
 * callbacks, which hide the loader and close the editor. The listeners are registered in
 * `onResume` and removed in `onFragmentDestroy`.
 */
package com.draderen.loopy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draderen.loopy.Analytics;
import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.parser.TProCommand;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.parser.TProSharedMailListener;
import com.draderen.telegrampro.R;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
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
import org.telegram.ui.Components.SizeNotifierRelativeLayout;

/**
 * Editor screen for one shared mail; it also watches the connection state and keyboard size
 * changes to keep its UI consistent.
 */
public class SharedMailEditorFragment extends BaseFragment implements TProSharedMailListener, NotificationCenter.NotificationCenterDelegate, SizeNotifierRelativeLayout.SizeNotifierFrameLayoutDelegate {
    /**
     * The mail being edited: a fresh object for a new memo, or the loaded version otherwise. It
     * stays null if no matching version was found, which closes the editor.
     */
    private SharedMail sharedMail;
    private EditText subject;
    private EditText body;

    private ActionBarMenuItem saveItem;
    /**
     * Menu item id for the save button, compared against the id passed to the action bar click
     * handler.
     */
    private static final int save_item = 1;

    /**
     * Negative values denote group chats; `saveMemo` and `sendUpdateCommand` negate it to look up
     * the chat, so a `dialog_id` of -42 resolves chat 42.
     */
    private long dialog_id;
    /**
     * Cached on view creation and refreshed by `didReceivedNotification`; `saveMemo` refuses to
     * send unless it equals `ConnectionStateConnected`.
     */
    private int currentConnectionState;
    /**
     * True when no `memo_content_id` was passed in; this selects creation instead of editing
     * throughout.
     */
    private boolean isNewMemo;
    private boolean isV2Memo;
    private String memo_content_id;
    /**
     * Version the caller asked to edit; when it differs from the newest version, the matching
     * entry is looked up in the history.
     */
    private long content_version;
    /**
     * When false, the save button only shows a "can't edit" alert.
     */
    private boolean asAdmin;
    /**
     * Recipients passed with every send; it can be null and can be replaced later through
     * `updateUsersToSend`.
     */
    private ArrayList<Integer> users_to_send;
    /**
     * Optional text placed into the body: as the whole body for a new memo, or after a blank line
     * for an existing one.
     */
    private String appendText;
    private RelativeLayout rlProgressBar;
    /**
     * For v2 memos, takes the mail from the history selection held by `LPSharedContentAPI` instead
     * of loading it from storage.
     */
    private boolean inHistory;
    /**
     * Set just before a send; while true, this device's own created/updated event for the dialog
     * closes the editor. `showDoesntFitAlert` clears it again.
     */
    private boolean exitOnSuccessCommand;

    /**
     * Everything above the body field; it is hidden while the keyboard is up and the body has
     * focus, so the body gets the room.
     */
    private LinearLayout allButBody;

    /**
     * Starts with no recipients and no pending exit; the real values come from the Bundle in
     * `onFragmentCreate`.
     */
    public SharedMailEditorFragment(Bundle args) {
        super(args);
        users_to_send = null;
        exitOnSuccessCommand = false;
    }

    /**
     * The Bundle keys written here must match the keys read in `onFragmentCreate`; a mismatch
     * silently falls back to that method's defaults.
     */
    public static SharedMailEditorFragment newInstance(boolean isV2Memo, long dialog_id, String memo_content_id, long content_version, boolean asAdmin, ArrayList<Integer> users_to_send, String appendText, boolean inHistory) {
        Bundle args = new Bundle();
        args.putBoolean("isV2Memo", isV2Memo);
        args.putLong("dialog_id", dialog_id);
        args.putString("memo_content_id", memo_content_id);
        args.putLong("content_version", content_version);
        args.putBoolean("as_admin", asAdmin);
        args.putIntegerArrayList("usersToSend", users_to_send);
        args.putString("appendText", appendText);
        args.putBoolean("inHistory", inHistory);
        return new SharedMailEditorFragment(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // With no arguments, every field keeps its Java default, so `memo_content_id` stays null
        // while `isNewMemo` stays false.
        if(getArguments() != null) {
            // The defaults used for missing keys are: v2 memo, dialog -1, version 1, admin rights,
            // and not from history.
            this.isV2Memo = getArguments().getBoolean("isV2Memo", true);
            this.dialog_id =  getArguments().getLong("dialog_id", -1);
            this.memo_content_id =  getArguments().getString("memo_content_id");
            this.isNewMemo = this.memo_content_id == null;
            this.content_version =  getArguments().getLong("content_version", 1);
            this.asAdmin =  getArguments().getBoolean("as_admin", true);
            this.users_to_send =  getArguments().getIntegerArrayList("usersToSend");
            this.appendText =  getArguments().getString("appendText");
            this.inHistory = getArguments().getBoolean("inHistory", false);
        }

        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        removeListeners();
    }

    /**
     * Depends on `rlProgressBar`, which is only set at the end of `createView`.
     */
    public void showLoader(){
        rlProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoader(){
        rlProgressBar.setVisibility(View.GONE);
    }

    /**
     * Inflates the layout, sets up the action bar, and fills the fields from either a new mail or
     * the stored one.
     */
    @Override
    public View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.sharedmemos_editor_fragment, null, false);
        ((SizeNotifierRelativeLayout) rootView).setDelegate(this);

        // This is a snapshot taken at view creation; later changes reach it only through the
        // connection-state observer added in `addListeners`.
        currentConnectionState = ConnectionsManager.getInstance().getConnectionState();

        // Consumes clicks on the content area
        rootView.findViewById(R.id.memo_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        //ACTION BAR
        actionBar.setExtraHeight(-AndroidUtilities.dp(12));
        actionBar.setBackgroundResource(R.color.ribbon_lists_bg);
        actionBar.setTitle("");
        actionBar.setAllowOverlayTitle(false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // The -1 id is handled as leaving the editor. It asks for confirmation, and the
                // wording depends on whether a new memo or an edit would be thrown away.
                if (id == -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                    builder.setTitle(LocaleController.getString("Loopy.Email_contact.discard", 0));

                    builder.setMessage(LocaleController.getString(isNewMemo ? "Loopy.Email_contact.discard_message" : "Loopy.Email_contact.discardEdition", 0));
                    builder.setPositiveButton(LocaleController.getString(isNewMemo ? "Loopy.Email_contact.discard" : "Loopy.Email_contact.discardCancel", 0), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AndroidUtilities.hideKeyboard(subject);
                            // Leaves without saving by asking the ribbon stack to pop, rather than
                            // finishing the fragment directly.
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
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
                } else if (id == save_item) {
                    // Only admins reach `saveMemo`; everyone else gets an alert and nothing is
                    // sent.
                    if(asAdmin) {
                        saveMemo();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                        builder.setMessage(LocaleController.getString("Loopy.Lists.cantEditList", 0));
                        builder.setPositiveButton(LocaleController.getString("OK", 0), null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });

        actionBar.setBackButtonImage(R.drawable.ic_ab_back_white);
        ActionBarMenu menu = actionBar.createMenu();
        saveItem = menu.addItem(save_item, R.drawable.ic_done_white);
        //ACTION BAR END

        allButBody = (LinearLayout)rootView.findViewById(R.id.allButBody);

        subject = (EditText)rootView.findViewById(R.id.subject);
        TextView subjectHeader = (TextView)rootView.findViewById(R.id.subjectHeader);
        subjectHeader.setText(LocaleController.getString("Loopy.Email_contact.subject", 0));

        body = (EditText)rootView.findViewById(R.id.body);
        TextView bodyHeader = (TextView)rootView.findViewById(R.id.bodyHeader);
        bodyHeader.setHint(LocaleController.getString("Loopy.Email_contact.message", 0));

        // A new memo starts with an empty subject, and its body is either `appendText` or empty.
        if(this.isNewMemo) {
            subject.setText("");
            if(this.appendText != null) {
                body.setText(this.appendText);
            } else {
                body.setText("");
            }
            // The new mail is created with empty subject and body and the current user as author.
            // Its content id is copied back so that `memo_content_id` is no longer null.
            sharedMail = new SharedMail(this.dialog_id, "", "", UserConfig.getClientUserId());
            memo_content_id = sharedMail.content_id;
        } else {
            if(isV2Memo) {
                if(inHistory) {
                    sharedMail = LPSharedContentAPI.getInstance().selectedMemoFromHistory;
                } else {
                    // Loads the newest version of the v2 memo. Its history is searched only when
                    // another version was requested.
                    SharedMail maxVersionMail = SharedMail.v2_getSharedMail(this.dialog_id, this.memo_content_id);
                    //If the current memo is not the maxversion.. we need to get the desired version!
                    if(maxVersionMail.content_version != this.content_version) {
                        // If no history entry matches `content_version`, `sharedMail` stays null
                        // and the editor closes below.
                        for (SharedMail mail : maxVersionMail.history()) {
                            if (mail.content_version == this.content_version) {
                                sharedMail = mail;
                                break;
                            }
                        }
                    } else {
                        sharedMail = maxVersionMail;
                    }
                }
            } else {
                // For non-v2 memos, the exact version is fetched and its conflicted state is set
                // before use; `conflicted` later decides whether the loader is shown.
                sharedMail = SharedMail.getSharedMail(this.dialog_id, this.memo_content_id, this.content_version);
                SharedMail.setConflictedState(sharedMail);
            }

            // If nothing was loaded, the editor is closed immediately instead of showing empty
            // fields.
            if(sharedMail == null) {
                AndroidUtilities.hideKeyboard(subject);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
            } else {
                subject.setText(sharedMail.mail_subject);

                if(appendText != null) {
                    // For example, a body "Hi" with `appendText` "More" becomes "Hi", a blank
                    // line, then "More".
                    body.setText(sharedMail.mail_body + "\n\n" + appendText);
                } else {
                    body.setText(sharedMail.mail_body);
                }
            }
        }

        // The loader is bound last, so `showLoader` and `hideLoader` only work once `createView`
        // has finished.
        this.rlProgressBar = (RelativeLayout)rootView.findViewById(R.id.rlProgressBar);

        fragmentView = rootView;
        return fragmentView;
    }

    /**
     * Replaces the recipient list used by the next send; the list already sent is not affected.
     */
    public void updateUsersToSend(ArrayList<Integer> usersToSend){
        this.users_to_send = usersToSend;
    }

    @Override
    public void onResume() {
        super.onResume();
        addListeners();
    }

    public void addListeners(){
        TProMessagesController.Instance.addSharedMailListener(this);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.didUpdatedConnectionState);
    }

    public void removeListeners(){
        TProMessagesController.Instance.removeSharedMailListener(this);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.didUpdatedConnectionState);
    }

    /**
     * Called when the send reports that the content does not fit, which means nothing went out.
     */
    public void showDoesntFitAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setMessage(LocaleController.getString("Loopy.Email_contact.message_doesnt_fit", 0));
        builder.setPositiveButton(LocaleController.getString("OK", 0), null);
        AlertDialog alert = builder.create();
        alert.show();
        // Nothing was sent, so no update will come to hide the loader or to close the editor.
        hideLoader();
        this.exitOnSuccessCommand = false;
    }

    /**
     * Checks run in order: connection, subject length, body length. The first one that fails shows
     * a message and stops the save.
     */
    public void saveMemo() {
        if(currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
            Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
        } else if(subject.getText().toString().length() > TProMessagesController.getLimitEmailSubjectChars()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setMessage(LocaleController.getString("Loopy.Email_contact.subject_exceeded_limit", 0).replace("#LIMIT_CHARS#", String.valueOf(TProMessagesController.getLimitEmailSubjectChars())));
            builder.setPositiveButton(LocaleController.getString("OK", 0), null);
            AlertDialog alert = builder.create();
            alert.show();
        } else if(body.getText().toString().length() > TProMessagesController.getLimitEmailTextChars()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setMessage(LocaleController.getString("Loopy.Email_contact.body_exceeded_limit", 0).replace("#LIMIT_CHARS#", String.valueOf(TProMessagesController.getLimitEmailTextChars())));
            builder.setPositiveButton(LocaleController.getString("OK", 0), null);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // A new memo skips the version check and sends the edited `sharedMail` itself as both
            // the old and the new content.
            if (this.isNewMemo) {
                Analytics.getInstance().sendEvent("ui_action", "Create_memo", null, null);
                TLRPC.Chat currentChat = null;
                // Only group dialogs (negative ids) get a chat, whose title is passed along with
                // the send.
                if (this.dialog_id < 0) {
                    currentChat = MessagesController.getInstance().getChat((int) -this.dialog_id);
                }

                sharedMail.mail_subject = subject.getText().toString();
                sharedMail.mail_body = body.getText().toString();
                // The creation date is stored in whole seconds since the epoch.
                sharedMail.content_creation_date = (int)(System.currentTimeMillis() / 1000.0);

                // The flag is raised before sending, so the update for this send closes the
                // editor.
                this.exitOnSuccessCommand = true;
                // For a conflicted mail, no loader is shown.
                if (!this.sharedMail.conflicted) {
                    showLoader();
                }

                // Since `isNewMemo` is true on this branch, the command chosen is
                // `sharedMail_mailCreated`.
                boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(this.dialog_id, this.isNewMemo ? TProCommand.sharedMail_mailCreated : TProCommand.sharedMail_mailUpdated, sharedMail, sharedMail, this.users_to_send, currentChat != null ? currentChat.title : null);
                if (!fits) {
                    showDoesntFitAlert();
                }
            } else {
                Analytics.getInstance().sendEvent("ui_action", "Edit_memo", null, null);
                //Lock Check
                SharedMail maxSharedMail;
                if(isV2Memo) {
                    // Looks up the newest stored version so it can be compared with the version
                    // being edited.
                    maxSharedMail = SharedMail.v2_getSharedMail(this.sharedMail.dialog_id, this.sharedMail.content_id);
                } else {
                    maxSharedMail = SharedMail.getLatestVersionSharedMail(this.sharedMail.dialog_id, this.sharedMail.content_id);
                }

                // For example, editing version 3 while version 4 is the newest asks whether to
                // override; only OK sends. No stored version at all sends directly.
                if (maxSharedMail != null && maxSharedMail.content_version != this.sharedMail.content_version) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                    builder.setMessage(LocaleController.getString("Loopy.Email_contact.overrideMemoVersion", 0));
                    builder.setPositiveButton(LocaleController.getString("OK", 0), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendUpdateCommand();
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
                } else {
                    sendUpdateCommand();
                }
            }
        }
    }

    /**
     * Builds a copy of the loaded mail with the edited text and sends it as an update, passing the
     * unchanged `sharedMail` as the previous content.
     */
    public void sendUpdateCommand(){
        TLRPC.Chat currentChat = null;
        if(this.dialog_id < 0) {
            currentChat = MessagesController.getInstance().getChat((int)-this.dialog_id);
        }

        SharedMail newMail = new SharedMail();
        // The copy keeps the loaded mail unchanged, so both the old and the new state can be sent.
        newMail.copyFieldsFrom(this.sharedMail);

        newMail.mail_subject = subject.getText().toString();
        newMail.mail_body = body.getText().toString();
        // The edited version is attributed to the current user, whoever wrote the earlier version.
        newMail.user_id = UserConfig.getClientUserId();
        newMail.content_creation_date = (int)(System.currentTimeMillis() / 1000.0);

        this.exitOnSuccessCommand = true;
        if(!this.sharedMail.conflicted) {
            showLoader();
        }

        // The same recipients and chat title rules as for creation apply here.
        boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(this.dialog_id, TProCommand.sharedMail_mailUpdated, this.sharedMail, newMail, this.users_to_send, currentChat != null ? currentChat.title : null);
        if(!fits) {
            showDoesntFitAlert();
        }
    }

    @Override
    public boolean isSwipeToToggleAllowed() {
        return false;
    }

    /**
     * The loader is hidden for any own event in this dialog, but the editor closes only for create
     * or update events after a send has started.
     */
    @Override
    public void sharedMailUpdated(long dId, String content_id, int eventType, boolean fromMe, SharedMail mail) {
        // Updates arrive for every dialog and are filtered by dialog id. Only updates sent from
        // this device hide the loader.
        if(dialog_id == dId) {
            if(fromMe) {
                hideLoader();
            }

            if(eventType == TProCommand.sharedMail_mailCreated || eventType == TProCommand.sharedMail_mailUpdated) {
                // Once a send started, this device's own 513/514 for this dialog pops to the root;
                // other members' updates leave the editor open.
                if(this.exitOnSuccessCommand && fromMe) {
                    AndroidUtilities.hideKeyboard(subject);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopToRootRequested);
                }
            }
        }
    }

    /**
     * On failure, only the loader is hidden for own events. `exitOnSuccessCommand` stays set, so a
     * later own success still closes the editor.
     */
    @Override
    public void sharedMailFailedUpdating(long did, String content_id, int eventType, boolean fromMe, SharedMail mail) {
        if(dialog_id == did) {
            if(fromMe) {
                hideLoader();
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Keeps `currentConnectionState` current so that `saveMemo` checks the latest state
        // instead of the one taken at view creation.
        if (id == NotificationCenter.didUpdatedConnectionState) {
            if (currentConnectionState != ConnectionsManager.getInstance().getConnectionState()) {
                currentConnectionState = ConnectionsManager.getInstance().getConnectionState();
            }
        }
    }

    /**
     * A keyboard height of 0 means the keyboard is hidden: focus is cleared and the header area is
     * restored. With the keyboard up, the header is hidden only while the body has focus.
     */
    @Override
    public void onSizeChanged(int keyboardHeight, boolean isWidthGreater) {
        if (keyboardHeight == 0) {
            subject.clearFocus();
            body.clearFocus();
            allButBody.setVisibility(View.VISIBLE);
        } else {
            if(body.hasFocus()) {
                allButBody.setVisibility(View.GONE);
            } else {
                allButBody.setVisibility(View.VISIBLE);
            }
        }
    }
}
