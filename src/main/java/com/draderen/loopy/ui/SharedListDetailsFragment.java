/*
 * Shows one shared list as a draggable list of items and turns the user's changes into list-update
 * commands sent through TProMessagesController. Each change (rename, add, edit, done, mark,
 * delete, reorder, restore from history) follows the same path. It re-reads the current SharedList
 * through getSharedListByDialogAndContentId, builds a changed copy, shows the loader for
 * non-conflicted lists, and sends the copy. Results come back through sharedListUpdated or
 * sharedListFailedUpdating, which hide the loader and call refreshSharedList to reload arrayItems
 * and the parallel name list that the adapter draws. The fields popup_item_id and
 * popup_item_id_being_edited carry the row picked in the popup menu and the row whose name the
 * compose field is rewriting. Listeners are added in onResume and removed in onFragmentDestroy,
 * and a cached connection state blocks most sends while offline.
 */
package com.draderen.loopy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.draderen.loopy.Analytics;
import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.SharedContent.LPSharedContentListener;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedListItemsOrdering;
import com.draderen.loopy.parser.TProCommand;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.parser.TProSharedListListener;
import com.draderen.telegrampro.R;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SizeNotifierRelativeLayout;

/**
 * Receives shared-list events as a TProSharedListListener, connection-state changes as a
 * NotificationCenter delegate, and keyboard height changes as the size-notifier delegate of its
 * root layout.
 */
public class SharedListDetailsFragment extends BaseFragment implements TProSharedListListener, NotificationCenter.NotificationCenterDelegate, SizeNotifierRelativeLayout.SizeNotifierFrameLayoutDelegate {

    private ImageView add_button;
    private RelativeLayout listComposePanel;
    private View bgEdit;
    private EditText text_edit;
    private DragSortListView list;
    /**
     * Item names in the same order as arrayItems; the adapter holds this exact list and reads both
     * lists by the same index, so they must always have equal length and order.
     */
    private ArrayList<String> array = new ArrayList<>();
    private SharedListAdapter adapter;
    /**
     * Index of this list among the lists; it picks the header image and the row triangle by
     * modulo.
     */
    private int position;
    /**
     * A negative value is a group chat: the code negates it to look up the chat whose title is
     * sent with each command.
     */
    private long dialog_id;
    /**
     * Chooses how the list is looked up; sharedListUpdated can switch it to true when the list
     * moves to a new content id.
     */
    private boolean isV2List;
    private boolean isEditable;
    private TextView header_text;
    private ImageView header_history;
    /**
     * Can be replaced in sharedListUpdated, so every action re-reads it instead of keeping an old
     * copy of the list.
     */
    private String list_content_id;
    private RelativeLayout rlProgressBar;
    private PopupWindow popupMessage;
    /**
     * item_id of the row whose popup menu is open, or null; the popup buttons search arrayItems
     * for this id, so a null value makes them do nothing.
     */
    private String popup_item_id;
    /**
     * Set by the popup's Edit action; while it is non-null, confirmItemInput renames this item
     * instead of creating a new one.
     */
    private String popup_item_id_being_edited;
    private TextView popup_check, popup_mark, popup_copy, popup_edit, popup_delete;
    /**
     * Items of the list as last loaded by refreshSharedList, reordered locally by onDrop.
     */
    private List<SharedListItem> arrayItems = new ArrayList<>();
    private boolean asAdmin;
    /**
     * Cached connection state, set in createView and updated only in didReceivedNotification; the
     * send paths compare it with ConnectionStateConnected.
     */
    private int currentConnectionState;
    private boolean fromHistory;
    /**
     * Set when a restore command is sent so the matching success event leaves the screen;
     * showDoesntFitAlert clears it when nothing was sent.
     */
    private boolean exitOnSuccessCommand = false;
    /**
     * Recipients passed with every command; it may be null and is replaced by updateUsersToSend.
     */
    private ArrayList<Integer> usersToSend = null;

    public enum Mode {
        NORMAL,
        HISTORY
    }

    public SharedListDetailsFragment(Bundle args) {
        super(args);
    }

    /**
     * Returns the list the screen works on. For v2 lists opened from history it returns the
     * version held in LPSharedContentAPI.selectedListFromHistory and ignores the ids. Other v2
     * lists are looked up by dialog and content id. Every caller treats null as "the list is gone"
     * and pops the screen.
     */
    public SharedList getSharedListByDialogAndContentId(long dialog_id, String list_content_id) {
        SharedList list;
        if (isV2List) {
            if (fromHistory) {
                list = LPSharedContentAPI.getInstance().selectedListFromHistory;
            }
            else {
                list = SharedList.v2_getSharedListByDialogAndContentId(dialog_id, list_content_id);
            }
        }
        else {
            list = SharedList.getSharedListByDialogAndContentId(dialog_id, list_content_id);
            // Only older-format lists pass through setConflictedState on each lookup; v2 lists are
            // returned as stored.
            SharedList.setConflictedState(list);
        }
        return list;
    }

    /**
     * rlProgressBar is assigned at the end of createView, so the loader can only be toggled once
     * the view exists.
     */
    public void showLoader() {
        rlProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        rlProgressBar.setVisibility(View.GONE);
    }

