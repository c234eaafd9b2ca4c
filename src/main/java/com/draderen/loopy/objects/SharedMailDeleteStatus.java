/*
 * Stores a deletion record per shared mail, holding the latest version, a deleted flag and the
 * creation date, keyed by dialog id and content id. The v2 overrides call the legacy ones, so both
 * code paths use this same table and the same columns.
 */
package com.draderen.loopy.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.draderen.loopy.TProUtils;
import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.database.TProDatabaseObject;

public class SharedMailDeleteStatus extends TProDatabaseObject<SharedMailDeleteStatus> {
	
	public static final String TABLE_NAME = "SharedMailDeleteStatus";
	
	/**
	 * Version number recorded for the mail; it starts at 0.
	 */
	public long latest_version;
	public String content_id;
	public long dialog_id;
	public boolean deleted;
	public int content_creation_date;
	
	public static String getCreateTableSql() {
		
		return "CREATE TABLE " + TABLE_NAME + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, content_create_date INTEGER, content_id TEXT(8), latest_version INTEGER, deleted INTEGER, dialog_id INTEGER)";
		
	}
	
	@Override
	public String getTableName() {
		
		return TABLE_NAME;
		
	}
	
	@Override
	public String v2_getTableName() {
		// Returns the same name as getTableName, so v2 access reads and writes the same table.
		return TABLE_NAME;
	}
	
	@Override
	public void fillContentValues(ContentValues values) {
		
		values.put("content_create_date", content_creation_date);
		
		if (content_id == null) values.putNull("content_id");
		else values.put("content_id", content_id);
		
		values.put("latest_version", latest_version);
		values.put("deleted", deleted);
		values.put("dialog_id", dialog_id);
		
	}
	
	@Override
	public void v2_fillContentValues(ContentValues values) {
		fillContentValues(values);
	}
	
	@Override
	public void fillFromCursor(Cursor c) {
		
		this.mId = c.getLong(c.getColumnIndex("Id"));
		// The creation date is never set by the constructor, so it remains 0 until it is read here
		// or copied.
		this.content_creation_date = c.getInt(c.getColumnIndex("content_create_date"));
		this.content_id = c.getString(c.getColumnIndex("content_id"));
		this.latest_version = c.getLong(c.getColumnIndex("latest_version"));
		this.deleted = c.getInt(c.getColumnIndex("deleted")) == 1;
		this.dialog_id = c.getLong(c.getColumnIndex("dialog_id"));
		
	}
	
	@Override
	public void v2_fillFromCursor(Cursor c) {
		fillFromCursor(c);
	}
	
	/**
	 * The random content id is a placeholder until fillFromCursor or copyFieldsFrom replaces it
	 * with a stored one.
	 */
	public SharedMailDeleteStatus(){
		latest_version = 0;
		content_id = TProUtils.generateRandomUniqueId();
		dialog_id = 0;
		deleted = false;
	}
	
	public void copyFieldsFrom(SharedMailDeleteStatus status) {
		latest_version = status.latest_version;
		content_id = status.content_id;
		content_creation_date = status.content_creation_date;
		dialog_id = status.dialog_id;
		deleted = status.deleted;
	}
	
	/**
	 * Looked up by dialog and content id. Returns null when no row matches.
	 */
	public static SharedMailDeleteStatus getSharedMailDeleteStatus(long dialogId, String content_id)
	{
		return TProDatabase.getInstance().getSharedMailDeleteStatus("dialog_id = ? and content_id = ?",
				new String[] { String.valueOf(dialogId), content_id });
	}
	
	public static void deleteAllMailDeleteStatusForDialogId(long dialogId)
	{
		// Deletes every status row for the dialog, whatever its content id or deleted flag.
		TProDatabase.getInstance().batchDelete(TABLE_NAME, "dialog_id = ?", new String[] { String.valueOf(dialogId) });
	}

}
