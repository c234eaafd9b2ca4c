/*
 * Models one version of a shared mail (subject, body and author) in two storage layouts. The
 * legacy table has one row per content id and version. The v2 table has one row per content id,
 * and its "data" column holds the mail as JSON. Objects loaded from legacy rows or legacy JSON get
 * old = true, which makes history() query the legacy table instead of returning the in-memory
 * list. old_content_id and old_content_version record which legacy version a v2 mail came from.
 * The merge methods combine v2 rows with deduplicated legacy rows for a dialog, and the static
 * lookups pass SQL selections to TProDatabase.
 */
package com.draderen.loopy.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.draderen.loopy.TProUtils;
import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.database.TProDatabaseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;

public class SharedMail extends TProDatabaseObject<SharedMail> {
	
	public static final String TABLE_NAME = "SharedMail";
	public static final String V2_TABLE_NAME = "SharedMailV2";
	
	public int user_id;
	public long dialog_id;
	public String mail_subject;
	public String mail_body;
	public boolean deleted;
	public boolean readed;
	public boolean pending;
	
	public int content_creation_date;
	public int content_type;
	public long content_version;
	
	/**
	 * In-memory versions, used only while old is false; legacy objects read their versions from
	 * the database through history().
	 */
	public List<SharedMail> history = new ArrayList<>();
	
	/**
	 * Content id of the legacy mail this one came from. The constructor sets it to "", and v2 JSON
	 * replaces it only when "ov" is positive.
	 */
	public String old_content_id;
	public long old_content_version;
	/**
	 * Set by the merge methods and setConflictedState when a legacy mail has moved past the
	 * version its v2 counterpart was based on.
	 */
	public boolean conflicted;
	
