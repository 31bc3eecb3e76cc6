/*
 * Base Activity that subclasses build on: onCreate opens the DB preference store and a ServerApi,
 * and helpers render balance, country and connectivity into views with fixed ids. One
 * BroadcastReceiver sends application broadcasts to these helpers. The initfinished action drives
 * the main path: SIP re-registration, a number-format table version check and download, the
 * promotion dialog, billing setup, and then the subclass InitFinished hook. Billing setup consumes
 * every owned purchase and reports each one to the server through updateServerPurchased, which
 * updates the SipClientApplication balance and calls subclass hooks. _progressDlg is one shared
 * slot: the init retry, the number-format download and purchase reporting each set it and dismiss
 * it.
 */
package com.GG.CallRecorder.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.GG.CallRecorder.R;
import com.GG.IntCalls.Utils.DB;
import com.telestar.play_billing_util.IabHelper;
import com.telestar.play_billing_util.IabResult;
import com.telestar.play_billing_util.Inventory;
import com.telestar.play_billing_util.Purchase;
import com.telestar.utils.CountryCode;
import com.telestar.utils.IFutureCallback;
import com.telestar.utils.NumberFormatDB;
import com.telestar.utils.ServerApi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//base activity for calling features - takes care of google in-app, sip registration, ads, etc.
public class CheapCallsActivity extends Activity {

