/*
 * Help menu screen that dispatches each button by view id: it closes the screen, opens a help web
 * page, opens the price list, or plays a help video. Web pages get the stored user id appended as
 * a query parameter.
 */
package com.GG.CallRecorder.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.GG.CallRecorder.R;
import com.GG.IntCalls.Utils.DB;

public class AboutHelpPopupActivity extends CheapCallsActivity
{
	protected static final String TAG = "AboutHelpPopupActivity";
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_help_popup);
    }

	public void clickHandler(View sender)
	{
		switch(sender.getId())
		{
		case R.id.btnX:
			this.finish();
			break;
		case R.id.btnAbout:
			aboutClicked();
			break;
		case R.id.btnFAQ:
			faqClicked();
			break;
		case R.id.btnTerms:
			termsClicked();
			break;
		case R.id.btnPrice:
			pricesClicked();
			break;
		case R.id.btnVideo:
			videoClicked();
			break;
		}
	}
	
	
	protected void aboutClicked()
	{
		showUrl("http://www.callhelp.example/callrec/app_help/about.php");
	}
	
	protected void faqClicked()
	{
		showUrl("http://www.callhelp.example/callrec/app_help/faq.php");
	}
	
	protected void termsClicked()
	{
		showUrl("http://www.callhelp.example/callrec/terms_app.html");
	}
	
	protected void videoClicked()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The MIME type is set explicitly so the intent resolves to apps that can play video.
		intent.setDataAndType(Uri.parse("http://www.callhelp.example/callrec/app_help/video/video2.m4v"), "video/mp4");
		startActivity(intent);
	}
	
	/**
	 * Opens a new DB on each call, reads the user id and closes the DB; with no stored id the
	 * userid parameter is empty. The url must have no query string yet, because parameters are
	 * appended after a literal ?.
	 */
	protected void showUrl(String url)
	{
		DB db = new DB(getApplicationContext());
		String userID = db.getString("SipyUser", "");
		db.close();
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url+"?lang=English&userid="+userID)));
	}
	
	protected void pricesClicked()
	{
		Intent intent = new Intent().setClass(getApplicationContext(), PricesActivity.class);
		startActivity(intent);
	}
}
