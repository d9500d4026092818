/*
 * Defines the schema of green_lite.db at version 1, with four tables: Gson-serialized custom
 * patterns, selected local music, saved SSID credentials and known access points. DBAdapter builds
 * every query from these name constants. onCreate creates all four tables when the file is first
 * made. onUpgrade drops and recreates them, so raising the version discards every stored row.
 */
package com.welbera.itwinkle.wifi.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper  extends SQLiteOpenHelper {

	static final String DB_NAME = "green_lite.db";
	static final String TABLE_NAME = "custom_pattern";
	static final String CREATE_SQL="Create table "+TABLE_NAME+"(_ID integer primary key autoincrement,gson text,time text );";
	static final String DELETE_SQL=" DROP TABLE IF EXISTS "+TABLE_NAME;
	static final String FIELD_ID="_ID";
	static final String FIELD_GSON="gson";
	static final String FIELD_DATE="time";

	static final String LOCAL_MUSIC_TABLE_NAME = "local_music";
	static final String CREATE_LOCAL_MUSIC_SQL="Create table "+LOCAL_MUSIC_TABLE_NAME+"(_ID integer primary key autoincrement,path text,name text );";
	static final String DELETE_LOCAL_MUSIC_SQL=" DROP TABLE IF EXISTS "+ LOCAL_MUSIC_TABLE_NAME;
	static final String FIELD_LOCAL_MUSIC_PATH="path";
	static final String FIELD_LOCAL_MUSIC_NAME="name";


	static final String SSID_TABLE_NAME = "ssid";
	static final String SSID_FIELD_NAME = "name";
	static final String SSID_FIELD_PASSWORD = "password";
	static final String SSID_FIELD_IP = "ip";
	static final String SSID_FIELD_COUNT = "count";
	/**
	 * count is declared text though it holds integers; SQLite's type affinity still lets
	 * Cursor.getInt read it back as a number.
	 */
	static final String CREATE_SSID_SQL="Create table "+SSID_TABLE_NAME+"(_ID integer primary key autoincrement,name text,password text,ip text ,count text );";
	static final String DROP_SSID_SQL=" DROP TABLE IF EXISTS "+SSID_TABLE_NAME;
	static final String AP_TABLE_NAME = "ap";
	static final String AP_FIELD_MAC = "mac";
	static final String AP_FIELD_SSID = "ssid";
	static final String AP_FIELD_INDEX = "_index";
	static final String AP_FIELD_NEW_SSID = "new_ssid";
	/**
	 * _index also has text affinity; DBAdapter reads it with getInt and compares it as an int in
	 * its min and max scans.
	 */
	static final String CREATE_AP_SQL="Create table "+AP_TABLE_NAME+"(_ID integer primary key autoincrement,ssid text,mac text,_index text,new_ssid text );";
	static final String DROP_AP_SQL="Drop table if exists "+AP_TABLE_NAME;





	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public DBHelper(Context context) {
		// Fixed file name and version 1; a null factory makes SQLite use its default cursor.
		this(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
		db.execSQL(CREATE_LOCAL_MUSIC_SQL);
		db.execSQL(CREATE_SSID_SQL);
		db.execSQL(CREATE_AP_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DELETE_SQL);
		db.execSQL(DELETE_LOCAL_MUSIC_SQL);
		db.execSQL(DROP_SSID_SQL);
		db.execSQL(DROP_AP_SQL);
		onCreate(db);

	}

}
