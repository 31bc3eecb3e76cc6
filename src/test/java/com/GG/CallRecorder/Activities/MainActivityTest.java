/*
 * Drives MainActivity through its startup paths. With no account it moves to WelcomeActivity. With
 * an account it fetches initial settings from init4.php, shows server messages and
 * unsupported-country notices, downloads the number format table when the server's version is
 * newer, and sets up billing. Other tests cover the credit label's colour and refresh, the
 * connectivity label and call buttons, the number passed to the call screen, and the chain of
 * runtime permission requests. Server fields such as message, blockedPrefixes and numFormatVersion
 * are set before the activity starts, so its first requests see them.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.GG.CallRecorder.R;
import com.telestar.utils.NumberFormatDB;
import com.telestar.utils.ServerApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import accountserver.AccountServer;

public class MainActivityTest extends AppTestBase {

	@Test
	public void withoutAccountOpensWelcome() {
		// Without signIn there is no account on the device, so setup goes straight to
		// WelcomeActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void initialSettingsShowServerMessagesAndRetryAfterFailure() throws Exception {
		signIn(1);
		// The stored InitialPrefix 98 is sent as the prefix parameter. It is in blockedPrefixes,
		// which brings the unsupported-country notice. noNetwork makes the first attempt fail, so
		// the retry dialog appears first.
		db.putString("InitialPrefix", "98");
		server.blockedPrefixes.add("98");
		server.message = "New rates to France";
		server.messageUrl = "http://news.example/rates";
		noNetwork();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String initError = "Please check your network connection and then Retry";
		waitFor(() -> dialogWith(initError) != null);

		// Restoring the base URL before pressing Retry lets the second attempt reach the server.
		System.setProperty(ServerApi.BASE_PROPERTY, server.baseUrl());
		press(dialogWith(initError), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialogWith("New rates to France") != null);
		assertEquals("98", server.last("init4.php").params.get("prefix"));
		// both are shown in the activity's window, not the application's, which has none
		assertSame(main, ((ContextWrapper) dialogWith("This country is not supported").getContext()).getBaseContext());
		AlertDialog message = dialogWith("New rates to France");
		assertSame(main, ((ContextWrapper) message.getContext()).getBaseContext());
		// A message with a URL gets a "View" button. Pressing it starts a view intent from the
		// application context, which is why FLAG_ACTIVITY_NEW_TASK must be set: an application
		// context is not an activity.
		assertEquals("View", message.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(message, AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals("http://news.example/rates", view.getDataString());
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void afterInitTheFormatTableGiftAndBillingAreSetUp() throws Exception {
		signIn(1);
		// Server and device both hold version 7, so no table is downloaded and no file exists at
		// NumberFormatDB.DB_PATH. _promotion "2" brings the $2 gift dialog.
		server.numFormatVersion = "7";
		db.putString("num_format_rule_ver", "7");
		app._promotion = "2";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main._inAppBillingSupported);
		assertFalse(new File(NumberFormatDB.DB_PATH).exists());
		String gift = "We gave you $2 to use the app and make phone calls. The gift will expire in 2 weeks.";
		assertNotNull(dialogWith(gift));

		// Raising the server to version 8 with a rule for 972 makes the next getInitialSettings
		// download the table. The stored version then moves to 8, the rule is readable through
		// NumberFormatDB, and _promotion drops to "0".
		server.numFormatVersion = "8";
		server.formatRules.put(972L, "972-rule");
		app.getInitialSettings(main);
		waitFor(() -> db.getString("num_format_rule_ver", "").equals("8"));
		NumberFormatDB rules = new NumberFormatDB(app);
		rules.openDataBase();
		assertEquals("972-rule", rules.getFormatRule(972L));
		assertEquals("0", app._promotion);

		// a broken table keeps the old version, so it is downloaded again
		server.numFormatVersion = "9";
		// numFormatFile and numFormatFileVersion are private server fields, set by reflection to
		// serve bytes that are not a database as version 9. Installing them fails with error (3).
		ReflectionHelpers.setField(server, "numFormatFile", "not a database".getBytes());
		ReflectionHelpers.setField(server, "numFormatFileVersion", "9");
		app.getInitialSettings(main);
		waitFor(() -> dialogWith("Error updating / installing the app: please close and then reopen the app (3)") != null);
		assertEquals("8", db.getString("num_format_rule_ver", ""));
	}

	@Test
	public void balanceShowsRedUnderOneCentRefreshesAndReportsErrors() throws Exception {
		// At 0.01 the label uses the normal colour rgb(50, 79, 133). A balance of 0.004 shows as
		// "$0.00" in red, because it is under one cent.
		AccountServer.Account account = signIn(0.01);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TextView credit = (TextView) main.findViewById(R.id.lblCredit);
		waitFor(() -> credit.getText().toString().equals("$0.01"));
		assertEquals(Color.rgb(50, 79, 133), credit.getCurrentTextColor());

		account.balance = 0.004;
		// main.getBalance shows "Refreshing credit.." at once, before the reply arrives.
		main.getBalance();
		assertEquals("Refreshing credit..", credit.getText().toString());
		waitFor(() -> credit.getText().toString().equals("$0.00"));
		assertEquals(Color.RED, credit.getCurrentTextColor());

		// refreshed while the main screen is paused: it shows the new balance's colour on resume
		controller.pause();
		account.balance = 0.01;
		// app.getBalance updates _lastBalance while the activity is paused, and waiting for more
		// than 0.005 confirms the new 0.01 has arrived. On resume the label must redraw both its
		// text and its colour from that value.
		app.getBalance();
		waitFor(() -> app._lastBalance > 0.005);
		controller.resume();
		assertEquals("$0.01", credit.getText().toString());
		assertEquals(Color.rgb(50, 79, 133), credit.getCurrentTextColor());

		// With no accounts on the server, the balance request fails as an unknown user, and that
		// message shows as a toast.
		server.accounts.clear();
		main.getBalance();
		waitFor(() -> "The user doesn't exist, please contact support".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void connectivityLabelAndCallButtonsFollowNetworkAndSip() {
		// There is no signIn, so setup shows "Not registered" with both call buttons disabled.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TextView label = (TextView) main.findViewById(R.id.lblConnectivity);
		Button call = (Button) main.findViewById(R.id.btnCall);
		Button testCall = (Button) main.findViewById(R.id.btnTestCall);
		assertEquals("Not registered", label.getText().toString());
		assertFalse(call.isEnabled() || testCall.isEnabled());

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// A null active network gives "No network". Pausing and resuming makes the activity read
		// the state again. With the network restored and sipRegistered set, the label reads
		// "Ready" and both buttons are enabled.
		shadowOf(cm).setActiveNetworkInfo(null);
		controller.pause().resume();
		assertEquals("No network", label.getText().toString());
		assertFalse(call.isEnabled() || testCall.isEnabled());

		shadowOf(cm).setActiveNetworkInfo(connected);
		app.sipRegistered = true;
		controller.pause().resume();
		assertEquals("Ready", label.getText().toString());
		assertTrue(call.isEnabled() && testCall.isEnabled());
	}

	@Test
	public void callButtonsOpenTheCallScreen() {
		// Only SipyUser and SelPrefix are stored. The typed "020 7946 0018" loses its spaces and
		// leading 0 and gains 44, giving 442079460018 in the "number" extra.
		db.putString("SipyUser", PHONE);
		db.putString("SelPrefix", "44");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.edtPhone)).setText("020 7946 0018");
		main.findViewById(R.id.btnCall).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(IncallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("442079460018", call.getStringExtra("number"));

		main.findViewById(R.id.btnTestCall).performClick();
		// The test-call button starts an activity whose "name" extra is TEST_CALL_NAME. The
		// outgoing call screen shows the number and hides btnAnswer.
		assertEquals(SipClientApplication.TEST_CALL_NAME, shadowOf(main).getNextStartedActivity().getStringExtra("name"));
		IncallActivity incall = Robolectric.buildActivity(IncallActivity.class, call).setup().get();
		assertEquals("442079460018", ((TextView) incall.findViewById(R.id.lblNumber)).getText().toString());
		assertEquals(View.GONE, incall.findViewById(R.id.btnAnswer).getVisibility());
	}

	@Test
	public void permissionsAreAskedInTurn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(main);
		// The first request at setup is for WRITE_EXTERNAL_STORAGE. A denial brings the
		// explanation dialog, and its positive button asks again with a new request.
		ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		main.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		String why = "You must agree to save data on your SD card otherwise the app cannot save the recordings";
		press(dialogWith(why), AlertDialog.BUTTON_POSITIVE);
		assertNotSame(storage, shadow.getLastRequestedPermission());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);

		// Granting on the shadow app makes the permission actually held, not only reported in the
		// result array. Once storage is granted, the format database file exists and RECORD_AUDIO
		// is asked next, then READ_PHONE_STATE.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(new File(NumberFormatDB.DB_PATH).exists());
		ShadowActivity.PermissionsRequest audio = shadow.getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, audio.requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		main.onRequestPermissionsResult(audio.requestCode, audio.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadow.getLastRequestedPermission().requestedPermissions[0]);
	}
}
