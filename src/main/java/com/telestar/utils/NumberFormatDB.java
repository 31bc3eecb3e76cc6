package com.telestar.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The number-format rules: the SQLite file format_rules.sql in the app's databases folder, the
 * file that CheapCallsActivity.getNumFormatTable downloads.
 */
public class NumberFormatDB extends SQLiteOpenHelper {
	public static final String DB_PATH = "/data/data/com.GG.CallRecorder/databases/format_rules.sql";
	private static final String TABLE = "format_rules";

	private SQLiteDatabase database;

	public NumberFormatDB(Context context) {
		super(context, DB_PATH, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE + " (prefix integer primary key, rule text not null)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Makes the file with an empty rules table where it is missing.
	 */
	public void createDataBase() {
		if (!new File(DB_PATH).exists())
			getWritableDatabase().close();
	}

	/**
	 * Throws an SQLiteException where the file is no database.
	 */
	public void openDataBase() {
		database = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Closes the handle that openDataBase opened, too.
	 */
	@Override
	public synchronized void close() {
		if (database != null)
			database.close();
		super.close();
	}

	/**
	 * The rule for that prefix, or null.
	 */
	public String getFormatRule(long prefix) {
		Cursor c = database.rawQuery("select rule from " + TABLE + " where prefix = ?",
				new String[] { String.valueOf(prefix) });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