    /**
     * Packs the arguments under the keys that onFragmentCreate reads back; a key renamed here must
     * be renamed there too.
     */
    public static SharedListDetailsFragment newInstance(int pos, boolean isV2List, long dialog_id, String list_content_id, boolean asAdmin, ArrayList<Integer> usersToSend, boolean isEditable, boolean fromHistory) {
        Bundle args = new Bundle();
        args.putInt("position", pos);
        args.putBoolean("isV2List", isV2List);
        args.putBoolean("isEditable", isEditable);
        args.putBoolean("fromHistory", fromHistory);
        args.putLong("dialog_id", dialog_id);
        args.putString("list_content_id", list_content_id);
        args.putBoolean("as_admin", asAdmin);
        args.putIntegerArrayList("usersToSend", usersToSend);
        return new SharedListDetailsFragment(args);
    }

    /**
     * Clears the selection before dismissing, so popup actions and later refreshes see no picked
     * row; it does nothing when the popup was never built, as on non-editable lists.
     */
    public void closePopupMenu() {
        if (popupMessage != null) {
            popup_item_id = null;
            popupMessage.dismiss();
        }
    }

    /**
     * Unpacks the arguments from newInstance. Missing keys fall back to dialog_id -1, position 0,
     * v2 list and admin rights, while isEditable and fromHistory fall back to false. It always
     * returns true.
     */
    @Override
    public boolean onFragmentCreate() {
        if (getArguments() != null) {
            dialog_id = getArguments().getLong("dialog_id", -1);
            position = getArguments().getInt("position", 0);
            isV2List = getArguments().getBoolean("isV2List", true);
            list_content_id = getArguments().getString("list_content_id");
            asAdmin = getArguments().getBoolean("as_admin", true);
            usersToSend = getArguments().getIntegerArrayList("usersToSend");
            isEditable = getArguments().getBoolean("isEditable");
            fromHistory = getArguments().getBoolean("fromHistory");
        }
        return true;
    }

