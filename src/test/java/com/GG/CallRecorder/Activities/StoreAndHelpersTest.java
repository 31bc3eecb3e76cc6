/*
 * Exercises the app's storage and helpers through the base test's database, application and local
 * server: preference and call-log round trips, upgrading a version-2 database, the number and
 * address codes, trace logging, and the report sent when the rules file cannot be opened.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.GG.IntCalls.Utils.DB;
import com.GG.IntCalls.Utils.Prefs;
import com.telestar.utils.FileUtils;
import com.telestar.utils.NumberFormatDB;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class StoreAndHelpersTest extends AppTestBase {

	@Test
	public void preferencesCallLogAndHistory() {
		assertEquals("first", db.getString("Codec", "first"));
		// The first read must have stored "first", since this read with default "second" still
		// returns it.
		assertEquals("first", db.getString("Codec", "second"));
		db.putBoolean("Echo", true);
		// Booleans are kept as the strings "1" and "0".
		assertEquals("1", db.getString("Echo", ""));
		db.putBoolean("Echo", false);
		assertEquals("0", db.getString("Echo", ""));
		assertFalse(db.getBoolean("Echo", true));
		// The raw "1" written here reads back as true.
		assertEquals(1, db.prefsUpdatePref("Echo", "1"));
		assertTrue(db.getBoolean("Echo", false));

		db.calllogAddLog("Ann", "4420", "/rec/a.wav", 3, "Ann");
		db.historyAddLog("4420", 3, "Ann");
		Cursor log = db.calllogGetLog();
		assertTrue(log.moveToFirst());
		assertEquals("Ann", log.getString(log.getColumnIndex(DB.CallLogColumn.DISPLAY_NAME)));
		log.close();
		Cursor history = db.historyGetLog();
		assertEquals(1, history.getCount());
		history.close();
		// The call-log row is found by its recording path.
		assertEquals(1, db.logDeleteItem("/rec/a.wav"));

		Prefs.get(app).edit().putString(Prefs.KEY_LAST_PHONE, "4420").commit();
		// Prefs writes to the CallRecorder2 preferences file under the key LastPhone.
		assertEquals("4420", app.getSharedPreferences("CallRecorder2", Context.MODE_PRIVATE).getString("LastPhone", ""));
	}

	@Test
	public void upgradeFromAnOldDatabaseKeepsTheCalls() {
		// An old version-2 sipclient database with calllogs and prefs tables, which opening DB
		// must upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("sipclient"), null);
		old.execSQL("create table calllogs (_id integer primary key autoincrement, withnumber text not null, "
				+ "evnt text not null, time integer not null, filename text not null, length integer not null)");
		old.execSQL("create table prefs (_id integer primary key autoincrement, param_name text not null, param_val text not null)");
		old.execSQL("insert into calllogs (withnumber, evnt, time, filename, length) values ('4420', 'x', 5, 'f.wav', 7)");
		old.setVersion(2);
		old.close();

		DB upgraded = new DB(app);
		Cursor history = upgraded.historyGetLog();
		assertTrue(history.moveToFirst());
		// The old withnumber becomes displayname and length carries over; the call log gets an
		// empty title.
		assertEquals("4420", history.getString(history.getColumnIndex("displayname")));
		assertEquals(7, history.getInt(history.getColumnIndex("length")));
		history.close();
		Cursor log = upgraded.calllogGetLog();
		assertTrue(log.moveToFirst());
		assertEquals("4420", log.getString(log.getColumnIndex("displayname")));
		assertEquals("", log.getString(log.getColumnIndex("title")));
		log.close();
	}

	@Test
	public void codesAndTrace() throws Exception {
		// For calcTip("123") the digits weighted 7, 3, 7 give (7+6+21)*3+5371 = 5473.
		assertEquals((1 * 7 + 2 * 3 + 3 * 7) * 3 + 5371, SipClientApplication.calcTip("123"));
		assertEquals("100171", SipClientApplication.getEncryptedNum("1000"));
		assertEquals("1000", SipClientApplication.getDecryptedNum("100171"));
		assertEquals("ab", SipClientApplication.getDecryptedStr("a-----b-----c"));
		// The expected address shows the kept digits 192 168 001 010, read in threes with leading
		// zeros dropped.
		assertEquals("192.168.1.10", SipClientApplication.getDecryptedIP(
				"1xxxxx9xxxxx2xxxxx1xxxxx6xxxxx8xxxxx0xxxxx0xxxxx1xxxxx0xxxxx1xxxxx0xxxxx"));
		String ip = SipClientApplication.getIPAddress(true);
		assertFalse(ip.contains(":") || ip.startsWith("127."));

		SipClientApplication.logTrace("trace line");
		// logTrace appends ": " plus the text and a newline to the file FileUtils names.
		assertTrue(new String(Files.readAllBytes(new File(FileUtils.getLogFileName()).toPath())).contains(": trace line\n"));
	}

	@Test
	public void aBrokenRulesFileIsReportedToTheServer() throws Exception {
		db.putString("SipyUser", PHONE);
		File rules = new File(NumberFormatDB.DB_PATH);
		// A directory where the rules file belongs cannot be opened as a database, so
		// getNumFormatDB must send numformat_err.php.
		assertTrue(rules.mkdir());
		try {
			app.getNumFormatDB(app);
			waitForRequest("numformat_err.php");
			assertEquals(PHONE, server.last("numformat_err.php").params.get("phone"));
			assertFalse(server.last("numformat_err.php").params.get("error").isEmpty());
		} finally {
			// Removing the directory lets other tests create the rules file.
			rules.delete();
		}
	}
}