	public static String getCreateTableSql() {
		
		// Legacy schema with one row per version; history() and the legacy lookups filter on
		// dialog_id, content_id, content_version and deleted.
		return "CREATE TABLE " + TABLE_NAME + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, content_create_date INTEGER, content_id TEXT(8), content_type INTEGER, content_version INTEGER, deleted INTEGER, dialog_id INTEGER, mail_subject TEXT, mail_body TEXT, user_id INTEGER, readed INTEGER, pending INTEGER)";
		
	}
	
	public static String v2_getCreateTableSql() {
		
		// v2 schema: c is the chat id, i the content id, d the creation date, dl the deleted flag
		// and r the read flag; data holds the output of v2_toJSONSingleMail.
		return "CREATE TABLE SharedMailV2 (Id INTEGER PRIMARY KEY AUTOINCREMENT, c TEXT, i TEXT, d INTEGER, dl INTEGER, r INTEGER,  data TEXT)";
		
	}
	
	@Override
	public String getTableName() {
		
		return TABLE_NAME;
		
	}
	
	@Override
	public String v2_getTableName() {
		return V2_TABLE_NAME;
	}
	
	@Override
	public void fillContentValues(ContentValues values) {
		
		// Booleans are stored as integers, which fillFromCursor turns back into flags by comparing
		// with 1.
		values.put("content_create_date", content_creation_date);
		
		if (content_id == null) values.putNull("content_id");
		else values.put("content_id", content_id);
		
		values.put("content_type", content_type);
		values.put("content_version", content_version);
		values.put("deleted", deleted);
		values.put("dialog_id", dialog_id);
		if (mail_subject == null) values.putNull("mail_subject");
		else values.put("mail_subject", mail_subject);
		if (mail_body == null) values.putNull("mail_body");
		else values.put("mail_body", mail_body);
		values.put("user_id", user_id);
		values.put("readed", readed);
		values.put("pending", pending);
		
	}
	
	@Override
	public void v2_fillContentValues(ContentValues values) {
		
		// Only these columns can be filtered in SQL; subject, body, author, version and legacy
		// origin exist only inside the data JSON.
		values.put("c", chat_id);
		values.put("i", content_id);
		values.put("d", content_creation_date);
		values.put("dl", deleted);
		values.put("r", readed);
		String json = v2_toJSONSingleMail().toString();
		values.put("data", json);
		
	}
	
	@Override
	public void fillFromCursor(Cursor c) {
		
		this.mId = c.getLong(c.getColumnIndex("Id"));
		this.content_creation_date = c.getInt(c.getColumnIndex("content_create_date"));
		this.content_id = c.getString(c.getColumnIndex("content_id"));
		this.content_type = c.getInt(c.getColumnIndex("content_type"));
		this.content_version = c.getLong(c.getColumnIndex("content_version"));
		this.deleted = c.getInt(c.getColumnIndex("deleted")) == 1;
		this.dialog_id = c.getLong(c.getColumnIndex("dialog_id"));
		this.mail_subject = c.getString(c.getColumnIndex("mail_subject"));
		this.mail_body = c.getString(c.getColumnIndex("mail_body"));
		this.user_id = c.getInt(c.getColumnIndex("user_id"));
		this.readed = c.getInt(c.getColumnIndex("readed")) == 1;
		this.pending = c.getInt(c.getColumnIndex("pending")) == 1;
		
		// A legacy row counts as its own origin, so a later v2 copy can be matched to it by id and
		// version.
		old = true;
		old_content_version = content_version;
		old_content_id = content_id;
		
	}
	
	@Override
	public void v2_fillFromCursor(Cursor c) {
		
		// The JSON is decoded first so the column values read below take precedence. If parsing
		// fails, the JSON-only fields keep their constructor defaults.
		String contentJson = c.getString(c.getColumnIndex("data"));
		try {
			JSONObject dataJson = new JSONObject(contentJson);
			SharedMail mailData = v2_fromJSONSingleMail(dataJson);
			copyFieldsFrom(mailData);
		} catch (Exception e){}
		
		this.mId = c.getLong(c.getColumnIndex("Id"));
		this.chat_id = c.getString(c.getColumnIndex("c"));
		this.content_id = c.getString(c.getColumnIndex("i"));
		this.content_creation_date = c.getInt(c.getColumnIndex("d"));
		this.deleted = c.getInt(c.getColumnIndex("dl")) == 1;
		this.readed = c.getInt(c.getColumnIndex("r")) == 1;
		// v2 rows store no dialog id, so it is derived from the chat id.
		this.dialog_id = TProUtils.convertSharedContentChatIdToConversationId(chat_id);
		
		// Makes history() return the in-memory list instead of querying the legacy table.
		this.old = false;
		
		// Gives every history entry the same identity and state as the row it was loaded from.
		for (SharedMail m : history) {
			m.chat_id = this.chat_id;
			m.content_id = this.content_id;
			m.deleted = this.deleted;
			m.readed = this.readed;
			m.dialog_id = this.dialog_id;
		}
		
	}
	
	/**
	 * Every new mail gets a fresh random content id and starts at version 1. The origin id is "",
	 * so the equals checks in the merge methods have a non-null string to compare.
	 */
	public SharedMail(){
		this.user_id = -1;
		this.content_id = TProUtils.generateRandomUniqueId();
		this.dialog_id = 0;
		this.old_content_id = "";
		this.content_creation_date = 0;
		this.content_version = 1;
		this.deleted = false;
	}
	
	public SharedMail(long dialogId, String mailSubject, String mailBody, int userid) {
		this();
		this.dialog_id = dialogId;
		// Kept in step with dialog_id so that v2_fillContentValues can write the "c" column.
		this.chat_id = TProUtils.convertConversationIdToSharedContentChatId(dialogId);
		this.mail_subject = mailSubject;
		this.mail_body = mailBody;
		this.user_id = userid;
		deleted = false;
	}
	
	/**
	 * The history list is copied into a new list, but its SharedMail elements are shared with the
	 * source.
	 */
	public void copyFieldsFrom(SharedMail mail) {
		content_creation_date = mail.content_creation_date;
		content_version = mail.content_version;
		content_id = mail.content_id;
		dialog_id = mail.dialog_id;
		mail_subject = mail.mail_subject;
		mail_body = mail.mail_body;
		deleted = mail.deleted;
		readed = mail.readed;
		user_id = mail.user_id;
		history = new ArrayList<>(mail.history);
		chat_id = mail.chat_id;
		old_content_id = mail.old_content_id;
		old_content_version = mail.old_content_version;
		old = mail.old;
		conflicted = mail.conflicted;
	}
	
	/**
	 * For legacy mails, returns every non-deleted row with the same dialog and content id, ordered
	 * by version, for example versions 1, 2 and 3. For v2 mails, returns the history field.
	 */
	public List<SharedMail> history() {
		return old? TProDatabase.getInstance().getSharedMails(
				"dialog_id = ? and content_id = ? and deleted = 0",
				new String[]{ String.valueOf(dialog_id), content_id },
				null, "content_version ASC") : history;
	}
	
	public JSONObject toJSON(){
		return toJSON(true);
	}	
	
	public JSONObject toJSON(boolean includeChildren)
	{
		return toJSON(includeChildren, false);
	}
	
	public JSONObject toJSONIndex()
	{
		return toJSON(false, true);
	}
	
	/**
	 * Writes the legacy key set: n subject, b body, c dialog, t type, v version, i id, d date, u
	 * user, and dl as 1 or 0, which fromJSON reads back.
	 */
	public JSONObject toJSON(boolean includeChildren, boolean index)
	{
		JSONObject retValue = null;
		
		try {
			retValue = new JSONObject();
			
			retValue.put("n", mail_subject);
			retValue.put("b", mail_body);
			retValue.put("c", dialog_id);
			retValue.put("t", content_type);
			retValue.put("v", content_version);
			retValue.put("i", content_id);
			retValue.put("d", content_creation_date);
			retValue.put("u", user_id);
			retValue.put("dl", deleted ? 1 : 0);
			
		}
		catch (Exception e){
			FileLog.e("Error converting SharedMail to JSON", e);
			retValue = null;
		}
		
		return retValue;
	}
	
	/**
	 * Each version from history() is written under "h", and "h" is omitted when there are none.
	 * When this mail has a positive origin version, that origin is written onto each entry and
	 * onto the top level. For example, a legacy mail at version 3 stamps "ov" 3 on every entry.
	 */
	public JSONObject v2_toJSONFullHistory(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("v", content_version);
			// Written as a JSON boolean here and in v2_toJSONSingleMail, which
			// v2_fromJSONSingleMail reads with optBoolean; the legacy format uses 1 or 0 instead.
			jsonObject.put("dl", deleted);
			JSONArray jsonArray = new JSONArray();
			List<SharedMail> versions = history();
			for (int i=0; i<versions.size(); i++){			
				JSONObject mailJson = versions.get(i).v2_toJSONSingleMail();
				if (old_content_version > 0){
					if (!TextUtils.isEmpty(old_content_id)){
						mailJson.put("oi", old_content_id);
					}
					mailJson.put("ov", old_content_version);
				}
				jsonArray.put(mailJson);
			}
			if (jsonArray.length() > 0){
				jsonObject.put("h", jsonArray);
			}
			if (old_content_version > 0){
				if (!TextUtils.isEmpty(old_content_id)){
					jsonObject.put("oi", old_content_id);
				}
				jsonObject.put("ov", old_content_version);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	public JSONObject v2_toJSONSingleMail(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("v", content_version);
			jsonObject.put("dl", deleted);
			jsonObject.put("d", content_creation_date);
			// Empty subjects and bodies are left out, and reading falls back to "", so they come
			// back as empty strings.
			if (!TextUtils.isEmpty(mail_subject)){
				jsonObject.put("n", mail_subject);
			}
			if (!TextUtils.isEmpty(mail_body)){
				jsonObject.put("b", mail_body);				
			}
			jsonObject.put("u", user_id);
			if (old_content_version > 0){
				if (!TextUtils.isEmpty(old_content_id)){
					jsonObject.put("oi", old_content_id);
				}
				jsonObject.put("ov", old_content_version);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	public static SharedMail fromJSON(JSONObject json){
		return fromJSON(json, true);
	}
	
	public static SharedMail fromJSON(JSONObject json, boolean includeChildren){
		SharedMail retValue = null;
		
		try {
			retValue = new SharedMail();
			
			// Missing keys fall back to defaults. A missing "i" sets content_id to null, replacing
			// the random id from the constructor.
			retValue.content_creation_date = json.optInt("d", 0);
			retValue.content_version = json.optLong("v", 0);
			retValue.content_id = json.optString("i", null);
			retValue.dialog_id = json.optLong("c", 0);
			retValue.mail_subject = json.optString("n", "");
			retValue.mail_body = json.optString("b", "");
			retValue.user_id = json.optInt("u", 0);
			retValue.deleted = json.optInt("dl", 0) == 1;
			
			// Legacy JSON is treated like a legacy row: it is marked old and becomes its own
			// origin.
			retValue.old = true;
			retValue.old_content_version = retValue.content_version;
			retValue.old_content_id = retValue.content_id;
			
		}
		catch (Exception e){
			FileLog.e("Error converting SharedMail from JSON", e);
			retValue = null;
		}
		
		return retValue;
		
	}
	
	public static SharedMail v2_fromJSONSingleMail(JSONObject json){
		SharedMail retValue = null;
		try {
			retValue = new SharedMail();
			retValue.content_creation_date = json.optInt("d", 0);
			retValue.content_version = json.optLong("v", 0);
			retValue.deleted = json.optBoolean("dl", false);
			retValue.mail_subject = json.optString("n", "");
			retValue.mail_body = json.optString("b", "");
			retValue.user_id = json.optInt("u", 0);
			retValue.old = false;
			// The origin is kept only when "ov" is positive; otherwise old_content_id stays "" and
			// old_content_version stays 0. Chat id and content id are not in this JSON, so
			// v2_fillFromCursor sets them from the row's columns.
			long old_version = json.optLong("ov", 0);
			if (old_version > 0){
				retValue.old_content_version = old_version;
				retValue.old_content_id = json.optString("oi", "");
			}
		}
		catch (Exception e){
			FileLog.e("Error converting sSharedMail from JSON", e);
			retValue = null;
		}
		return retValue;
	}
	
	public static SharedMail getSharedMail(long dialogId, String content_id, long content_version)
	{
		// Selects exactly one stored version of a legacy mail.
		return TProDatabase.getInstance().getSharedMail("dialog_id = ? and content_id = ? and content_version = ?",
				new String[] { String.valueOf(dialogId), content_id, String.valueOf(content_version) });
	}
	
	public static SharedMail v2_getSharedMail(long dialogId, String content_id)
	{
		String chat_id = TProUtils.convertConversationIdToSharedContentChatId(dialogId);
		return v2_getSharedMail(chat_id, content_id);
	}
	
	public static SharedMail v2_getSharedMail(String chat_id, String content_id)
	{
		return TProDatabase.getInstance().v2_getSharedMail("c = ? and i = ?",
				new String[] { chat_id, content_id });
	}
	
	public static SharedMail getLatestVersionSharedMail(long dialogId, String content_id)
	{
		// Rows are sorted newest version first for the database helper.
		return TProDatabase.getInstance().getSharedMail("dialog_id = ? and content_id = ?",
				new String[] { String.valueOf(dialogId), content_id }, "content_version DESC");
	}
	
	public static List<SharedMail> getAllSharedMailsForDialogId(long dialogId)
	{
		return TProDatabase.getInstance().getSharedMails("dialog_id = ?",
				new String[] { String.valueOf(dialogId) }, null, null);
	}
	
	public static List<SharedMail> getAllSharedMailsForDialogIdOrderedByCreationDate(long dialogId)
	{
		// Rows arrive newest created first, and the loop keeps the first row per content id. For
		// example, rows A(d=30), B(d=20), A(d=10) become A(30), B(20).
		List<SharedMail> shortMemosArray = TProDatabase.getInstance().getSharedMails("dialog_id = ? and deleted = 0",
				new String[] { String.valueOf(dialogId) }, null, "content_create_date DESC");
		
		List<SharedMail> arrayToReturn = new ArrayList<SharedMail>();
		
		List<String> contentIds = new ArrayList<String>();
		
		for(SharedMail memo : shortMemosArray){
			if (!contentIds.contains(memo.content_id)){
				contentIds.add(memo.content_id);
				arrayToReturn.add(memo);
			}
		}
		
		return arrayToReturn;
	}
	
	public static List<SharedMail> getAllSharedMailsForDialogIdOrderedByCreationDate(long dialogId, String content_id)
	{
		return TProDatabase.getInstance().getSharedMails("dialog_id = ? and content_id = ? and deleted = 0",
				new String[] { String.valueOf(dialogId), content_id }, null, "content_create_date DESC");
	}
	
	public static List<SharedMail> getAllDeletedSharedMailsForDialogIdOrderedByCreationDate(long dialogId) 
	{
		
		// Same one-entry-per-content-id reduction as above, applied to deleted legacy rows.
		List<SharedMail> shortMemosArray = TProDatabase.getInstance().getSharedMails("dialog_id = ? and deleted = 1",
				new String[] { String.valueOf(dialogId) }, null, "content_create_date DESC");
		
		List<SharedMail> arrayToReturn = new ArrayList<SharedMail>();
		
		List<String> contentIds = new ArrayList<String>();
		
		for(SharedMail memo : shortMemosArray){
			if (!contentIds.contains(memo.content_id)){
				contentIds.add(memo.content_id);
				arrayToReturn.add(memo);
			}
		}
		
		return arrayToReturn;
		
	}
	
	public static List<SharedMail> v2_getAllMergedSharedMail(long dialogId){
		
		String chat_id = TProUtils.convertConversationIdToSharedContentChatId(dialogId);
		
		// Every v2 row, deleted or not, is used for matching, so a legacy mail whose v2 copy is
		// trashed still stays hidden. Only the non-deleted rows in newMails are returned.
		List<SharedMail> allNewMails = TProDatabase.getInstance().v2_getSharedMails(
				"c = ?", 
				new String[] { chat_id },
				null,
				null);
		
		List<SharedMail> newMails = TProDatabase.getInstance().v2_getSharedMails(
				"c = ? and dl = 0", 
				new String[] { chat_id },
				null,
				null);
		
		List<SharedMail> oldMails = getAllSharedMailsForDialogIdOrderedByCreationDate(dialogId);
		
		List<SharedMail> merged = new ArrayList<>();
		
		merged.addAll(newMails);
		
		for (SharedMail oldMail : oldMails){
			
			oldMail.old = true;
			oldMail.old_content_version = oldMail.content_version;
			oldMail.old_content_id = oldMail.content_id;
			
			SharedMail found = null;
			for (SharedMail newMail : allNewMails){
				// A legacy mail matches a v2 mail when the v2 mail's origin id equals the legacy
				// content id.
				if (newMail.old_content_id.equals(oldMail.content_id)){
					found = newMail;
					break;
				}
			}
			
			if (found != null){
				// For example, a v2 mail based on legacy version 2 while the legacy mail is at
				// version 3: the legacy mail is flagged and shown as well. At equal versions it is
				// hidden.
				if (found.old_content_version < oldMail.content_version){
					oldMail.conflicted = true;
					merged.add(oldMail);
				}
			} else {
				merged.add(oldMail);
			}
		}
		
		// Sorts newest creation date first, mixing v2 and legacy mails.
		Collections.sort(merged, new Comparator<SharedMail>(){

			@Override
			public int compare(SharedMail o1, SharedMail o2) {
				return o2.content_creation_date - o1.content_creation_date;
			}
			
		});
		
		return merged;
		
	}
	
	/**
	 * Applies the merge's matching rule to one legacy mail. The first v2 mail that references it
	 * decides, and conflicted is left unchanged when none does.
	 */
	public static void setConflictedState(SharedMail oldMail){	
		String chat_id = TProUtils.convertConversationIdToSharedContentChatId(oldMail.dialog_id);
		List<SharedMail> newMails = TProDatabase.getInstance().v2_getSharedMails("c = ?", 
			new String[] { chat_id }, null, null);
		for (SharedMail newMail : newMails){
			if (newMail.old_content_id.equals(oldMail.content_id)){
				if (newMail.old_content_version < oldMail.content_version){
					oldMail.conflicted = true;
				}
				break;
			}
		}
	}
	
	/**
	 * Trash view: deleted v2 mails plus deleted legacy mails, still matched against all v2 rows
	 * with the same conflict rule.
	 */
	public static List<SharedMail> v2_getAllTrashedMergedSharedMail(long dialogId){
		
		String chat_id = TProUtils.convertConversationIdToSharedContentChatId(dialogId);
		
		List<SharedMail> allNewMails = TProDatabase.getInstance().v2_getSharedMails(
				"c = ?", 
				new String[] { chat_id },
				null,
				null);
		
		List<SharedMail> newMails = TProDatabase.getInstance().v2_getSharedMails(
				"c = ? and dl = 1", 
				new String[] { chat_id },
				null,
				null);
		
		List<SharedMail> oldMails = getAllDeletedSharedMailsForDialogIdOrderedByCreationDate(dialogId);
		
		List<SharedMail> merged = new ArrayList<>();
		
		merged.addAll(newMails);
		
		for (SharedMail oldMail : oldMails){
			
			oldMail.old = true;
			oldMail.old_content_version = oldMail.content_version;
			oldMail.old_content_id = oldMail.content_id;
			
			SharedMail found = null;
			for (SharedMail newMail : allNewMails){
				if (newMail.old_content_id.equals(oldMail.content_id)){
					found = newMail;
					break;
				}
			}
			
			if (found != null){
				if (found.old_content_version < oldMail.content_version){
					oldMail.conflicted = true;
					merged.add(oldMail);
				}
			} else {
				merged.add(oldMail);
			}
			
		}
		
		Collections.sort(merged, new Comparator<SharedMail>(){

			@Override
			public int compare(SharedMail o1, SharedMail o2) {
				return o2.content_creation_date - o1.content_creation_date;
			}
			
		});
		
		return merged;
		
	}
	
	public static void deleteAllMailsForDialogId(long dialogId)
	{
		// Deletes legacy rows only; the v2 table is not touched.
		TProDatabase.getInstance().batchDelete(TABLE_NAME, "dialog_id = ?", new String[] { String.valueOf(dialogId) });
	}
	
	public static void  setSharedMailsDeleted(long dialogId, String contentId, boolean isDeleted)
	{
		ContentValues values = new ContentValues();
		
		// Updates every version row of that content id, not just the latest.
		values.put("deleted", isDeleted);
		
		TProDatabase.getInstance().updateSharedMails("dialog_id = ? AND content_id = ?", 
				new String[] { String.valueOf(dialogId), contentId }, values);
		
	}

}
