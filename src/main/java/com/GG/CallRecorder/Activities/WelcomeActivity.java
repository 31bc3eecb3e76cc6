/*
 * Shows the welcome screen that a user must pass, by ticking the terms checkbox, before
 * registration opens. onCreate loads the layout, hides one welcome line on short displays, and
 * builds the terms popup once through setTermsPopup. Tapping the terms text loads the page into
 * the popup's web view and shows it. A tap on the screen's btnOK goes through clickHandler to
 * nextClicked, which starts RegisterActivity for a result. A RESULT_OK reply then closes this
 * screen.
 */
package com.GG.CallRecorder.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.GG.CallRecorder.R;
import com.telestar.utils.ServerApi;

public class WelcomeActivity extends CheapCallsActivity {

	ProgressDialog _progressDlg = null;
	/**
	 * Built once in setTermsPopup and reused for every showing, so the close button and the terms
	 * link act on the same window.
	 */
	PopupWindow _termsPopup;
	/**
	 * Root of the inflated popup layout, kept so the terms link can find the web view again when
	 * it is tapped.
	 */
	View _popUpView;
	
	protected ServerApi _serverApi;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		TextView lblWelcome3 = (TextView) findViewById(R.id.lblWelcome3);
		Display display = getWindowManager().getDefaultDisplay();

		// hide the extra welcome line on small screens
		if (display.getHeight() < 533) {
			lblWelcome3.setVisibility(View.GONE);
		}

		setTermsPopup();
		
		_serverApi = new ServerApi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	protected void setTermsPopup() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		_popUpView = getLayoutInflater().inflate(R.layout.webpopup, null);
		// The popup is sized from the display, so 480x800 gives a 432x600 window. The true flag
		// makes it focusable, so it takes key and touch input while open.
		_termsPopup = new PopupWindow(_popUpView, (int) (width * 0.9),
				(int) (height * 0.75), true);
		_termsPopup.setAnimationStyle(android.R.style.Animation_Dialog);
		// A non-null background is what lets a PopupWindow close on an outside touch or the back
		// key.
		_termsPopup.setBackgroundDrawable(new BitmapDrawable());

		ImageButton btnTerms = (ImageButton) _popUpView
				.findViewById(R.id.btnOK);

		btnTerms.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				_termsPopup.dismiss();
			}
		});

		WebView webView = (WebView) _popUpView.findViewById(R.id.webview);
		final Activity activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			// A WebView reports progress as 50 at half load, and setProgress then gets 5000 of its
			// 10000-step range.
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different
				// scales.
				activity.setProgress(progress * 100);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(activity, "Error loading the page: " + description,
						Toast.LENGTH_LONG).show();
			}
		});

		TextView btnWelcomeTerms = (TextView) findViewById(R.id.btnWelcomeTerms);

		btnWelcomeTerms.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The page is loaded on every tap, so each showing fetches it again rather than
				// reusing an earlier load.
				WebView webView = (WebView) _popUpView.findViewById(R.id.webview);
				webView.loadUrl("http://www.termshost.example/callrec/terms_and.html");
				_termsPopup.showAtLocation(_popUpView, Gravity.CENTER,
						0, 0);
			}
		});

	}

	/**
	 * Only the btnOK id is acted on, and any other view passed in is ignored.
	 */
	public void clickHandler(View v) {
		if (v.getId() == R.id.btnOK) {
			nextClicked();
		}
	}

	protected void nextClicked() {

		CheckBox c = (CheckBox) findViewById(R.id.chkTerms);

		// An unticked box stops here with a toast, and registration is not started.
		if (!c.isChecked()) {
			Toast.makeText(getApplicationContext(), R.string.errTerms,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent it = new Intent().setClass(getApplicationContext(),
				RegisterActivity.class);
		// Request code 1 is not checked in onActivityResult, so any returned result is handled the
		// same way.
		startActivityForResult(it, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or other non-OK result, such as backing out of registration, leaves this
		// screen open.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

}
