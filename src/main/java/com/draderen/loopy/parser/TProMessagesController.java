/*
 * Screens call the send methods, which either build a versioned v2 copy with its control URL or a
 * v1 command, and the worker runs the upload, store and announce steps. Chat messages reach apply
 * through the same worker. apply skips keys already applied and echoes of this device's own
 * control URLs, then passes the command to v1_apply or v2_apply. A v2 version is the stored latest
 * plus one, so the V2 tables must be current when a send picks its next version. Results reach
 * listeners and NotificationCenter through posts to the main thread.
 */
package com.draderen.loopy.parser;

import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.DialogContentInfo;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedListItemsOrdering;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.objects.SharedMailDeleteStatus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

/**
 * The sharing engine. The screens send their changes through sendContentUpdateByChatMessage: a v2
 * change is uploaded to the shared-content server, stored in the V2 tables and announced in the
 * chat by its control URL; legacy content that is conflicted, a version-0 list's refresh request
 * (42) and the delete of a legacy list (34) go as v1 command messages instead, applied to the V1
 * tables when they come back from the chat. Every command message of a chat, own or another's, is
 * applied once, live (didReceivedNewMessage) or by the history scan (loadChatHistory).
 *
 * Network and database work runs on one worker thread, in message order; listeners and
 * notifications are told on the main thread.
 */
public class TProMessagesController {

	/**
	 * Created when the class loads. The one worker below is shared by every send and apply.
	 */
	public static TProMessagesController Instance = new TProMessagesController();

	/**
	 * The cap on a command's text or a control URL. A longer text is refused before anything is
	 * queued, so the send does nothing and returns false.
	 */
	private static final int MAX_MESSAGE_LENGTH = 4096;
	/**
	 * A mail within both limits fits one chat message as a v1 command (gzip and Base64 of the
	 * mail's JSON: at most 4 characters a character, prefix included); the v2 control URL carries
	 * subject and body cut to MAX_LENGTH_EMAIL_IN_URL, the length the chat shows.
	 */
	private static final int LIMIT_EMAIL_SUBJECT_CHARS = 100;
	private static final int LIMIT_EMAIL_TEXT_CHARS = 700;
	private static final int MAX_LENGTH_EMAIL_IN_URL = 125;

	/**
	 * The notify methods iterate a copy of these lists, so a listener may unregister from inside
	 * its callback.
	 */
	private final ArrayList<TProSharedListListener> listListeners = new ArrayList<>();
	private final ArrayList<TProSharedMailListener> mailListeners = new ArrayList<>();
	/**
	 * Keys of the messages applied in this process; DialogContentInfo keeps the newest applied
	 * date per chat for the history scan.
	 */
	private final Set<String> appliedMessages = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Control URLs this device sent after applying them itself: their echo is only marked.
	 */
	private final Set<String> ownV2Messages = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * One thread keeps sends and applies in submission order, so no two tasks overlap. As a daemon
	 * thread it does not keep the process alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TProMessagesController");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Exposes the limits so screens can cap their input before sending.
	 */
	public static int getLimitEmailSubjectChars() {
		return LIMIT_EMAIL_SUBJECT_CHARS;
	}

	public static int getLimitEmailTextChars() {
		return LIMIT_EMAIL_TEXT_CHARS;
	}

	public void addSharedListListener(TProSharedListListener listener) {
		// contains uses equals, so adding the same listener twice keeps one entry, and that
		// listener is told once.
		if (!listListeners.contains(listener)) {
			listListeners.add(listener);
		}
	}

	public void removeSharedListListener(TProSharedListListener listener) {
		listListeners.remove(listener);
	}

	public void addSharedMailListener(TProSharedMailListener listener) {
		if (!mailListeners.contains(listener)) {
			mailListeners.add(listener);
		}
	}

	public void removeSharedMailListener(TProSharedMailListener listener) {
		mailListeners.remove(listener);
	}

	// Sending

