/*
 * Opens customjournal.db at version 1 and creates its table from CustomJournalDB's SQL on first
 * use.
 */
package com.landalia.statistics.databaseNew;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelperNew extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "customjournal.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelperNew(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CustomJournalDB.getCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops the table and recreates it, so every journal row is lost.
        db.execSQL(CustomJournalDB.getDropSql());
        onCreate(db);
    }
}
