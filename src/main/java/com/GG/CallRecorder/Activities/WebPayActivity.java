/*
 * Shows the payment page in a WebView, passing the user and price extras as query parameters; the
 * OK button closes the screen.
 */
package com.GG.CallRecorder.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.GG.CallRecorder.R;

/**
 * The web payment page for the "user" and "price" extras. OK closes it.
 */
public class WebPayActivity extends CheapCallsActivity {
	static final String PAY_URL = "https://reg.billing.example/sipbilling1/webpay.php";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpopup);

		String user = getIntent().getStringExtra("user");
		String price = getIntent().getStringExtra("price");
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// keep the payment pages in this view
		webView.setWebViewClient(new WebViewClient());
		// Uri.encode percent-escapes each value, so a user or price containing & or = cannot add
		// or split query parameters.
		webView.loadUrl(PAY_URL + "?user=" + Uri.encode(user) + "&price=" + Uri.encode(price));

		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
