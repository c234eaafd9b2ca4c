/*
 * Keeps one app-wide SQLite store for dialog content info, shared lists and their items, bubble
 * filters, shared mails and mail delete status, with second-generation tables for shared lists and
 * shared mails alongside the originals. The single instance is built lazily by getInstance, taking
 * its file name and schema version from manifest metadata with fallbacks, while onCreate and
 * onUpgrade lay out the tables. Writes go through save and delete, which address a
 * TProDatabaseObject by its Id column, through v2_save, which replaces a row by chat and content
 * key, or through per-table update helpers. Reads each open the database, run one query, turn rows
 * into model objects with their fill-from-cursor methods and close the cursor before returning.
 * Errors inside the update and read helpers are logged and swallowed, so callers get null or
 * nothing instead of an exception.
 */
package com.draderen.loopy.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draderen.loopy.objects.BubbleFilter;
import com.draderen.loopy.objects.DialogContentInfo;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.objects.SharedMailDeleteStatus;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

/**
 * Every method here gets its SQLiteDatabase from the inherited openDatabase at call time, so no
 * method keeps its own database reference between calls.
 */
public class TProDatabase extends DatabaseManager {

    /**
     * Stays null until the first initialize or getInstance call; dispose leaves this reference in
     * place, so getInstance afterwards returns the same object.
     */
    private static TProDatabase sInstance;

    /**
     * File name used when the manifest has no AA_DB_NAME metadata or its value cannot be read as a
     * String.
     */
    private static final String DEFAULT_DB_NAME = "Application.db";
    /**
     * Manifest meta-data key read for the database file name.
     */
    private static final String AA_DB_NAME = "AA_DB_NAME";
    /**
     * Manifest meta-data key read for the schema version; its value must be an integer for the
     * Integer cast to succeed.
     */
    private static final String AA_DB_VERSION = "AA_DB_VERSION";
    /**
     * Primary key column that delete, v2_delete and save match rows on.
     */
    public static final String idName = "Id";

    /**
     * Creates the shared TProDatabase instance if it doesn't exist yet.
     */
    public static void initialize(){
        // The context comes from ApplicationLoader rather than from a caller, so initialize and
        // getInstance need no arguments and can be called from anywhere.
        if (sInstance == null){
            sInstance = new TProDatabase(ApplicationLoader.applicationContext);
        }
    }

    /**
     * Closes the database and drops the inherited helper reference; because it goes through
     * getInstance, calling it before any initialize first builds an instance and then closes it.
     */
    public static void dispose(){
        getInstance().closeDatabase();
        getInstance().databaseHelper = null;
    }
    
    /**
     * Get the shared TProDatabase instance, initializing it if needed.
     * @return The shared instance.
     */
    public static TProDatabase getInstance(){
        // Ensures the instance exists, so callers never have to call initialize themselves.
        initialize();
        return sInstance;
    }

    /**
     * Name and version are resolved by static helpers inside the super call, since Java requires
     * the superclass constructor to run before anything else here.
     */
    public TProDatabase(Context context){
        super(context, TProDatabase.getMetaDataDatabaseNameOrDefault(context), TProDatabase.getMetaDataDatabaseVersionOrDefault(context));
    }

    /**
     * Gets the database name stored in the AndroidManifest metadata value of AA_DB_NAME.
     * If the value doesn't exist, DEFAULT_DB_NAME will be returned.
     * @param context A context.
     * @return The database filename.
     */
    private static String getMetaDataDatabaseNameOrDefault(Context context){
        String aaName = null;
        // Any failure, such as the package lookup throwing or a metadata value that is not a
        // String raising ClassCastException, is caught and leaves aaName null, which then falls
        // back to DEFAULT_DB_NAME.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null)
                aaName = (String) ai.metaData.get(AA_DB_NAME);
        } catch (Exception e) {
        }

        if (aaName == null)
            aaName = DEFAULT_DB_NAME;

