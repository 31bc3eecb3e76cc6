/*
 * Drives WelcomeActivity under Robolectric: the terms button opens a popup with a web page that
 * its OK closes, and the main OK button shows an error toast until the terms box is ticked, then
 * starts RegisterActivity for a result, finishing only when registration returns RESULT_OK.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.GG.CallRecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class WelcomeActivityTest extends AppTestBase {

	@Test
	public void termsLinkShowsTheTermsPage() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btnWelcomeTerms).performClick();
		assertTrue(welcome._termsPopup.isShowing());
		WebView page = (WebView) welcome._popUpView.findViewById(R.id.webview);
		// The shadow WebView only records the last URL loaded; nothing is fetched.
		assertEquals("http://www.termshost.example/callrec/terms_and.html", shadowOf(page).getLastLoadedUrl());
		welcome._popUpView.findViewById(R.id.btnOK).performClick();
		assertFalse(welcome._termsPopup.isShowing());
	}

	@Test
	public void termsMustBeTickedBeforeRegistration() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btnOK).performClick();
		assertEquals(welcome.getString(R.string.errTerms), ShadowToast.getTextOfLatestToast());
		// Without the tick no activity starts at all.
		assertNull(shadowOf(welcome).getNextStartedActivity());

		((CheckBox) welcome.findViewById(R.id.chkTerms)).setChecked(true);
		welcome.findViewById(R.id.btnOK).performClick();
		ShadowActivity.IntentForResult register = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
		// A cancelled registration leaves the welcome screen running; only RESULT_OK finishes it.
		shadowOf(welcome).receiveResult(register.intent, Activity.RESULT_CANCELED, null);
		assertFalse(welcome.isFinishing());
		shadowOf(welcome).receiveResult(register.intent, Activity.RESULT_OK, null);
		assertTrue(welcome.isFinishing());
	}
}
