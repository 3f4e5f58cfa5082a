/*
 * Holds the database file name, version and column names that DbDao uses, and builds the three
 * tables. Each table has an AUTOINCREMENT _id and a NOT NULL url, and webcut and webspace keep
 * thumbnails as BLOBs. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
 * stored version is older than DB_VERSION. onUpgrade drops all three tables and recreates them, so
 * every saved row is lost on an upgrade.
 */
package com.fenreren.jibrowser.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DATABASE = "jibrowser.atw";// 数据库名称
	/**
	 * Raising this value makes existing installs run onUpgrade, which empties all three tables.
	 */
	private static final int DB_VERSION = 5;// 数据库版本号
	protected static final String _ID = "_id";
	
	protected static final String WEBCUT_TABLE = "webcut";
	/**
	 * The "title" and "url" column names repeat across tables; each constant is tied to its table
	 * only through the table name passed alongside it.
	 */
	protected static final String WEBCUT_TITLE = "title";
	protected static final String WEBCUT_URL = "url";
	protected static final String WEBCUT_ORDER = "ord";
	protected static final String WEBCUT_THUMBNAIL = "thumbnail";
	
	protected static final String WEBTIME_TABLE = "webtime";
	protected static final String WEBTIME_TITLE = "title";
	protected static final String WEBTIME_URL = "url";
	protected static final String WEBTIME_DATE = "date";
	
	protected static final String WEBSPACE_TABLE = "webspace";
	protected static final String WEBSPACE_TITLE = "title";
	protected static final String WEBSPACE_URL = "url";
	protected static final String WEBSPACE_THUMBNAIL = "thumbnail";
	
	public DbHelper(Context context) {
		super(context, DATABASE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// 创建表SQL语句
		String CREATE_WEBCUT = "CREATE TABLE " + WEBCUT_TABLE + " (" +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				WEBCUT_TITLE + " TEXT, " + 
				WEBCUT_URL + " TEXT NOT NULL, " + 
				WEBCUT_THUMBNAIL + " BLOB, " +
				WEBCUT_ORDER + " INTEGER" + 
				");";
		
		// 创建表SQL语句
		String CREATE_WEBPAGE = "CREATE TABLE " + WEBTIME_TABLE + " (" +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				WEBTIME_TITLE + " TEXT, " + 
				WEBTIME_URL + " TEXT NOT NULL, " + 
				WEBTIME_DATE + " TEXT" + 
				");";
		
		// 创建表SQL语句
		String CREATE_WEBSPACE = "CREATE TABLE " + WEBSPACE_TABLE + " (" +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				WEBSPACE_TITLE + " TEXT, " + 
				WEBSPACE_URL + " TEXT NOT NULL, " + 
				WEBSPACE_THUMBNAIL + " BLOB" + 
				");";
		
		database.execSQL(CREATE_WEBCUT);
		database.execSQL(CREATE_WEBPAGE);
		database.execSQL(CREATE_WEBSPACE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		String DROP_WEBCUT = "DROP TABLE IF EXISTS " + WEBCUT_TABLE;
		String DROP_WEBTIME = "DROP TABLE IF EXISTS " + WEBTIME_TABLE;
		String DROP_WEBSPACE = "DROP TABLE IF EXISTS " + WEBSPACE_TABLE;
		
		// IF EXISTS lets the drop succeed even when a table is absent from the old file.
		database.execSQL(DROP_WEBCUT);
		database.execSQL(DROP_WEBTIME);
		database.execSQL(DROP_WEBSPACE);
		
		// Rebuilds empty tables using the current schema.
		onCreate(database);
	}
}
