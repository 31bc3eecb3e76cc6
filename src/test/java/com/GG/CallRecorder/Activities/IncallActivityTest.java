/*
 * Follows an incoming call from the app's SIP broadcast receiver to IncallActivity and back, while
 * SIP registration itself fails in the test. CALL_INCOMING intents are fed to the receiver
 * directly. Hanging up and destroying the activity clears the shared IncallActivity.GLOBAL_IN_CALL
 * flag, and a balance request follows.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.GG.CallRecorder.R;
import com.telestar.sip.Sip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class IncallActivityTest extends AppTestBase {

	@Test
	public void incomingCallOpensTheCallScreenUntilHangUp() throws Exception {
		signIn(1);
		// no SIP server before the initial settings reply
		assertFalse(app.reinitAndRegisterSip());
		app._sipServer = "sip.callrecorder.example";
		// the SIP user and password are hidden strings, so SIP stops at initCallSettings
		assertFalse(app.reinitAndRegisterSip());
		assertNull(app.getSip());

		// sipServiceReceiver is a private field of the app. It is read by reflection so broadcasts
		// can be delivered without the SIP service.
		BroadcastReceiver sip = ReflectionHelpers.getField(app, "sipServiceReceiver");
		Intent ringing = new Intent(Sip.ACTION_INFORM_UI).putExtra(Sip.EXTRA_EVENT, Sip.SipEvent.CALL_INCOMING);
		sip.onReceive(app, ringing);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("incoming", false));
		ActivityController<IncallActivity> call = Robolectric.buildActivity(IncallActivity.class, open).setup();
		assertTrue(IncallActivity.GLOBAL_IN_CALL);
		assertEquals("Incoming call", ((TextView) call.get().findViewById(R.id.lblNumber)).getText().toString());
		// While GLOBAL_IN_CALL is true, a second ringing event starts no activity, so the call
		// screen is not opened twice.
		sip.onReceive(app, ringing);
		assertNull(shadowOf(app).getNextStartedActivity());

		call.get().findViewById(R.id.btnHangup).performClick();
		assertTrue(call.get().isFinishing());
		call.pause().stop().destroy();
		assertFalse(IncallActivity.GLOBAL_IN_CALL);
		// Advances the main looper's clock by three seconds so posted delayed tasks run. The test
		// then waits for the get_balance.php request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitForRequest("get_balance.php");
	}
}
