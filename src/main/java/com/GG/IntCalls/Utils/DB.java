/*
 * Keeps the app's recorded-call log, a call history and a key/value preference table in one SQLite
 * database. Schema version 3 is built whole by onCreate. onUpgrade instead adds calllog columns
 * and fills history from existing calllog rows. Preferences are all stored as text, and the typed
 * put and get methods convert with String.valueOf and parse back. Read and write handles are
 * opened lazily by openReadonly and openWriteable and kept in fields until close. Every data
 * method first opens the handle it needs.
 */
package com.GG.IntCalls.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes existing installs run onUpgrade, while fresh installs go through
	 * onCreate only.
	 */
	private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "sipclient";

    private static final String TAG = "DB";
    
    private Context context;
    

    //calllog table
    private static final String TABLE_CALLLOG = "calllogs";
    /**
     * Column names are shared by both the calllogs and history tables. History uses only _id,
     * withnumber, time, length and displayname.
     */
    public static class CallLogColumn {
    	public static final String _ID = "_id";
    	/**
    	 * calllogAddLog stores its contact argument in this column.
    	 */
    	public static final String EVENT = "evnt";
    	public static final String WITHNUMBER = "withnumber";
    	public static final String FILENAME = "filename";
    	public static final String LENGTH = "length";
    	public static final String DISPLAY_NAME = "displayname";
    	public static final String TITLE = "title";
    	public static final String TIME = "time";
    }

    //history table
    private static final String TABLE_HISTORY = "history";
    
    //prefs table
    private static final String TABLE_PREFS = "prefs";
    public static class PrefsColumn {
    	public static final String _ID = "_id";
    	public static final String PARAM_NAME = "param_name";
    	public static final String PARAM_VAL = "param_val";
    }

	//Sql statements    
	
    //calllog
    private static final String SQL_CREATE_CALLOG = 
    		"create table " + TABLE_CALLLOG + " (" +
    		CallLogColumn._ID + " integer primary key autoincrement, " +
    		CallLogColumn.WITHNUMBER + " text not null, " +
    		CallLogColumn.EVENT + " text not null, " +
    		CallLogColumn.TIME + " integer not null, " +
    		CallLogColumn.FILENAME + " text not null, " +
    		CallLogColumn.LENGTH + " integer not null, " +
    		CallLogColumn.DISPLAY_NAME + " text, " +
    		CallLogColumn.TITLE + " text" +
    		");";
    
    private static final String SQL_DROP_CALLOG = 
			"drop table if exists " + TABLE_CALLLOG + ";";

	//history
    private static final String SQL_CREATE_HISTORY = 
    		"create table " + TABLE_HISTORY + " (" +
    		CallLogColumn._ID + " integer primary key autoincrement, " +
    		CallLogColumn.WITHNUMBER + " text not null, " +
    		CallLogColumn.TIME + " integer not null, " +
    		CallLogColumn.LENGTH + " integer not null, " +
    		CallLogColumn.DISPLAY_NAME + " text" +
    		");";
    
    private static final String SQL_DROP_HISTORY = 
			"drop table if exists " + TABLE_HISTORY + ";";
	
	//prefs
    private static final String SQL_CREATE_PREFS = 
    		"create table " + TABLE_PREFS + " (" +
    		PrefsColumn._ID + " integer primary key autoincrement, " +
    		PrefsColumn.PARAM_NAME + " text not null, " +
    		PrefsColumn.PARAM_VAL + " text not null" +
    		");";
    
    private static final String SQL_DROP_PREFS = 
			"drop table if exists " + TABLE_PREFS + ";";

    //update
    private static final String SQL_COPY_NUMBER_TO_NAME = 
    		"update " + TABLE_CALLLOG + " set " + CallLogColumn.EVENT + " = " + CallLogColumn.WITHNUMBER;
	
    private SQLiteDatabase dbread;
    private SQLiteDatabase dbwrite;
    /**
     * The construction time tags the create and close debug messages, so both lines for one helper
     * instance can be matched.
     */
    private long instanceName = System.nanoTime();

	public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
		
		Log.d(TAG,"db instance created: "+instanceName);
	}

	public DB(Context context) {
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Create DB");

		db.execSQL(SQL_CREATE_CALLOG);
		db.execSQL(SQL_CREATE_HISTORY);
		db.execSQL(SQL_CREATE_PREFS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The same steps run whatever oldVersion is, and they expect a calllogs table without
		// displayname and title, since SQLite rejects adding a column that already exists. The
		// last step sets each old row's display name to its number and its title to an empty
		// string.
		Log.i(TAG, "Update DB, " + oldVersion + ", " + newVersion);

		//create missing columns for calllogs
		db.execSQL("ALTER TABLE "+TABLE_CALLLOG+" ADD "+CallLogColumn.DISPLAY_NAME+" text");
		db.execSQL("ALTER TABLE "+TABLE_CALLLOG+" ADD "+CallLogColumn.TITLE+" text");
		
		//create historylog table
		db.execSQL(SQL_CREATE_HISTORY);
		// Columns match by position: _id, withnumber, time and length are copied, and withnumber
		// also fills history's displayname. The copied rows keep their calllog ids.
		db.execSQL("insert into " + TABLE_HISTORY + " select "
				+CallLogColumn._ID + ","
				+CallLogColumn.WITHNUMBER + ","
				+CallLogColumn.TIME + ","
				+CallLogColumn.LENGTH + ","
				+CallLogColumn.WITHNUMBER + 
				" from " + TABLE_CALLLOG);
		
		//copy number to name in calllog
		db.execSQL("update " + TABLE_CALLLOG + " set " + 
				CallLogColumn.DISPLAY_NAME + " = " + CallLogColumn.WITHNUMBER +
				", " + CallLogColumn.TITLE + "=''");
	}
	
	/**
	 * Updates every row with this name. Only when none matched does it insert, so the result is
	 * the count of updated rows, a new row id, or -1 if the insert fails. Any exception is logged
	 * and gives 0.
	 */
	public long prefsUpdatePref(String key, String val) {
		long res = 0;
		
		try {
			openWriteable();
			
			ContentValues values = new ContentValues();
			values.put(PrefsColumn.PARAM_VAL, val);
		    res = dbwrite.update(TABLE_PREFS, values, 
		    		PrefsColumn.PARAM_NAME + "=?", new String[] { String.valueOf(key) });
		    
		    if (res == 0) {
		    	res = addPref(key, val);
		    }
		}
		catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
		
	    return res;
	}

	public void putString(String name, String value) {
		prefsUpdatePref(name, value);
	}
	
	public void putInt(String name, int value) {
		prefsUpdatePref(name, String.valueOf(value));
	}
	
	public void putFloat(String name, float value) {
		prefsUpdatePref(name, String.valueOf(value));
	}	

	/**
	 * Booleans are stored as the text "1" or "0".
	 */
	public void putBoolean(String name, boolean value) {
		putInt(name, value ? 1 : 0);
	}
	
	/**
	 * Inserts without checking for an existing key. prefsUpdatePref and getPref call it only after
	 * finding no row.
	 */
	public long addPref(String key, String val) {
		openWriteable();

		ContentValues values = new ContentValues();
		values.put(PrefsColumn.PARAM_NAME, key);
		values.put(PrefsColumn.PARAM_VAL, val);
	    return dbwrite.insert(TABLE_PREFS, null, values);
	}

	/**
	 * A missing key returns defVal and also stores it, so later reads find a row. With duplicate
	 * rows, the first returned is used. On any exception, defVal is returned.
	 */
	public String getPref(String key, String defVal) {
		String res = defVal;
		Cursor cu = null;
		
		try {
			openReadonly();
			
			cu = dbread.query(TABLE_PREFS, null, 
					PrefsColumn.PARAM_NAME + "=?", new String[] { String.valueOf(key) }, null, null, null);
			
	    	if (cu.moveToFirst()) {
				res = cu.getString(cu.getColumnIndex(PrefsColumn.PARAM_VAL));
				cu.close();
			}
	    	else {
	    		cu.close();
	    		
	    		//create new entry
	    		addPref(key, defVal);
	    	}
		}
		catch (Exception e) {
			if (cu != null) cu.close();
			Log.d(TAG, e.getMessage());
		}
		
		return res;
	}

	public String getString(String name, String defValue) {
		return getPref(name, defValue);
	}
	
	public int getInt(String name, int defValue) {
		// The stored text must parse as an int. A value written by putFloat(1.5f) makes this throw
		// NumberFormatException to the caller.
		return Integer.parseInt(getPref(name, String.valueOf(defValue)));
	}
	
	public float getFloat(String name, float defValue) {
		return Float.parseFloat(getPref(name, String.valueOf(defValue)));
	}	
	
	/**
	 * Only a stored "1" reads as true, so "0" or "2" gives false.
	 */
	public boolean getBoolean(String name, boolean defValue) {
		int i = defValue ? 1 : 0;
		
		return getInt(name, i) == 1;
	}

	/**
	 * The row is stamped with the current time in milliseconds and starts with an empty title.
	 */
	public long calllogAddLog(String contact, String number, String filename, long length, String name) {
		openWriteable();

		ContentValues values = new ContentValues();
		values.put(CallLogColumn.EVENT, contact);
		values.put(CallLogColumn.WITHNUMBER, number);
		values.put(CallLogColumn.FILENAME, filename);
		values.put(CallLogColumn.LENGTH, length);
		values.put(CallLogColumn.TIME, System.currentTimeMillis());
		values.put(CallLogColumn.DISPLAY_NAME, name);
		values.put(CallLogColumn.TITLE, "");
	    return dbwrite.insert(TABLE_CALLLOG, null, values);
	}
	
	/**
	 * The id is written into the where clause, and the return value is the number of rows changed,
	 * 0 if no row has that id.
	 */
	public long updateTitle(int id, String title) {
		openWriteable();

		ContentValues values = new ContentValues();
		values.put(CallLogColumn.TITLE, title);
	    return dbwrite.update(TABLE_CALLLOG, values, 
	    		CallLogColumn._ID + " = " + id, null);
	}

	public long historyAddLog(String number, long length, String name) {
		openWriteable();
		
		ContentValues values = new ContentValues();
		values.put(CallLogColumn.WITHNUMBER, number);
		values.put(CallLogColumn.LENGTH, length);
		values.put(CallLogColumn.TIME, System.currentTimeMillis());
		values.put(CallLogColumn.DISPLAY_NAME, name);
	    return dbwrite.insert(TABLE_HISTORY, null, values);
	}
	
	/**
	 * The cursor comes from the shared read handle, newest first, and the caller must close it.
	 */
	public Cursor calllogGetLog() {
		openReadonly();
		
	    return dbread.query(TABLE_CALLLOG, null, 
	    		null, null, null, null, CallLogColumn.TIME + " DESC");
	}
	
	public Cursor historyGetLog() {
		openReadonly();
		
	    return dbread.query(TABLE_HISTORY, null, 
	    		null, null, null, null, CallLogColumn.TIME + " DESC");
	}
	
	public int logClearAll() {
		openWriteable();
		
	    return dbwrite.delete(TABLE_CALLLOG, null, null);
	}
	
	public int historyClearAll() {
		openWriteable();
		
	    return dbwrite.delete(TABLE_HISTORY, null, null);
	}
	
	/**
	 * Removes every calllog row with this file name and returns how many were deleted.
	 */
	public int logDeleteItem(String filename) {
		openWriteable();
		
	    return dbwrite.delete(TABLE_CALLLOG, 
	    		CallLogColumn.FILENAME + " = ?", new String[] { String.valueOf(filename) });
	}
	
	@Override
	public void close() {
		if (dbread != null) {
			dbread.close();
		}
		if (dbwrite != null) {
			dbwrite.close();
		}
		Log.d(TAG,"db instance close  :"+instanceName);
	}	

	/**
	 * Reopens when the handle is null or closed, so calls made after close still work.
	 */
	public void openReadonly() {
		if (dbread == null || !dbread.isOpen())
			dbread = this.getReadableDatabase();
	}

	public void openWriteable() {
		if (dbwrite == null || !dbwrite.isOpen())
			dbwrite = this.getWritableDatabase();
	}
}
