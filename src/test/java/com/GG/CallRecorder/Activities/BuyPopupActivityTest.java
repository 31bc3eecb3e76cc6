/*
 * Exercises BuyPopupActivity against the account server started by AppTestBase. It covers the
 * earn-credit dialog and its buttons, the report of an owned purchase to billing_recharge_a.php
 * followed by the email prompt, the developer payload check, and how each app._lastError code maps
 * to an alert message. Each test builds the activity with Robolectric and drives it by clicks,
 * listener calls or direct method calls. Where the activity talks to the server, waitFor runs the
 * main looper until the result shows.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.GG.CallRecorder.R;
import com.telestar.play_billing_util.IabHelper;
import com.telestar.play_billing_util.IabResult;
import com.telestar.play_billing_util.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import accountserver.AccountServer;

public class BuyPopupActivityTest extends AppTestBase {

	/**
	 * Builds a Purchase from a hand-written JSON body with a fixed product id, signed "sig-" plus
	 * the order id. So purchase("GPA.1", "") carries signature "sig-GPA.1", which the recharge
	 * report is checked against below.
	 */
	private static Purchase purchase(String orderId, String payload) throws Exception {
		return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"com.telestar.callrecorder.5\","
				+ "\"developerPayload\":\"" + payload + "\"}", "sig-" + orderId);
	}

	@Test
	public void earnDialogShowsTheAllowedOffers() {
		// With _earnCreditSSads set, the earn dialog must hide btnTapjoy and show btnSSads. A
		// click on the hidden button still reaches its listener and gives the "try again" toast.
		app._earnCreditSSads = true;
		BuyPopupActivity popup = Robolectric.buildActivity(BuyPopupActivity.class).setup().get();
		popup.findViewById(R.id.lblTapjoy).performClick();
		Dialog earn = popup._earnCreditDlg;
		assertEquals(View.GONE, earn.findViewById(R.id.btnTapjoy).getVisibility());
		assertEquals(View.VISIBLE, earn.findViewById(R.id.btnSSads).getVisibility());
		earn.findViewById(R.id.btnTapjoy).performClick();
		assertEquals("Please try again in a few seconds", ShadowToast.getTextOfLatestToast());

		// showEarnDlg is called again so that _earnCreditDlg holds a dialog for the next button.
		popup.showEarnDlg();
		popup._earnCreditDlg.findViewById(R.id.btnSSads).performClick();
		// The only check on the offer wall is that a failure callback line beginning
		// "onOfferwallShowFailed" was logged under that tag.
		assertTrue(ShadowLog.getLogsForTag("IronSource").stream().anyMatch(l -> l.msg.startsWith("onOfferwallShowFailed")));
		popup.showEarnDlg();
		popup._earnCreditDlg.findViewById(R.id.btnHelp).performClick();
		// Help opens its page through an intent whose data is this URL; getNextStartedActivity
		// takes that intent off the shadow's queue.
		assertEquals("https://reg.callhelp.example/sipbilling1/earnhelp.php",
				shadowOf(popup).getNextStartedActivity().getDataString());
		popup._earnCreditDlg.findViewById(R.id.btnCancel).performClick();
		assertFalse(popup._earnCreditDlg.isShowing());
	}

	@Test
	public void ownedPurchasesAreReportedAndTheEmailSent() throws Exception {
		// signIn(1) puts a balance of 1 on the server account, and the owned purchase is
		// registered before setup so the activity meets it at startup. The 6.0 checked below is
		// that 1 plus the amount 5 sent in the report.
		AccountServer.Account account = signIn(1);
		IabHelper.addOwnedPurchase(purchase("GPA.1", ""));
		BuyPopupActivity popup = Robolectric.buildActivity(BuyPopupActivity.class).setup().get();
		String askEmail = "Enter your email and we will send you a password so you can reconnect to your account";
		// The report goes out in the background; once the email prompt is up, the recharge request
		// has already been made.
		waitFor(() -> dialogWith(askEmail) != null);
		AccountServer.Request report = server.last("billing_recharge_a.php");
		assertEquals("GPA.1", report.params.get("TID"));
		assertEquals("5", report.params.get("amount"));
		assertEquals("sig-GPA.1", report.params.get("sig"));
		assertEquals(6.0, app._lastBalance, 0.001);

		// The prompt's custom view is the EditText itself. The positive button sends the address,
		// and the activity finishes after the server stores it.
		AlertDialog ask = dialogWith(askEmail);
		((EditText) shadowOf(ask).getView()).setText("me@mail.example");
		press(ask, AlertDialog.BUTTON_POSITIVE);
		waitFor(popup::isFinishing);
		assertEquals("me@mail.example", account.email);
		assertEquals("Your purchase was successfully finished", ShadowToast.getTextOfLatestToast());

		// Reporting order "GPA.1" a second time must be refused: the error dialog appears and the
		// server balance stays 6, not 11.
		popup.updateServerPurchased("GPA.1", "{}", "sig", 5);
		waitFor(() -> dialogWith("Billing error, please contact support") != null);
		assertEquals(6.0, account.balance, 0.001);
	}

	@Test
	public void purchaseIsVerifiedByItsPayload() throws Exception {
		BuyPopupActivity popup = Robolectric.buildActivity(BuyPopupActivity.class).setup().get();
		// Fixing _random makes the expected payload reproducible: calcTip of the stored "Timeout"
		// string, then that string, then "0.123". Appending one more "0" must fail verification.
		popup._random = "0.123";
		String user = db.getString("Timeout", "");
		String payload = SipClientApplication.calcTip(user) + user + "0.123";
		assertTrue(popup.verifyDeveloperPayload(purchase("GPA.2", payload)));
		assertFalse(popup.verifyDeveloperPayload(purchase("GPA.2", payload + "0")));

		// A user cancel shows no dialog. Result code 0 with a payload of "forged" fails
		// verification and shows the error alert.
		popup.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.IABHELPER_USER_CANCELLED, ""), null);
		assertNull(ShadowDialog.getLatestDialog());
		popup.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, ""), purchase("GPA.3", "forged"));
		assertNotNull(dialogWith("Error: Error purchasing the product - verification failed. Please contact support."));
	}

	@Test
	public void serverErrorsShowTheirMessages() {
		BuyPopupActivity popup = Robolectric.buildActivity(BuyPopupActivity.class).setup().get();
		// codes and messages are parallel arrays: code i must put messages[i] in the latest alert.
		// Code 99 shows an alert with an empty message.
		int[] codes = { -1, 1, 2, 4, 5, 6, 7, 8, 99 };
		String[] messages = { "Country not found, please contact support", "Incorrect number, please contact support",
				"The user doesn't exist, please contact support", "Error adding to db, please contact support",
				"Sip db error, please contact support", "Billing error, please contact support",
				"Error updating the email", "Bad password, please contact support", "" };
		for (int i = 0; i < codes.length; i++) {
			app._lastError = codes[i];
			popup.showServerError();
			assertEquals(messages[i], "" + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		}
		// Codes 3 and 10 show nothing, so the count of shown dialogs stays the same after both.
		int shown = ShadowDialog.getShownDialogs().size();
		app._lastError = 3;
		popup.showServerError();
		app._lastError = 10;
		popup.showServerError();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
