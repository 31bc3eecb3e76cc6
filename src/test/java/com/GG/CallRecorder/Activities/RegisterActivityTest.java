/*
 * Tests sign-up. It covers picking a country in CountriesActivity, registering a new number
 * through new_user2.php, and handing an existing number to ExistingUserActivity for a password
 * login. It also covers the notice for UAE users and an empty number. The country and prefix go
 * into db before each activity starts. waitFor lets the server replies arrive before stored
 * account fields and activity results are checked.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.GG.CallRecorder.R;
import com.telestar.utils.CountryCode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import accountserver.AccountServer;

public class RegisterActivityTest extends AppTestBase {

	/**
	 * Builds RegisterActivity, types the number and presses OK; callers wait for whatever follows.
	 */
	private RegisterActivity register(String number) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.edtPhone)).setText(number);
		register.findViewById(R.id.btnOK).performClick();
		return register;
	}

	@Test
	public void countryListStoresTheTappedCountry() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.btnCountry).performClick();
		Intent next = shadowOf(register).getNextStartedActivity();
		CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class, next).setup().get();
		ListView list = countries.getListView();
		// getShow marks each country that is listed, so the adapter's count must equal the sum of
		// getShow over all country codes.
		int listed = 0;
		for (CountryCode c : app._phoneUtil.getCountryCodes())
			listed += c.getShow();
		assertEquals(listed, list.getAdapter().getCount());
		// Finds the United Kingdom row by scanning the adapter's HashMap items. The row must show
		// "+44" and a flag drawable.
		int uk = 0;
		while (!((HashMap<?, ?>) list.getAdapter().getItem(uk)).get("country").equals("United Kingdom"))
			uk++;
		View row = list.getAdapter().getView(uk, null, list);
		assertEquals("+44", ((TextView) row.findViewById(R.id.txtPrefix)).getText().toString());
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.imgCountry)).getDrawable());

		// Tapping a country stores its name and prefix in SelCountry and SelPrefix and finishes
		// the list.
		shadowOf(list).performItemClick(uk);
		assertEquals("United Kingdom", db.getString("SelCountry", ""));
		assertEquals("44", db.getString("SelPrefix", ""));
		assertTrue(countries.isFinishing());
	}

	@Test
	public void registersANewNumber() throws Exception {
		// With prefix 44, "07700 900123" becomes PHONE, 447700900123. The server creates the
		// account, and the device stores the user and password, getEncryptedNum of the internal id
		// under "Timeout", block_ani "0" and InitialPrefix 44. The server's promotion "1.5" is
		// copied into app._promotion.
		server.promotion = "1.5";
		db.putString("SelCountry", "United Kingdom");
		db.putString("SelPrefix", "44");
		RegisterActivity register = register("07700 900123");
		waitFor(register::isFinishing);
		AccountServer.Account account = server.accounts.get(PHONE);
		assertEquals("1", server.last("new_user2.php").params.get("newuser"));
		assertEquals(PHONE, db.getString("SipyUser", ""));
		assertEquals(account.pwd, db.getString("SipyPwd", ""));
		assertEquals(SipClientApplication.getEncryptedNum("" + account.internalId), db.getString("Timeout", ""));
		assertEquals("0", db.getString("block_ani", ""));
		assertEquals("44", db.getString("InitialPrefix", ""));
		assertEquals("1.5", app._promotion);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
	}

	@Test
	public void anExistingNumberGoesOnToLogIn() throws Exception {
		// "+44 7700 900123" already carries the country code and still maps to PHONE. Because the
		// account exists, the activity starts ExistingUserActivity for a result with the phone
		// extra. A RESULT_OK from it finishes registration with RESULT_OK.
		server.addAccount(PHONE, "secret", 1);
		db.putString("SelPrefix", "44");
		RegisterActivity register = register("+44 7700 900123");
		waitFor(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult login = shadowOf(register).getNextStartedActivityForResult();
		assertEquals(ExistingUserActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(PHONE, login.intent.getStringExtra("phone"));
		shadowOf(register).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(register.isFinishing());
	}

	@Test
	public void uaeNoticeAndMissingNumber() {
		// With UAE selected the notice appears. The empty number adds only a toast, so exactly one
		// dialog is shown.
		db.putString("SelCountry", "United Arab Emirates");
		db.putString("SelPrefix", "971");
		register("");
		assertNotNull(dialogWith(app.getString(R.string.UAE_users_message)));
		assertEquals("Please choose your country and type your phone number", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void logInChecksThePassword() throws Exception {
		server.addAccount(PHONE, "secret", 1);
		ExistingUserActivity login = Robolectric.buildActivity(ExistingUserActivity.class,
				new Intent().putExtra("phone", PHONE)).setup().get();
		// An empty password shows no dialog, and a wrong one brings the Incorrect_pwd alert. The
		// right one stores the credentials and finishes with RESULT_OK.
		EditText pwd = (EditText) login.findViewById(R.id.edtPwd);
		login.findViewById(R.id.btnOK).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		pwd.setText("wrong");
		login.findViewById(R.id.btnOK).performClick();
		waitFor(() -> dialogWith(app.getString(R.string.Incorrect_pwd)) != null);

		pwd.setText("secret");
		login.findViewById(R.id.btnOK).performClick();
		waitFor(login::isFinishing);
		assertEquals(PHONE, db.getString("SipyUser", ""));
		assertEquals("secret", db.getString("SipyPwd", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Without a network, the same login shows "Communication error" as a toast.
		noNetwork();
		login.findViewById(R.id.btnOK).performClick();
		waitFor(() -> "Communication error".equals(ShadowToast.getTextOfLatestToast()));
	}
}
