/*
 * Tests CreditActivity's account screen, with signIn providing the account on both the server and
 * the device. It checks the shown user, password and balance. It checks that the beep and
 * hide-number toggles reach the server and the app's flags. It follows number correction with its
 * credit limit and one-time rule. It follows the buy path through BuyPopupActivity and
 * WebPayActivity and checks that the balance is refreshed when the result comes back.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.GG.CallRecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import accountserver.AccountServer;

public class CreditActivityTest extends AppTestBase {

	/**
	 * Reads a TextView's text as a String, so labels can be compared by value.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void accountShowsAndSyncsTheToggles() throws Exception {
		AccountServer.Account account = signIn(2.5);
		// The credit label is checked against app._lastBalance, set here to the account's 2.5. It
		// shows as "$2.50": two decimals behind a dollar sign.
		app._lastBalance = 2.5;
		CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
		assertEquals(PHONE, text(credit, R.id.lblUserName));
		assertEquals("secret", text(credit, R.id.lblPwd));
		assertEquals("$2.50", text(credit, R.id.lblCredit));

		credit.findViewById(R.id.toggleBeep).performClick();
		// Clicking the toggle sends play_beep=1. waitFor holds until app._playBeep turns true, and
		// then the server account's flag and the toggle's checked state must agree.
		waitFor(() -> app._playBeep);
		assertEquals("1", server.last("play_beep.php").params.get("play_beep"));
		assertTrue(account.playBeep && ((ToggleButton) credit.findViewById(R.id.toggleBeep)).isChecked());

		credit.findViewById(R.id.toggleHideNumber).performClick();
		waitFor(() -> app._blockAni);
		assertTrue(account.blockAni && ((ToggleButton) credit.findViewById(R.id.toggleHideNumber)).isChecked());

		credit.findViewById(R.id.btnBeepHelp).performClick();
		assertNotNull(dialogWith(app.getString(R.string.playBeepHelp)));
		credit.findViewById(R.id.btnHideNumberHelp).performClick();
		assertNotNull(dialogWith(app.getString(R.string.hideNumberHelp)));
	}

	/**
	 * Runs the correction flow: confirm the one-time warning, type the number into the prompt's
	 * EditText, then confirm.
	 */
	private void correctTo(CreditActivity credit, String number) {
		credit.findViewById(R.id.btnCorrect).performClick();
		press(dialogWith("Please note: it is allowed to correct the number only once so type the numbers carefully"),
				AlertDialog.BUTTON_POSITIVE);
		AlertDialog ask = dialogWith("Enter the correct phone number");
		((EditText) shadowOf(ask).getView()).setText(number);
		press(ask, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void correctingTheNumberFollowsItsRules() throws Exception {
		signIn(2.99);
		// A second account at 447700900555 makes the correction to "07700 900555" collide. With
		// SelPrefix 44, the spaces and leading 0 are dropped and 44 is put in front: "07700
		// 900555" becomes 447700900555.
		server.addAccount("447700900555", "other", 1);
		db.putString("SelPrefix", "44");
		// 2.99 is under the $3 minimum, so the first click only shows the refusal; at 3.0 the flow
		// goes on.
		app._lastBalance = 2.99;
		CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
		credit.findViewById(R.id.btnCorrect).performClick();
		assertNotNull(dialogWith("You must have at least $3 credit in order to correct the number"));

		app._lastBalance = 3.0;
		correctTo(credit, "07700 900555");
		waitFor(() -> ("This phone number already exist: please contact support for further instructions")
				.equals(ShadowToast.getTextOfLatestToast()));

		// A free number succeeds: the label, the stored SipyUser and the server's account map all
		// switch to 447700900999. The earlier collision did not use up the one allowed correction,
		// but this success does, so the next click is refused.
		correctTo(credit, "07700 900999");
		waitFor(() -> text(credit, R.id.lblUserName).equals("447700900999"));
		assertEquals("447700900999", db.getString("SipyUser", ""));
		assertTrue(server.accounts.containsKey("447700900999"));
		credit.findViewById(R.id.btnCorrect).performClick();
		assertNotNull(dialogWith("You have already corrected your number once - it is not allowed to change it again"));
	}

	@Test
	public void buyingCreditOpensThePaymentPageAndRefreshesTheBalance() throws Exception {
		AccountServer.Account account = signIn(1);
		CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
		credit.findViewById(R.id.btnBuyCredit).performClick();
		// The buy button starts BuyPopupActivity for a result. The test builds the popup from that
		// same intent so the flow can be followed screen by screen.
		ShadowActivity.IntentForResult buy = shadowOf(credit).getNextStartedActivityForResult();
		BuyPopupActivity popup = Robolectric.buildActivity(BuyPopupActivity.class, buy.intent).setup().get();
		// btnBuy3 starts a payment intent with the user's phone and price "10". WebPayActivity
		// turns these into PAY_URL?user=...&price=10 and loads it in its WebView.
		popup.findViewById(R.id.btnBuy3).performClick();
		Intent pay = shadowOf(popup).getNextStartedActivity();
		assertEquals(PHONE, pay.getStringExtra("user"));
		assertEquals("10", pay.getStringExtra("price"));
		WebPayActivity page = Robolectric.buildActivity(WebPayActivity.class, pay).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals(WebPayActivity.PAY_URL + "?user=" + PHONE + "&price=10", shadowOf(web).getLastLoadedUrl());
		page.findViewById(R.id.btnOK).performClick();
		assertTrue(page.isFinishing());

		// Backing out of the popup gives RESULT_CANCELED. Even on a cancelled result the credit
		// screen asks for the balance again, so the server's new 11 shows as "$11.00".
		popup.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
		account.balance = 11;
		shadowOf(credit).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> text(credit, R.id.lblCredit).equals("$11.00"));
	}
}
