/*
 * Keeps custom log entries in a SQLite table, where each row holds an event, log text, a count, an
 * optional append value and an upload time string. open() must run before inserting, querying,
 * updating or deleting, because those calls use the database handle it sets, and close() releases
 * that handle and the helper. getCreateSql and getDropSql supply the table's schema statements.
 * updateCount stamps the current time whenever it changes a count.
 */
package com.landalia.statistics.databaseNew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class CustomJournalDB
{
    public static final String KEY_ID = "_id";
    public static final String KEY_EVENT = "event";
    public static final String KEY_LOGTEXT = "logtext";
    public static final String KEY_COUNT = "count";
    public static final String KEY_APPEND = "append";
    public static final String KEY_UPLOADTIME = "uploadtime";

    private static final String DATABASE_TABLE = "customlogTable";
    private final Context context;

    private DatabaseHelperNew DBHelper;
    private SQLiteDatabase db;

    public CustomJournalDB(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelperNew(context);
    }

    public static String getCreateSql()
    {
        // Event and logtext are declared not null, while count, append and uploadtime may hold
        // NULL.
        String result = "create table " + DATABASE_TABLE + " (" + KEY_ID + " integer primary key autoincrement, "
                + KEY_EVENT + " text not null," + KEY_LOGTEXT + " text not null, " + KEY_COUNT + " integer, "
                + KEY_APPEND + " text, " + KEY_UPLOADTIME + " text);";

        return result;
    }

    public static String getDropSql()
    {
        String result = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
        return result;
    }

    public CustomJournalDB open() throws SQLException
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        // This needs an earlier open(), since db stays null until then.
        db.close();
        DBHelper.close();
    }

    public long insertAllInfo(String event, String sLogText, int count, String append, String uploadtime)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LOGTEXT, sLogText);
        initialValues.put(KEY_UPLOADTIME, uploadtime);
        initialValues.put(KEY_EVENT, event);
        initialValues.put(KEY_COUNT, count);

        // When append is null the column is left out, so the row stores SQL NULL.
        if (append != null)
        {
            initialValues.put(KEY_APPEND, append);
        }

        // Returns the new row id, or -1 if the insert fails, for example on a null event.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteTitle(long sId)
    {
        // delete reports how many rows it removed, so the result is true only when the id matched
        // a row.
        if (db.delete(DATABASE_TABLE, KEY_ID + "=" + sId, null) > 0)
        {
            return true;
        }

        return false;
    }

    public Cursor getAllTitles()
    {
        // The caller owns the returned cursor and should close it.
        return db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_EVENT, KEY_LOGTEXT, KEY_COUNT, KEY_APPEND, KEY_UPLOADTIME},
                null, null, null, null, null);
    }

    public boolean updateCount(long sId, int count)
    {
        String uploadtime = getCurTime();
        return updateAllInfo(sId, count, uploadtime);
    }

    public boolean updateAllInfo(long sId, int count, String uploadtime)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_COUNT, count);
        initialValues.put(KEY_UPLOADTIME, uploadtime);

        if (db.update(DATABASE_TABLE, initialValues, KEY_ID + "=" + sId, null) > 0)
        {
            return true;
        }

        return false;
    }

    private String getCurTime()
    {
        String time = "";
        // Produces a 14-digit local-time string, so text order matches time order.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        Date curDate = new Date(System.currentTimeMillis());

        time = formatter.format(curDate);

        return time;
    }
}
