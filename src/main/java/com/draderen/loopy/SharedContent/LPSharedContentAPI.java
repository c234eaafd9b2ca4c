package com.draderen.loopy.SharedContent;

import com.draderen.library.lottusse.Lottusse;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedMail;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;

/**
 * Client of the shared-content server, at the base URL of the "config" setting (SHARED_CONTENT,
 * URL). Server paths: PUT, GET and DELETE <base><list|mail>/<chatId>/<contentId>; GET
 * <base><list|mail>/<chatId> gives [{"i": contentId, "data": latest version}]; GET
 * .../<contentId>/history gives every version, oldest first. A list version is its v2_toJSON, a
 * mail version its v2_toJSONFullHistory (the "h" array holds every version of the mail).
 *
 * The public get methods work off the main thread and answer on it. The upload, delete and fetch
 * methods are blocking, for the sharing engine's own worker thread.
 */
public class LPSharedContentAPI {

	private static volatile LPSharedContentAPI Instance = null;

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	/**
	 * The version picked in a history screen, read by the details screen it opens.
	 */
	public SharedList selectedListFromHistory = null;
	public SharedMail selectedMemoFromHistory = null;
	/**
	 * The versions of the last getMemoHistoryForChatId, refilled on the main thread.
	 */
	public final List<SharedMail> lastQueriedMemoHistory = new ArrayList<>();

	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "LPSharedContentAPI");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static LPSharedContentAPI getInstance() {
		LPSharedContentAPI localInstance = Instance;
		if (localInstance == null) {
			synchronized (LPSharedContentAPI.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new LPSharedContentAPI();
				}
			}
		}
		return localInstance;
	}

	private interface Job<T> {
		T run() throws Exception;
	}

	private interface Done<T> {
		void done(T result);
	}

	private static Done<List<SharedList>> listsDone(final LPSharedContentListener.SharedAllListSuccessResponse success) {
		return new Done<List<SharedList>>() {
			@Override
			public void done(List<SharedList> lists) {
				success.success(lists);
			}
		};
	}

	/**
	 * Runs job on the worker thread and hands its result, or its exception, to the main thread.
	 */
	private <T> void runAsync(final Job<T> job, final Done<T> done, final LPSharedContentListener.FailureResponse failure) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final T result = job.run();
					AndroidUtilities.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							done.done(result);
						}
					});
				} catch (final Exception e) {
					FileLog.e("shared content request failed", e);
					AndroidUtilities.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							failure.failure(e);
						}
					});
				}
			}
		});
	}

	public void getAllContentsForChatId(final String chatId, final String oldChatId, final LPSharedContentListener.SharedListAndMailSuccessResponse success, LPSharedContentListener.FailureResponse failure) {
		runAsync(new Job<Object[]>() {
			@Override
			public Object[] run() throws Exception {
				return new Object[]{fetchAllLists(chatId, oldChatId), fetchAllMails(chatId, oldChatId)};
			}
		}, new Done<Object[]>() {
			@Override
			public void done(Object[] result) {
				success.success((List<SharedList>) result[0], (List<SharedMail>) result[1]);
			}
		}, failure);
	}

	public void getAllListsForChatId(final String chatId, final String oldChatId, final LPSharedContentListener.SharedAllListSuccessResponse success, LPSharedContentListener.FailureResponse failure) {
		runAsync(new Job<List<SharedList>>() {
			@Override
			public List<SharedList> run() throws Exception {
				return fetchAllLists(chatId, oldChatId);
			}
		}, listsDone(success), failure);
	}

	public void getAllMemosForChatId(final String chatId, final String oldChatId, final LPSharedContentListener.SharedAllMailSuccessResponse success, LPSharedContentListener.FailureResponse failure) {
		runAsync(new Job<List<SharedMail>>() {
			@Override
			public List<SharedMail> run() throws Exception {
				return fetchAllMails(chatId, oldChatId);
			}
		}, new Done<List<SharedMail>>() {
			@Override
			public void done(List<SharedMail> mails) {
				success.success(mails);
			}
		}, failure);
	}

	/**
	 * The latest version of one list, stored in the V2 table. A list the server doesn't hold is a
	 * failure.
	 */
	public void getListForChatId(final String chatId, final String contentId, final LPSharedContentListener.SharedListSuccessResponse success, LPSharedContentListener.FailureResponse failure) {
		runAsync(new Job<SharedList>() {
			@Override
			public SharedList run() throws Exception {
				SharedList list = fetchList(chatId, contentId);
				if (list == null) {
					throw new FileNotFoundException("no list " + contentId + " in chat " + chatId);
				}
				return list;
			}
		}, new Done<SharedList>() {
			@Override
			public void done(SharedList list) {
				success.success(list);
			}
		}, failure);
	}

	/**
	 * Every version of a list, oldest first; nothing is stored.
	 */
	public void getListHistoryForChatId(final String chatId, final String contentId, final LPSharedContentListener.SharedAllListSuccessResponse success, LPSharedContentListener.FailureResponse failure) {
		runAsync(new Job<List<SharedList>>() {
			@Override
			public List<SharedList> run() throws Exception {
				JSONArray versions = new JSONArray(request("GET", contentUrl("list", chatId, contentId) + "/history", null));
				List<SharedList> lists = new ArrayList<>();
				for (int i = 0; i < versions.length(); i++) {
					lists.add(listFromDocument(versions.getJSONObject(i), chatId, contentId));
				}
				return lists;
			}
		}, listsDone(success), failure);
	}

	/**
	 * Every version of a mail, oldest first, also kept in lastQueriedMemoHistory; nothing is
	 * stored.
	 */
	public void getMemoHistoryForChatId(final String chatId, final String contentId, final LPSharedContentListener.SharedAllMailSuccessResponse success, LPSharedContentListener.FailureResponse failure) {
		runAsync(new Job<List<SharedMail>>() {
			@Override
			public List<SharedMail> run() throws Exception {
				JSONArray versions = new JSONArray(request("GET", contentUrl("mail", chatId, contentId) + "/history", null));
				List<SharedMail> mails = new ArrayList<>();
				for (int i = 0; i < versions.length(); i++) {
					mails.add(mailFromDocument(versions.getJSONObject(i), chatId, contentId));
				}
				return mails;
			}
		}, new Done<List<SharedMail>>() {
			@Override
			public void done(List<SharedMail> mails) {
				lastQueriedMemoHistory.clear();
				lastQueriedMemoHistory.addAll(mails);
				success.success(mails);
			}
		}, failure);
	}

	// Blocking calls for the sharing engine

	public void uploadList(SharedList list) throws Exception {
		request("PUT", contentUrl("list", list.chat_id, list.content_id), list.v2_toJSON().toString());
	}

	/**
	 * The server keeps a mail with all its versions, so the stored ones are read first and this
	 * version is added to them. mail.history is left holding them all.
	 */
	public void uploadMail(SharedMail mail) throws Exception {
		String url = contentUrl("mail", mail.chat_id, mail.content_id);
		List<SharedMail> history = new ArrayList<>();
		try {
			history.addAll(mailFromDocument(new JSONObject(request("GET", url, null)), mail.chat_id, mail.content_id).history);
		} catch (FileNotFoundException e) {
			// a new mail
		}
		SharedMail version = new SharedMail();
		version.copyFieldsFrom(mail);
		history.add(version);
		mail.history = history;
		request("PUT", url, mail.v2_toJSONFullHistory().toString());
	}

	public void deleteList(String chatId, String contentId) throws Exception {
		try {
			request("DELETE", contentUrl("list", chatId, contentId), null);
		} catch (FileNotFoundException e) {
			// already gone
		}
	}

	/**
	 * The latest version of a list, stored in the V2 table; null when the server has none.
	 */
	public SharedList fetchList(String chatId, String contentId) throws Exception {
		try {
			SharedList list = listFromDocument(new JSONObject(request("GET", contentUrl("list", chatId, contentId), null)), chatId, contentId);
			store(list);
			return list;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public SharedMail fetchMail(String chatId, String contentId) throws Exception {
		try {
			SharedMail mail = mailFromDocument(new JSONObject(request("GET", contentUrl("mail", chatId, contentId), null)), chatId, contentId);
			store(mail);
			return mail;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * The latest lists of chatId and, when given, of oldChatId, stored in the V2 table under
	 * chatId.
	 */
	private List<SharedList> fetchAllLists(String chatId, String oldChatId) throws Exception {
		List<SharedList> lists = new ArrayList<>();
		for (String id : chatIds(chatId, oldChatId)) {
			JSONArray contents = new JSONArray(request("GET", baseUrl() + "list/" + encode(id), null));
			for (int i = 0; i < contents.length(); i++) {
				JSONObject content = contents.getJSONObject(i);
				SharedList list = listFromDocument(content.getJSONObject("data"), chatId, content.getString("i"));
				store(list);
				lists.add(list);
			}
		}
		return lists;
	}

	private List<SharedMail> fetchAllMails(String chatId, String oldChatId) throws Exception {
		List<SharedMail> mails = new ArrayList<>();
		for (String id : chatIds(chatId, oldChatId)) {
			JSONArray contents = new JSONArray(request("GET", baseUrl() + "mail/" + encode(id), null));
			for (int i = 0; i < contents.length(); i++) {
				JSONObject content = contents.getJSONObject(i);
				SharedMail mail = mailFromDocument(content.getJSONObject("data"), chatId, content.getString("i"));
				store(mail);
				mails.add(mail);
			}
		}
		return mails;
	}

	/**
	 * Stores a version unless the V2 table holds a newer one (an upload that finished while a
	 * fetch was under way). The check and v2_save's delete and insert run in one transaction, so
	 * a reader on another thread never finds the row missing, nor an older version over a newer.
	 */
	public static void store(final SharedList list) {
		inTransaction(new Runnable() {
			@Override
			public void run() {
				SharedList local = SharedList.v2_getSharedListByChatAndContentId(list.chat_id, list.content_id);
				if (local == null || local.content_version <= list.content_version) {
					list.save();
				}
			}
		});
	}

	public static void store(final SharedMail mail) {
		inTransaction(new Runnable() {
			@Override
			public void run() {
				SharedMail local = SharedMail.v2_getSharedMail(mail.chat_id, mail.content_id);
				if (local == null || local.content_version <= mail.content_version) {
					mail.save();
				}
			}
		});
	}

	private static void inTransaction(Runnable work) {
		TProDatabase db = TProDatabase.getInstance();
		db.beginTransaction();
		try {
			work.run();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static List<String> chatIds(String chatId, String oldChatId) {
		List<String> ids = new ArrayList<>();
		ids.add(chatId);
		if (oldChatId != null && oldChatId.length() > 0 && !oldChatId.equals(chatId)) {
			ids.add(oldChatId);
		}
		return ids;
	}

	private static SharedList listFromDocument(JSONObject document, String chatId, String contentId) {
		SharedList list = SharedList.v2_fromJSON(document);
		list.content_id = contentId;
		list.chat_id = chatId;
		list.dialog_id = TProUtils.convertSharedContentChatIdToConversationId(chatId);
		return list;
	}

	/**
	 * The mail at the document's version "v", with every version in history.
	 */
	private static SharedMail mailFromDocument(JSONObject document, String chatId, String contentId) throws Exception {
		long version = document.optLong("v", 0);
		long dialogId = TProUtils.convertSharedContentChatIdToConversationId(chatId);
		List<SharedMail> history = new ArrayList<>();
		SharedMail current = null;
		JSONArray versions = document.optJSONArray("h");
		for (int i = 0; versions != null && i < versions.length(); i++) {
			SharedMail m = SharedMail.v2_fromJSONSingleMail(versions.getJSONObject(i));
			m.content_id = contentId;
			m.chat_id = chatId;
			m.dialog_id = dialogId;
			history.add(m);
			if (m.content_version == version) {
				current = m;
			}
		}
		SharedMail mail = new SharedMail();
		if (current != null) {
			mail.copyFieldsFrom(current);
		} else {
			mail.copyFieldsFrom(SharedMail.v2_fromJSONSingleMail(document));
		}
		mail.content_id = contentId;
		mail.chat_id = chatId;
		mail.dialog_id = dialogId;
		mail.content_version = version;
		mail.deleted = document.optBoolean("dl", false);
		mail.old = false;
		mail.history = history;
		return mail;
	}

	private static String baseUrl() throws IOException {
		String url = Lottusse.getInstance().getGlobalStructuredContent("config").getString("SHARED_CONTENT", "URL");
		if (url == null || url.length() == 0) {
			throw new IOException("no shared-content URL in the config content");
		}
		return url.endsWith("/") ? url : url + "/";
	}

	private static String contentUrl(String type, String chatId, String contentId) throws IOException {
		return baseUrl() + type + "/" + encode(chatId) + "/" + encode(contentId);
	}

	private static String encode(String segment) throws IOException {
		return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
	}

	/**
	 * The response body; a 404 throws FileNotFoundException, any other non-2xx an IOException.
	 */
	private static String request(String method, String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(method + " " + url);
			}
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + method + " " + url);
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					result.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return result.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