	private static final String TAG = "CheapCallsActivity";
	protected DB _db; // used to save persistent data
	protected String creditPrefixStr = "Credit: ";
	Timer _initTimer;
	ProgressDialog _progressDlg = null; // dialog about activity doing something
										// important (like registration)
	protected ServerApi _serverApi = null;
	// in app purchase
	protected IabHelper _mPlayHelper = null;
	/**
	 * Written only by the asynchronous setup listener in setupGoogleBilling: false when setup
	 * fails or the helper was disposed meanwhile, true otherwise, and false until that listener
	 * has run.
	 */
	protected boolean _inAppBillingSupported = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here and closed in onDestroy, so every method that reads _db must run between
		// these two callbacks.
		_db = new DB(getApplicationContext());
		// Used by updateServerPurchased; getNumFormatTable creates its own ServerApi for the
		// download.
		_serverApi = new ServerApi();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_db.close();
	}

	/**
	 * Formats the application's _lastBalance with two decimals, e.g. 0.004 gives "$0.00" in red
	 * because it is below 0.01, and 12.5 gives "$12.50" in the blue tone; lblCredit must exist in
	 * the layout because it is not null-checked.
	 */
	protected void updateBalanceDisplay() {

		SipClientApplication phoneApp = (SipClientApplication) this
				.getApplication();
		TextView txt = (TextView) this.findViewById(R.id.lblCredit);
		double credit = phoneApp._lastBalance;
		txt.setText(String.format("$%.2f", credit));
		if (credit < 0.01) {
			txt.setTextColor(Color.RED);
		} else {
			txt.setTextColor(Color.rgb(50, 79, 133));
		}
	}

	/**
	 * Reads the selected country name and prefix from _db and looks the name up through
	 * _phoneUtil; on a match the flag asset is named from the lower-cased ISO code, e.g. "US"
	 * gives Flags/us.png. Only lblPrefix is used without a null check, so layouts may omit the
	 * other views.
	 */
	protected void updateCountry(boolean checkUAE) {

		SipClientApplication phoneApp = (SipClientApplication) this
				.getApplication();
		TextView lblPrefix = (TextView) this.findViewById(R.id.lblPrefix);
		TextView lblNoCountry = (TextView) this
				.findViewById(R.id.lblNoSelectedCountry);
		ImageView imgFlag = (ImageView) this.findViewById(R.id.imgFlag);
		TextView lblCountry = (TextView) this.findViewById(R.id.lblCountry);
		String countryName = _db.getString("SelCountry", "");
		String countryPrefix = _db.getString("SelPrefix", "");
		CountryCode cntCode = phoneApp._phoneUtil
				.getCountryByName(countryName);
		if (cntCode != null) {// found the selected country
			String filename = String.format("Flags/%s.png", cntCode.getIso()
					.toLowerCase());
			InputStream istr = null;
			AssetManager assets = this.getResources().getAssets();
			// A missing flag asset is swallowed here, leaving istr null, so the close step below
			// is skipped.
			try {
				istr = assets.open(filename);
			} catch (IOException e) {
			}
			// set UI

			lblPrefix.setText("+" + countryPrefix);
			if (imgFlag != null) {
				imgFlag.setImageBitmap(BitmapFactory.decodeStream(istr));
			}
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
				}
			}
			if (lblCountry != null) {
				lblCountry.setText(countryName);
			}
			if (lblNoCountry != null) {
				lblNoCountry.setVisibility(View.INVISIBLE);
			}
			// check if we need to warn UAE users
			if (cntCode.getPrefixInt() == 971 && checkUAE) {
				this.showUAEDlg(0);
			}

		} else {
			// No match, which includes the empty default name, clears the prefix and flag and
			// shows the no-country label; lblCountry keeps its previous text.
			lblPrefix.setText("");
			if (imgFlag != null) {
				imgFlag.setImageBitmap(null);
			}
			if (lblNoCountry != null) {
				lblNoCountry.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Cancelable dialog from string resources; the OK listener does nothing, so OK, back or an
	 * outside tap all just close it.
	 */
	protected void showUAEDlg(final int popupPhase) {

		// show UAE users message as popup with OK button
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.UAE_users_title);
		dlg.setMessage(R.string.UAE_users_message);
		dlg.setCancelable(true);
		dlg.setPositiveButton(R.string.wrnOK,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							final int arg1) {

					}
				});
		dlg.create().show();
	}

	/**
	 * Runs for the creditchange action; a nonzero _lastError shows _lastErrorStr as a toast,
	 * otherwise the balance label is redrawn. Both paths go through runOnUiThread because views
	 * may only be touched on the UI thread.
	 */
	public void creditRecieved(Context context) {
		// check for error
		SipClientApplication phoneApp = (SipClientApplication) this
				.getApplication();
		if (phoneApp._lastError != 0) {
			// show error if any
			runOnUiThread(new Runnable() {
				public void run() {

					SipClientApplication phoneApp = (SipClientApplication) CheapCallsActivity.this
							.getApplication();
					String msg = phoneApp._lastErrorStr;
					Toast toast = Toast.makeText(
							CheapCallsActivity.this
									.getApplicationContext(), msg,
							Toast.LENGTH_SHORT);
					toast.show();
				}
			});

		} else {// update credit

			runOnUiThread(new Runnable() {
				public void run() {
					updateBalanceDisplay();
				}
			});
		}
	}

	/**
	 * Shows a placeholder in lblCredit and asks the application to fetch the balance; the
	 * placeholder stays until updateBalanceDisplay runs again, e.g. from creditRecieved.
	 */
	public void getBalance() {
		// set display to refreshing
		TextView txt = (TextView) this.findViewById(R.id.lblCredit);
		txt.setText("Refreshing credit..");
		txt.invalidate();
		// start the process
		SipClientApplication phoneApp = (SipClientApplication) this
				.getApplication();
		phoneApp.getBalance();
	}

	/**
	 * The parameters that new_user2.php takes for this phone.
	 */
	protected List<NameValuePair> newUserParams(String newUser, String pwd, String phone) {
		// udid stays empty unless READ_PHONE_STATE is granted, because getDeviceId needs that
		// permission; a refused phone-state request therefore sends an empty udid.
		TelephonyManager mTelephonyMgr = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String udid = "";
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED)
			udid = mTelephonyMgr.getDeviceId();
		String country = _db.getString("SelCountry", "");
		// Device codename and OS release joined by a space.
		String phoneModel = android.os.Build.DEVICE + " " + android.os.Build.VERSION.RELEASE;
		String tip = String.valueOf(SipClientApplication.calcTip(phone));
		
		SipClientApplication app = (SipClientApplication)getApplication();

		// The capacity of 10 is only a sizing hint; the list grows to hold all fourteen entries
		// added below.
		List<NameValuePair> params = new ArrayList<NameValuePair>(10);
		// newuser "0" tells new_user2.php to log in with the given phone and password instead of
		// registering, "1" to register the phone.
		params.add(new BasicNameValuePair("newuser", newUser));
		params.add(new BasicNameValuePair("pwd", pwd));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("email", ""));
		params.add(new BasicNameValuePair("phonetype", "1"));
		params.add(new BasicNameValuePair("phonemodel", phoneModel));
		params.add(new BasicNameValuePair("app", "android_rec4"));
		params.add(new BasicNameValuePair("appb", "rec"));
		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("token", ""));
		params.add(new BasicNameValuePair("country", country));
		params.add(new BasicNameValuePair("adid", app.adID));
		params.add(new BasicNameValuePair("tip", tip));
		params.add(new BasicNameValuePair("version", "4"));
		return params;
	}

	/**
	 * Stores the account from new_user2.php's status-0 reply.
	 */
	protected void storeAccount(List<String> resList) {
		// Index 0 is not read here; indexes 1 to 4 must all be present, or get throws
		// IndexOutOfBoundsException before anything is stored.
		String pwd = resList.get(1);
		String sipyUser = resList.get(2);
		String tmosStr = resList.get(3);
		String promotional = resList.get(4);

		// Only the value returned by getEncryptedNum is persisted under "Timeout"; the raw reply
		// value is not stored.
		String tmosStr1 = SipClientApplication.getEncryptedNum(tmosStr);

		_db.putString("SipyPwd", pwd);
		_db.putString("SipyUser", sipyUser);
		_db.putString("Timeout", tmosStr1);
		// Each stored account resets block_ani to "0".
		_db.putString("block_ani", "0");

		// The returned credentials also go to the keychain file. In the preference DB they stand
		// under "SipyUser" and "SipyPwd", which CreditActivity reads.
		SipClientApplication.writeKeyChain(sipyUser, pwd);

		SipClientApplication app = (SipClientApplication)getApplication();

		// The initfinished branch of the receiver parses this value and opens showPromotionDlg
		// when it is above 0.001.
		app._promotion = promotional;
	}

	/**
	 * Hook that the initfinished branch calls last, after billing setup has started.
	 */
	public void InitFinished() {
	}// implemented in subclass

	/**
	 * Dismisses any running progress dialog before showing a non-cancelable error, so Retry is the
	 * only way out of it.
	 */
	public void showInitFinishedError() {

		if (_progressDlg != null) {
			_progressDlg.dismiss();
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.alertTitleError);
		dlg.setMessage("Please check your network connection and then Retry");
		dlg.setCancelable(false);
		final Activity activity = this;
		dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int arg1) {

				// The new progress dialog is stored in the shared slot, where getNumFormatTable
				// dismisses it on a later init.
				_progressDlg = ProgressDialog.show(activity, "",
						"Initializing...", true, false);
				SipClientApplication phoneApp = (SipClientApplication) CheapCallsActivity.this
						.getApplication();
				phoneApp.getInitialSettings(activity);

			}
		});
		dlg.create().show();
	}

	// Called when the sip library fails to initialize.
	public void showSipError() {
		SipClientApplication phoneApp = (SipClientApplication) this
				.getApplication();
		// The SIP layer's error text is appended to the message; the dialog has no buttons and
		// cannot be cancelled, so it stays on screen.
		String err = phoneApp.getSip()._sipInitError;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.alertTitleError);
		String msg = "The app failed to initialize: " + err;
		dlg.setMessage(msg);
		dlg.setCancelable(false);
		dlg.create().show();
	}

	/**
	 * Builds the message from _promotion, e.g. "5" gives "We gave you $5 ...".
	 */
	public void showPromotionDlg() {
		SipClientApplication phoneApp = (SipClientApplication) this
				.getApplication();

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("Congratulations, you got a gift!");
		String msg = "We gave you $" + phoneApp._promotion
				+ " to use the app and make phone calls. The gift will expire in 2 weeks.";
		dlg.setMessage(msg);
		// Reset before showing, so a later initfinished parses 0, fails the 0.001 test and does
		// not open the dialog again.
		phoneApp._promotion = "0"; // show only once
		dlg.setCancelable(true);
		dlg.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int arg1) {

			}
		});
		dlg.create().show();
	}

	// update the UI with network
	public void updateConnectivity(Activity context, int lblId) {

		// Enables the call and test-call buttons only when the network is CONNECTED and SIP is
		// registered; otherwise both are disabled and a status text is chosen. Any missing view
		// raises an exception, which is caught and only logged.
		try {
			SipClientApplication phoneApp = (SipClientApplication) this
					.getApplication();
			ConnectivityManager conMng = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = conMng.getActiveNetworkInfo();
			// No active network leaves the state DISCONNECTED, so that case ends in "No network"
			// unless SIP init is running.
			NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
			if (networkInfo != null) {
				state = networkInfo.getState();
			}
			TextView txt = (TextView) context.findViewById(lblId);
			Button btn = (Button) context.findViewById(R.id.btnCall);
			Button btn_test = (Button) context.findViewById(R.id.btnTestCall);
			if (state == NetworkInfo.State.CONNECTED && phoneApp.sipRegistered) {
				txt.setText("Ready");
				txt.setTextColor(Color.GREEN);
				btn.setEnabled(true);
				btn_test.setEnabled(true);
			} else { // not ready for calls
				btn.setEnabled(false);
				btn_test.setEnabled(false);
				// When connected but unregistered this sets "Not registered", but the check below
				// overwrites it with "Connecting.." while _inInitSip is true.
				if (state == NetworkInfo.State.CONNECTED && !phoneApp.sipRegistered){
					txt.setText("Not registered");
					txt.setTextColor(Color.RED);
				
				}
				// Picks "Connecting.." while SIP init is in progress, otherwise "No network" where
				// the network is not connected.
				if (phoneApp._inInitSip) {
					txt.setText("Connecting..");
					txt.setTextColor(Color.GREEN);
				} else if (state != NetworkInfo.State.CONNECTED) {
					txt.setText("No network");
					txt.setTextColor(Color.RED);
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "connectivity exception: " + e.getLocalizedMessage());
		}

	}

	/**
	 * Must pair with registerBroadcastReceiver; Android throws IllegalArgumentException when
	 * unregistering a receiver that is not registered.
	 */
	protected void unregisterBroadcastReceiver() {
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * credit and networkStatus opt into two actions; the init, init-error, call-finished and
	 * SIP-error actions are always added.
	 */
	protected void registerBroadcastReceiver(boolean credit, boolean networkStatus) {

		// catch events from phone api and sip api
		IntentFilter intentFilter = new IntentFilter();
		if (credit) {
			intentFilter.addAction("com.intcalls.creditchange");
		}
		if (networkStatus) 
		{ intentFilter.addAction("com.intcalls.networkchange");
			
		}
		intentFilter.addAction("com.intcalls.initfinished");
		intentFilter.addAction("com.intcalls.initfinishederror");
		intentFilter.addAction("com.intcalls.callfinished");
		intentFilter.addAction("com.intcalls.siperror");
		// From TIRAMISU on, the flag form registers the receiver as not exported, so only
		// broadcasts from within the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	/**
	 * Dispatches on the action string; any exception in a branch is caught and only logged, so one
	 * failing handler does not crash the activity.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Log.d("QuickActivity", "message in from receiver");
				if (intent.getAction().contentEquals("com.intcalls.networkchange")) {
					
					// The receiving context is cast to Activity to find lblConnectivity.
					final Activity activity = (Activity) context;
					updateConnectivity(activity,
							R.id.lblConnectivity);
				} else if (intent.getAction().contentEquals(
						"com.intcalls.creditchange")) {
					creditRecieved(context);

				} else if (intent.getAction().contentEquals(
						"com.intcalls.initfinished")) {

					// refresh sip registration
					SipClientApplication phoneApp = (SipClientApplication) CheapCallsActivity.this
							.getApplication();
					// Order matters: SIP is re-registered first, the number-format check then
					// dismisses any init progress dialog, and the subclass hook runs only after
					// billing setup has been started.
					phoneApp.reinitAndRegisterSip();
					// update number format table if needed
					getNumFormatTable();
					// show promotion dlg if needed
					try {
						// A null or non-numeric _promotion is swallowed by the catch; the 0.001
						// threshold keeps the "0" written by showPromotionDlg from showing the
						// dialog again.
						float promotion = Float
								.parseFloat(phoneApp._promotion);
						if (promotion > 0.001) {
							showPromotionDlg();
						}
					} catch (Exception ex) {
						// nothing
					}

					// setupGoogleBilling disposes any previous helper first, so repeated init
					// broadcasts leave only one helper.
					setupGoogleBilling(); // reinit mPlayHelper
					InitFinished(); // activity specific stuff
					Log.d("CheapCallsActivity", "receiver init finished");
				} else if (intent.getAction().contentEquals(
						"com.intcalls.initfinishederror")) {

					showInitFinishedError();
				} else if (intent.getAction().contentEquals(
						"com.intcalls.siperror")) {

					showSipError();
				} else if (intent.getAction().contentEquals(
						"com.intcalls.callfinished")) {

					Log.d("CheapCallsActivity", "receiver call finished");
					// Hook for subclasses, called once a call has ended.
					displayInterstitial(); // show ad now
				}

			} catch (Exception ex) {
				Log.d("CheapCallsActivity", ex.getMessage());
			}
		}
	};

	/**
	 * Generic cancelable error dialog; the Close listener does nothing, so it only dismisses.
	 */
	public void showError(String msg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("Error");
		dlg.setMessage(msg);
		dlg.setCancelable(true);
		dlg.setNegativeButton(R.string.btnClose,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							final int arg1) {
					}
				});
		dlg.create().show();
	}

	/**
	 * Hook that the callfinished branch calls.
	 */
	public void displayInterstitial() {
	} // implemented in sub classes

	/**
	 * Compares the stored table version with the version the application asks for; when they match
	 * the table is kept, otherwise it is downloaded to a fixed file, opened as a test, and the
	 * version is saved only if the test passes.
	 */
	private void getNumFormatTable() {

		SipClientApplication phoneApp = (SipClientApplication) this
				.getApplication();
		// if we have already downloaded the current version don't do it again

		String ver_localdb = _db.getString("num_format_rule_ver", "");
		// Case-insensitive, and an empty stored version always downloads: stored "12" with
		// requested "12" skips, while stored "" downloads even if the requested version is also
		// "".
		if (!ver_localdb.equalsIgnoreCase("")
				&& ver_localdb.equalsIgnoreCase(phoneApp._downloadNumFormatVer)) {
			if (_progressDlg != null) {
				_progressDlg.dismiss();
			}
			_progressDlg = null;
			return; // no need to download the file, already have the right
					// version
		}

		// download and save the update
		String numFormatUrl = "https://reg.billing.example/sipbilling1/numformat/format_rules"
				+ phoneApp._downloadNumFormatVer + ".sql";
		// save the file and pass it to number format db
		phoneApp.logTrace("attempting to download numformat version "
				+ phoneApp._downloadNumFormatVer);

		// no need to delete current file, just overwrite
		final String fullFilePath = "/data/data/com.GG.CallRecorder/databases/format_rules.sql";
		// The download URL is the version string placed between a fixed prefix and ".sql"; opening
		// a FileOutputStream on the fixed path in the app's databases directory truncates any
		// existing file, so the old table is overwritten.
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fullFilePath);
		} catch (Exception e) {
			phoneApp.logTrace("\"num format open file exception");
			this.showError("Error updating / installing the app: please close and then reopen the app");
			return;
		}

		ServerApi serverApi = new ServerApi();
		// The expected size from the application and the open stream go to the asynchronous fetch;
		// the callbacks below run off the UI thread and switch to it through runOnUiThread.
		serverApi.fetchStreamAsync(numFormatUrl,
				phoneApp._downloadNumFormatSize, fos, 0,
				new IFutureCallback<Object>() {

					public void futureCallbackSuccess(int requestId,
							Object result) {
						phoneApp.logTrace("success getting num format table");
						CheapCallsActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								SipClientApplication phoneApp = (SipClientApplication) CheapCallsActivity.this
										.getApplication();
								// The application reloads its number-format DB, then a separate
								// NumberFormatDB instance opens the new file and queries rule 972
								// as a test.
								phoneApp
										.getNumFormatDB(CheapCallsActivity.this
												.getApplicationContext());
								
								// test it (this will throw an exception if the
								// db is wrong)
								NumberFormatDB formatDb = new NumberFormatDB(
										CheapCallsActivity.this
												.getApplicationContext());
								// A broken file throws SQLiteException here; the version is then
								// not saved, so the next initfinished downloads it again.
								try {
									formatDb.openDataBase();
									formatDb.getFormatRule(972L);

									// save new version number only for a table that works,
									// so a broken one is downloaded again
									_db.putString("num_format_rule_ver",
											phoneApp._downloadNumFormatVer);
								} catch (SQLiteException e) {
									phoneApp.logTrace("Error opening new numformat table: "
											+ e.getMessage());
									CheapCallsActivity.this
											.showError("Error updating / installing the app: please close and then reopen the app (3)");
								} finally {
									// The test instance is closed on both outcomes.
									formatDb.close();
								}

								// The progress dialog is dismissed whether the test passed or
								// failed.
								phoneApp.logTrace("Downloaded numformat table");
								if (_progressDlg != null) {
									_progressDlg.dismiss();
								}
								_progressDlg = null;
							}
						});

					}

					// The version is not saved on a network error, so the next initfinished
					// retries the download.
					public void futureCallbackError(int requestId,
							int errorCode, Object result) {
						phoneApp.logTrace("error getting num format table");
						CheapCallsActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								CheapCallsActivity.this
										.showError("Error updating / installing the app: please close and then reopen the app (2)");
							}
						});
					}
				});

	}

	// //////////////
	// in app purchase:

	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

		// Pairs purchases and results by index; each purchase is reported with
		// updateServerPurchased, whatever its IabResult, which is only logged. An unknown SKU is
		// reported with amount 0.
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {

			for (int i = 0; i < results.size(); i++) {
				Purchase p = purchases.get(i);
				IabResult result = results.get(i);
				SipClientApplication.logTrace("in app billing old purchased consumed now: "
						+ p.getOrderId() + " result: " + result.getResponse());
				String productID = p.getSku();
				// get amount according to product ID and call update server
				int amount = getAmountFromProductID(productID);
				updateServerPurchased(p.getOrderId(), p.getOriginalJson(),
						p.getSignature(), amount);

			}
		}
	};

	/**
	 * dispose can throw IabAsyncInProgressException while an asynchronous call is pending; it is
	 * then logged and _mPlayHelper is not cleared.
	 */
	protected void cleanGoogleBilling() {
		try {
			if (_mPlayHelper != null) {
				_mPlayHelper.dispose();
				_mPlayHelper = null;
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			SipClientApplication
					.logTrace("in app billing dispose error: "
							+ e.getMessage());
		}

	}

	/**
	 * Disposes any previous helper, creates a new one from the key the application supplies, and
	 * starts asynchronous setup; every later step runs in the setup listener.
	 */
	protected void setupGoogleBilling() {
		// clean google billing (this might be called again if for example the
		// user logged out and logged in)
		cleanGoogleBilling();

		// google in app purchase
		String base64EncodedPublicKey = SipClientApplication.getBillingKey();
		_mPlayHelper = new IabHelper(this, base64EncodedPublicKey);
		_mPlayHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		_mPlayHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "in app billing setup finished.");
				SipClientApplication.logTrace("google in app billing setup");

				if (!result.isSuccess()) {


					_inAppBillingSupported = false;
					SipClientApplication.logTrace("in app billing not supported");
					return;
				}
				// Have we been disposed of in the meantime? If so,
				// quit.
				if (_mPlayHelper == null) {

					_inAppBillingSupported = false;
					SipClientApplication
							.logTrace("in app billing object disposed");
					return;
				}
				// get owned items
				try {
					SipClientApplication
							.logTrace("google in app - query past purchases");
					// Completion of the query goes to the inner listener, and completion of any
					// consume goes on to mConsumeMultiFinishedListener, which credits the server.
					_mPlayHelper.queryInventoryAsync(true, null, null, new IabHelper.QueryInventoryFinishedListener() {

						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						    		SipClientApplication
									        .logTrace("google in app - query past purchases response");
							// the inv may be null, handled below
						    Log.d(TAG, "onQueryInventoryFinished finished");
						    
						    // With an inventory, every owned purchase is consumed and then
						    // reported to the server through mConsumeMultiFinishedListener.
						    if (inv != null) {
						        try
						        {
						            SipClientApplication
                                    .logTrace("google in app - query past purchases response, consume all");
						            _mPlayHelper.consumeAsync(inv.getAllPurchases(), mConsumeMultiFinishedListener);
						        }
						        catch(Exception ex)
						        {
						            SipClientApplication
                            .logTrace("google in app - query past purchases response, consume all error " + ex.getMessage());
						        }
						    }
						    else // if inv is null do our own consume, for test products
						    {
                                // Without an inventory, the test product for this package is
                                // consumed directly through the service; that path does not report
                                // to the server.
                                try
                                {
                                    SipClientApplication
                                    .logTrace("google in app - query past purchases response, no inv, consume test");
                                    _mPlayHelper.mService.consumePurchase(3, getPackageName(), "inapp:" + getPackageName() + ":android.test.purchased");
                                }
                                catch(Exception ex)
                                {
                                    SipClientApplication
                                    .logTrace("google in app - query past purchases response, consume test error " + ex.getMessage());
                                }
						            
						    }

						}
					});

				} catch (Exception ex) {
					SipClientApplication.logTrace("google in app - general billing error " + ex.getMessage());
				}
				// Set once the query has been started, before its listener runs and even when
				// starting it threw.
				_inAppBillingSupported = true;
				SipClientApplication.logTrace("in app billing supported");
			}
		});
		Log.d(TAG, "------- activity created");
	}

	/**
	 * Case-insensitive SKU match to a dollar amount, e.g. the ".19" product gives 19; any other
	 * SKU gives 0.
	 */
	protected int getAmountFromProductID(String productID) {
		// find out how much to update
		if (productID
				.equalsIgnoreCase("com.telestar.callrecorder.1")) {
			return 1;
		} else if (productID
				.equalsIgnoreCase("com.telestar.callrecorder.5")) {
			return 5;
		} else if (productID
				.equalsIgnoreCase("com.telestar.callrecorder.10")) {
			return 10;
		} else if (productID
				.equalsIgnoreCase("com.telestar.callrecorder.19")) {
			return 19;
		} else if (productID
				.equalsIgnoreCase("com.telestar.callrecorder.50")) {
			return 50;
		} else {
			return 0; //error
		}
	}

	/**
	 * Shows a non-cancelable progress dialog and posts the purchase to the billing endpoint; the
	 * reply list holds a status code at index 0 and, when it is 0, the new balance at index 1.
	 */
	protected void updateServerPurchased(String tid, String receipt, String signature, int amount) {
		SipClientApplication.logTrace("google checkout Purchase successful, updating the server");
		_progressDlg = new ProgressDialog(this);
		_progressDlg.setMessage("Updating server...");
		_progressDlg.setIndeterminate(true);
		_progressDlg.setCancelable(false);
		_progressDlg.show();
		
		// get sipy username
		String sipyUser = _db.getString("SipyUser", "");
		// SipyUser is written by storeAccount; with no stored account nothing is sent and the
		// dialog is dismissed.
		if (sipyUser.contentEquals("")) {// error
			SipClientApplication.logTrace("google checkout update server failed, incorrect user");
			_progressDlg.dismiss();
			return;
		}
		String tip = String.valueOf(SipClientApplication.calcTip(sipyUser));
		String url = "https://reg.billing.example/sipbilling1/billing_recharge_a.php";
		Log.d(TAG, url); 
		// send parameters to server,
		List<NameValuePair> nvps=new ArrayList<NameValuePair>(3);
		nvps.add(new BasicNameValuePair("phone", sipyUser));
		nvps.add(new BasicNameValuePair("tip", tip));
		nvps.add(new BasicNameValuePair("TID", tid));
		nvps.add(new BasicNameValuePair("amount", String.valueOf(amount)));
		nvps.add(new BasicNameValuePair("appb", "rec"));
		nvps.add(new BasicNameValuePair("sigd", receipt));
		nvps.add(new BasicNameValuePair("sig", signature));
		_serverApi.fetchSSLArrayAsync(this.getApplicationContext(),
				nvps, true, url, 0,
				new IFutureCallback<List<String>>() {

					// Reply ["0","12.50"] sets _lastBalance to 12.5 and _hasPaid, then
					// updateServerPurchasedFinished runs on the UI thread; any other code is
					// stored in _lastError and updateServerPurchasedFinishedError runs instead.
					public void futureCallbackSuccess(
							int requestId, List<String> result) {
						Log.d(TAG, "got server pay response");
						String resultCode = result.get(0);
						int code = Integer.parseInt(resultCode);
						SipClientApplication phoneApp = (SipClientApplication) CheapCallsActivity.this
								.getApplication();
						if (code == 0) { // success
							Log.d(TAG, "got server pay response success");
							// update in pref
							phoneApp._lastBalance = Double
									.parseDouble(result
											.get(1));
							// update in app
							phoneApp._hasPaid = true;

							CheapCallsActivity.this
									.runOnUiThread(new Runnable() {
										public void run() {
											if (_progressDlg != null) {
												_progressDlg
														.dismiss();
											}

											SipClientApplication.logTrace("google checkout success updating server");
											CheapCallsActivity.this.updateServerPurchasedFinished();
											Log.d(TAG,"purchase updated in the server");

											}});
						} else {
							// creditRecieved treats a nonzero _lastError as an error and shows a
							// toast instead of the balance.
							phoneApp._lastError = code;
							SipClientApplication.logTrace("google checkout error updating server: "
									+ resultCode);
							CheapCallsActivity.this
									.runOnUiThread(new Runnable() {
										public void run() {
											Log.d(TAG, "purchase error");
											if (_progressDlg != null) {
												_progressDlg
														.dismiss();
											}
											CheapCallsActivity.this.updateServerPurchasedFinishedError();
										}
									});
						}
					}

					// A network failure dismisses the dialog and shows a toast; neither finished
					// hook runs.
					public void futureCallbackError(int requestId, int errorCode, Object result) {
						Log.d(TAG, "purchase callback network error");
						// update the UI
						SipClientApplication.logTrace("google checkout error network updating server");
						CheapCallsActivity.this
								.runOnUiThread(new Runnable() {
									public void run() {
										Log.d(TAG, "purchase error, communication error");
										if (_progressDlg != null) {
											_progressDlg
													.dismiss();
										}
										Toast t = Toast
												.makeText(
														CheapCallsActivity.this
																.getApplicationContext(),
														"Communication error",
														Toast.LENGTH_SHORT);
										t.show();
									}
								});
					}
				});
	}		

	/**
	 * Hooks for subclasses, run on the UI thread after the server reply.
	 */
	protected void updateServerPurchasedFinished(){}
	protected void updateServerPurchasedFinishedError(){}

	// ////////////////////////////////////////////////////////////////
	// permissions
	private final int REQUEST_PERMISSION_PHONE_STATE = 1;
	/**
	 * These codes go to requestPermissions and come back in onRequestPermissionsResult; they only
	 * need to differ from each other.
	 */
	private final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	private final int REQUEST_PERMISSION_CONTACTS = 3;
	private final int REQUEST_PERMISSION_RECORD_AUDIO = 4;
	
	/**
	 * Set while requestInitialPermissions has a request outstanding; cleared when every permission
	 * is held or when the phone-state answer arrives.
	 */
	boolean _duringRequestInitialPermissions = false;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case REQUEST_PERMISSION_RECORD_AUDIO:
	        {
	            // An empty grantResults, which Android returns when the request is interrupted,
	            // counts as a refusal.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                requestInitialPermissions(); // check if we're done
	            }
	            else
	            {
	                // OK runs requestInitialPermissions again, which asks for the first permission
	                // still missing; the dialog is cancelable, so dismissing it stops the chain.
	                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
	                dlg.setTitle(R.string.alertTitleError);
	                String msg = "You must enable this permission so the app can work";
	                dlg.setMessage(msg);
	                dlg.setCancelable(true);
	                dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, final int arg1)
	                    {
	                        requestInitialPermissions(); // ask about this permission once again
	                    }
	                });
	                dlg.create().show();
	            }
	        }

	        break;

	        // A refused phone-state answer only clears the flag. A granted one goes back to
	        // requestInitialPermissions, which calls allPermissionsGranted once every permission is held.
	        case REQUEST_PERMISSION_PHONE_STATE:
	        {
	            _duringRequestInitialPermissions = false;
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	                requestInitialPermissions(); // check if we're done
	        }
	        break;

	        case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {

	                // The subclass hook runs first, then the application loads its number-format
	                // DB now that storage is granted, then the chain moves on to record audio.
	                writeExternalStoragePermissionGranted();
	                // get the number format
	                SipClientApplication phoneApp = (SipClientApplication) CheapCallsActivity.this.getApplication();
	                phoneApp.getNumFormatDB(this);
	                // check if we should ask about record audio
	                requestInitialPermissions();
	            }
	            else
	            {
	                // Same refusal handling as record audio: OK asks again, cancel stops the
	                // chain.
	                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
	                dlg.setTitle(R.string.alertTitleError);
	                String msg = "You must agree to save data on your SD card otherwise the app cannot save the recordings";
	                dlg.setMessage(msg);
	                dlg.setCancelable(true);
	                dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, final int arg1)
	                    {
	                        requestInitialPermissions(); // ask about this permission once again
	                    }
	                });
	                dlg.create().show();

	            }
	        }
	        break;

	    }
	}
	
    /**
     * Checks storage, record audio and phone state in that order and requests only the first one
     * missing; each grant returns through onRequestPermissionsResult and calls this again.
     * Example: storage held and audio missing requests code 4, its grant then requests code 1, and
     * that grant reaches allPermissionsGranted.
     */
    protected void requestInitialPermissions()
    {
        _duringRequestInitialPermissions = true;
        
        // check for storage permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]
            { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
        else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]
            { android.Manifest.permission.RECORD_AUDIO }, REQUEST_PERMISSION_RECORD_AUDIO);
        }
        else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]
            { android.Manifest.permission.READ_PHONE_STATE }, REQUEST_PERMISSION_PHONE_STATE);
        }
        else
        {
            _duringRequestInitialPermissions = false;
            allPermissionsGranted();
        }
    }

   
	
	/**
	 * Hooks for subclasses: storage granted, and every initial permission held.
	 */
	protected void writeExternalStoragePermissionGranted(){};
	protected void allPermissionsGranted(){};

	
}