        return aaName;
    }

    /**
     * Gets the database version stored in the AndroidManifest metadata value of AA_DB_VERSION.
     * If the value doesn't exist or is 0, the default database version of 1 is returned.
     * @param context A context.
     * @return The database version.
     */
    private static int getMetaDataDatabaseVersionOrDefault(Context context){
        // Boxed so that a missing key stays null and can be told apart before both it and a stored
        // 0 are turned into version 1.
        Integer aaVersion = null;
        // A failed package lookup or a non-integer value (ClassCastException) is caught and leaves
        // aaVersion null.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null)
                aaVersion = (Integer) ai.metaData.get(AA_DB_VERSION);
        } catch (Exception e) {
        }

        // Example: metadata value 4 gives version 4; a value of 0, a missing key or a string value
        // all give 1.
        if (aaVersion == null || aaVersion == 0)
            aaVersion = 1;

        return aaVersion;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets all eight tables, original and V2, in one pass, so it already
        // holds every table that onUpgrade would add.
        db.execSQL(DialogContentInfo.getCreateTableSql());
        db.execSQL(SharedList.getCreateTableSql());
        db.execSQL(SharedListItem.getCreateTableSql());
        db.execSQL(BubbleFilter.getCreateTableSql());
        db.execSQL(SharedMail.getCreateTableSql());
        db.execSQL(SharedMailDeleteStatus.getCreateTableSql());
        db.execSQL(SharedList.v2_getCreateTableSql());
        db.execSQL(SharedMail.v2_getCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so every table added after oldVersion gets created
        switch (oldVersion) {
            // Example: oldVersion 3 runs cases 3, 4 and 5, creating the SharedMail,
            // SharedMailDeleteStatus and both V2 tables; oldVersion 1 runs all five cases; any
            // oldVersion outside 1 to 5 creates nothing. newVersion is not read, and the
            // SharedList and SharedListItem tables are created only in onCreate.
            case 1: db.execSQL(DialogContentInfo.getCreateTableSql());
            case 2: db.execSQL(BubbleFilter.getCreateTableSql());
            case 3: db.execSQL(SharedMail.getCreateTableSql());
            case 4: db.execSQL(SharedMailDeleteStatus.getCreateTableSql());
            case 5:
                db.execSQL(SharedList.v2_getCreateTableSql());
                db.execSQL(SharedMail.v2_getCreateTableSql());
        }
    }
    /**
     * Thin wrappers over the platform transaction calls on the database from openDatabase; per
     * SQLiteDatabase, a caller pairs beginTransaction with endTransaction in a finally block and
     * calls setTransactionSuccessful before endTransaction, otherwise the work is rolled back.
     */
    public void beginTransaction() {
        openDatabase().beginTransaction();
    }
    public void endTransaction() {
        openDatabase().endTransaction();
    }
    public void setTransactionSuccessful() {
        openDatabase().setTransactionSuccessful();
    }
    /**
     * Removes the row whose Id equals the object's id from its original table, binding the id as
     * an argument; getId must not return null, as toString on it would throw.
     */
    public void delete (TProDatabaseObject object) {
        openDatabase().delete(object.getTableName(), idName + "=?", new String[] { object.getId().toString() });
    }
    /**
     * Removes every row of tableName matching where, with args bound to its ? placeholders; per
     * SQLiteDatabase, a null where removes all rows.
     */
    public void batchDelete(String tableName, String where, String[] args) {
        openDatabase().delete(tableName, where, args);
    }

    /**
     * Same as delete but against the object's V2 table, still matched on the Id column.
     */
    public void v2_delete (TProDatabaseObject object) {
        openDatabase().delete(object.v2_getTableName(), idName + "=?", new String[] { object.getId().toString() });
    }

    /**
     * A null id means insert, and the returned id is the row id SQLite assigned, or -1 if the
     * insert failed; a non-null id updates that row and is returned unchanged whether or not any
     * row matched. Nothing here writes a new id back onto the object.
     */
    public Long save(TProDatabaseObject object) {
        Long id = object.getId();
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        // Values are filled before the branch, so insert and update write the same set of columns.
        object.fillContentValues(values);
        if (id == null){
            id = db.insert(object.getTableName(), null, values);
        }
        else{
            // id is a Long, so the clause becomes a plain number, for example Id=42.
            db.update(object.getTableName(), values, idName + "=" + id, null);
        }

        return id;
    }

    /**
     * Keys rows by the c and i columns, bound to the object's chat_id and content_id, instead of
     * by Id. Saving the same chat_id and content_id twice leaves one row holding the second call's
     * values under a newly assigned row id. The return is the insert's row id, or -1 on failure.
     * Callers needing the delete and insert to succeed together can wrap the call in
     * beginTransaction and endTransaction.
     */
    public Long v2_save(TProDatabaseObject object) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        object.v2_fillContentValues(values);

        // Replace any existing row for the same chat and content
        db.delete(object.v2_getTableName(), "c = ? and i = ?", new String[] {object.chat_id, object.content_id});

        return db.insert(object.v2_getTableName(), null, values);
    }
    /**
     * Update helpers apply values to every row of a fixed table matching where, and a null where
     * updates all rows. Exceptions are logged through FileLog and swallowed, and the affected-row
     * count is discarded, so callers cannot tell whether anything changed.
     */
    public void updateSharedLists(String where, String[] whereParams, ContentValues values){
        try {
            openDatabase().update("SharedList", values, where, whereParams);
        }catch (Exception e){
            FileLog.e(e);
        }
    }
    /**
     * Same as updateSharedLists, against the SharedListV2 table.
     */
    public void v2_updateSharedLists(String where, String[] whereParams, ContentValues values){
        try {
            openDatabase().update("SharedListV2", values, where, whereParams);
        }catch (Exception e){
            FileLog.e(e);
        }
    }
    /**
     * Same pattern, against the SharedListItem table.
     */
    public void updateSharedListItems(String where, String[] whereParams, ContentValues values){
        try {
            openDatabase().update("SharedListItem", values, where, whereParams);
        }catch (Exception e){
            FileLog.e(e);
        }
    }

    /**
     * Same pattern, against the SharedMail table.
     */
    public void updateSharedMails(String where, String[] whereParams, ContentValues values){
        try {
            openDatabase().update("SharedMail", values, where, whereParams);
        }catch (Exception e){
            FileLog.e(e);
        }
    }
    /**
     * Same pattern, against the SharedMailV2 table.
     */
    public void v2_updateSharedMails(String where, String[] whereParams, ContentValues values){
        try {
            openDatabase().update("SharedMailV2", values, where, whereParams);
        }catch (Exception e){
            FileLog.e(e);
        }
    }
    /**
     * Returns the live cursor directly; unlike the getters below, exceptions are not caught and
     * the caller owns the cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] params) {
        return openDatabase().rawQuery(sql, params);
    }

    /**
     * List getters share one pattern: query all columns with where, its ? arguments, optional
     * GROUP BY and ORDER BY and no HAVING, then build one object per row in cursor order. The
     * result is null if the query throws, empty when nothing matches, and holds the rows filled so
     * far if a fill throws midway.
     */
    public List<SharedList> getSharedLists(String where, String[] select_params, String groupby, String orderby){
        Cursor cursor = null;
        List<SharedList> array = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedList", null, where, select_params, groupby, null, orderby);

            if (cursor != null) {
                array = new ArrayList<SharedList>();
                // moveToFirst returns false for zero rows, leaving the list empty rather than
                // null.
                if(cursor.moveToFirst()){
                    do {
                        SharedList sl = new SharedList();
                        sl.fillFromCursor(cursor);
                        array.add(sl);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            // Runs on success and on failure, so a cursor opened before an exception is still
            // closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return array;
    }
    /**
     * Same list pattern over the SharedListItem table.
     */
    public List<SharedListItem> getSharedListItems(String where, String[] select_params, String groupby, String orderby){
        Cursor cursor = null;
        List<SharedListItem> retVal = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedListItem", null, where, select_params, groupby, null, orderby);

            if (cursor != null) {
                retVal = new ArrayList<SharedListItem>();
                if(cursor.moveToFirst()){
                    do {
                        SharedListItem sli = new SharedListItem();
                        sli.fillFromCursor(cursor);
                        retVal.add(sli);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Single-row getters keep only the first matching row, or return null when none match or the
     * query throws; with no ORDER BY, which row comes first is up to SQLite, so where should pick
     * out one row.
     */
    public SharedList getSharedList(String where, String[] select_params){
        Cursor cursor = null;
        SharedList sharedList = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedList", null, where, select_params, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                sharedList = new SharedList();
                sharedList.fillFromCursor(cursor);
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return sharedList;
    }

    /**
     * First matching SharedListItem row, or null.
     */
    public SharedListItem getSharedListItem(String where, String[] select_params){
        Cursor cursor = null;
        SharedListItem item = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedListItem", null, where, select_params, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                item = new SharedListItem();
                item.fillFromCursor(cursor);
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Reads SharedListV2 and fills with v2_fillFromCursor, so the same SharedList type carries
     * either table's layout depending on which getter produced it.
     */
    public List<SharedList> v2_getSharedLists(String where, String[] select_params, String groupby, String orderby){
        Cursor cursor = null;
        List<SharedList> array = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedListV2", null, where, select_params, groupby, null, orderby);

            if (cursor != null) {
                array = new ArrayList<SharedList>();
                if(cursor.moveToFirst()){
                    do {
                        SharedList sl = new SharedList();
                        sl.v2_fillFromCursor(cursor);
                        array.add(sl);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * First matching SharedListV2 row, filled through v2_fillFromCursor, or null.
     */
    public SharedList v2_getSharedList(String where, String[] select_params){
        Cursor cursor = null;
        SharedList sharedList = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedListV2", null, where, select_params, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                sharedList = new SharedList();
                sharedList.v2_fillFromCursor(cursor);
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return sharedList;
    }

    /**
     * Overload with no ordering, so with several matches the first row is whatever SQLite returns
     * first.
     */
    public SharedMail getSharedMail(String where, String[] select_params) {
        return getSharedMail(where, select_params, null);
    }
    /**
     * orderby decides which row is kept when several match; for example ordering by a column with
     * DESC returns the row with its largest value.
     */
    public SharedMail getSharedMail(String where, String[] select_params, String orderby){
        Cursor cursor = null;
        SharedMail mail = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedMail", null, where, select_params, null, null, orderby);

            if (cursor != null && cursor.moveToFirst()) {
                mail = new SharedMail();
                mail.fillFromCursor(cursor);
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return mail;
    }
    /**
     * Same list pattern over the SharedMail table.
     */
    public List<SharedMail> getSharedMails(String where, String[] select_params, String groupby, String orderby){
        Cursor cursor = null;
        List<SharedMail> array = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedMail", null, where, select_params, groupby, null, orderby);

            if (cursor != null) {
                array = new ArrayList<SharedMail>();
                if(cursor.moveToFirst()){
                    do {
                        SharedMail mail = new SharedMail();
                        mail.fillFromCursor(cursor);
                        array.add(mail);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Overload of the V2 single getter with no ordering.
     */
    public SharedMail v2_getSharedMail(String where, String[] select_params) {
        return v2_getSharedMail(where, select_params, null);
    }
    /**
     * First SharedMailV2 row under orderby, filled through v2_fillFromCursor, or null.
     */
    public SharedMail v2_getSharedMail(String where, String[] select_params, String orderby){
        Cursor cursor = null;
        SharedMail mail = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedMailV2", null, where, select_params, null, null, orderby);

            if (cursor != null && cursor.moveToFirst()) {
                mail = new SharedMail();
                mail.v2_fillFromCursor(cursor);
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return mail;
    }
    /**
     * Same list pattern over SharedMailV2, filling each SharedMail through v2_fillFromCursor.
     */
    public List<SharedMail> v2_getSharedMails(String where, String[] select_params, String groupby, String orderby){
        Cursor cursor = null;
        List<SharedMail> array = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedMailV2", null, where, select_params, groupby, null, orderby);

            if (cursor != null) {
                array = new ArrayList<SharedMail>();
                if(cursor.moveToFirst()){
                    do {
                        SharedMail mail = new SharedMail();
                        mail.v2_fillFromCursor(cursor);
                        array.add(mail);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Same list pattern over the DialogContentInfo table.
     */
    public List<DialogContentInfo> getDialogContentInfos(String where, String[] select_params, String groupby, String orderby){
        Cursor cursor = null;
        List<DialogContentInfo> array = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("DialogContentInfo", null, where, select_params, groupby, null, orderby);

            if (cursor != null) {
                array = new ArrayList<DialogContentInfo>();
                if(cursor.moveToFirst()){
                    do {
                        DialogContentInfo info = new DialogContentInfo();
                        info.fillFromCursor(cursor);
                        array.add(info);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return array;
    }
    /**
     * Returns the first DialogContentInfo row matching where, with all columns, or null if none
     * matches or the query throws.
     */
    public DialogContentInfo getDialogIndex(String where, String[] select_params) {
        DialogContentInfo info = null;
        Cursor cursor = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("DialogContentInfo", null, where, select_params, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                info = new DialogContentInfo();
                info.fillFromCursor(cursor);
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Overload with no ordering.
     */
    public SharedMailDeleteStatus getSharedMailDeleteStatus(String where, String[] select_params) {
        return getSharedMailDeleteStatus(where, select_params, null);
    }

    /**
     * First SharedMailDeleteStatus row under orderby, or null when none matches or the query
     * throws.
     */
    public SharedMailDeleteStatus getSharedMailDeleteStatus(String where, String[] select_params, String orderby){
        Cursor cursor = null;
        SharedMailDeleteStatus st = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("SharedMailDeleteStatus", null, where, select_params, null, null, orderby);

            if (cursor != null && cursor.moveToFirst()) {
                st = new SharedMailDeleteStatus();
                st.fillFromCursor(cursor);
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return st;
    }
    /**
     * First matching BubbleFilter row, or null; with no ORDER BY, where should match a single row.
     */
    public BubbleFilter getBubbleFilter(String where, String[] select_params){
        Cursor cursor = null;
        BubbleFilter bubbleFilter = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("BubbleFilter", null, where, select_params, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                bubbleFilter = new BubbleFilter();
                bubbleFilter.fillFromCursor(cursor);
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bubbleFilter;
    }
    /**
     * Same list pattern over the BubbleFilter table; null only when the query itself throws.
     */
    public List<BubbleFilter> getBubbleFilters(String where, String[] select_params, String groupby, String orderby){
        Cursor cursor = null;
        List<BubbleFilter> array = null;
        try{
            SQLiteDatabase db = openDatabase();
            cursor = db.query("BubbleFilter", null, where, select_params, groupby, null, orderby);

            if (cursor != null) {
                array = new ArrayList<BubbleFilter>();
                if(cursor.moveToFirst()){
                    do {
                        BubbleFilter b = new BubbleFilter();
                        b.fillFromCursor(cursor);
                        array.add(b);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e) {
            FileLog.e(e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return array;
    }
}