	/**
	 * oldContent is the list or mail as the screen shows it; newContent the changed list, item,
	 * item ordering (40 of a conflicted list) or mail. Returns false, sending nothing, when the
	 * command would not fit one chat message.
	 */
	public boolean sendContentUpdateByChatMessage(long dialogId, int eventType, Object oldContent, Object newContent, ArrayList<Integer> usersToSend, String chatTitle) {
		try {
			// Event types above contentTypeMail are mail events and all others are list events. A
			// mismatched object makes the cast throw, and the catch turns that into false.
			if (eventType > TProCommand.contentTypeMail) {
				return sendMailUpdate(dialogId, eventType, (SharedMail) oldContent, (SharedMail) newContent);
			}
			return sendListUpdate(dialogId, eventType, (SharedList) oldContent, newContent);
		} catch (Exception e) {
			FileLog.e("Error sending shared content update", e);
			return false;
		}
	}

	/**
	 * A new list with the same name and items, created in the target chat (33).
	 */
	public boolean sendSharedListCopy(long targetDialogId, long sourceDialogId, SharedList list, boolean isMove, ArrayList<Integer> usersToSend, String chatTitle) {
		// The copy gets fresh positions 0, 1, 2 and so on in source order. It is not stored, so
		// its items stay in listItems, which sendListUpdate reads for an unstored list.
		SharedList copy = new SharedList(targetDialogId, list.list_name);
		copy.content_type = list.content_type;
		int position = 0;
		for (SharedListItem item : list.items()) {
			copy.listItems.add(new SharedListItem(item.list_item_name, item.list_item_is_stroke, position++, copy));
		}
		return sendContentUpdateByChatMessage(targetDialogId, TProCommand.sharedList_listCreated, copy, copy, usersToSend, chatTitle);
	}

	public void sendRequestAllContentRefreshByChatMessage(long dialogId, ArrayList<Integer> usersToSend, String chatTitle) {
		// A v1 command with version 0 and an empty payload. Other devices answer it in
		// answerRefreshRequest with an allContentRefresh index.
		sendCommand(dialogId, new TProCommand(TProCommand.requestAllContentRefresh, 0, new JSONObject()));
	}

