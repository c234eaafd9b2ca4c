/*
 * Wraps SQLiteOpenHelper so a subclass supplies only the schema callbacks: an inner helper built
 * from the stored name and version forwards onCreate and onUpgrade to the subclass, and the
 * constructor opens the database at once.
 */
package com.draderen.loopy.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseManager {

    /**
     * Static, so one lock object is shared by every instance and every subclass.
     */
    protected static final Object[] DBLOCK = new Object[0];
    protected final Context context;
    protected DatabaseHelper databaseHelper;
    protected final String databaseName;
    protected final int databaseVersion;

    public DatabaseManager(final Context context, final String databaseName, final int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
        // Must come after the name and version are assigned, since the helper's constructor reads
        // both.
        this.databaseHelper = new DatabaseHelper(context);
        // Opening here can run onCreate or onUpgrade before a subclass constructor body has run,
        // so those overrides must not depend on fields that constructor sets.
        this.openDatabase();
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(final Context context) {
            super(context, DatabaseManager.this.databaseName, null, DatabaseManager.this.databaseVersion);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            DatabaseManager.this.onCreate(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            DatabaseManager.this.onUpgrade(db,oldVersion,newVersion);
        }
    }

    abstract public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    abstract public void onCreate(SQLiteDatabase db);


    public synchronized SQLiteDatabase openDatabase() {
            return this.databaseHelper.getWritableDatabase();
    }

    public synchronized void closeDatabase() {
        if (this.databaseHelper != null) {
            this.databaseHelper.close();
        }
    }


}
