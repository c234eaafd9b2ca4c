/*
 * Shows one chat's shared lists as a grid and its shared memos as a list, switching between them
 * with a drop-down in the action bar. Data first comes from the merged getters on SharedList and
 * SharedMail in createView. onResume reloads it, starts a cloud fetch and registers this fragment
 * with TProMessagesController and NotificationCenter, so remote and local changes trigger the
 * refresh methods again. Creating, deleting, refreshing, copying and moving lists send chat
 * messages through TProMessagesController, gated on the tracked connection state and on asAdmin.
 * The adapters hold the same collection objects as the fragment, so refreshes clear and refill
 * them in place, and createView must run before any refresh.
 */
package com.draderen.loopy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draderen.loopy.Analytics;
import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.SharedContent.LPSharedContentListener;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.parser.TProCommand;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.parser.TProSharedListListener;
import com.draderen.loopy.parser.TProSharedMailListener;
import com.draderen.telegrampro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SizeNotifierRelativeLayout;
import org.telegram.ui.DialogsActivity;

public class SharedContentsActivity extends BaseFragment implements
		TProSharedListListener, TProSharedMailListener, NotificationCenter.NotificationCenterDelegate, SizeNotifierRelativeLayout.SizeNotifierFrameLayoutDelegate {

	/**
	 * Ids for the drop-down and menu entries, compared against the id handed to the action bar
	 * click callback; lists_item and memos_item also equal the selectedMode values 0 and 1.
	 */
	private static final int lists_item = 0;
	private static final int memos_item = 1;
	/**
	 * back_item is handled before the other ids and only leaves memo selection mode; it does not
	 * close the fragment here.
	 */
	private static final int back_item = -1;
	private static final int newList_item = 10;
	private static final int requestRefresh_item = 11;
	private static final int newMemo_item = 20;

	public RelativeLayout listsComposePanel;
	public View bgEdit;
	private EditText listsEditText;

	private RelativeLayout rlProgressBar;

	private ActionBarMenuItem dropDownContainer;
	private TextView dropDown;
	private ActionBarMenuItem newListItem, newMemoItem;
	private TextView trashedItems;

	/**
	 * Both ids default to -1 when absent from the arguments. A negative dialog_id is treated as a
	 * group chat and looked up with its sign flipped, so -456 becomes getChat(456).
	 */
	private long dialog_id = -1, migrated_dialog_id = -1;
	/**
	 * When false, creating lists or memos and deleting or moving lists are refused with a dialog;
	 * copying a list is still offered.
	 */
	private boolean asAdmin = true;
	/**
	 * Recipient user ids passed unchanged to every TProMessagesController send; may be null if the
	 * arguments held none, and replaced via updateUsersToSend.
	 */
	private ArrayList<Integer> usersToSend = null;

	/**
	 * These three collections are the same objects the adapters read, so they are always cleared
	 * and refilled, never reassigned, or the adapters would keep showing stale instances.
	 */
	private List<SharedList> sharedLists = new ArrayList<SharedList>();
	private List<SharedMail> sharedMemos = new ArrayList<SharedMail>();
	/**
	 * Maps a list id to that list's items so grid cells can draw a preview without calling items()
	 * per row; rebuilt every time sharedLists is reloaded.
	 */
	private Map<Long, List<SharedListItem>> sharedListItemsMap = new HashMap<Long, List<SharedListItem>>();

	/**
	 * Set when a grid cell's options button is tapped, read by processSelectedOption and cleared
	 * at its end; the delete dialog and the chat picker keep their own copy so they still work
	 * after the reset.
	 */
	private SharedList selectedSharedList = null;

	public GridView listsGrid;
	public ListView memosList;
	private TextView noItems;

	/**
	 * While true, tapping a memo opens the editor with sharedMemoSelectionAppendText instead of
	 * the memo's details, and the drop-down cannot be opened; one tap consumes the mode.
	 */
	private boolean sharedMemoSelectionMode = false;
	private String sharedMemoSelectionAppendText = null;

	/**
	 * Cached connection state, updated from didUpdatedConnectionState notifications; every network
	 * action checks it first and shows a no-connection toast instead of sending.
	 */
	private int currentConnectionState;

	/**
	 * Lets only the first loadFromCloud call show the full-screen loader, so later resumes refresh
	 * silently.
	 */
	private boolean isfirstTime = true;
	/**
	 * 0 shows the lists grid, 1 shows the memos list; updateTopbarTitle and updateActionBarItems
	 * both branch on it.
	 */
	private int selectedMode = 0;

	private ListsAdapter listsAdapter;
	private MemosAdapter memosAdapter;

	/**
	 * Guards against overlapping cloud reloads: while one fetch is in flight, further remote
	 * events do not start another; both success and failure clear the flag so later events can
	 * reload again.
	 */
	private boolean reloadingLists = false;
	private boolean reloadingMemos = false;

	public long getDialogId() {
		return dialog_id;
	}

	public boolean asAdmin() {
		return asAdmin;
	}

	public long getMigratedDialogId() {
		return migrated_dialog_id;
	}

	public int getSelectedMode() {
		return selectedMode;
	}

	/**
	 * Until TProUtils reports the chat history as already searched, the title shows the loading
	 * text regardless of mode; afterwards it shows the mode's name. A mode other than 0 or 1
	 * leaves the text as it was.
	 */
	public void updateTopbarTitle() {
		boolean allMessagesLoaded = TProUtils.isHistoryAlreadySearched(dialog_id);
		if (!allMessagesLoaded) {
			dropDown.setText(LocaleController.getString("Loading", R.string.Loading));
		} else {
			switch (selectedMode) {
			case 0:
				dropDown.setText(LocaleController.getString("Loopy.Lists.title", 0));
				break;
			case 1:
				dropDown.setText(LocaleController.getString("Loopy.Email_contact.title_topbar", 0));
				break;
			}
		}
	}

	/**
	 * Switching to lists also leaves memo selection mode, since that mode only makes sense on the
	 * memos screen. Each switch logs a screen view and swaps which of the grid and memo list is
	 * visible; the empty-state text is only ever shown for memos. Values other than 0 and 1 change
	 * no views but still refresh the title and buttons.
	 */
	public void setSelectedMode(int mode) {
		switch (mode) {
		case 0:
			resetSharedMemoSelectionMode();
			selectedMode = 0;
			Analytics.getInstance().sendView("/lists");
			listsGrid.setVisibility(View.VISIBLE);
			memosList.setVisibility(View.GONE);
			noItems.setVisibility(View.GONE);
			break;

		case 1:
			selectedMode = 1;
			Analytics.getInstance().sendView("/short_memos");
			listsGrid.setVisibility(View.GONE);
			memosList.setVisibility(View.VISIBLE);
			noItems.setVisibility(sharedMemos.size() == 0 ? View.VISIBLE : View.GONE);
			break;
		}
		updateTopbarTitle();
		updateActionBarItems();

	}

	/**
	 * Packs the arguments under the keys that onFragmentCreate reads back; the keys must match on
	 * both sides or the defaults (-1, -1, true, null) are used.
	 */
	public static SharedContentsActivity newInstance(long dialog_id, long migrated_dialog_id, boolean asAdmin, ArrayList<Integer> usersToSend) {
		Bundle args = new Bundle();
		args.putLong("dialog_id", dialog_id);
		args.putLong("migrated_dialog_id", migrated_dialog_id);
		args.putBoolean("as_admin", asAdmin);
		args.putIntegerArrayList("usersToSend", usersToSend);
		return new SharedContentsActivity(args);
	}

	public SharedContentsActivity(Bundle args) {
		super(args);
	}

	@Override
	public boolean onFragmentCreate() {
		// Without arguments the fields keep their initial values, so the fragment works on dialog
		// -1 as admin with no recipients.
		if (getArguments() != null) {
			dialog_id = getArguments().getLong("dialog_id", -1);
			migrated_dialog_id = getArguments().getLong("migrated_dialog_id", -1);
			asAdmin = getArguments().getBoolean("as_admin", true);
			usersToSend = getArguments().getIntegerArrayList("usersToSend");
		}

		return true;
	}

	/**
	 * Listeners are added on every onResume but removed only here, when the fragment is destroyed.
	 */
	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
		removeListeners();
	}

	/**
	 * Builds the whole UI and loads local data. Migration runs before loading so the merged
	 * getters already see content from the migrated dialog; the lists and memos are filled before
	 * the adapters are created so the first draw has data.
	 */
	@Override
	public View createView(Context context) {

		ActionBarMenu menu;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.sharedcontents_fragment, null, false);
		((SizeNotifierRelativeLayout) rootView).setDelegate(this);

		// Captured once here; after this it only changes through didReceivedNotification.
		currentConnectionState = ConnectionsManager.getInstance().getConnectionState();

		// migrar y purgar los shared contents anteriores a la v2
		TProUtils.migrateAndPurgeSharedContent(dialog_id, migrated_dialog_id);
		TProUtils.v2_migrateAndPurgeSharedContent(dialog_id, migrated_dialog_id);

		// cargar todas las listas
		if (dialog_id != -1) {
			// Skipped for dialog -1, the default when no arguments were supplied, leaving the
			// collections empty.
			sharedLists.clear();
			sharedLists.addAll(SharedList.v2_getAllMergedSharedList(dialog_id));
		}

		// cargar todo el detalle de las listas
		sharedListItemsMap.clear();

		// cargar todo el detalle de los mails
		if (dialog_id != -1) {
			sharedMemos.clear();
			sharedMemos.addAll(SharedMail.v2_getAllMergedSharedMail(dialog_id));
		}

		// Negative extra height shrinks the action bar by 12dp.
		actionBar.setExtraHeight(-AndroidUtilities.dp(12));
		actionBar.setBackgroundResource(R.color.ribbon_lists_bg);
		actionBar.setTitle("");

		actionBar.setAllowOverlayTitle(false);
		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
			@Override
			public void onItemClick(int id) {
				// The back id falls through the other checks because none of them match -1.
				if (id == back_item) {
					resetSharedMemoSelectionMode();
				}
				if (id == lists_item) {
					if (selectedMode != 0) {
						setSelectedMode(0);
					}
				} else if (id == memos_item) {
					if (selectedMode != 1) {
						setSelectedMode(1);
					}
				} else if (id == newList_item) {
					clickNewList();
				} else if (id == requestRefresh_item) {
					// Requests a full refresh of all shared content by sending a chat message to
					// usersToSend, with the group title when the chat can be found.
					if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
						Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
					} else {
						TLRPC.Chat currentChat = null;
						// Only negative dialog ids are chats; for positive ids currentChat stays
						// null and null is sent as the title.
						if (dialog_id < 0) {
							currentChat = MessagesController.getInstance().getChat((int) -dialog_id);
						}

						Analytics.getInstance().sendEvent("ui_action", "list_action", "request_full_refresh", null);
						TProMessagesController.Instance.sendRequestAllContentRefreshByChatMessage(dialog_id, usersToSend, currentChat != null ? currentChat.title : null);

					}
				} else if (id == newMemo_item) {
					clickNewMemo();
				}
			}
		});
		menu = actionBar.createMenu();

		// Both add buttons are created; updateActionBarItems shows exactly one of them depending
		// on selectedMode.
		newListItem = menu.addItem(newList_item, R.drawable.plus_lists);
		newMemoItem = menu.addItem(newMemo_item, R.drawable.plus_lists);
		menu.addItem(requestRefresh_item, android.R.drawable.ic_popup_sync);
		actionBar.setBackButtonImage(0);

		// The drop-down is a menu item whose submenu holds the two modes; it is added at index 0
		// of the action bar and offset past the back button area, 64dp on tablets and 56dp
		// otherwise.
		dropDownContainer = new ActionBarMenuItem(context, menu, 0, 0);
		dropDownContainer.setSubMenuOpenSide(1);
		dropDownContainer.addSubItem(lists_item, LocaleController.getString("Loopy.Lists.title", 0));
		dropDownContainer.addSubItem(memos_item, LocaleController.getString("Loopy.Email_contact.title_topbar", 0));
		actionBar.addView(dropDownContainer, 0, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, AndroidUtilities.isTablet() ? 64 : 56, 0, 40, 0));
		dropDownContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The submenu stays closed during memo selection mode so the user cannot switch
				// screens mid-selection.
				if (!sharedMemoSelectionMode) {
					dropDownContainer.toggleSubMenu();
				}
			}
		});

		dropDown = new TextView(context);
		dropDown.setGravity(Gravity.LEFT);
		dropDown.setSingleLine(true);
		dropDown.setLines(1);
		dropDown.setMaxLines(1);
		dropDown.setEllipsize(TextUtils.TruncateAt.END);
		dropDown.setTextColor(0xffffffff);
		dropDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		dropDown.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
		dropDown.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
		dropDown.setCompoundDrawablePadding(AndroidUtilities.dp(0));
		dropDown.setPadding(0, 0, AndroidUtilities.dp(10), 0);
		dropDownContainer.addView(dropDown, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 16, 0, 0, 0));

		// add trash bin item for shared memos
		trashedItems = new TextView(context);
		trashedItems.setGravity(Gravity.LEFT);
		trashedItems.setSingleLine(true);
		trashedItems.setLines(1);
		trashedItems.setMaxLines(1);
		trashedItems.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		trashedItems.setEllipsize(TextUtils.TruncateAt.END);
		trashedItems.setTextColor(0xffffffff);
		trashedItems.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
		trashedItems.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ab_sendtrash, 0, 0, 0);
		trashedItems.setCompoundDrawablePadding(AndroidUtilities.dp(4));
		trashedItems.setPadding(0, 0, AndroidUtilities.dp(10), 0);
		actionBar.addView(trashedItems, 0, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 10, 0, 0, 0));
		trashedItems.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChatActivity.getInstance().openSharedMemoTrashBin();
			}
		});

		updateTopbarTitle();

		// Fills the item map from the lists loaded above; refreshSharedLists repeats the same
		// steps later.
		for (int i = 0; i < sharedLists.size(); i++) {
			SharedList list = sharedLists.get(i);
			long id_list = list.getId();
			List<SharedListItem> list_items = list.items();
			sharedListItemsMap.put(id_list, list_items);
		}

		listsGrid = (GridView) rootView.findViewById(R.id.listsGridView);
		listsComposePanel = (RelativeLayout) rootView.findViewById(R.id.lists_compose_panel);
		listsAdapter = new ListsAdapter(sharedLists, sharedListItemsMap);
		listsGrid.setAdapter(listsAdapter);
		listsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid position 0 is always the new-list cell, so real lists are at position - 1:
				// tapping position 3 opens sharedLists.get(2).
				if (position == 0) {
					clickNewList();
				} else {
					SharedList list = sharedLists.get(position - 1);
					// Version 0 means the list has no content yet; instead of opening it, a
					// refresh request for that single list is sent to the chat.
					if (list.content_version == 0) {
						// enviar request para la información de esta lista
						if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
							Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
						} else {
							TLRPC.Chat currentChat = null;
							if (dialog_id < 0) {
								currentChat = MessagesController.getInstance().getChat((int) -dialog_id);
							}
							Analytics.getInstance().sendEvent("ui_action", "list_action", "request_list_refresh", null);
							// A false return means the message did not fit, and the user is told
							// so with an alert.
							boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_requestListRefresh, list, list,
									usersToSend, currentChat != null ? currentChat.title : null);
							if (!fits)
								showDoesntFitAlert();
						}
					} else {
						// mostrar la lista
						ChatActivity.getInstance().openSharedListDetails(position - 1, !list.old, list.content_id, true, SharedListDetailsFragment.Mode.NORMAL);
					}

				}
			}

		});

		// A tap on the dim background only hides the keyboard; hiding it shrinks the keyboard
		// height and onSizeChanged then closes the compose panel.
		bgEdit = rootView.findViewById(R.id.bgEdit);
		bgEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidUtilities.hideKeyboard(listsEditText);
			}
		});

		listsEditText = (EditText) rootView.findViewById(R.id.lists_text_edit);
		listsEditText.setHint(LocaleController.getString("Loopy.parser.TypeGrid", 0));

		// Enter, the IME send action and a trailing newline in the text each lead to
		// addNewListToGroup; blank or whitespace-only text is ignored, though Enter is still
		// consumed.
		listsEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean returnValue = false;

				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (listsEditText.getText().toString().trim().length() > 0) {
						addNewListToGroup(listsEditText.getText().toString());
					}
					returnValue = true;
				}
				return returnValue;
			}
		});

		listsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean returnValue = false;

				// IME_SEND covers software keyboards; IME_NULL with a key-down event covers
				// hardware Enter reported as an editor action.
				if (actionId == EditorInfo.IME_ACTION_SEND && listsEditText.getText().toString().trim().length() > 0) {
					addNewListToGroup(listsEditText.getText().toString());
					returnValue = true;
				} else if ((event != null && (actionId == EditorInfo.IME_NULL) && event.getAction() == KeyEvent.ACTION_DOWN)
						&& listsEditText.getText().toString().trim().length() > 0) {
					addNewListToGroup(listsEditText.getText().toString());
					returnValue = true;
				}

				return returnValue;
			}
		});

		listsEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {

				// Catches a newline that was inserted into the text instead of arriving as a key
				// event: if the last character is '\n' and the trimmed text is not empty, the list
				// is created.
				if (listsEditText.getText().toString().trim().length() > 0 && e.length() > 0 && e.charAt(e.length() - 1) == '\n') {
					addNewListToGroup(listsEditText.getText().toString());
				}
			}
		});

		// Memos
		noItems = (TextView) rootView.findViewById(R.id.noItems);
		noItems.setText(LocaleController.getString("Loopy.Email_contact.emailsEmpty", 0));
		// The empty-memos message only appears in memo mode; in lists mode the grid always has at
		// least the new-list cell.
		noItems.setVisibility(sharedMemos.size() == 0 && selectedMode == 1 ? View.VISIBLE : View.GONE);
		memosList = (ListView) rootView.findViewById(R.id.memosListView);
		memosAdapter = new MemosAdapter(sharedMemos);
		memosList.setAdapter(memosAdapter);
		memosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Memo positions map straight onto sharedMemos because the memo list has no extra
				// leading cell.
				SharedMail memo = sharedMemos.get(position);
				// In selection mode the memo editor is opened with the pending append text, and
				// the mode is cleared right away so the next tap opens details again.
				if (sharedMemoSelectionMode) {
					ChatActivity.getInstance().openSharedMemoEditor(!memo.old, memo.content_id, memo.content_version, sharedMemoSelectionAppendText, false);
					sharedMemoSelectionMode = false;
					sharedMemoSelectionAppendText = null;
				} else {
					ChatActivity.getInstance().openSharedMemoDetails(!memo.old, memo.content_id, memo.content_version, SharedMailDetailsFragment.Mode.NORMAL);
				}
			}

		});

		rlProgressBar = (RelativeLayout) rootView.findViewById(R.id.rlProgressBar);

		fragmentView = rootView;
		return fragmentView;
	}

	public void showLoader() {
		rlProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideLoader() {
		rlProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Loads the lists and memos of this chat from the cloud and refreshes the view.
	 */
	public void loadFromCloud() {
		// Only the first call shows the loader; both callbacks hide it, so it never stays up after
		// a fetch ends.
		if (isfirstTime) {
			showLoader();
			isfirstTime = false;
		}
		// The current chat id is always sent; the old id is the empty string when
		// migrated_dialog_id is 0, and converted otherwise.
		String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
		String oldChatId = "";
		if (migrated_dialog_id != 0) {
			oldChatId = TProUtils.convertConversationIdToSharedContentChatId(migrated_dialog_id);
		}
		LPSharedContentAPI.getInstance().getAllContentsForChatId(chatId, oldChatId, new LPSharedContentListener.SharedListAndMailSuccessResponse() {
			@Override
			public void success(List<SharedList> sharedLists, List<SharedMail> sharedMails) {
				// On success the view re-reads through the merged getters rather than using the
				// callback lists directly, then the trash counter is recomputed.
				refreshSharedLists(null);
				refreshSharedMails();
				updateActionBarItems();
				hideLoader();
			}
		}, new LPSharedContentListener.FailureResponse() {
			@Override
			public void failure(Exception e) {
				hideLoader();
			}
		});
	}

	/**
	 * Lists mode shows only the add-list button. Memos mode shows the add-memo button and the
	 * trash counter, whose text is the count in parentheses, for example "(3)" for three trashed
	 * memos, or empty when there are none or the getter returns null.
	 */
	public void updateActionBarItems() {
		if (selectedMode == 0) {
			newListItem.setVisibility(View.VISIBLE);
			newMemoItem.setVisibility(View.GONE);
			trashedItems.setVisibility(View.GONE);
		} else {
			newListItem.setVisibility(View.GONE);
			newMemoItem.setVisibility(View.VISIBLE);

			List<SharedMail> mails = SharedMail.v2_getAllTrashedMergedSharedMail(dialog_id);
			trashedItems.setVisibility(View.VISIBLE);
			trashedItems.setText((mails != null && mails.size() > 0) ? "(" + mails.size() + ")" : "");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are registered before the refreshes so that updates arriving during the cloud
		// fetch are not missed.
		addListeners();
		fixLayoutInternal();
		// Migration is run again on each resume before the local reload, so content moved from the
		// migrated dialog shows up without recreating the view.
		checkMigratedSharedContent();
		refreshSharedLists(null);
		refreshSharedMails();
		loadFromCloud();
		updateActionBarItems();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (listsGrid != null) {
			ViewTreeObserver obs = listsGrid.getViewTreeObserver();
			// The layout is adjusted after the next pre-draw, once the new configuration has been
			// measured; the listener removes itself first so it runs only once per change.
			obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					listsGrid.getViewTreeObserver().removeOnPreDrawListener(this);
					fixLayoutInternal();
					return true;
				}
			});
		}

	}

	/**
	 * Does nothing until createView has built the grid and drop-down; on phones it resets the
	 * drop-down's top margin to 0.
	 */
	private void fixLayoutInternal() {
		if (listsGrid == null || dropDownContainer == null) {
			return;
		}
		if (!AndroidUtilities.isTablet()) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dropDownContainer.getLayoutParams();
			layoutParams.topMargin = 0;
			dropDownContainer.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Enters the state read by the memo click handler: the submenu, trash counter and add-memo
	 * button are disabled or hidden, a back arrow appears, and the title asks the user to pick a
	 * memo. resetSharedMemoSelectionMode undoes each of these steps.
	 */
	public void setSharedMemoSelectionMode(String appendText) {
		sharedMemoSelectionMode = true;
		sharedMemoSelectionAppendText = appendText;
		dropDownContainer.setEnableSubmenu(false);
		trashedItems.setVisibility(View.GONE);
		newMemoItem.setVisibility(View.GONE);
		actionBar.setBackButtonImage(R.drawable.ic_ab_back_white);
		dropDown.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		dropDown.setText(LocaleController.getString("Loopy.MemoFromMessages.SelectMemo", 0));
	}

	/**
	 * Called from the back item and when switching to lists mode; it restores the drop-down arrow
	 * and the title text as well as clearing the two selection fields.
	 */
	public void resetSharedMemoSelectionMode() {
		dropDownContainer.setEnableSubmenu(true);
		trashedItems.setVisibility(View.VISIBLE);
		newMemoItem.setVisibility(View.VISIBLE);
		// Image 0 removes the back arrow that setSharedMemoSelectionMode showed.
		actionBar.setBackButtonImage(0);
		dropDown.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
		dropDown.setCompoundDrawablePadding(AndroidUtilities.dp(4));
		updateTopbarTitle();
		sharedMemoSelectionMode = false;
		sharedMemoSelectionAppendText = null;
	}

	/**
	 * Driven by onSizeChanged: the compose panel and dim background appear when the keyboard opens
	 * and disappear when it closes; both paths clear the text field.
	 */
	public void enterAddNewListMode() {
		bgEdit.setVisibility(View.VISIBLE);
		listsComposePanel.setVisibility(View.VISIBLE);
		listsEditText.requestFocus();
		listsEditText.setText(null);
	}

	public void exitAddNewListMode() {
		listsEditText.setText(null);
		bgEdit.setVisibility(View.GONE);
		listsComposePanel.setVisibility(View.GONE);
	}

	/**
	 * Without a connection only the keyboard is hidden and a toast shown; otherwise a new list
	 * with the trimmed name is built and sent as a list-created command. The grid is not updated
	 * here; it changes when sharedListUpdated reports the creation.
	 */
	private void addNewListToGroup(String name) {
		if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
			AndroidUtilities.hideKeyboard(listsEditText);
			Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
		} else {
			// The name is trimmed here, while callers only check that the trimmed text is not
			// empty, so " Groceries " becomes a list named "Groceries".
			SharedList createdList = new SharedList(dialog_id, name.trim());
			TLRPC.Chat currentChat = null;
			if (dialog_id < 0) {
				currentChat = MessagesController.getInstance().getChat((int) -dialog_id);
			}
			Analytics.getInstance().sendEvent("ui_action", "Create_List", null, null);
			boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listCreated, createdList, createdList, usersToSend,
					currentChat != null ? currentChat.title : null);
			if (!fits)
				showDoesntFitAlert();
			AndroidUtilities.hideKeyboard(listsEditText);
		}
	}

	public void updateUsersToSend(ArrayList<Integer> usersToSend) {
		this.usersToSend = usersToSend;
	}

	/**
	 * For admins the panel is made invisible and the keyboard is requested; the rise in keyboard
	 * height then reaches onSizeChanged, which shows the panel. Non-admins get a dialog instead.
	 */
	public void clickNewList() {
		if (asAdmin) {
			listsComposePanel.setVisibility(View.INVISIBLE);
			listsEditText.requestFocus();
			AndroidUtilities.showKeyboard(listsEditText);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
			builder.setMessage(LocaleController.getString("Loopy.Lists.cantEditList", 0));
			builder.setPositiveButton(LocaleController.getString("OK", 0), null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void clickNewMemo() {
		if (asAdmin) {
			// Opens the editor for a new memo: no content id and version 1.
			ChatActivity.getInstance().openSharedMemoEditor(true, null, 1, null, false);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
			builder.setMessage(LocaleController.getString("Loopy.Lists.cantEditList", 0));
			builder.setPositiveButton(LocaleController.getString("OK", 0), null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Reloads the merged lists for this dialog and rebuilds the item map before notifying the
	 * adapter, so every cell reads matching data. Requires createView to have run, because it uses
	 * listsAdapter and listsGrid.
	 */
	public void refreshSharedLists(String autoScrollToListContentId) {
		sharedLists.clear();

		sharedLists.addAll(SharedList.v2_getAllMergedSharedList(dialog_id));

		// cargar todo el detalle de las listas
		sharedListItemsMap.clear();

		for (int i = 0; i < sharedLists.size(); i++) {
			SharedList list = sharedLists.get(i);
			long id_list = list.getId();
			List<SharedListItem> list_items = list.items();
			sharedListItemsMap.put(id_list, list_items);
		}

		listsAdapter.notifyDataSetChanged();
		// Scrolls to the list whose content id matches, counting from 1 because grid position 0 is
		// the new-list cell: a match on the third list scrolls to position 3. An unknown id
		// scrolls nowhere.
		if (autoScrollToListContentId != null) {
			// hacer un scroll a la lista nueva; position 0 of the grid is the new-list cell
			int i = 1;
			for (SharedList list : sharedLists) {
				if (list.content_id.equals(autoScrollToListContentId)) {
					listsGrid.smoothScrollToPosition(i);
					break;
				}
				i++;
			}
		}
	}

	/**
	 * Reloads memos from the merged getter and re-evaluates the empty-state text before notifying
	 * the adapter; like refreshSharedLists it needs the views built in createView.
	 */
	public void refreshSharedMails() {
		sharedMemos.clear();

		// cargar todo el detalle de los mails
		sharedMemos.addAll(SharedMail.v2_getAllMergedSharedMail(dialog_id));

		noItems.setVisibility(sharedMemos.size() == 0 && selectedMode == 1 ? View.VISIBLE : View.GONE);
		memosAdapter.notifyDataSetChanged();
	}

	/**
	 * Redraws the grid after a connection change, without reloading any data.
	 */
	public void updateUIButtons() {
		listsAdapter.notifyDataSetChanged();
	}

	@Override
	public void sharedListUpdated(long did, String content_id, int eventType, boolean fromMe, SharedList list) {
		// Events for other chats are ignored. A list event sent by this user ends any loader that
		// deleteList started.
		if (dialog_id != did) {
			return;
		}
		if (fromMe) {
			hideLoader();
		}

		// Single-list refresh requests trigger no reload; only the action bar items are updated.
		if (eventType != TProCommand.sharedList_requestListRefresh) {
			if (!fromMe) {
				// Remote changes fetch all lists from the cloud before redrawing, while this
				// user's own changes redraw straight away from local data.
				if (!reloadingLists) {
					reloadingLists = true;
					String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
					String oldChatId = "";
					if (migrated_dialog_id != 0) {
						oldChatId = TProUtils.convertConversationIdToSharedContentChatId(migrated_dialog_id);
					}
					LPSharedContentAPI.getInstance().getAllListsForChatId(chatId, oldChatId, new LPSharedContentListener.SharedAllListSuccessResponse() {
						@Override
						public void success(List<SharedList> sharedLists) {
							// After a list is created, the grid scrolls to it using the content id
							// of the list passed into this event.
							refreshSharedLists(eventType == TProCommand.sharedList_listCreated ? list.content_id : null);
							reloadingLists = false;
						}
					}, new LPSharedContentListener.FailureResponse() {
						@Override
						public void failure(Exception e) {
							reloadingLists = false;
						}
					});
				}
			} else {
				refreshSharedLists(eventType == TProCommand.sharedList_listCreated ? list.content_id : null);
			}
		}
		updateActionBarItems();
	}

	@Override
	public void sharedListFailedUpdating(long did, String content_id, int eventType, boolean fromMe, SharedList list) {
		// Only this user's own failed updates close the loader; failures from others change
		// nothing.
		if (dialog_id == did && fromMe) {
			hideLoader();
		}
	}

	/**
	 * Works like sharedListUpdated, but no event type is skipped and there is no auto-scroll; the
	 * reloadingMemos flag plays the same role for memos.
	 */
	@Override
	public void sharedMailUpdated(long did, String content_id, int eventType, boolean fromMe, SharedMail mail) {
		if (dialog_id != did) {
			return;
		}
		if (!fromMe) {
			if (!reloadingMemos) {
				reloadingMemos = true;
				String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
				String oldChatId = "";
				if (migrated_dialog_id != 0) {
					oldChatId = TProUtils.convertConversationIdToSharedContentChatId(migrated_dialog_id);
				}
				LPSharedContentAPI.getInstance().getAllMemosForChatId(chatId, oldChatId, new LPSharedContentListener.SharedAllMailSuccessResponse() {
					@Override
					public void success(List<SharedMail> sharedMails) {
						// As with lists, the refresh re-reads the merged memos rather than using
						// the callback's list.
						refreshSharedMails();
						reloadingMemos = false;
					}
				}, new LPSharedContentListener.FailureResponse() {
					@Override
					public void failure(Exception e) {
						reloadingMemos = false;
					}
				});
			}
		} else {
			refreshSharedMails();
		}
		updateActionBarItems();
	}

	@Override
	public void sharedMailFailedUpdating(long did, String content_id, int eventType, boolean fromMe, SharedMail mail) {
		if (dialog_id == did && fromMe) {
			hideLoader();
		}
	}

	/**
	 * Runs both the original and the v2 migration for the current and migrated dialogs, in the
	 * same order as in createView.
	 */
	private void checkMigratedSharedContent() {
		TProUtils.migrateAndPurgeSharedContent(dialog_id, migrated_dialog_id);
		TProUtils.v2_migrateAndPurgeSharedContent(dialog_id, migrated_dialog_id);
	}

	/**
	 * Connection changes redraw the grid only when the state actually differs; history loading may
	 * switch the title away from "Loading"; a shared content update reloads both lists and memos
	 * from local data.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == NotificationCenter.didUpdatedConnectionState) {
			if (currentConnectionState != ConnectionsManager.getInstance().getConnectionState()) {
				currentConnectionState = ConnectionsManager.getInstance().getConnectionState();
				updateUIButtons();
			}
		} else if (id == NotificationCenter.chatHistoryLoaded) {
			updateTopbarTitle();
		} else if (id == NotificationCenter.sharedContentUpdated) {
			refreshSharedLists(null);
			refreshSharedMails();
		}
	}

	@Override
	public void onSizeChanged(int keyboardHeight, boolean isWidthGreater) {
		if (keyboardHeight > AndroidUtilities.dp(50)) {
			enterAddNewListMode();
		} else {
			exitAddNewListMode();
		}
	}

	/**
	 * Adapter for the grid. It reads the fragment's own list and map by reference and reserves
	 * position 0 for the new-list cell, so it reports one more cell than there are lists.
	 */
	private class ListsAdapter extends BaseAdapter {
		private List<SharedList> array;
		private Map<Long, List<SharedListItem>> map;

		public ListsAdapter(List<SharedList> shared_lists, Map<Long, List<SharedListItem>> adapter_map) {
			array = shared_lists;
			map = adapter_map;
		}

		@Override
		public int getCount() {
			return array.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Position 0 returns null because it is the new-list cell rather than a list.
			return position == 0 ? null : array.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled cells keep their holder in the view tag, so findViewById runs only once per
			// inflated cell.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.sharedlists_cell, parent, false);
			}

			DrawerRightListHolder holder = (DrawerRightListHolder) convertView.getTag();
			if (holder == null) {
				holder = new DrawerRightListHolder(convertView);
				convertView.setTag(holder);
			}

			// Each branch sets every part of the cell's visibility, because a recycled view may
			// last have shown the other kind of cell.
			if (position == 0) {
				holder.newListLayout.setVisibility(View.VISIBLE);
				holder.layout.setVisibility(View.GONE);
				holder.options.setVisibility(View.GONE);
				holder.request_refresh.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
			} else {
				holder.newListLayout.setVisibility(View.GONE);
				holder.layout.setVisibility(View.VISIBLE);
				holder.options.setVisibility(View.VISIBLE);
				holder.request_refresh.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);

				SharedList list = array.get(position - 1);
				List<SharedListItem> list_items = map.get(list.getId());
				// Preview rows from the previous use of this view are removed before new ones are
				// added, so rows do not pile up.
				holder.layout.removeAllViews();

				if (list_items != null) {
					// Previews at most the first five items; a list missing from the map shows no
					// rows.
					for (int i = 0; i < list_items.size() && i < 5; i++) {
						final SharedListItem item = list_items.get(i);

						RelativeLayout layout = (RelativeLayout) getParentActivity().getLayoutInflater().inflate(R.layout.sharedlists_list_item_small, null);
						TextView text = (TextView) layout.findViewById(R.id.list_row_textview);
						RelativeLayout container_layout = (RelativeLayout) layout.findViewById(R.id.container_layout);
						ImageView triangle = (ImageView) layout.findViewById(R.id.triange);
						RelativeLayout.LayoutParams lpTriangle = new RelativeLayout.LayoutParams(AndroidUtilities.dp(14), AndroidUtilities.dp(14));
						triangle.setLayoutParams(lpTriangle);
						triangle.setPadding(0, AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2));

						ImageView done = (ImageView) layout.findViewById(R.id.done);

						text.setText(item.list_item_name);

						boolean isStroke = SharedListItem.isStroke(item.list_item_is_stroke);

						// if the item is marked use the triangle in other color
						if (SharedListItem.isMark(item.list_item_is_stroke)) {
							// Marked items get the default text color, a semibold font and a
							// highlighted background; struck items in either state hide the
							// triangle and show the done icon below.
							text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.default_text));
							text.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_semibold.otf"));

							container_layout.setBackgroundColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_marked_text_bg));
							if (!isStroke) {
								triangle.setVisibility(ImageView.VISIBLE);
								triangle.setImageResource(R.drawable.triangle);
							} else {
								triangle.setVisibility(ImageView.GONE);
							}
						} else {
							text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_unmarked_text));
							text.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_regular.otf"));
							container_layout.setBackgroundResource(R.drawable.transparent);
							if (!isStroke) {
								triangle.setVisibility(ImageView.VISIBLE);
								if (list.old) {
									triangle.setImageResource(R.drawable.triangle);
								} else {
									// New-format lists cycle their triangle image by list
									// position, so neighbouring lists get different colors; old
									// lists always use the plain triangle.
									triangle.setImageResource(SharedList.TRIANGLES[(position - 1) % SharedList.HEADER_IMAGES.length]);
								}
							} else {
								triangle.setVisibility(ImageView.GONE);
							}
						}

						// Strike-through overrides the color chosen above. The flag is set with a
						// bitwise OR and cleared with AND NOT, so the other paint flags are kept.
						if (SharedListItem.isStroke(item.list_item_is_stroke)) {
							text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_stroked_text));
							text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

							done.setVisibility(View.VISIBLE);
						} else {
							if (!SharedListItem.isMark(item.list_item_is_stroke)) {
								text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_unmarked_text));
							}
							text.setPaintFlags(text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

							done.setVisibility(View.GONE);
						}

						holder.layout.addView(layout);
					}
				}

				if (list.old) {
					holder.layout.setBackgroundResource(R.drawable.lista_grande0);
				} else {
					// The background cycles through BACKGROUND_IMAGES by list index; for example,
					// with four images the fifth list (index 4) reuses the first.
					holder.layout.setBackgroundResource(SharedList.BACKGROUND_IMAGES[(position - 1) % SharedList.BACKGROUND_IMAGES.length]);
				}

				String title = list.list_name;
				if (list.conflicted) {
					title = LocaleController.getString("Loopy.listV2.conflicted", 0) + " " + title;
				}

				// The title shows the version, such as "Groceries v.3", with a localized prefix
				// added when the list is conflicted.
				holder.title.setText(title + " v." + list.content_version);

				holder.options.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The list is looked up again at click time and kept in selectedSharedList
						// for processSelectedOption.
						selectedSharedList = array.get(position - 1);

						ArrayList<CharSequence> items = new ArrayList<CharSequence>();
						final ArrayList<Integer> options = new ArrayList<Integer>();
						// The items and options lists grow side by side, so dialog row i maps to
						// option code options.get(i): for a non-admin, row 0 is copy (code 2).
						// Move and copy are only offered once the list has content (version > 0).
						if (asAdmin) {
							items.add(LocaleController.getString("Loopy.Lists.menuDelete", 0));
							options.add(0);

							if (selectedSharedList.content_version > 0) {
								items.add(LocaleController.getString("Loopy.Lists.menuMove", 0));
								options.add(1);
								items.add(LocaleController.getString("Loopy.Lists.menuCopy", 0));
								options.add(2);
							}
						} else {
							if (selectedSharedList.content_version > 0) {
								items.add(LocaleController.getString("Loopy.Lists.menuCopy", 0));
								options.add(2);
							}
						}

						// A non-admin looking at a list with version 0 has no options, so no
						// dialog is shown.
						if (items.size() > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
							CharSequence[] finalItems = new CharSequence[items.size()];
							finalItems = items.toArray(finalItems);
							builder.setItems(finalItems, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Checks the index so a row outside the built options cannot
									// be dispatched.
									if (selectedSharedList != null && i >= 0 && i < options.size()) {
										processSelectedOption(options.get(i));
									}
								}
							});
							showDialog(builder.create());
						}

					}
				});

				// if the list is not ready to be viewed (ie, it has not recevied its content yet) gray over the list,
				// and provide the refresh button
				if (list.content_version == 0) {
					// setAlpha exists only from Honeycomb on; older devices show lists without
					// content at full opacity.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						holder.layout.setAlpha(0.5f);
						holder.title.setAlpha(0.5f);
					}
					// Lists without content swap the options button for the refresh icon; tapping
					// the cell then sends the refresh request handled in the grid click listener.
					holder.options.setVisibility(View.GONE);
					holder.request_refresh.setVisibility(View.VISIBLE);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						holder.layout.setAlpha(1f);
						holder.title.setAlpha(1f);
					}
					holder.options.setVisibility(View.VISIBLE);
					holder.request_refresh.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Adapter for the memo list. It shares the fragment's memo list by reference, with one row per
	 * memo and no extra cells.
	 */
	private class MemosAdapter extends BaseAdapter {
		private List<SharedMail> array;

		public MemosAdapter(List<SharedMail> sharedMemos) {
			array = sharedMemos;
		}

		@Override
		public int getCount() {
			return array.size();
		}

		@Override
		public Object getItem(int position) {
			return array.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.sharedmemos_cell, parent, false);
			}

			DrawerRightMemoHolder holder = (DrawerRightMemoHolder) convertView.getTag();
			if (holder == null) {
				holder = new DrawerRightMemoHolder(convertView);
				// Avatar rounding and bubble setup are done once, when the holder is created,
				// since they do not depend on the row's memo.
				holder.avatarImageView.setRoundRadius(AndroidUtilities.dp(20));
				holder.avatarImageView.enableBubbleForDialogId(dialog_id);
				convertView.setTag(holder);
			}

			SharedMail memo = array.get(position);
			// Old memos alternate two row colors by position parity; new memos all use one color.
			if (memo.old) {
				holder.layout.setBackgroundResource(position % 2 == 0 ? R.color.memos_row_1 : R.color.memos_row_2);
			} else {
				holder.layout.setBackgroundResource(R.color.memos_new);
			}
			String mailSubject;
			// An empty subject is replaced with the localized no-subject text before the conflict
			// prefix and the version are added, as in "Trip (v.2)".
			if (memo.mail_subject.length() > 0) {
				mailSubject = memo.mail_subject;
			} else {
				mailSubject = LocaleController.getString("Loopy.Email_contact.NoSubject", 0);
			}
			if (memo.conflicted) {
				mailSubject = LocaleController.getString("Loopy.listV2.conflicted", 0) + " " + mailSubject;
			}
			holder.title.setText(mailSubject + " (" + "v." + memo.content_version + ")");
			// The stored value is multiplied by 1000 with a long literal, so the product is
			// computed in long arithmetic and does not overflow int.
			holder.date.setText(TProUtils.getDate(memo.content_creation_date * 1000L));

			TLRPC.User fromUser = null;
			// The author comes from the users already held by MessagesController; an unknown
			// author leaves the name blank and does not touch the avatar.
			if (MessagesController.getInstance().getUsers() != null) {
				if (MessagesController.getInstance().getUsers().containsKey(memo.user_id)) {
					fromUser = MessagesController.getInstance().getUsers().get(memo.user_id);
				}
			}
			if (fromUser != null) {
				holder.author.setText(ContactsController.formatName(fromUser.first_name, fromUser.last_name));
				TLRPC.FileLocation newPhoto = fromUser.photo != null ? fromUser.photo.photo_small : null;
				holder.avatarDrawable.setInfo(fromUser);
				holder.avatarImageView.setImage(newPhoto, "50_50", holder.avatarDrawable);
			} else {
				holder.author.setText("");
			}

			return convertView;
		}
	}

	/**
	 * Holds the views of one grid cell; stored in the cell's tag by ListsAdapter.
	 */
	public static class DrawerRightListHolder {
		public FrameLayout newListLayout;
		public LinearLayout layout;
		public ImageView options;
		public ImageView request_refresh;
		public TextView title;

		public DrawerRightListHolder(View view) {
			newListLayout = (FrameLayout) view.findViewById(R.id.newListLayout);
			layout = (LinearLayout) view.findViewById(R.id.lists_row_layout);
			options = (ImageView) view.findViewById(R.id.lists_row_options);
			request_refresh = (ImageView) view.findViewById(R.id.lists_row_request_refresh);
			title = (TextView) view.findViewById(R.id.lists_row_title);
		}
	}

	/**
	 * Holds the views of one memo row, plus one AvatarDrawable per row that is reused as the
	 * avatar placeholder.
	 */
	public static class DrawerRightMemoHolder {
		public FrameLayout layout;
		public BackupImageView avatarImageView;
		public TextView title;
		public TextView author;
		public TextView date;
		public AvatarDrawable avatarDrawable;

		public DrawerRightMemoHolder(View view) {
			layout = (FrameLayout) view.findViewById(R.id.memos_row_layout);
			avatarImageView = (BackupImageView) view.findViewById(R.id.memos_row_avatar);
			title = (TextView) view.findViewById(R.id.memos_row_title);
			author = (TextView) view.findViewById(R.id.memos_row_author);
			date = (TextView) view.findViewById(R.id.memos_row_date);
			avatarDrawable = new AvatarDrawable();
		}
	}

	/**
	 * Sends a list-deleted command to the chat. The loader appears only for new-format lists and
	 * is closed by sharedListUpdated or sharedListFailedUpdating when they report this user's own
	 * event. A null list does nothing.
	 */
	private void deleteList(SharedList list) {
		if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
			Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
		} else if (list != null) {
			TLRPC.Chat currentChat = null;
			if (dialog_id < 0) {
				currentChat = MessagesController.getInstance().getChat((int) -dialog_id);
			}
			Analytics.getInstance().sendEvent("ui_action", "Change_List", null, null);
			if (!list.old) {
				showLoader();
			}
			boolean fits = TProMessagesController.Instance.sendContentUpdateByChatMessage(dialog_id, TProCommand.sharedList_listDeleted, list, list, usersToSend, currentChat != null ? currentChat.title : null);
			if (!fits)
				showDoesntFitAlert();
		}
	}

	/**
	 * Shared alert for content updates that did not fit into a chat message.
	 */
	public void showDoesntFitAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
		builder.setMessage(LocaleController.getString("Loopy.Lists.message_doesnt_fit", 0));
		builder.setPositiveButton(LocaleController.getString("OK", 0), null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Subscribes to list and mail updates from TProMessagesController and to three
	 * NotificationCenter events; removeListeners undoes exactly the same set.
	 */
	public void addListeners() {
		TProMessagesController.Instance.addSharedListListener(this);
		TProMessagesController.Instance.addSharedMailListener(this);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.didUpdatedConnectionState);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.chatHistoryLoaded);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.sharedContentUpdated);
	}

	public void removeListeners() {
		TProMessagesController.Instance.removeSharedListListener(this);
		TProMessagesController.Instance.removeSharedMailListener(this);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.didUpdatedConnectionState);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.chatHistoryLoaded);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.sharedContentUpdated);
	}

	/**
	 * Handles option codes from the options dialog: 0 deletes after a confirmation, 1 moves and 2
	 * copies to a chat the user picks. Codes 0 and 1 are refused for non-admins.
	 */
	private void processSelectedOption(final int option) {
		if (selectedSharedList == null) {
			return;
		}
		if (option == 0) {
			if (asAdmin) {
				if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
					Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
					return;
				} else {
					// The selection is captured before the dialog is shown, because
					// selectedSharedList is set to null as soon as this method returns.
					final SharedList list_selected = selectedSharedList;
					AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
					builder.setTitle(LocaleController.getString("Loopy.General.Delete", 0));
					builder.setMessage(LocaleController.getString("Loopy.Lists.deletelist", 0));

					builder.setPositiveButton(LocaleController.getString("Loopy.General.Delete", 0), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteList(list_selected);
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
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
				builder.setMessage(LocaleController.getString("Loopy.Lists.cantEditList", 0));
				builder.setPositiveButton(LocaleController.getString("OK", 0), null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (option == 1 || option == 2) {
			// evitar que se mueva una lista si el usuario es member
			boolean isMove = (option == 1);
			// Moving removes the list from this chat, so it is refused for non-admins, while
			// copying is still allowed.
			if (isMove && !asAdmin) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
				builder.setMessage(LocaleController.getString("Loopy.Lists.cantEditList", 0));
				builder.setPositiveButton(LocaleController.getString("OK", 0), null);
				AlertDialog alert = builder.create();
				alert.show();
				return;
			}

			if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
				Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
				return;
			} else {
				// A null id ends here, without opening the chat picker.
				Long lid = selectedSharedList.getId();

				if (lid == null) {
					return;
				}

				final SharedList list_selected = selectedSharedList;

				// Opens the chat picker in select-only mode; its delegate does the copy or move
				// once a chat is chosen.
				Bundle args = new Bundle();
				args.putBoolean("onlySelect", true);
				args.putInt("dialogsType", 1);
				DialogsActivity fragment = new DialogsActivity(args);
				fragment.setDelegate(new DialogsActivity.DialogsActivityDelegate() {
					@Override
					public void didSelectDialogs(DialogsActivity fragment, ArrayList<Long> dids, CharSequence message, boolean param) {
						// Only the first selected dialog is used.
						long did = dids.get(0);
						try {
							// The connection is checked again because it may have dropped while
							// the picker was open.
							if (currentConnectionState != ConnectionsManager.ConnectionStateConnected) {
								Toast.makeText(getParentActivity(), LocaleController.getString("Loopy.General.noConnection", 0), Toast.LENGTH_LONG).show();
								fragment.finishFragment();
							} else {
								// The low 32 bits of the id choose the target: positive values
								// open a user chat, negative ones a group, so -123 becomes chat_id
								// 123, and 0 just closes the picker.
								int lower_part = (int) did;
								if (lower_part != 0) {
									Bundle args = new Bundle();
									if (lower_part > 0) {
										args.putInt("user_id", lower_part);
									} else if (lower_part < 0) {
										args.putInt("chat_id", -lower_part);
									}
									if (MessagesController.checkCanOpenChat(args, fragment)) {
										TLRPC.Chat currentChat = null;
										if (did < 0) {
											currentChat = MessagesController.getInstance().getChat((int) -did);
										}
										Analytics.getInstance().sendEvent("ui_action", "Create_List", null, null);
										// The copy is sent to the chosen dialog with this dialog
										// as its source; a false return means the list was too
										// large, and the alert below is shown.
										boolean sent = TProMessagesController.Instance.sendSharedListCopy(did, dialog_id, list_selected, isMove, null, currentChat != null ? currentChat.title : null);

										if (sent) {

											// en un move se borra la lista original una vez enviada la copia
											if (isMove) {
												deleteList(list_selected);
											}

											// For a different chat, that chat is opened and on
											// phones the current chat is removed from the stack;
											// choosing the same chat only closes the picker.
											if (did != dialog_id) {
												ChatActivity current = ChatActivity.getInstance();
												ChatActivity chatActivity = new ChatActivity(args);
												if (current.presentFragment(chatActivity, true)) {
													if (!AndroidUtilities.isTablet()) {
														current.removeSelfFromStack();
													}
												} else {
													fragment.finishFragment();
												}
											} else {
												fragment.finishFragment();
											}

										} else {
											AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
											builder.setMessage(LocaleController.getString("Loopy.Lists.copyTooLarge", 0));
											builder.setPositiveButton(LocaleController.getString("OK", 0), null);
											AlertDialog alert = builder.create();
											alert.show();
										}
									}
								} else {
									fragment.finishFragment();
								}
							}
						} catch (Exception e) {
							// Any exception while handling the choice just closes the picker.
							fragment.finishFragment();
						}
					}
				});
				ChatActivity.getInstance().presentFragment(fragment);
			}
		}
		// Cleared on every path that reaches the end; the early returns above keep the selection.
		selectedSharedList = null;
	}
}
