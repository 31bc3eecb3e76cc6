/*
 * Sells calling credit and offers free credit through ad offerwalls. Each buy button sends its
 * amount to a web payment screen. A separate Google Play path builds a developer payload, checks
 * it when the result returns, passes the order to updateServerPurchased and consumes it. The
 * overridden finish hooks then ask for an email, post it to the billing server and finish the
 * activity on success. Tapjoy and IronSource offerwalls are set up in onCreate and opened from the
 * earn-credit dialog. Server error codes kept on the application object are turned into alert
 * text.
 */
package com.GG.CallRecorder.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.GG.CallRecorder.R;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.telestar.play_billing_util.IabHelper;
import com.telestar.play_billing_util.IabResult;
import com.telestar.play_billing_util.Purchase;
import com.telestar.utils.IFutureCallback;
import com.telestar.utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BuyPopupActivity extends  CheapCallsActivity implements TJPlacementListener	
{
	protected static final String TAG = "BuyPopupActivity";
	/**
	 * Shown while waiting on Google Play or the server; while it is visible, onBackPressed ignores
	 * the back key.
	 */
	protected ProgressDialog _progressDlg = null;
	// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    static final int OFFERWALL_REQUEST_CODE = 1000;
    /**
     * Chooses the result code in onBackPressed: RESULT_OK when true, RESULT_CANCELED otherwise. It
     * is reset to false on each create.
     */
    protected boolean _buyClicked;
    /**
     * Credit amount of the chosen button, taken from getAmountFromBtnID and passed with the order
     * to updateServerPurchased.
     */
    protected int _amount;
    protected String _productID = "";
    /**
     * Random part of the developer payload. It must keep its value from startGoogleCheckout until
     * verifyDeveloperPayload, because the check rebuilds the payload from this field.
     */
    protected String _random = "";
    protected String _TID;
    
    /**
     * Stays null unless Tapjoy earning is enabled on the application; earnTapjoy and
     * onContentDismiss both check for null.
     */
    private TJPlacement _tapjoyOfferwallPlacement = null;
    Dialog _earnCreditDlg = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_popup);
        _buyClicked = false;
        // The same instance is later used by updateServerWithEmail.
        _serverApi = new ServerApi();
        setupGoogleBilling();
        
        initTapjoy();
        IronSource.setUserId(_db.getString("SipyUser", ""));
        IronSource.setOfferwallListener(mOfferwallListener);
        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.OFFERWALL);
    }
    
    @Override
    public void onBackPressed() 
    {
    	if (_progressDlg != null && _progressDlg.isShowing())
    		return; // cannot be cancelled while waiting on the server
    	int resultCode = _buyClicked ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    	Intent returnIntent = new Intent();
    	
    	// When this screen is hosted inside a parent activity, the result is set on the parent,
    	// the activity its caller sees.
    	if (this.getParent() == null)
    		setResult(resultCode,returnIntent);     
    	else
    		this.getParent().setResult(resultCode,returnIntent);     
    	this.finish();
    }
    
    @Override
	public void onRequestSuccess(TJPlacement placement)
	{
		// A request can succeed and still carry no offer content; that case is only logged.
		if(!placement.isContentAvailable())
		{
			SipClientApplication.logTrace("Tapjoy: no Offerwall content available");
		}
	}

    @Override
	public void onRequestFailure(TJPlacement placement, TJError error)
	{
    	Log.d("Tapjoy", "Offerwall error: " + error.message);
	}
    
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request,
			String productId)
	{
	}

	@Override
	public void onRewardRequest(TJPlacement placement,
			TJActionRequest request, String itemId,
			int quantity) 
	{
	}

	@Override
	public void onContentReady(TJPlacement placement)
	{
		SipClientApplication.logTrace("Tapjoy offerwall content ready");
	}
	
	@Override
	public void onContentShow(TJPlacement placement)
	{
	}

	/**
	 * Asking for content again after each dismissal lets the next earnTapjoy call find the
	 * placement ready.
	 */
	@Override
	public void onContentDismiss(TJPlacement placement)
	{
		// reload content after the placement content view is dismissed
		if(_tapjoyOfferwallPlacement != null)
			_tapjoyOfferwallPlacement.requestContent();
	}
	
	/**
	 * Runs only when the application's Tapjoy flag is set. Content is requested only if the SDK is
	 * already connected; otherwise the placement is created but nothing is loaded here.
	 */
	void initTapjoy()
	{
    	SipClientApplication sApp = (SipClientApplication)this.getApplication();
    	if (sApp._earnCreditTapjoy)
    	{
    		Tapjoy.setActivity(this);
    		_tapjoyOfferwallPlacement = Tapjoy.getPlacement("recorder-offerwall-and", this);
    		
    		if (Tapjoy.isConnected())
    		{
    			if (_tapjoyOfferwallPlacement != null)
    				_tapjoyOfferwallPlacement.requestContent();
    		}
    		else
    			SipClientApplication.logTrace("Tapjoy SDK must finish connecting before requesting content");

    	}
	}
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        SipClientApplication.logTrace("open buy popup");
        
        // IronSource gets the resume and pause calls so it follows this activity's lifecycle.
        IronSource.onResume(this);
        
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        Log.d(TAG, "BuyScreen onPause");
		IronSource.onPause(this);
    }
    	   
	@Override
	protected void onDestroy() 
	{
		// Errors from dispose are swallowed. The helper is then nulled, and the purchase, consume
		// and activity-result callbacks test for that null to stop after destruction.
		try {
			if (_mPlayHelper != null) _mPlayHelper.dispose();			
		}
		catch (Exception e){}
		_mPlayHelper = null;
		super.onDestroy();
	}


	/**
	 * Success hook: rather than closing here, it prompts for an email. updateServerWithEmail
	 * finishes the activity once the server accepts it.
	 */
	@Override
	protected void updateServerPurchasedFinished()
	{
		getUserEmail(); //will finish popup after email is sent
	} 
	
	/**
	 * Error hook: shows the alert chosen from the application's _lastError code.
	 */
	@Override
	protected void updateServerPurchasedFinishedError()
	{
		showServerError(); 
	}
	
	/**
	 * Each buy button calls startBuyCheckout with its own view id, which is later mapped to an
	 * amount and a product id. The price-list label opens PricesActivity and the Tapjoy label
	 * opens the earn-credit dialog.
	 */
	public void clickHandler(View sender)
	{
		switch(sender.getId())
		{
		case R.id.btnOK:
			onBackPressed();
			break;
		case R.id.btnBuy1:
			startBuyCheckout(sender.getId());
			break;
		case R.id.btnBuy2:
			startBuyCheckout(sender.getId());
			break;
		case R.id.btnBuy3:
			startBuyCheckout(sender.getId());
			break;
		case R.id.btnBuy4:
			startBuyCheckout(sender.getId());
			break;
		case R.id.btnBuy5:
			startBuyCheckout(sender.getId());
			break;
		case R.id.lblSeePriceList:
			startActivity(new Intent().setClass(getApplicationContext(), PricesActivity.class));
			break;
		case R.id.lblTapjoy:
			showEarnDlg();
			break;
		}
	}
	
	/**
	 * The message string is used as the broadcast's action.
	 */
	protected void broadcastChange(String strMessage) 
    {
		Intent i = new Intent(strMessage);
		sendBroadcast(i);
    }
	
	/**
	 * Builds a new dialog on each call and keeps it in _earnCreditDlg so the button listeners can
	 * dismiss it. Each offerwall button is visible only when its matching application flag is set.
	 */
	public void showEarnDlg()
	{
		_earnCreditDlg = new Dialog(this);
		_earnCreditDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_earnCreditDlg.setContentView(R.layout.earn_credit);
		_earnCreditDlg.setCancelable(true);
		
		SipClientApplication sApp = (SipClientApplication)this.getApplication();
		
		Button btnTapjoy = (Button)_earnCreditDlg.findViewById(R.id.btnTapjoy);
		btnTapjoy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the offerwall opens so it is not left behind it.
				_earnCreditDlg.dismiss();
		    	earnTapjoy();
			}
		});
		btnTapjoy.setVisibility(sApp._earnCreditTapjoy?View.VISIBLE:View.GONE);
		
		Button btnSSAds = (Button)_earnCreditDlg.findViewById(R.id.btnSSads);
		btnSSAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_earnCreditDlg.dismiss();
		    	earnSSAds();
			}
		});
		btnSSAds.setVisibility(sApp._earnCreditSSads?View.VISIBLE:View.GONE);
		
		Button btnCancel = (Button)_earnCreditDlg.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_earnCreditDlg.dismiss();
			}
		});
		Button btnHelp = (Button)_earnCreditDlg.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Help opens a browser page and leaves the dialog open.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://reg.callhelp.example/sipbilling1/earnhelp.php"));
		    	startActivity(browserIntent);
			}
		});
		
		_earnCreditDlg.show();
	}
	
	/**
	 * Shows Tapjoy content only when the placement exists and is ready. A null placement gives a
	 * retry toast; a placement that exists but is not ready does nothing here.
	 */
	protected void earnTapjoy()
	{
		SipClientApplication.logTrace("start earn tapjoy");
		SipClientApplication.logTrace("start earn tapjoy");
		if (_tapjoyOfferwallPlacement!=null)
		{
			if (_tapjoyOfferwallPlacement.isContentReady())
				_tapjoyOfferwallPlacement.showContent();
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(),"Please try again in a few seconds",
					Toast.LENGTH_LONG);
	       	toast.show();
	       	SipClientApplication.logTrace("tapjoy content not ready");
		}
	}
	
	protected void earnSSAds()
	{
		SipClientApplication.logTrace("start earn supersonic");
		// Open, fail and close events come back through mOfferwallListener below.
		IronSource.showOfferwall();
	}
	 
	OfferwallListener mOfferwallListener = new OfferwallListener() {

        /**
         * Invoked when there is a change in the Offerwall availability status.
         */
        @Override
        public void onOfferwallAvailable(boolean isAvailable) {
            Log.d("IronSource", "onOfferwallAvailable: " + isAvailable);
        }

        /**
         * Invoked when the Offerwall successfully loads for the user, after calling the 'showOfferwall' method
         */
        @Override
        public void onOfferwallOpened() {
            Log.d("IronSource", "onOfferwallOpened: ");
        }

        /**
         * Invoked when the method 'showOfferwall' is called and the Offerwall fails to load.
         *
         * @param error - A IronSourceError Object that represents the reason of the failure
         */
        @Override
        public void onOfferwallShowFailed(IronSourceError error) {
            Log.d("IronSource", "onOfferwallShowFailed: "+error.getErrorMessage());
        }

        /**
         * Credits are not accepted here; always returns false.
         */
        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            return false;
        }

        /**
         * Invoked when fetching the Offerwall credits fails; ignored.
         */
        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError error) {
           }

        /**
         * Invoked when the Offerwall is closed
         */
        @Override
        public void onOfferwallClosed() {
            Log.d("IronSource", "onOfferwallClosed: ");
        }
    };
	
	/**
	 * Routes every buy button to the web payment path; startGoogleCheckout is a separate Play
	 * billing entry point that takes the same button ids.
	 */
	protected void startBuyCheckout(int btnID)
	{
		startPaypalCheckout(btnID);
	}
	
	/**
	 * Sends the stored user id and the amount as decimal text to WebPayActivity. For example,
	 * btnBuy3 sends price "10" and an unknown id sends "0".
	 */
	protected void startPaypalCheckout(int btnID)
	{
		String user = _db.getString("SipyUser", "");
		_amount = getAmountFromBtnID(btnID);
		Intent i = new Intent(getApplicationContext(), WebPayActivity.class);
		i.putExtra("user", user);
		i.putExtra("price", String.valueOf(_amount));
		startActivity(i);
	}
	
    /**
     * Maps a buy button to its Play product id; any other id yields an empty string.
     */
    protected String getProductIDFromBtnID(int btnID)
	{
    	String res = "";
		switch(btnID)
		{
		case R.id.btnBuy1:
			res = "com.telestar.callrecorder.1";
			break;
		case R.id.btnBuy2:
			res = "com.telestar.callrecorder.5";
			break;
		case R.id.btnBuy3:
			res = "com.telestar.callrecorder.10";
			break;
		case R.id.btnBuy4:
			res = "com.telestar.callrecorder.19";
			break;
		case R.id.btnBuy5:
			res = "com.telestar.callrecorder.50";
			break;
		}
		return res;
	}
    
    /**
     * Credit amount for each buy button, for example 20 for btnBuy4; unknown ids give 0.
     */
    protected int getAmountFromBtnID(int btnID)
	{
    	int amount = 0;
		switch(btnID)
		{
		case R.id.btnBuy1:
			amount = 1;
			break;
		case R.id.btnBuy2:
			amount = 5;
			break;
		case R.id.btnBuy3:
			amount = 10;
			break;
		case R.id.btnBuy4:
			amount = 20;
			break;
		case R.id.btnBuy5:
			amount = 50;
			break;
		}
		return amount;
	}
    
    /**
     * The spinner cannot be cancelled and stays until onActivityResult or a failure branch of
     * mPurchaseFinishedListener dismisses it.
     */
    protected void startGoogleCheckout(int btnID)
	{
    	_progressDlg = new ProgressDialog(this);
        _progressDlg.setMessage("Processing...");
        _progressDlg.setIndeterminate(true);
        _progressDlg.setCancelable(false);
        _progressDlg.show();
        
    	_productID = getProductIDFromBtnID(btnID);
		_amount = getAmountFromBtnID(btnID);
    		
		SipClientApplication.logTrace("start google checkout: "+_amount);
		
		// The payload is the tip number, the stored value and the random text joined as one
		// string. For example, tip 7, value "abc" and random "0.841" give "7abc0.841".
		String user = _db.getString("Timeout", "");
		int tip = SipClientApplication.calcTip(user);

		// Only the first five characters of the random number's text are kept; shorter text is
		// used as is.
		_random = String.valueOf(Math.random());
		if (_random.length()>5)
				_random = _random.substring(0, 5);
		
		String payload = tip+user+_random;
		
		try {
            // The result returns through onActivityResult and then mPurchaseFinishedListener;
            // errors thrown while launching are shown with complain.
            _mPlayHelper.launchPurchaseFlow(this, _productID, RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        }
        catch (Exception e) 
        {
        	SipClientApplication.logTrace("Purchase flow problem: "+e.getMessage());
        	complain("Google play complains - "+e.getLocalizedMessage());
        }

	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	 super.onActivityResult(requestCode, resultCode, data);
    	 
    	// The spinner is dismissed before any checks so it closes whatever the outcome.
    	if (_progressDlg!=null) _progressDlg.dismiss();
    	
    	Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    	SipClientApplication.logTrace("Purchase flow google window closed");
        
        // if we were disposed of in the meantime, quit
        if (_mPlayHelper == null)
        {
        	SipClientApplication.logTrace("google checkout disposed in the middle of purchase 1");
        	return;
        }
        
        // The helper returns false for results it does not handle, such as other request codes.
        if (!_mPlayHelper.handleActivityResult(requestCode, resultCode, data))
        {
        	SipClientApplication.logTrace("google checkout - handle result");
            super.onActivityResult(requestCode, resultCode, data);
        }
        else 
        {
        	SipClientApplication.logTrace("google checkout - result handled");
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
    /**
     * Checks run in this order: disposed helper, user cancel, failure, payload mismatch, and each
     * one returns early. Failures are ignored for product ids containing android.test, so those go
     * straight to payload verification.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	SipClientApplication.logTrace("google checkout - handling result " );
        	
            if (_mPlayHelper == null)
            {
            	SipClientApplication.logTrace("google checkout disposed in the middle of purchase 2");
            	return;
            }

            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
            {
            	SipClientApplication.logTrace("google checkout cancelled by the user");
            	return;
            }
            else if (!_productID.contains("android.test") && result.isFailure()) 
            {
            	SipClientApplication.logTrace("google checkout - error purchase " + result + "r= " +result.getResponse() + ", purchase: " + purchase);
                
            	complain("Error purchasing the product (" + result + ")");
            	if (_progressDlg!=null) _progressDlg.dismiss();
                return;
            }
            else if (!verifyDeveloperPayload(purchase)) 
            {
            	if (_progressDlg!=null) _progressDlg.dismiss();
            	complain("Error purchasing the product - verification failed. Please contact support.");
            	SipClientApplication.logTrace("google checkout error purchase - verification failed");
                return;
            }

            Log.d(TAG, "Purchase successful.");
            SipClientApplication.logTrace("google checkout Purchase successful: "+purchase.getOrderId());
            
             // The server update and the consumption both start before either completes;
             // consumption errors are only logged.
             updateServerPurchased(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(), _amount);
             try
             {
            	 //consume the purchase
            	 _mPlayHelper.consumeAsync(purchase, mConsumeFinishedListener);
             }
             catch (Exception e)
             {
            	 SipClientApplication.logTrace("Purchase flow consume problem: "+e.getMessage());
             }
            
        }
    };
    
    /**
     * Rebuilds the payload from the stored value, its tip and _random, and requires an exact match
     * with the payload Play returns. If the activity was recreated in between, _random is empty
     * again and the match fails.
     */
    boolean verifyDeveloperPayload(Purchase p) 
    {
        String payload = p.getDeveloperPayload();
        
        
        String user = _db.getString("Timeout", "");
		int tip = SipClientApplication.calcTip(user);
		
		String payload2 = tip+user+_random;
		
		return payload2.compareTo(payload)==0;
    }
    
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        // No credit is granted here; this callback only logs the outcome.
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (_mPlayHelper == null)
            {
            	SipClientApplication.logTrace("google checkout consumption failed as object is disposed");
            	return;
            }

            if (result.isSuccess()) 
            {
            	SipClientApplication.logTrace("google checkout consumption success "+purchase.getOrderId());
                Log.d(TAG, "Consumption successful. Provisioning.");
             }
            else 
            {
            	SipClientApplication.logTrace("google checkout consumption error "+purchase.getOrderId());
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    /**
     * Logs the message and shows it with an "Error: " prefix in a dialog that has only an OK
     * button.
     */
    void complain(String message) 
    {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) 
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // A null listener means OK just closes the dialog.
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
    /**
     * The dialog cannot be cancelled, so the user must enter an email; an empty entry opens a new
     * prompt.
     */
    protected void getUserEmail()
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setCancelable(false);
     	alert.setTitle("Email");
     	alert.setMessage("Enter your email and we will send you a password so you can reconnect to your account");
     	
     	final EditText input = new EditText(this);
     	alert.setView(input);

     	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
     	{
     		public void onClick(DialogInterface dialog, int whichButton) 
     		{
     			String email = input.getText()+"";
         		if (email.equalsIgnoreCase(""))
         			getUserEmail();
         		else
         		{
         			updateServerWithEmail(email);
         		}
     		}
     	});

     	alert.show();
    }
    
    protected void updateServerWithEmail(String email)
    {
    	// Reuses the _progressDlg field, so onBackPressed blocks the back key while the email is
    	// sent.
    	_progressDlg = new ProgressDialog(this);
    	_progressDlg.setMessage("Sending email...");
    	_progressDlg.setIndeterminate(true);
    	_progressDlg.setCancelable(false);
    	_progressDlg.show();
    	
    	String phone = _db.getString("SipyUser", "");
		int tip = SipClientApplication.calcTip(phone);
		
		// Posts the phone, its tip, the email, a fixed app tag and a version; the first line of
		// the reply is the numeric status.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
		nameValuePairs.add(new BasicNameValuePair("phone", phone));
		nameValuePairs.add(new BasicNameValuePair("tip", ""+tip));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("appb", "rec"));
		nameValuePairs.add(new BasicNameValuePair("version", "4"));
		
		_serverApi.fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true, "https://reg.callhelp.example/sipbilling1/update_email.php",0 , new IFutureCallback<List<String>>()
		{
			@Override
			public void futureCallbackSuccess(int callID, final List<String> lines)
			{
				// Status 0 closes the spinner, shows a toast and finishes the activity. Any other
				// status is stored in the application's _lastError for showServerError.
				int status = Integer.parseInt(lines.get(0));
				if (status == 0)
				{
					// UI work is posted with runOnUiThread so dialogs and toasts are touched on
					// the main thread.
					runOnUiThread(new Runnable() {
						public void run() 
						{
							if (_progressDlg!=null) _progressDlg.dismiss();
						 	Toast.makeText(getApplicationContext(),"Your purchase was successfully finished",
				 		            Toast.LENGTH_LONG).show();
						 	finish();
						 	Log.d(TAG, "purchase updated in the server");
						}
					});
				}
				else
				{
					SipClientApplication sApp = (SipClientApplication)BuyPopupActivity.this.getApplication();
					sApp._lastError = status;
					
					runOnUiThread(new Runnable() {
						public void run() 
						{
							Log.d(TAG, "purchase error");
							if (_progressDlg!=null) _progressDlg.dismiss();
							showServerError(); 
						}
					});
				}
			}
			
			// Network failures only show a toast and leave the activity open.
			@Override
			public void futureCallbackError(int callID, int status, final Object error)
			{
				runOnUiThread(new Runnable() {
					public void run() 
					{
						Log.d(TAG, "email callback network error");
						if (_progressDlg!=null) _progressDlg.dismiss();
						Toast.makeText(getApplicationContext(),
			 	 	            "Communication error, please contact support", 
			 		            Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
    }
    
    /**
     * Maps the application's _lastError to text. Codes 3 and 10 return without a dialog, and
     * unlisted codes show the dialog with an empty message; for example, 7 shows "Error updating
     * the email".
     */
    protected void showServerError()
    {
    	SipClientApplication sApp = (SipClientApplication)this.getApplication();
		String message = "";
		int error = sApp._lastError;
		switch(error)
		{
		case -1:
			message = "Country not found, please contact support";
			break;
		case 1:
			message = "Incorrect number, please contact support";
			break;
		case 2:
			message = "The user doesn't exist, please contact support";
			break;
		case 3:
			return;
		case 4:
			message = "Error adding to db, please contact support";
			break;
		case 5:
			message = "Sip db error, please contact support";
			break;
		case 6:
			message = "Billing error, please contact support";
			break;
		case 7:
			message = "Error updating the email";
			break;
		case 8:
			message = "Bad password, please contact support";
			break;
		case 10:
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alertTitleError);
		builder.setMessage(message);
		builder.setCancelable(true);
		// The OK listener is empty; clicking the button closes the dialog.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		            	
		           }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
    }
}
