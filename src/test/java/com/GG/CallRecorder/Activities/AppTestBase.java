package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.GG.IntCalls.Utils.DB;
import com.telestar.utils.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import accountserver.AccountServer;

/**
 * Runs each test against its own account server stand-in, which ServerApi reaches through
 * serverapi.base.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The app's databases folder, the device's part, which getNumFormatTable writes to. */
	static final File DATABASES = new File("/data/data/com.GG.CallRecorder/databases");
	static final String PHONE = "447700900123";

	protected AccountServer server;
	protected SipClientApplication app;
	protected DB db;

	@Before
	public void startServer() throws Exception {
		server = new AccountServer();
		System.setProperty(ServerApi.BASE_PROPERTY, server.baseUrl());
		app = (SipClientApplication) RuntimeEnvironment.getApplication();
		db = app._db;
		// each test is a fresh app process
		IncallActivity.GLOBAL_IN_CALL = false;
		DATABASES.mkdirs();
		new File(DATABASES, "format_rules.sql").delete();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(ServerApi.BASE_PROPERTY);
	}

	/** An account on the server and on the device. */
	protected AccountServer.Account signIn(double balance) {
		AccountServer.Account a = server.addAccount(PHONE, "secret", balance);
		db.putString("SipyUser", PHONE);
		db.putString("SipyPwd", "secret");
		return a;
	}

	/** Points the app at a port where nothing listens. */
	protected void noNetwork() {
		System.setProperty(ServerApi.BASE_PROPERTY, "http://127.0.0.1:9");
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/** The shown alert dialog with that message, or null. */
	protected static AlertDialog dialogWith(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && message.equals("" + shadowOf((AlertDialog) d).getMessage()))
				return (AlertDialog) d;
		return null;
	}

	/** Presses a dialog button; its listener runs through the main looper. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitForRequest(final String name) throws Exception {
		waitFor(() -> server.last(name) != null);
	}
}
