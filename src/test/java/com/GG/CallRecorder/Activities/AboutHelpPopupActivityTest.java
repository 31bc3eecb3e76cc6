/*
 * Robolectric tests for the help popup and the prices screen, using the account server and stored
 * settings that AppTestBase supplies. One checks the intent each help button starts, the other a
 * rate row, the local price line and the failure toast.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.GG.CallRecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AboutHelpPopupActivityTest extends AppTestBase {

	@Test
	public void helpButtonsOpenTheirPages() {
		db.putString("SipyUser", PHONE);
		AboutHelpPopupActivity help = Robolectric.buildActivity(AboutHelpPopupActivity.class).setup().get();
		// Every help page gets the same query, with the stored SipyUser as userid.
		String query = "?lang=English&userid=" + PHONE;
		int[] buttons = { R.id.btnAbout, R.id.btnFAQ, R.id.btnTerms };
		String[] pages = { "http://www.callhelp.example/callrec/app_help/about.php",
				"http://www.callhelp.example/callrec/app_help/faq.php", "http://www.callhelp.example/callrec/terms_app.html" };
		for (int i = 0; i < buttons.length; i++) {
			help.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass sees the one
			// started by its own click.
			assertEquals(pages[i] + query, shadowOf(help).getNextStartedActivity().getDataString());
		}
		help.findViewById(R.id.btnVideo).performClick();
		Intent video = shadowOf(help).getNextStartedActivity();
		assertEquals("video/mp4", video.getType());
		assertEquals("http://www.callhelp.example/callrec/app_help/video/video2.m4v", video.getDataString());
		help.findViewById(R.id.btnPrice).performClick();
		assertEquals(PricesActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		help.findViewById(R.id.btnX).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void pricesListTheRates() throws Exception {
		// Each rate row is name, prefix and a third field; 250 here is expected on screen as $2.5.
		server.rates.add("France,33,120");
		server.rates.add("United Kingdom,44,250");
		db.putString("SelPrefix", "44");
		app._showLocalPrice = true;
		PricesActivity prices = Robolectric.buildActivity(PricesActivity.class).setup().get();
		// The rates arrive asynchronously, so the list is read only once an adapter has been set.
		waitFor(() -> prices.getListAdapter() != null);
		ListView list = prices.getListView();
		// Position 1 is the second rate added, United Kingdom.
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtPriceMin);
		assertEquals("$2.5", row.getText().toString());
		assertEquals("United Kingdom $2.5/min - " + app.getString(R.string.lblLocalPrice),
				((TextView) prices.findViewById(R.id.lblLocalPrice)).getText().toString());

		noNetwork();
		Robolectric.buildActivity(PricesActivity.class).setup();
		// With the network cut, a new screen's request fails and shows the same "Communication
		// error" toast as RegisterActivity's error callback.
		waitFor(() -> "Communication error".equals(ShadowToast.getTextOfLatestToast()));
	}
}
