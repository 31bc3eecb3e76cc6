/*
 * Runs ServerApi, PhoneUtil and NumberFormatDB against the local account server, covering line and
 * form requests, error codes, a download of the wrong size, number cleaning and a corrupt rules
 * file.
 */
package com.telestar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteException;

import com.GG.CallRecorder.Activities.AppTestBase;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class ServerApiTest extends AppTestBase {
	private static final String RATES = "https://reg.pricing.example/sipbilling1/rats.php";

	/** What a request handed back: its lines, or "error <code>". */
	private final String[] outcome = { null };

	/**
	 * Both callbacks fill the shared outcome slot, which await polls and then resets to null for
	 * the next request.
	 */
	private IFutureCallback<List<String>> lines() {
		return new IFutureCallback<List<String>>() {
			public void futureCallbackSuccess(int requestId, List<String> result) {
				outcome[0] = String.join("|", result);
			}

			public void futureCallbackError(int requestId, int errorCode, Object error) {
				outcome[0] = "error " + errorCode;
			}
		};
	}

	private String await() throws Exception {
		waitFor(() -> outcome[0] != null);
		String result = outcome[0];
		outcome[0] = null;
		return result;
	}

	@Test
	public void urlSettingFormAndErrors() throws Exception {
		server.rates.add("France,33,120");
		ServerApi.fetchArrayAsync(RATES + "?lang=en", 0, lines());
		assertEquals("France,33,120", await());
		assertEquals("en", server.last("rats.php").params.get("lang"));

		List<NameValuePair> form = Arrays.asList(new BasicNameValuePair("email", null), new BasicNameValuePair("", "12"));
		new ServerApi().fetchSSLArrayAsync(app, form, true, "https://api.billing.example/sipbilling1/numformat_err.php", 0, lines());
		// numformat_err.php answers only its status line, so the result is "0".
		assertEquals("0", await());
		// A null value arrives empty, and a pair with an empty name is still sent.
		assertEquals("", server.last("numformat_err.php").params.get("email"));
		assertEquals("12", server.last("numformat_err.php").params.get(""));

		ServerApi.fetchArrayAsync("https://reg.pricing.example/sipbilling1/unknown.php", 0, lines());
		// The server's 404 for a name it does not serve becomes the error code.
		assertEquals("error 404", await());
		server.rates.clear();
		ServerApi.fetchArrayAsync(RATES, 0, lines());
		// No rates means an empty 200 body, reported as -1, the same code as having no network.
		assertEquals("error -1", await());
		noNetwork();
		ServerApi.fetchArrayAsync(RATES, 0, lines());
		assertEquals("error -1", await());
	}

	@Test
	public void downloadMustHaveTheExpectedSize() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		IFutureCallback<Object> done = new IFutureCallback<Object>() {
			public void futureCallbackSuccess(int requestId, Object result) {
				outcome[0] = "" + result;
			}

			public void futureCallbackError(int requestId, int errorCode, Object error) {
				outcome[0] = "" + error;
			}
		};
		// The rules file is not 10 bytes long, so the error names both sizes; the assertion shows
		// the bytes still reach the stream.
		new ServerApi().fetchStreamAsync("https://reg.billing.example/sipbilling1/numformat/format_rules1.sql", 10, file, 0, done);
		String error = await();
		assertEquals("Expected 10 bytes, got " + file.size(), error);
	}

	@Test
	public void cleanNumberLeavesTheNumberAfterThePrefix() {
		String[] typed = { "+44 20 7946 0018", "0044 (20) 7946-0018", "020 7946 0018", "20 7946 0018" };
		// With home prefix 44, the +44, 0044 and leading-0 forms and the bare national number all
		// give the same digits, while a +33 number keeps its country code.
		for (String t : typed)
			assertEquals(t, "2079460018", PhoneUtil.cleanNumber(t, "44", null));
		assertEquals("33123456", PhoneUtil.cleanNumber("+33 123 456", "44", null));
	}

	@Test
	public void rulesFileIsCheckedWhenOpened() throws Exception {
		NumberFormatDB rules = new NumberFormatDB(app);
		rules.createDataBase();
		rules.openDataBase();
		// A fresh rules file has no rule for 972, so the lookup gives null.
		assertNull(rules.getFormatRule(972L));

		// SQLite may reject the text when opening or at the first query, so both calls sit inside
		// the lambda.
		FileOutputStream junk = new FileOutputStream(NumberFormatDB.DB_PATH);
		junk.write("not a database, just text that is long enough to be read as a header".getBytes());
		junk.close();
		assertThrows(SQLiteException.class, () -> {
			NumberFormatDB broken = new NumberFormatDB(app);
			broken.openDataBase();
			broken.getFormatRule(972L);
		});
	}
}