    /**
     * Undoes the registration made in onResume.
     */
    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        removeListeners();
    }

    @Override
    public View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root of this layout must be a SizeNotifierRelativeLayout, because the next line
        // casts it to one to receive keyboard height changes.
        View rootView = inflater.inflate(R.layout.sharedlists_items_fragment, null, false);
        ((SizeNotifierRelativeLayout) rootView).setDelegate(this);

        // Read once here; later changes arrive through the observer added in onResume.
        currentConnectionState = ConnectionsManager.getInstance().getConnectionState();

        // The popup is built only for editable lists, so its views stay null otherwise, and every
        // path that touches them is behind isEditable.
        if (isEditable) {
            configurePopUpMenu(context);
        }

        // A negative extra height makes the action bar 12dp shorter.
        actionBar.setExtraHeight(-AndroidUtilities.dp(12));
        if (isV2List) {
            // Header images cycle by position: with six images, position 8 uses image 2.
            actionBar.setBackgroundResource(SharedList.HEADER_IMAGES[position % SharedList.HEADER_IMAGES.length]);
        }
        else {
            // Older-format lists always use one fixed header image.
            actionBar.setBackgroundResource(R.drawable.header_lista0);
        }
        actionBar.setTitle("");
        actionBar.setAllowOverlayTitle(false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is handled as leaving the screen: any item edit in progress is dropped,
                // the keyboard is hidden and a stack pop is requested.
                if (id == -1) {
                    popup_item_id_being_edited = null;
                    AndroidUtilities.hideKeyboard(text_edit);

                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                }
            }
        });

        actionBar.setBackButtonImage(R.drawable.ic_ab_back_white);

        // Create List header
        header_text = new TextView(context);
        // One line with a middle ellipsis keeps both the start and the end of a long title
        // visible, for example a conflict prefix and the " v.N" version suffix.
        header_text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        header_text.setSingleLine(true);
        header_text.setLines(1);
        header_text.setMaxLines(1);
        header_text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        header_text.setTextColor(0xffffffff);
        header_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        header_text.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        header_text.setPadding(0, 0, AndroidUtilities.dp(10), 0);
        actionBar.addView(header_text, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL, 54, 0, 15, 0));

        // Create history button
        header_history = new ImageView(context);
        // Editable lists get the history icon and lists opened from history get the restore icon;
        // otherwise the view has no image. Its visibility is set later in refreshSharedList.
        if (isEditable) {
            header_history.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ab_memohistory));
        }
        else if (fromHistory) {
            header_history.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ab_contentrestore));
        }
        header_history.setPadding(0, 0, AndroidUtilities.dp(10), 0);
        actionBar.addView(header_history, LayoutHelper.createFrame(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT, 5, 0, 0, 0));

        if (isEditable) {
            // On title click, show rename dialog
            header_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only admins may rename; others get a dialog that explains they can't edit
                    // the list.
                    if (asAdmin) {
                        // Checked before the dialog opens and again when OK is pressed, because
                        // the connection can drop while the dialog is open.
                        if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                            Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Re-read so the dialog starts from the stored name; null means the list
                        // no longer exists, so the screen is popped.
                        final SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                        if (current_list == null) {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                            return;
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(getParentActivity());
                        alert.setTitle(LocaleController.getString("Loopy.Lists.title", 0));
                        alert.setMessage(LocaleController.getString("Loopy.Lists.renametitlelist", 0));

                        final EditText input = new EditText(getParentActivity());
                        input.setBackgroundDrawable(null);
                        input.setText(current_list.list_name);
                        input.setSelection(input.getText().length());

                        FrameLayout fl = new FrameLayout(getParentActivity());
                        fl.setPadding(AndroidUtilities.dp(25), 0, AndroidUtilities.dp(25), 0);
                        fl.addView(input);
                        alert.setView(fl);

                        alert.setPositiveButton(LocaleController.getString("OK", R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                                    Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                                    return;
                                }

                                AndroidUtilities.hideKeyboard(input);

                                String value = input.getText().toString();

                                // Read again when OK is pressed, so the update is built on the
                                // list as stored at that moment and not on the copy from when the
                                // dialog opened.
                                SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                                if (current_list == null) {
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                                    return;
                                }

                                // The change goes into a copy, so the stored list is not changed
                                // locally; the command carries the current list plus a copy with
                                // the new name and the previous name in old_list_name.
                                SharedList updatedList = new SharedList();
                                updatedList.copyFieldsFrom(current_list);
                                updatedList.old_list_name = current_list.list_name;
                                updatedList.list_name = value;
                                TLRPC.Chat currentChat = null;
                                // For a group dialog the chat id is the negated dialog id, for
                                // example -123 gives getChat(123); private dialogs send a null
                                // title.
                                if (dialog_id < 0) {
                                    currentChat = MessagesController.getInstance().getChat((int) (-dialog_id));
                                }
                                Analytics.getInstance().sendEvent("ui_action", "Change_List", null, null);
                                // The loader is shown only for non-conflicted lists. It is hidden
                                // by the fromMe update event, by the failure callback or by
                                // showDoesntFitAlert.
                                if (!current_list.conflicted) {
                                    showLoader();
                                }
                                // A false result means the command did not fit into a chat message
                                // and nothing was sent.
                                boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listUpdatedName, current_list, updatedList, usersToSend, currentChat != null ? currentChat.title : null);
                                if (!fits) {
                                    showDoesntFitAlert();
                                }
                            }
                        });

                        alert.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AndroidUtilities.hideKeyboard(input);
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = alert.create();
                        // Opens the keyboard as soon as the dialog appears, with the cursor after
                        // the current name.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.show();
                    }
                    else
                    {

                        // Non-admins get the same "can't edit" dialog as on item taps.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                        builder.setMessage(LocaleController.getString("Loopy.Lists.cantEditList", 0));
                        builder.setPositiveButton(LocaleController.getString("OK", 0), null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }

        // On editable lists the button opens the history screen for this list; on a history
        // version it asks for confirmation and then sends a restore command.
        header_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditable) {
                    ChatActivity.getInstance().openSharedListHistory(isV2List, list_content_id, position);
                }
                else if (fromHistory) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                    builder.setMessage(LocaleController.getString("Loopy.Lists.overrideListVersion", 0));
                    builder.setPositiveButton(LocaleController.getString("OK", 0), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // maxSharedList is the stored v2 list for these ids. When isV2List is
                            // set, current_list is the history version from LPSharedContentAPI;
                            // the restore command carries both.
                            SharedList maxSharedList = SharedList.v2_getSharedListByDialogAndContentId(dialog_id, list_content_id);
                            SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                            TLRPC.Chat currentChat = null;
                            if (dialog_id < 0) {
                                currentChat = MessagesController.getInstance().getChat((int) (-dialog_id));
                            }

                            // Set before sending so that the success event for the restore pops
                            // the screens; showDoesntFitAlert resets it if the command is not
                            // sent.
                            exitOnSuccessCommand = true;
                            showLoader();
                            boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listRestore, maxSharedList, current_list, usersToSend, currentChat != null ? currentChat.title : null);
                            if (!fits) {
                                showDoesntFitAlert();
                            }
                        }
                    });
                    builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // DragSortListView
        list = (DragSortListView) rootView.findViewById(R.id.dragsortlistview);
        // The adapter shares the fragment's array object, so the clear and refill in
        // refreshSharedList appear after notifyDataSetChanged.
        adapter = new SharedListAdapter(array, position);
        list.setAdapter(adapter);
        list.setDragEnabled(currentConnectionState == ConnectionsManager.ConnectionStateConnected);
        list.setDropListener(onDrop);

        // Dragging starts on a long press of a row's container_layout; the controller acts as both
        // the float view manager and the touch listener of the list.
        DragSortController controller = new DragSortController(list);
        controller.setDragHandleId(R.id.container_layout);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        controller.setSortEnabled(true);
        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        // Reordering is allowed only for admins on editable lists; updateUIButtons later also
        // requires a connection.
        list.setDragEnabled(isEditable && asAdmin);

        if (isEditable) {
            // Row taps open the popup menu only on editable lists; non-admins get the "can't edit"
            // dialog instead.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (asAdmin) {
                        // The click position indexes arrayItems directly, which relies on
                        // arrayItems matching the adapter's order.
                        SharedListItem item = arrayItems.get(position);
                        popup_item_id = item.item_id;
                        if (isEditable) {
                            updatePopUpMenu(true);
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                        builder.setMessage(LocaleController.getString("Loopy.Lists.cantEditList", 0));
                        builder.setPositiveButton(LocaleController.getString("OK", 0), null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }
        // The first fill of the list; it uses only the header, adapter and list set above, not
        // text_edit or the loader.
        refreshSharedList(false, false);

        listComposePanel = (RelativeLayout) rootView.findViewById(R.id.list_compose_panel);
        // The compose panel for adding and editing items is shown only to admins on editable
        // lists.
        listComposePanel.setVisibility(asAdmin && isEditable ? View.VISIBLE : View.GONE);
        bgEdit = rootView.findViewById(R.id.bgEdit);
        add_button = (ImageView) rootView.findViewById(R.id.list_add_button);
        text_edit = (EditText) rootView.findViewById(R.id.list_text_edit);
        // Tapping the background cancels an item edit in progress by clearing the edit id and the
        // field, then hides the keyboard.
        bgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup_item_id_being_edited != null) {
                    popup_item_id_being_edited = null;
                    text_edit.setText("");
                }
                AndroidUtilities.hideKeyboard(text_edit);
            }
        });

        text_edit.setHint(LocaleController.getString("Loopy.parser.TypeList", 0));
        // Starts disabled; the TextWatcher below enables it once there is non-blank text.
        add_button.setEnabled(false);
        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input that is blank after trimming is ignored.
                if (text_edit.getText().toString().trim().length() > 0) {
                    confirmItemInput(text_edit.getText().toString());
                }
            }
        });

        // A hardware Enter submits the text; the event is consumed even when the text is blank, so
        // Enter never adds a line here.
        text_edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (text_edit.getText().toString().trim().length() > 0) {
                        confirmItemInput(text_edit.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        text_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Submits on the keyboard's Send action, or on IME_NULL with a key-down event,
                // which is how an Enter key can come through this callback.
                if (actionId == EditorInfo.IME_ACTION_SEND && text_edit.getText().toString().trim().length() > 0) {
                    confirmItemInput(text_edit.getText().toString());
                    return true;
                } else if (keyEvent != null && actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN && text_edit.getText().toString().trim().length() > 0) {
                    confirmItemInput(text_edit.getText().toString());
                    return true;
                }
                return false;
            }
        });

        text_edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs of blank lines and spaces are collapsed only to decide whether the button
                // is enabled; for example "   " trims to "" and disables it. The text itself is
                // not changed.
                String message = charSequence.toString().trim();
                message = message.replaceAll("\n\n+", "\n\n");
                message = message.replaceAll(" +", " ");
                add_button.setEnabled(message.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text that ends in a newline, for example from a soft-keyboard Enter or a paste,
                // is submitted at once. confirmItemInput then clears the field, which re-enters
                // this watcher with empty text, where the length check stops it.
                if (text_edit.getText().toString().trim().length() > 0 && editable.length() > 0) {
                    char ch = editable.charAt(editable.length() - 1);
                    if (ch == '\n') {
                        confirmItemInput(text_edit.getText().toString());
                    }
                }
            }
        });

        // showLoader and hideLoader depend on this field, which is set only here.
        rlProgressBar = (RelativeLayout) rootView.findViewById(R.id.rlProgressBar);

        fragmentView = rootView;

        return fragmentView;

    }

    /**
     * Tells the user the change was too large to send as one message.
     */
    public void showDoesntFitAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setMessage(LocaleController.getString("Loopy.Lists.message_doesnt_fit", 0));
        builder.setPositiveButton(LocaleController.getString("OK", 0), null);
        AlertDialog alert = builder.create();
        alert.show();
        // Nothing was sent, so no update will come to hide the loader or to leave the screen.
        hideLoader();
        // The restore was not sent, so no success event will pop the screen.
        exitOnSuccessCommand = false;
    }

    /**
     * The next command sent from this screen uses the new recipients.
     */
    public void updateUsersToSend(ArrayList<Integer> usersToSend) {
        this.usersToSend = usersToSend;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (list != null) {
            ViewTreeObserver obs = list.getViewTreeObserver();
            obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    list.getViewTreeObserver().removeOnPreDrawListener(this);
                    fixLayoutInternal();
                    return true;
                }
            });
        }
    }

    private void fixLayoutInternal() {
        if (list == null || header_text == null) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        addListeners();
        fixLayoutInternal();

        // Refresh last message

        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Activity.MODE_PRIVATE);

        String lastMessageText = preferences.getString("list_" + dialog_id, null);
        if (lastMessageText != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("list_" + dialog_id);
            editor.commit();
            text_edit.setText(lastMessageText);
            text_edit.setSelection(text_edit.getText().length());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save last message
        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (text_edit != null && text_edit.length() != 0) {
            editor.putString("list_" + dialog_id, text_edit.getText().toString());
            editor.commit();
        }

        closePopupMenu();
    }

    /**
     * Called on each resume; removeListeners is called when the fragment is destroyed.
     */
    public void addListeners() {
        TProMessagesController.Instance.addSharedListListener(this);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.didUpdatedConnectionState);
    }

    public void removeListeners() {
        TProMessagesController.Instance.removeSharedListListener(this);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.didUpdatedConnectionState);
    }

    /**
     * Builds the popup with five actions. All but copy check the connection first. Each action
     * re-reads the list, finds the item with popup_item_id in arrayItems, acts on the first match
     * and returns. If the id is not found, nothing happens.
     */
    private void configurePopUpMenu(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layoutOfPopup = (LinearLayout) inflater.inflate(R.layout.view_quickaction, null);

        popup_check = (TextView) layoutOfPopup.findViewById(R.id.quickaction_done);
        popup_mark = (TextView) layoutOfPopup.findViewById(R.id.quickaction_mark);
        popup_copy = (TextView) layoutOfPopup.findViewById(R.id.quickaction_copy);
        popup_edit = (TextView) layoutOfPopup.findViewById(R.id.quickaction_edit);
        popup_delete = (TextView) layoutOfPopup.findViewById(R.id.quickaction_delete);

        popup_check.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_regular.otf"));
        popup_mark.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_regular.otf"));
        popup_copy.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_regular.otf"));
        popup_edit.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_regular.otf"));
        popup_delete.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_regular.otf"));

        popup_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                    Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                    return;
                }

                SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                if (current_list == null) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                    return;
                }

                if (popup_item_id != null) {

                    // The first item whose id matches the selection is the one acted on.
                    for (SharedListItem item : arrayItems) {
                        if (!item.item_id.equals(popup_item_id)) {
                            continue;
                        }

                        // Each command gets a copy of the item, with the list's current name so
                        // that the command names its list.
                        SharedListItem updatedItem = new SharedListItem();
                        updatedItem.copyFieldsFrom(item);
                        updatedItem.list_name = current_list.list_name;
                        // toggleStroke flips the done state stored in list_item_is_stroke; the
                        // mark state lives in the same field, as toggleMark below shows.
                        updatedItem.list_item_is_stroke = SharedListItem.toggleStroke(updatedItem.list_item_is_stroke);
                        TLRPC.Chat currentChat = null;
                        if (dialog_id < 0) {
                            currentChat = MessagesController.getInstance().getChat((int) (-dialog_id));
                        }
                        Analytics.getInstance().sendEvent("ui_action", "Change_List", null, null);
                        if (!current_list.conflicted) {
                            showLoader();
                        }
                        boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listItemUpdatedStroke, current_list, updatedItem, usersToSend, currentChat != null ? currentChat.title : null);
                        if (!fits) {
                            showDoesntFitAlert();
                        }
                        return;
                    }
                }
            }
        });

        popup_mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                    Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                    return;
                }

                SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                if (current_list == null) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                    return;
                }

                if (popup_item_id != null) {

                    for (SharedListItem item : arrayItems) {
                        if (!item.item_id.equals(popup_item_id)) {
                            continue;
                        }

                        SharedListItem updatedItem = new SharedListItem();
                        updatedItem.copyFieldsFrom(item);
                        updatedItem.list_name = current_list.list_name;
                        // Marking changes the same list_item_is_stroke field as the done toggle,
                        // through toggleMark.
                        updatedItem.list_item_is_stroke = SharedListItem.toggleMark(updatedItem.list_item_is_stroke);
                        TLRPC.Chat currentChat = null;
                        if (dialog_id < 0) {
                            currentChat = MessagesController.getInstance().getChat((int) (-dialog_id));
                        }
                        Analytics.getInstance().sendEvent("ui_action", "Change_List", null, null);
                        if (!current_list.conflicted) {
                            showLoader();
                        }
                        boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listItemUpdatedMark, current_list, updatedItem, usersToSend, currentChat != null ? currentChat.title : null);
                        if (!fits) {
                            showDoesntFitAlert();
                        }
                        return;
                    }
                }
            }
        });

        popup_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                if (current_list == null) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                    return;
                }

                if (popup_item_id != null) {

                    for (SharedListItem item : arrayItems) {
                        if (!item.item_id.equals(popup_item_id)) {
                            continue;
                        }

                        // Before Honeycomb the older text ClipboardManager is used; later versions
                        // store a plain-text ClipData.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getParentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(item.list_item_name);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getParentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Copied Text", item.list_item_name);
                            clipboard.setPrimaryClip(clip);
                        }
                        // Copying is local, so the popup closes at once. The sending actions leave
                        // it open until the refresh after the update, where updatePopUpMenu(false)
                        // closes it.
                        closePopupMenu();
                        return;
                    }
                }
            }
        });

        // Puts the item's name in the compose field with the cursor at its end and shows the
        // keyboard. The next submit from confirmItemInput then renames this item.
        popup_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                    Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                    return;
                }

                SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                if (current_list == null) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                    return;
                }

                if (popup_item_id != null) {

                    for (SharedListItem item : arrayItems) {
                        if (!item.item_id.equals(popup_item_id)) {
                            continue;
                        }

                        text_edit.setText(item.list_item_name);
                        text_edit.setSelection(text_edit.getText().length());

                        // Set before closePopupMenu, which clears popup_item_id.
                        popup_item_id_being_edited = popup_item_id;
                        closePopupMenu();
                        text_edit.requestFocus();
                        AndroidUtilities.showKeyboard(text_edit);

                        return;
                    }
                }
            }
        });

        popup_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                    Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                    return;
                }

                SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                if (current_list == null) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                    return;
                }

                if (popup_item_id != null) {

                    for (SharedListItem item : arrayItems) {
                        if (!item.item_id.equals(popup_item_id)) {
                            continue;
                        }

                        // Delete sends an unchanged copy of the item; only the command type says
                        // what happened.
                        SharedListItem updatedItem = new SharedListItem();
                        updatedItem.copyFieldsFrom(item);
                        updatedItem.list_name = current_list.list_name;
                        TLRPC.Chat currentChat = null;
                        if (dialog_id < 0) {
                            currentChat = MessagesController.getInstance().getChat((int) (-dialog_id));
                        }
                        Analytics.getInstance().sendEvent("ui_action", "Change_List", null, null);
                        if (!current_list.conflicted) {
                            showLoader();
                        }
                        boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listItemDeleted, current_list, updatedItem, usersToSend, currentChat != null ? currentChat.title : null);
                        if (!fits) {
                            showDoesntFitAlert();
                        }
                        return;
                    }
                }
            }
        });

        // The popup width comes from the sliding_width dimension. A transparent background
        // together with outside touches lets a tap outside the popup dismiss it.
        int dimension_width = (int) ApplicationLoader.applicationContext.getResources().getDimension(R.dimen.sliding_width);

        popupMessage = new PopupWindow(layoutOfPopup, dimension_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMessage.setBackgroundDrawable(new ColorDrawable(ApplicationLoader.applicationContext.getResources().getColor(android.R.color.transparent)));
        popupMessage.setOutsideTouchable(true);
        popupMessage.setContentView(layoutOfPopup);
    }

    /**
     * Finds the selected item's index, sets the Done/Undone and Mark/UnMark labels from its state,
     * and, if asked, shows the popup under that row. When the selection is null or the item is
     * gone, the popup is closed.
     */
    private void updatePopUpMenu(boolean showPopup) {

        SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
        if (current_list == null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
            return;
        }

        if (popup_item_id != null) {
            // Starts at -1 and is raised before each comparison, so it stops at the match's index:
            // a match on the third item gives 2. This local hides the field of the same name.
            int position = -1;
            boolean found = false;
            for (SharedListItem item : arrayItems) {
                position++;

                if (!item.item_id.equals(popup_item_id)) {
                    continue;
                }

                found = true;

                // The labels and icons show the action that a tap would do, the reverse of the
                // item's current state.
                if (SharedListItem.isStroke(item.list_item_is_stroke)) {
                    popup_check.setText(LocaleController.getString("Loopy.parser.Undone", 0).toUpperCase());
                    popup_check.setCompoundDrawablesWithIntrinsicBounds(null, ApplicationLoader.applicationContext.getResources().getDrawable(R.drawable.undo), null, null);
                } else {
                    popup_check.setText(LocaleController.getString("Loopy.parser.Done", 0).toUpperCase());
                    popup_check.setCompoundDrawablesWithIntrinsicBounds(null, ApplicationLoader.applicationContext.getResources().getDrawable(R.drawable.done), null, null);
                }

                if (SharedListItem.isMark(item.list_item_is_stroke)) {
                    popup_mark.setText(LocaleController.getString("Loopy.parser.UnMark", 0).toUpperCase());
                    popup_mark.setCompoundDrawablesWithIntrinsicBounds(null, ApplicationLoader.applicationContext.getResources().getDrawable(R.drawable.unmark), null, null);
                } else {
                    popup_mark.setText(LocaleController.getString("Loopy.parser.Mark", 0).toUpperCase());
                    popup_mark.setCompoundDrawablesWithIntrinsicBounds(null, ApplicationLoader.applicationContext.getResources().getDrawable(R.drawable.mark), null, null);
                }

                popup_copy.setText(LocaleController.getString("Loopy.parser.copy", 0).toUpperCase());
                popup_edit.setText(LocaleController.getString("Loopy.parser.Edit", 0).toUpperCase());
                popup_delete.setText(LocaleController.getString("Loopy.parser.Delete", 0).toUpperCase());
                break;
            }

            // Lets show a popup
            if (found && showPopup) {
                // Turns the adapter index into a child index of the visible rows: item 7 with
                // first visible row 4 gives child 3. A row scrolled off screen gets no popup.
                int index = position - list.getFirstVisiblePosition();
                if (index >= 0 && index < list.getChildCount()) {
                    View v = list.getChildAt(index);

                    int pxY_offset = AndroidUtilities.dp(5);

                    // Dismissed first so that an open popup moves to the new row.
                    popupMessage.dismiss();
                    // Shifted up 5dp so that it slightly overlaps the bottom of the row.
                    popupMessage.showAsDropDown(v, 0, -pxY_offset);
                }

            } else {
                // Reached when the item is gone or showPopup is false, as in refreshes after
                // updates.
                closePopupMenu();
            }
        }
        else
        {
            closePopupMenu();
        }
    }

    /**
     * Moves the row locally first, then sends the new order. Non-conflicted lists send a full copy
     * with the new items; conflicted lists send only an ordering.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {

            // Dropping a row where it started changes and sends nothing.
            if (from != to) {

                // Offline drops return before either list is changed.
                if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
                    Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
                    return;
                }

                // The names and arrayItems are moved the same way to keep them parallel: from 0 to
                // 2 on [a, b, c] gives [b, c, a].
                String item = adapter.getItem(from);
                adapter.remove(from);
                adapter.insert(item, to);

                if (arrayItems != null) {

                    SharedListItem movedItem = arrayItems.get(from);
                    arrayItems.remove(movedItem);
                    arrayItems.add(to, movedItem);
                }

                SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
                if (current_list == null) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                    return;
                }

                SharedList changedList = new SharedList();
                changedList.copyFieldsFrom(current_list);
                // A separate list, so the clear of arrayItems in refreshSharedList does not empty
                // the list being sent.
                changedList.listItems = new ArrayList<>(arrayItems);
                TLRPC.Chat currentChat = null;
                if (dialog_id < 0) {
                    currentChat = MessagesController.getInstance().getChat((int) (-dialog_id));
                }
                Analytics.getInstance().sendEvent("ui_action", "Change_List", null, null);

                // The loader is shown only for non-conflicted lists, as in the other actions.
                if (!current_list.conflicted) {
                    showLoader();
                    boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listItemsReordered, current_list, changedList, usersToSend, currentChat != null ? currentChat.title : null);
                    if (!fits) {
                        showDoesntFitAlert();
                    }
                }
                else {
                    // Conflicted lists send only the new item ordering
                    SharedListItemsOrdering reorder = new SharedListItemsOrdering(current_list.list_name, arrayItems);
                    boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listItemsReordered, current_list, reorder, usersToSend, currentChat != null ? currentChat.title : null);
                    if (!fits) {
                        showDoesntFitAlert();
                    }
                }
            }
        }
    };

    /**
     * Common submit path for the add button, Enter, the IME action and the trailing-newline check.
     * The name is trimmed. The field is cleared only after the connection and list checks pass, so
     * text typed while offline stays in the field.
     */
    private void confirmItemInput(String name) {

        if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
            Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
            return;
        }

        SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
        if (current_list == null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
            return;
        }

        TLRPC.Chat currentChat = null;
        if (dialog_id < 0) {
            currentChat = MessagesController.getInstance().getChat((int) (-dialog_id));
        }
        // Clearing the field runs the TextWatcher with empty text, which disables the add button
        // and submits nothing.
        text_edit.setText("");

        String nameItem = name.trim();

        // In edit mode the command renames the chosen item. The edit id is cleared after the loop
        // whether or not the item was found, so the next submit creates a new item.
        if (popup_item_id_being_edited != null) {

            for (SharedListItem item : arrayItems) {
                if (!item.item_id.equals(popup_item_id_being_edited)) {
                    continue;
                }

                SharedListItem updatedItem = new SharedListItem();
                updatedItem.copyFieldsFrom(item);
                updatedItem.list_name = current_list.list_name;
                // The rename carries both names: the previous one in old_list_item_name and the
                // trimmed new one.
                updatedItem.old_list_item_name = item.list_item_name;
                updatedItem.list_item_name = nameItem;
                Analytics.getInstance().sendEvent("ui_action", "Change_List", null, null);
                if (!current_list.conflicted) {
                    showLoader();
                }
                boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listItemUpdatedName, current_list, updatedItem, usersToSend, currentChat != null ? currentChat.title : null);
                if (!fits) {
                    showDoesntFitAlert();
                }
                break;
            }
            popup_item_id_being_edited = null;
            return;
        }
        else {
            Analytics.getInstance().sendEvent("ui_action", "Change_List", null, null);
            if (!current_list.conflicted) {
                showLoader();
            }
            // A new item gets a position one past the highest stored for this list, for example 5
            // when the highest is 4, so it is added at the end.
            SharedListItem item = new SharedListItem(nameItem, 0, SharedListItem.getMaxPositionForListId(current_list.getId()) + 1, current_list);
            boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listItemCreated, current_list, item, usersToSend, currentChat != null ? currentChat.title : null);
            if (!fits) {
                showDoesntFitAlert();
            }
        }
    }

    /**
     * Reloads the list from storage. It pops the screen if the list is missing or deleted,
     * rebuilds the title, both item lists and the history button, and can scroll to the last row
     * and update the popup.
     */
    public void refreshSharedList(boolean autoScrollToBottom, boolean showPopup)
    {
        SharedList current_list = getSharedListByDialogAndContentId(dialog_id, list_content_id);
        if (current_list == null || current_list.deleted) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
            return;
        }

        String title = current_list.list_name;
        if (current_list.conflicted) {
            // A conflicted list is titled with the localized conflict prefix, then the name, then
            // " v." and the content version.
            title = LocaleController.getString("Loopy.listV2.conflicted", 0) + " " + title;
        }
        header_text.setText(title + " v." + current_list.content_version);
        arrayItems.clear();
        arrayItems.addAll(current_list.items());

        // The history button shows for editable lists past version 1 that are not old, and on any
        // history version; content_version 1 hides it on an editable list.
        if ((isEditable && current_list.content_version > 1 && !current_list.old) || fromHistory) {
            header_history.setVisibility(View.VISIBLE);
        }
        else {
            header_history.setVisibility(View.GONE);
        }

        // The names are rebuilt in arrayItems order, which keeps the two lists parallel for the
        // adapter.
        array.clear();
        for (int i = 0; i < arrayItems.size(); i++) {
            SharedListItem item = arrayItems.get(i);
            array.add(item.list_item_name);
        }
        adapter.notifyDataSetChanged();

        if (autoScrollToBottom) {
            // Scrolls to the last row; callers pass true when an item was just created.
            list.smoothScrollToPosition(adapter.getCount() - 1);
        }

        // Keeps the popup's labels matching the refreshed item. With showPopup false the popup is
        // closed.
        if (isEditable) { updatePopUpMenu(showPopup); }
    }

    /**
     * Called when the connection state changes, to update the controls that depend on it.
     */
    public void updateUIButtons() {
        add_button.setEnabled(text_edit.getText().length() > 0);

        // As in onCreateView, only admins on an editable list can reorder, and only when connected.
        list.setDragEnabled(isEditable && asAdmin && currentConnectionState == ConnectionsManager.ConnectionStateConnected);
    }

    @Override
    public void sharedListUpdated(long dId, String content_id, int eventType, boolean fromMe, SharedList list) {

        if (dialog_id == dId) {

            if (fromMe) { hideLoader(); }

            // Moves the screen to a list's new id when the event's list has the current id as its
            // content id or old content id, the ids differ, and the event is neither a refresh
            // request nor a list creation. For example, if the current id is A and an update
            // carries content_id B with old_content_id A, the screen switches to B as a v2 list.
            if (list != null && list_content_id != null && (list_content_id.equals(list.content_id) || list_content_id.equals(list.old_content_id)) && (eventType != TProCommand.sharedList_requestListRefresh && eventType != TProCommand.sharedList_listCreated && !list.content_id.equals(list.old_content_id))) {
                isV2List = true;
                list_content_id = list.content_id;
            }

            // Changes made by others to this list are fetched through LPSharedContentAPI first,
            // and the screen refreshes in the success callback; on failure it keeps what it shows.
            if (!fromMe && content_id.equals(list_content_id)) {
                String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
                LPSharedContentAPI.getInstance().getListForChatId(chatId, content_id, new LPSharedContentListener.SharedListSuccessResponse() {
                    @Override
                    public void success(SharedList sharedList) {
                        refreshSharedList(eventType == TProCommand.sharedList_listItemCreated, false);
                    }
                }, new LPSharedContentListener.FailureResponse() {
                    @Override
                    public void failure(Exception exception) {

                    }
                });
            }
            else {
                // Own changes, and events for other content ids, refresh from stored data straight
                // away.
                refreshSharedList(eventType == TProCommand.sharedList_listItemCreated, false);
            }

            // Leave the screen once the restore command has succeeded
            if (eventType == TProCommand.sharedList_listRestore && exitOnSuccessCommand) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopToRootRequested);
            }

        }
    }

    @Override
    public void sharedListFailedUpdating(long dId, String content_id, int eventType, boolean fromMe, SharedList list) {

        if (dialog_id == dId && fromMe) {
            hideLoader();
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.didUpdatedConnectionState) {
            if (currentConnectionState != ConnectionsManager.getInstance().getConnectionState()) {
                currentConnectionState = ConnectionsManager.getInstance().getConnectionState();
                updateUIButtons();
            }
        }
    }

    // Keyboard listeners

    @Override
    public void onSizeChanged(int keyboardHeight, boolean isWidthGreater) {

        // Hide the edit background when the keyboard is hidden
        if (keyboardHeight <= AndroidUtilities.dp(50)) {
            // Heights of 50dp or less, such as 0, count as the keyboard being closed.
            bgEdit.setVisibility(View.GONE);
        }
    }

    // ViewHolder

    public class ViewHolder {
        public TextView text;
        public RelativeLayout container_layout;
        public ImageView triangle;
        public ImageView done;

        /**
         * Looks up the row's views once; getView stores the holder as the row's tag so recycled
         * rows skip the lookups.
         */
        public ViewHolder(View view) {
            text = (TextView) view.findViewById(R.id.list_row_textview);
            container_layout = (RelativeLayout) view.findViewById(R.id.container_layout);
            triangle = (ImageView) view.findViewById(R.id.triange);
            done = (ImageView) view.findViewById(R.id.done);
        }
    }

    // List Adapter

    private class SharedListAdapter extends BaseAdapter {

        // Data
        ArrayList<String> array;
        /**
         * List position, used to pick the v2 row triangle.
         */
        int pos;

        // Constructor
        public SharedListAdapter(ArrayList<String> array, int position) {
            // Keeps the fragment's own array, not a copy, so refreshes and drops are seen here.
            this.array = array;
            this.pos = position;
        }

        // BaseAdapter overrides

        @Override
        public int getCount() {
            // getView also reads arrayItems at the same index, so both lists must be the same
            // size.
            return array.size();
        }

        @Override
        public String getItem(int position) {
            return array.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids change when rows are reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Every style property is set on each branch,
            // because a recycled row keeps whatever the last item set.
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.sharedlists_items_cell, parent, false);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();
            if (holder == null) {
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            }

            holder.text.setText(array.get(position));

            // The done and mark states are both read from list_item_is_stroke.
            boolean isStroke = SharedListItem.isStroke(arrayItems.get(position).list_item_is_stroke);

            // Marked rows get semibold text, a tinted background at 0.95 alpha and 7dp top and
            // bottom margins.
            if (SharedListItem.isMark(arrayItems.get(position).list_item_is_stroke)) {

                holder.text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.default_text));
                holder.text.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_semibold.otf"));

                holder.container_layout.setBackgroundColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_marked_text_bg));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.container_layout.setAlpha(0.95f);
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.text.getLayoutParams();
                params.topMargin = AndroidUtilities.dp(7);
                params.bottomMargin = AndroidUtilities.dp(7);
                holder.container_layout.setLayoutParams(params);

                // The triangle shows on rows that are not done; marked rows always use the plain
                // triangle.
                if (!isStroke) {
                    holder.triangle.setVisibility(View.VISIBLE);
                    holder.triangle.setImageResource(R.drawable.triangle);
                }
                else {
                    holder.triangle.setVisibility(View.GONE);
                }
            }
            else {

                // Unmarked rows reset colour, font, background, alpha and margins to undo any
                // marked styling left on a recycled row.
                holder.text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_unmarked_text));
                holder.text.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_regular.otf"));

                holder.container_layout.setBackgroundResource(R.drawable.transparent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.container_layout.setAlpha(1.0f);
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.text.getLayoutParams();
                params.topMargin = 0;
                params.bottomMargin = 0;
                holder.container_layout.setLayoutParams(params);

                if (!isStroke) {
                    holder.triangle.setVisibility(View.VISIBLE);

                    // v2 lists colour the triangle from SharedList.TRIANGLES by the list's
                    // position; older lists use the plain triangle.
                    if (isV2List) {
                        holder.triangle.setImageResource(SharedList.TRIANGLES[pos % SharedList.HEADER_IMAGES.length]);
                    }
                    else {
                        holder.triangle.setImageResource(R.drawable.triangle);
                    }
                }
                else {
                    holder.triangle.setVisibility(View.GONE);
                }
            }

            // Done rows override the text colour, add strike-through and show the done icon. The
            // flag is set or cleared on each pass, because a recycled row may still carry it.
            if (isStroke) {
                holder.text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_stroked_text));
                holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.done.setVisibility(View.VISIBLE);
            }
            else {
                // Unmarked rows that are not done get their colour again; marked rows keep the
                // colour set above.
                if (!SharedListItem.isMark(arrayItems.get(position).list_item_is_stroke)) {
                    holder.text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_unmarked_text));
                }
                holder.text.setPaintFlags(holder.text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.done.setVisibility(View.GONE);
            }

            return rowView;
        }

        // DSLV manipulation

        public void remove(int position) {
            // By position, so that of two items with the same name the dragged one is moved.
            array.remove(position);
            // Redraws at once, so the moved row disappears before insert puts it back.
            notifyDataSetChanged();
        }

        /**
         * Inserts at index to, shifting later names down; to equal to the size appends at the end.
         */
        public void insert(String item, int to) {
            array.add(to, item);
            notifyDataSetChanged();
        }
    }

}
