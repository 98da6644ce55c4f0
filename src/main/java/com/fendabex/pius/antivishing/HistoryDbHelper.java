/*
 * Opens the SQLite database History.db at schema version 1 and, when the file does not yet exist,
 * creates the one table that holds the stored visits.
 */
package com.fendabex.pius.antivishing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendabex.pius.antivishing.HistoryContract.HistoryEntry;

/**
 * Creates the table in which the visits are kept
 */
public class HistoryDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "History.db";
    private static final int DATABASE_VERSION = 1;

    public HistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes _ID the SQLite rowid, so rows inserted without an id normally
        // get increasing keys in insert order, and the history list sorts on that key.
        db.execSQL("CREATE TABLE " + HistoryEntry.TABLE_NAME + " (" +
                HistoryEntry._ID + " INTEGER PRIMARY KEY, " +
                HistoryEntry.COLUMN_NAME_DATE + " TEXT, " +
                HistoryEntry.COLUMN_NAME_CONTENT + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
