/*
 * Defines the SQLite schema for download progress. It is a single table in which each row is one
 * thread's byte range of one URL, along with its completed byte count and local file path.
 */
package com.fenreren.jibrowser.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE = "download.atw";

    private static final int DB_VERSION = 11;

    protected static final String DOWNLOAD_TABLE = "download";

    protected static final String _ID = "_id";

    protected static final String DOWNLOAD_THREAD_ID = "thread_id";

    protected static final String DOWNLOAD_START_POS = "start_pos";

    protected static final String DOWNLOAD_END_POS = "end_pos";

    protected static final String DOWNLOAD_COMPLETE_SIZE = "complete_size";

    protected static final String DOWNLOAD_URL = "url";

    protected static final String DOWNLOAD_FILENAME = "filename";
    /**
     * url is not unique: a URL owns one row per thread, and thread_id tells those rows apart.
     */
    private static final String CREATE_DOWNLOAD = "CREATE TABLE "+DOWNLOAD_TABLE+"("+ _ID+" integer PRIMARY KEY AUTOINCREMENT, "+
            DOWNLOAD_THREAD_ID+" integer, "+DOWNLOAD_START_POS+" integer, "+
            DOWNLOAD_END_POS+" integer, "+DOWNLOAD_COMPLETE_SIZE+  " integer,"+DOWNLOAD_URL+" varchar(240),"+DOWNLOAD_FILENAME+" varchar(120))";
    private static final String DROP_DOWNLOAD = "DROP TABLE IF EXISTS "+DOWNLOAD_TABLE;

    public DBHelper(Context context) {
        super(context, DATABASE, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
       db.execSQL(CREATE_DOWNLOAD);
    }

    /**
     * Any version change drops the table and recreates it, so all saved progress is lost and every
     * URL counts as a first download again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL(DROP_DOWNLOAD);
        onCreate(db);
    }

}
