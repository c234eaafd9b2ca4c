/*
 * Base for records saved through the TProDatabase singleton. The public old flag, true by default,
 * picks either the original or the v2 save and delete path, so it must be set before either call.
 */
package com.draderen.loopy.database;

import android.content.ContentValues;
import android.database.Cursor;

abstract public class  TProDatabaseObject<T> {
    public boolean old = true;
    public String content_id = "";
    public String chat_id = "";
    /**
     * Stays null until save stores the id that the database returns.
     */
    protected Long mId = null;

    public Long getId() { return mId; }
    abstract public void fillContentValues(ContentValues values);
    abstract public void fillFromCursor(Cursor c);
    abstract public String getTableName();

    abstract public void v2_fillContentValues(ContentValues values);
    abstract public void v2_fillFromCursor(Cursor c);
    abstract public String v2_getTableName();


    public void save() {
        if(old)
            mId = TProDatabase.getInstance().save(this);
        else
            mId = TProDatabase.getInstance().v2_save(this);
    }

    public void delete() {
        if(old)
            TProDatabase.getInstance().delete(this);
        else
            TProDatabase.getInstance().v2_delete(this);
    }
}