	private boolean sendListUpdate(final long dialogId, final int eventType, final SharedList list, Object newContent) throws Exception {
		// Only an existing list flagged old takes the legacy path. A create (33) always goes v2.
		boolean legacy = eventType != TProCommand.sharedList_listCreated && list.old;
		if (legacy) {
			SharedList.setConflictedState(list);
			// setConflictedState updates list.conflicted first. These cases go out as v1 commands
			// and are applied when their echo arrives. Any other edit of a legacy list falls
			// through and forks a v2 copy.
			if (list.conflicted || list.content_version == 0 || eventType == TProCommand.sharedList_listDeleted || eventType == TProCommand.sharedList_requestListRefresh) {
				return sendCommand(dialogId, v1_listCommand(eventType, list, newContent));
			}
		}
		// Both members' devices derive the same id, so their server paths match.
		final String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialogId);
		// A v2 delete needs only the id, version and name, so no new version is built.
		if (eventType == TProCommand.sharedList_listDeleted) {
			final String text = controlUrl("list", chatId, list.content_id, list.content_version, eventType, "n", list.list_name);
			// Checked before queuing, so a false return means nothing was deleted or sent.
			if (text.length() > MAX_MESSAGE_LENGTH) {
				return false;
			}
			worker.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The order is server delete (a 404 is tolerated), then local removal,
						// then the announcement. A failure before sent leaves the chat without a
						// message, and listeners get the failure.
						LPSharedContentAPI.getInstance().deleteList(chatId, list.content_id);
						SharedList stored = SharedList.v2_getSharedListByChatAndContentId(chatId, list.content_id);
						if (stored != null) {
							removeV2List(stored, dialogId);
						}
						sent(dialogId, text);
						notifyList(dialogId, list.content_id, eventType, true, list, false);
					} catch (Exception e) {
						FileLog.e("Error deleting shared list", e);
						notifyList(dialogId, list.content_id, eventType, true, list, true);
					}
				}
			});
			// True only means the work is queued. Listeners receive the outcome.
			return true;
		}

		// Works on a copy, so the screen's list object stays unchanged. If the upload fails,
		// listeners get the original.
		final SharedList next = new SharedList();
		next.copyFieldsFrom(list);
		next.chat_id = chatId;
		next.dialog_id = dialogId;
		// a list not stored yet (33) holds its items in listItems
		next.listItems = copyItems(list.getId() == null ? list.listItems : list.items());
		if (legacy) {
			// edited the first time: a v2 copy that points back to the legacy list
			next.content_id = TProUtils.generateRandomUniqueId();
			next.old_content_id = list.content_id;
			next.old_content_version = list.content_version;
		}
		// The next version is one past the stored latest: a stored 4 gives 5. A new legacy fork
		// has no stored row yet, so it starts at 1.
		SharedList latest = SharedList.v2_getSharedListByChatAndContentId(chatId, next.content_id);
		next.content_version = (latest != null ? latest.content_version : 0) + 1;
		next.old = false;
		next.deleted = false;
		next.conflicted = false;

		String[] params;
		if (eventType == TProCommand.sharedList_listCreated) {
			// A create is version 1 whatever row may be stored.
			next.content_version = 1;
			params = new String[]{"n", next.list_name};
		} else if (eventType == TProCommand.sharedList_listUpdatedName) {
			next.list_name = ((SharedList) newContent).list_name;
			params = new String[]{"n", next.list_name, "on", list.list_name};
		} else if (eventType == TProCommand.sharedList_listItemsReordered || eventType == TProCommand.sharedList_listRestore) {
			SharedList changed = (SharedList) newContent;
			next.list_name = changed.list_name;
			next.listItems = copyItems(changed.listItems);
			params = new String[]{"n", next.list_name};
		} else {
			SharedListItem item = (SharedListItem) newContent;
			SharedListItem found = null;
			// Items are matched by item_id among the copied items, so edits land on next and not
			// on the stored list.
			for (SharedListItem i : next.listItems) {
				if (i.item_id.equals(item.item_id)) {
					found = i;
					break;
				}
			}
			if (eventType == TProCommand.sharedList_listItemCreated) {
				// A created item is appended as a copy, and found is pointed at that copy.
				found = copyItems(Collections.singletonList(item)).get(0);
				next.listItems.add(found);
			} else if (found == null) {
				// Updating or deleting an item the list no longer holds sends nothing and returns
				// false.
				return false;
			} else if (eventType == TProCommand.sharedList_listItemDeleted) {
				next.listItems.remove(found);
			} else {
				found.list_item_name = item.list_item_name;
				found.list_item_is_stroke = item.list_item_is_stroke;
			}
			// controlUrl drops any pair whose value is null, such as a missing old item name.
			params = new String[]{"n", next.list_name, "in", item.list_item_name, "oin", item.old_list_item_name,
					"s", String.valueOf(item.list_item_is_stroke)};
		}

		final String text = controlUrl("list", chatId, next.content_id, next.content_version, eventType, params);
		if (text.length() > MAX_MESSAGE_LENGTH) {
			return false;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Upload comes before store and announce. If the PUT fails, nothing local
					// changes, and other devices only hear of versions the server holds.
					LPSharedContentAPI.getInstance().uploadList(next);
					LPSharedContentAPI.store(next);
					sent(dialogId, text);
					notifyList(dialogId, next.content_id, eventType, true, next, false);
				} catch (Exception e) {
					FileLog.e("Error uploading shared list", e);
					// A failure reports the original list and its content id, not the unsent copy.
					notifyList(dialogId, list.content_id, eventType, true, list, true);
				}
			}
		});
		return true;
	}

	private boolean sendMailUpdate(final long dialogId, final int eventType, final SharedMail oldMail, SharedMail newMail) throws Exception {
		// Mirrors the list path, except that only a conflicted legacy mail goes as a v1 command. A
		// trash or any other edit of an unconflicted legacy mail forks a v2 copy.
		boolean legacy = eventType != TProCommand.sharedMail_mailCreated && oldMail.old;
		if (legacy) {
			SharedMail.setConflictedState(oldMail);
			if (oldMail.conflicted) {
				return sendCommand(dialogId, v1_mailCommand(eventType, oldMail, newMail));
			}
		}
		final String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialogId);
		final SharedMail next = new SharedMail();
		next.copyFieldsFrom(newMail);
		next.chat_id = chatId;
		next.dialog_id = dialogId;
		// Emptied here. uploadMail refills it with the server's versions plus this one.
		next.history = new ArrayList<>();
		if (legacy) {
			next.content_id = TProUtils.generateRandomUniqueId();
			next.old_content_id = oldMail.content_id;
			next.old_content_version = oldMail.content_version;
		}
		SharedMail latest = SharedMail.v2_getSharedMail(chatId, next.content_id);
		next.content_version = (latest != null ? latest.content_version : 0) + 1;
		next.old = false;
		next.conflicted = false;

		// Subject and body are cut for the URL, so the chat text stays short whatever the mail's
		// length. The full mail travels only in the upload, and dl carries the trash flag.
		final String text = controlUrl("mail", chatId, next.content_id, next.content_version, eventType,
				"n", cut(next.mail_subject), "b", cut(next.mail_body), "dl", next.deleted ? "1" : "0");
		if (text.length() > MAX_MESSAGE_LENGTH) {
			return false;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					LPSharedContentAPI.getInstance().uploadMail(next);
					LPSharedContentAPI.store(next);
					sent(dialogId, text);
					notifyMail(dialogId, next.content_id, eventType, true, next, false);
				} catch (Exception e) {
					FileLog.e("Error uploading shared mail", e);
					// Like the list path, a failure reports the old mail rather than the copy.
					notifyMail(dialogId, oldMail.content_id, eventType, true, oldMail, true);
				}
			}
		});
		return true;
	}

	private static TProCommand v1_listCommand(int eventType, SharedList list, Object newContent) throws Exception {
		// Most v1 edits announce the next version (stored + 1). A refresh request (42) repeats the
		// current one.
		long version = list.content_version + 1;
		JSONObject payload;
		switch (eventType) {
			case TProCommand.sharedList_requestListRefresh:
				version = list.content_version;
				payload = list.toJSON(false);
				break;
			case TProCommand.sharedList_listDeleted:
				payload = list.toJSON(false);
				break;
			case TProCommand.sharedList_listUpdatedName:
				payload = ((SharedList) newContent).toJSON(false);
				payload.put("on", list.list_name);
				break;
			case TProCommand.sharedList_listItemsReordered:
				// A reorder arrives either as a ready ordering or as a list whose items give the
				// ordering.
				payload = (newContent instanceof SharedListItemsOrdering ? (SharedListItemsOrdering) newContent
						: new SharedListItemsOrdering(list.list_name, ((SharedList) newContent).listItems)).toJSON();
				break;
			default:
				SharedListItem item = (SharedListItem) newContent;
				payload = item.toJSON();
				payload.put("ln", list.list_name);
				if (eventType == TProCommand.sharedList_listItemUpdatedName) {
					payload.put("on", item.old_list_item_name);
				}
		}
		JSONObject json = new JSONObject();
		json.put("c", payload);
		// The payload sits under "c", where v1_apply reads list edits.
		return new TProCommand(eventType, version, 0, list.content_id, 1, json);
	}

	private static TProCommand v1_mailCommand(int eventType, SharedMail oldMail, SharedMail newMail) throws Exception {
		// Counting starts from the newest stored legacy version of the mail, falling back to
		// oldMail's own version.
		SharedMail latest = SharedMail.getLatestVersionSharedMail(oldMail.dialog_id, oldMail.content_id);
		long version = latest != null ? latest.content_version : oldMail.content_version;
		JSONObject json = new JSONObject();
		// Only an update carries a full mail under "f" with a raised version. Create and trash
		// send newMail under "c" at the current version.
		if (eventType == TProCommand.sharedMail_mailUpdated) {
			version++;
			SharedMail mail = new SharedMail();
			mail.copyFieldsFrom(newMail);
			mail.content_version = version;
			json.put("f", mail.toJSON());
		} else {
			json.put("c", newMail.toJSON());
		}
		return new TProCommand(eventType, version, 0, oldMail.content_id, 1, json);
	}

	/**
	 * Sends a v1 command; its echo from the chat applies it.
	 */
	private boolean sendCommand(final long dialogId, TProCommand command) {
		final String text = command.toMessageText();
		// A null text means the command could not be encoded. It and an oversized text both return
		// false with nothing sent.
		if (text == null || text.length() > MAX_MESSAGE_LENGTH) {
			return false;
		}
		// The command takes effect only when its message comes back through apply, on every device
		// including this one.
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				MessagesController.getInstance().sendMessage(text, dialogId);
			}
		});
		return true;
	}

	/**
	 * Sends a control URL whose change this device has applied already.
	 */
	private void sent(final long dialogId, final String text) {
		// Added before the send is posted. The echo is applied later on this worker, so it finds
		// the entry and is not fetched again.
		ownV2Messages.add(text);
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				MessagesController.getInstance().sendMessage(text, dialogId);
			}
		});
	}

	private static String controlUrl(String type, String chatId, String contentId, long version, int eventType, String... params) throws Exception {
		// The text is <control url><type>/<chatId>/<contentId>/<version>?e=<event>&k=v…, for
		// example list/g12/AbCd1234/3?e=33&n=Milk%20run.
		StringBuilder sb = new StringBuilder(TProCommand.TProCommandControlUrl).append(type).append('/').append(encode(chatId))
				.append('/').append(encode(contentId)).append('/').append(version).append("?e=").append(eventType);
		// Params come as key and value pairs. A trailing key without a value is ignored, and a
		// null value drops its pair.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				sb.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
			}
		}
		return sb.toString();
	}

	private static String encode(String value) throws Exception {
		// %20 rather than +, and no space that would end the URL's word in the chat
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	private static String cut(String text) {
		if (text == null) {
			return "";
		}
		// Example: a 130-character subject becomes its first 125 characters plus "...", 128 in
		// all. Null becomes empty.
		return text.length() > MAX_LENGTH_EMAIL_IN_URL ? text.substring(0, MAX_LENGTH_EMAIL_IN_URL) + "..." : text;
	}

	/**
	 * Deep copies, so edits to next never reach the caller's items. A null list gives an empty
	 * one.
	 */
	private static List<SharedListItem> copyItems(List<SharedListItem> items) {
		List<SharedListItem> copies = new ArrayList<>();
		if (items != null) {
			for (SharedListItem item : items) {
				SharedListItem copy = new SharedListItem();
				copy.copyFieldsFrom(item);
				copies.add(copy);
			}
		}
		return copies;
	}

	// Receiving

	public void didReceivedNewMessage(final TLRPC.Message message) {
		// Queued behind pending sends, so a message is applied after the work submitted before it.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					apply(message);
				} catch (Exception e) {
					FileLog.e("Error applying a new message", e);
				}
			}
		});
	}

	/**
	 * Applies every command message of the chat not applied yet (once the chat has been searched,
	 * those from the newest applied date on), marks the chat searched and posts chatHistoryLoaded.
	 */
	public void loadChatHistory(final long dialogId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Messages from the newest applied date onward are rechecked, that date
					// included because several messages may share it. appliedMessages skips those
					// already applied in this process.
					int since = DialogContentInfo.hasIndexForDialogId(dialogId) ? DialogContentInfo.lastModifiedDateForDialogId(dialogId) : 0;
					for (TLRPC.Message message : MessagesController.getInstance().getMessages(dialogId)) {
						if (message.date >= since) {
							apply(message);
						}
					}
					// Reached only when the loop finishes, so a thrown error leaves the chat
					// unmarked. chatHistoryLoaded is posted either way.
					DialogContentInfo.updateDialogContentInfo(dialogId, 0, true);
				} catch (Exception e) {
					FileLog.e("Error searching chat history", e);
				}
				AndroidUtilities.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						NotificationCenter.getInstance().postNotificationName(NotificationCenter.chatHistoryLoaded, dialogId);
					}
				});
			}
		});
	}

	private void apply(TLRPC.Message message) {
		if (message == null || message.message == null) {
			return;
		}
		// The key joins chat, message id, date and a hash of the text, so an edited text counts as
		// a new message.
		String key = message.dialog_id + ":" + message.id + ":" + message.date + ":" + message.message.hashCode();
		if (appliedMessages.contains(key)) {
			return;
		}
		// The sender is compared with this account's user id.
		boolean fromMe = message.from_id == UserConfig.getClientUserId();
		boolean applied = true;
		// remove consumes the entry, so each text this device sent skips exactly one echo. That
		// echo is marked as applied without being parsed.
		if (!(fromMe && ownV2Messages.remove(message.message))) {
			TProCommand command = TProCommand.parseTProCommandFromMessageText(message.message);
			// A message that is not a command returns unmarked, so it is parsed again if it is
			// seen again.
			if (command == null) {
				return;
			}
			if (command.eventType != TProCommand.processError) {
				try {
					// A throwing apply leaves applied true, so a malformed command is marked and
					// not retried. Only v2_apply returning false defers a message.
					applied = command.old ? v1_apply(message, command, fromMe) : v2_apply(message, command, fromMe);
				} catch (Exception e) {
					FileLog.e("Error applying command message", e);
				}
			}
		}
		if (applied) {
			appliedMessages.add(key);
			// The date recorded here is where the next history scan starts.
			DialogContentInfo.updateDialogContentInfo(message.dialog_id, message.date);
		}
	}

	/**
	 * Fetches the announced content into the V2 tables (34 removes a list). False when the server
	 * can't be reached, so the message is applied later.
	 */
	private boolean v2_apply(TLRPC.Message message, TProCommand command, boolean fromMe) {
		long dialogId = message.dialog_id;
		String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialogId);
		String contentId = command.contentId;
		int eventType = command.eventType;
		boolean isMail = eventType > TProCommand.contentTypeMail;
		// A command without a content id has nothing to fetch, so it counts as applied.
		if (contentId == null || contentId.length() == 0) {
			return true;
		}
		try {
			if (isMail) {
				SharedMail mail = LPSharedContentAPI.getInstance().fetchMail(chatId, contentId);
				if (mail != null) {
					notifyMail(dialogId, contentId, eventType, fromMe, mail, false);
				}
			} else {
				SharedList stored = SharedList.v2_getSharedListByChatAndContentId(chatId, contentId);
				// For a delete the server is not asked, and the null list then removes the stored
				// row.
				SharedList list = eventType == TProCommand.sharedList_listDeleted ? null : LPSharedContentAPI.getInstance().fetchList(chatId, contentId);
				if (list == null && stored != null) {
					// deleted, or gone from the server since
					removeV2List(stored, dialogId);
				}
				// Listeners hear of a delete only when a stored list existed, and they get that
				// stored list.
				if (list != null || (stored != null && eventType == TProCommand.sharedList_listDeleted)) {
					notifyList(dialogId, contentId, eventType, fromMe, list != null ? list : stored, false);
				}
			}
		} catch (Exception e) {
			FileLog.e("Error fetching shared content", e);
			if (isMail) {
				notifyMail(dialogId, contentId, eventType, fromMe, null, true);
			} else {
				notifyList(dialogId, contentId, eventType, fromMe, null, true);
			}
			// The message stays unmarked, so a later live receipt or history scan retries it.
			return false;
		}
		contentUpdated(dialogId);
		return true;
	}

	private boolean v1_apply(TLRPC.Message message, TProCommand command, boolean fromMe) throws Exception {
		long dialogId = message.dialog_id;
		String contentId = command.contentId;
		int eventType = command.eventType;
		JSONObject json = command.jsonCommand;
		switch (eventType) {
			case TProCommand.requestAllContentRefresh:
				// A device never answers its own refresh request.
				if (!fromMe) {
					answerRefreshRequest(dialogId);
				}
				return true;
			case TProCommand.allContentRefresh:
				JSONArray index = json.getJSONArray("c");
				for (int i = 0; i < index.length(); i++) {
					SharedList entry = SharedList.fromJSON(index.getJSONObject(i), false);
					// Only lists that are neither deleted nor known locally are added. Known lists
					// are left alone whatever their version.
					if (entry != null && !entry.deleted && entry.content_id != null
							&& SharedList.getSharedListByDialogAndContentId(dialogId, entry.content_id) == null) {
						// known by name only until its owner answers a 42 with a 41
						SharedList list = new SharedList();
						list.content_id = entry.content_id;
						list.dialog_id = dialogId;
						list.list_name = entry.list_name;
						list.content_type = entry.content_type;
						// Version 0 marks a placeholder. sendListUpdate sends any edit of it as a
						// v1 command.
						list.content_version = 0;
						list.save();
					}
				}
				contentUpdated(dialogId);
				return true;
			case TProCommand.sharedMail_mailCreated:
			case TProCommand.sharedMail_mailUpdated:
			case TProCommand.sharedMail_mailSentToTrash:
				v1_applyMail(dialogId, contentId, eventType, json);
				// Listeners get the newest stored legacy version, which need not be the one just
				// received.
				notifyMail(dialogId, contentId, eventType, fromMe, SharedMail.getLatestVersionSharedMail(dialogId, contentId), false);
				contentUpdated(dialogId);
				return true;
		}

		SharedList list = SharedList.getSharedListByDialogAndContentId(dialogId, contentId);
		if (eventType == TProCommand.sharedList_requestListRefresh) {
			// Only a device holding real content (version above 0) answers a 42 with a 41 carrying
			// the full list.
			if (!fromMe && list != null && !list.deleted && list.content_version > 0) {
				JSONObject answer = new JSONObject();
				answer.put("f", list.toJSON(true));
				sendCommand(dialogId, new TProCommand(TProCommand.sharedList_listRefresh, list.content_version, 0, list.content_id, 1, answer));
			}
			return true;
		}
		if (eventType == TProCommand.sharedList_listCreated || eventType == TProCommand.sharedList_listRefresh) {
			SharedList received = SharedList.fromJSON(json.getJSONObject("f"));
			if (list == null) {
				list = new SharedList();
				list.content_id = contentId;
				list.dialog_id = dialogId;
			} else {
				// A create or refresh replaces the content. An existing row is kept but its items
				// are deleted before the received items are saved.
				for (SharedListItem item : list.items()) {
					item.delete();
				}
			}
			list.list_name = received.list_name;
			list.content_type = received.content_type;
			list.content_creation_date = received.content_creation_date;
			list.content_version = received.content_version;
			list.deleted = received.deleted;
			list.save();
			for (SharedListItem item : received.listItems) {
				item.setList(list);
				item.save();
			}
		} else if (list != null) {
			JSONObject c = json.getJSONObject("c");
			if (eventType == TProCommand.sharedList_listDeleted) {
				list.deleted = true;
			} else if (eventType == TProCommand.sharedList_listUpdatedName) {
				list.list_name = c.optString("n", list.list_name);
			} else if (eventType == TProCommand.sharedList_listItemsReordered) {
				SharedListItemsOrdering ordering = SharedListItemsOrdering.fromJSON(c);
				// An item's position is its index in the ordering. Ids not found are skipped and
				// keep their old position.
				for (int i = 0; ordering != null && i < ordering.items.size(); i++) {
					SharedListItem item = SharedListItem.getSharedListItemByListIdAndItemId(list.getId(), ordering.items.get(i));
					if (item != null) {
						item.list_item_position = i;
						item.save();
					}
				}
			} else {
				SharedListItem received = SharedListItem.fromJSON(c);
				SharedListItem item = SharedListItem.getSharedListItemByListIdAndItemId(list.getId(), received.item_id);
				// A create for an id that already exists falls to the last branch and overwrites
				// the item's name and stroke.
				if (eventType == TProCommand.sharedList_listItemCreated && item == null) {
					received.setList(list);
					received.save();
				} else if (item != null && eventType == TProCommand.sharedList_listItemDeleted) {
					item.delete();
				} else if (item != null) {
					item.list_item_name = received.list_item_name;
					item.list_item_is_stroke = received.list_item_is_stroke;
					item.save();
				}
			}
			// Versions only rise, so an older command applied late does not lower the stored
			// version.
			list.content_version = Math.max(list.content_version, command.dbVersion);
			list.save();
		} else {
			return true;
		}
		// Re-read after saving, so listeners see the stored state.
		notifyList(dialogId, contentId, eventType, fromMe, SharedList.getSharedListByDialogAndContentId(dialogId, contentId), false);
		contentUpdated(dialogId);
		return true;
	}

	/**
	 * A legacy list the removed one was copied from is deleted too, or the merge would show it
	 * again.
	 */
	private static void removeV2List(SharedList stored, long dialogId) {
		stored.delete();
		// Only a copy that carries an old_content_id leads back to a legacy list.
		SharedList origin = stored.old_content_id.length() > 0 ? SharedList.getSharedListByDialogAndContentId(dialogId, stored.old_content_id) : null;
		if (origin != null && !origin.deleted) {
			origin.deleted = true;
			origin.save();
		}
	}

	private static void v1_applyMail(long dialogId, String contentId, int eventType, JSONObject json) throws Exception {
		long version;
		boolean deleted;
		// A trash command holds only version and flag under "c" and marks the mail's stored
		// versions. Other events carry a full mail under "f", saved once per version.
		if (eventType == TProCommand.sharedMail_mailSentToTrash) {
			JSONObject c = json.getJSONObject("c");
			version = c.optLong("v", 0);
			deleted = c.optInt("dl", 0) == 1;
			SharedMail.setSharedMailsDeleted(dialogId, contentId, deleted);
		} else {
			SharedMail mail = SharedMail.fromJSON(json.getJSONObject("f"));
			mail.dialog_id = dialogId;
			mail.content_id = contentId;
			version = mail.content_version;
			deleted = mail.deleted;
			if (SharedMail.getSharedMail(dialogId, contentId, version) == null) {
				mail.save();
			}
		}
		SharedMailDeleteStatus status = SharedMailDeleteStatus.getSharedMailDeleteStatus(dialogId, contentId);
		if (status == null) {
			status = new SharedMailDeleteStatus();
			status.content_id = contentId;
			status.dialog_id = dialogId;
		}
		// The status keeps the highest version seen, but its deleted flag follows the last command
		// applied.
		status.latest_version = Math.max(status.latest_version, version);
		status.deleted = deleted;
		status.save();
	}

	/**
	 * Answers a 1 with a 0 holding the index of this device's legacy lists, when it has any.
	 */
	private void answerRefreshRequest(long dialogId) throws Exception {
		List<SharedList> lists = SharedList.getAllSharedListsWithSomeContentForDialogId(dialogId);
		// Without legacy content there is no answer, so an empty index is never sent.
		if (lists == null || lists.isEmpty()) {
			return;
		}
		JSONArray index = new JSONArray();
		for (SharedList list : lists) {
			index.put(list.toJSONIndex());
		}
		JSONObject json = new JSONObject();
		json.put("c", index);
		sendCommand(dialogId, new TProCommand(TProCommand.allContentRefresh, 0, json));
	}

	// Telling

	private void notifyList(final long dialogId, final String contentId, final int eventType, final boolean fromMe, final SharedList list, final boolean failed) {
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// A copy is iterated, so a callback may add or remove listeners.
				for (TProSharedListListener listener : new ArrayList<>(listListeners)) {
					if (failed) {
						listener.sharedListFailedUpdating(dialogId, contentId, eventType, fromMe, list);
					} else {
						listener.sharedListUpdated(dialogId, contentId, eventType, fromMe, list);
					}
				}
			}
		});
	}

	private void notifyMail(final long dialogId, final String contentId, final int eventType, final boolean fromMe, final SharedMail mail, final boolean failed) {
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				for (TProSharedMailListener listener : new ArrayList<>(mailListeners)) {
					if (failed) {
						listener.sharedMailFailedUpdating(dialogId, contentId, eventType, fromMe, mail);
					} else {
						listener.sharedMailUpdated(dialogId, contentId, eventType, fromMe, mail);
					}
				}
			}
		});
	}

	private static void contentUpdated(final long dialogId) {
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Posted for every applied change, in addition to the list or mail callbacks.
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.sharedContentUpdated, dialogId);
			}
		});
	}
}
