/*
 * Opens fingerprint.db through SQLiteOpenHelper and, on first creation, builds one table whose
 * rows hold a user id, app name, finger index and permission under an auto-increment key. The
 * schema is at version 1, and onUpgrade only logs, so a higher version leaves the table as it is.
 */
package com.samsung.android.fingerprint.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.fingerprint.service.util.FingerprintLog;

public class FingerprintDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "FingerprintDBHelper";
	public static final String DB_NAME = "fingerprint.db";
	public static final String FINGERPRINT_TABLE_NAME = "fingerprint_table";
	public static final String USER_ID_COLUMN = "USER_ID";
	public static final String APP_NAME_COLUMN = "APP_NAME";
	public static final String FINGER_INDEX_COLUMN = "FINGER_INDEX";
	public static final String PERMISSION_COLUMN = "PERMISSION";
	/**
	 * IF NOT EXISTS lets this statement run against a database that already has the table without
	 * failing.
	 */
	private static final String DATABASE_CREATE_COMMAND = "CREATE TABLE IF NOT EXISTS " +
	FINGERPRINT_TABLE_NAME + "(" +
	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
	USER_ID_COLUMN + " INT, " + 
	APP_NAME_COLUMN + " TEXT, " + 
	FINGER_INDEX_COLUMN + " INT, " +
	PERMISSION_COLUMN + " TEXT);";
	private static final int DATABASE_VERSION = 1;

	public FingerprintDBHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		FingerprintLog.i(TAG, "FingerPrint DB Create");
		db.execSQL(DATABASE_CREATE_COMMAND);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		FingerprintLog.i(TAG, "FingerPrint DB Upgrade");
	}
}
