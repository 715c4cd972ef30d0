/*
 * Holds one process-wide database helper, open writable database and Context in static fields that
 * initialize sets, so initialize must run before the other calls, whose getters return null until
 * then. The table-name constants are shared here for callers.
 */
package com.syvozo.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syvozo.android.utils.Logger;

public class DbAgent {
	public static final String TBL_BOOKS = "books";
	public static final String TBL_CONSUMPTION = "consumption";
	public static final String TBL_CONSUMPTION_SUMMARY = "consumption_summary";
	public static final String TBL_PURCHASES = "purchases";
	public static final String TBL_SHELF_TO_BOOK = "shelf_to_book";
	public static final String TBL_SHELVES = "shelves";
	public static final String TBL_USERS = "users";
	public static final String TBL_USER_TO_SHELF = "user_to_shelf";

	private static final String TAG = "->DB";
	private static DbHelper appDB;
	private static SQLiteDatabase db;
	private static Context context;

	public static void initialize(Context context) {
		Logger.i(TAG, "Initializing DbAgent..");
		
		DbAgent.context = context;
		appDB = new DbHelper(context);
		db = appDB.getWritableDatabase();
	}

	public static void clearDatabase() {
		appDB.clearDatabase();
		// Runs the drop script, then recreates the tables on the same open connection, so the
		// schema ends up empty rather than missing.
		appDB.onCreate(db);
	}
	
	public static Context getContext(){
		return context;
	}
	
	public static SQLiteDatabase getDatabase() {
		return db;
	}

	public static void closeDatabase(SQLiteDatabase db) {
	}

}
