package com.GG.CallRecorder.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.GG.CallRecorder.R;
import com.telestar.utils.IFutureCallback;
import com.telestar.utils.PhoneUtil;
import com.telestar.utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreditActivity extends CheapCallsActivity {
	private static final String TAG = "CreditActivity";
	/**
	 * Request code shared by buyCredit's startActivityForResult and the check in onActivityResult.
	 */
	private static final int PAY_ACTIVITY = 1;
	
	/**
	 * Reset to 0 at the start of every server request in this class.
	 */
	int _lastError = 0;
	int _creditAmount = 0;
	float _currentCredit = 0.0f;
	/**
	 * One field serves all three requests; each request replaces it with a new dialog, and its
	 * callbacks dismiss whichever dialog is current.
	 */
	ProgressDialog _progressDlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account);
		creditPrefixStr = "";
		
		String phone = _db.getString("SipyUser", "");
		TextView text;
		text = (TextView)findViewById(R.id.lblUserName);
		text.setText(phone);	
		
		String pwd = _db.getString("SipyPwd", "");
		text = (TextView)findViewById(R.id.lblPwd);
		text.setText(pwd);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so registration follows the
		// visible lifetime.
		registerBroadcastReceiver(true, false);
		// Toggles are redrawn from the application fields on each resume, so they show the values
		// from the last successful server reply.
		updatePlayBeepDisplay();
		updateHideNumberDisplay();
		updateBalanceDisplay();
	}
	
	protected void onPause() {
		super.onPause();
		unregisterBroadcastReceiver();
	} 
	 
	/**
	 * Dispatches on the clicked view's id; unknown ids fall through to default and do nothing.
	 */
	public void clickHandler(View view) {
		
		switch (view.getId())
			{		
		 	case R.id.btnBuyCredit:	
				buyCredit();
				break;
		 	case R.id.btnPrice:
				pricesClicked();
				break;	
		 	case R.id.btnCorrect:
				correctNumber();
				break;
		 	case R.id.toggleBeep:
				beepClicked();
				break;
		 	case R.id.toggleHideNumber:
		 		hideNumberClicked();
				break;
		 	case R.id.btnBeepHelp:
				showHelp(R.string.infoTitle, R.string.playBeepHelp);
				break;
		 	case R.id.btnHideNumberHelp:
				showHelp(R.string.infoTitle, R.string.hideNumberHelp);
		 		break;
	    default:
			break;
			}
	}
	
	protected void beepClicked() {
		Log.d(TAG, "start beepClicked");
		_lastError = 0;
		
		String phone = _db.getString("SipyUser", "");
		// Without a stored user the method returns before any dialog is shown, so nothing is left
		// to dismiss.
		if (phone.contentEquals(""))
			return;
		
		String tip = String.valueOf(SipClientApplication.calcTip(phone));  
		ToggleButton tb = (ToggleButton)findViewById(R.id.toggleBeep);
		// A ToggleButton flips before its click is handled, so its checked state is the value the
		// user is asking for.
		String playBeep = tb.isChecked() ? "1" : "0";
		
		_progressDlg = new ProgressDialog(this);
		_progressDlg.setMessage("Processing...");
		_progressDlg.setIndeterminate(true);
		_progressDlg.setCancelable(false);
		_progressDlg.show();

		final ServerApi serverApi = new ServerApi();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("tip", tip));
		params.add(new BasicNameValuePair("play_beep", playBeep));
		params.add(new BasicNameValuePair("appb", "rec"));
		params.add(new BasicNameValuePair("version", "4"));
		
		String url = "https://api.billing.example/sipbilling1/play_beep.php";

		serverApi.fetchSSLArrayAsync(getApplicationContext(), params, true, url, 0,
				new IFutureCallback<List<String>>() {
					@Override
					public void futureCallbackSuccess(int requestId, List<String> resList) {
						if(_progressDlg!=null)
							_progressDlg.dismiss();
						Log.d(TAG, "got credit");
						// Element 0 is the status; on 0, element 1 is the server's value, and the
						// toggle is redrawn from it, so the server's value wins over the tap.
						int status = Integer.parseInt(resList.get(0));
						if (status == 0) {
							final SipClientApplication app =
									(SipClientApplication)getApplication();
							app._playBeep = resList.get(1).equals("1");
							runOnUiThread(new Runnable() {
								public void run() {
									updatePlayBeepDisplay();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(),
											"Error updating your selection", Toast.LENGTH_SHORT).show();
								}
							});
							
						}
					}
					
					@Override
					public void futureCallbackError(int requestId, int errorCode, Object error) {
						// Transport failures dismiss the dialog and show the same message as a
						// rejected request.
						runOnUiThread(new Runnable() {
							public void run() {
								if (_progressDlg != null)
									_progressDlg.dismiss();
								Toast.makeText(getApplicationContext(),
										"Error updating your selection", Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	/**
	 * Same flow as beepClicked, but sends "block_ani" and stores the reply in app._blockAni.
	 */
	protected void hideNumberClicked() {
		Log.d(TAG, "start hideNumberClicked");
		_lastError = 0;
		
		String phone = _db.getString("SipyUser", "");
		if (phone.contentEquals(""))
			return;
		
		String tip = String.valueOf(SipClientApplication.calcTip(phone));  
		ToggleButton tb = (ToggleButton)findViewById(R.id.toggleHideNumber);
		String hideNumber = tb.isChecked() ? "1" : "0";
		
		_progressDlg = new ProgressDialog(this);
		_progressDlg.setMessage("Processing...");
		_progressDlg.setIndeterminate(true);
		_progressDlg.setCancelable(false);
		_progressDlg.show();

		final ServerApi serverApi = new ServerApi();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("tip", tip));
		params.add(new BasicNameValuePair("block_ani", hideNumber));
		params.add(new BasicNameValuePair("appb", "rec"));
		params.add(new BasicNameValuePair("version", "4"));
		
		String url = "https://api.billing.example/sipbilling1/block_ani.php";
		
		serverApi.fetchSSLArrayAsync(getApplicationContext(), params, true, url, 0,
				new IFutureCallback<List<String>>() {
					@Override
					public void futureCallbackSuccess(int requestId, List<String> resList) {
						if(_progressDlg!=null)
							_progressDlg.dismiss();
						
						Log.d(TAG, "got credit");
						int status = Integer.parseInt(resList.get(0));
						if (status == 0) {
							final SipClientApplication app =
									(SipClientApplication)getApplication();
							// "1" in element 1 turns hide-number on; any other value turns it off.
							app._blockAni = resList.get(1).equals("1");
							runOnUiThread(new Runnable() {
								public void run() {
									updateHideNumberDisplay();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(),
											"Error updating your selection", Toast.LENGTH_SHORT).show();
								}
							});
							
						}
					}
					
					@Override
					public void futureCallbackError(int requestId, int errorCode, Object error) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (_progressDlg != null)
									_progressDlg.dismiss();
								Toast.makeText(getApplicationContext(),
										"Error updating your selection", Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	protected void correctNumber() {
		SipClientApplication app = (SipClientApplication)getApplication();
		// Only CHANGE_NUM_NOCREDIT and CHANGE_NUM_OK are re-evaluated against the balance, so once
		// the correction is used (CHANGE_NUM_CHANGED) it stays used. A balance of 2.99 gives
		// CHANGE_NUM_NOCREDIT, and 3.00 gives CHANGE_NUM_OK.
		if (app._changeNumber == SipClientApplication.CHANGE_NUM_NOCREDIT || app._changeNumber == SipClientApplication.CHANGE_NUM_OK) {
			// correcting the number requires at least $3 credit
			if (app._lastBalance >= 3.00)
				app._changeNumber = SipClientApplication.CHANGE_NUM_OK;
			else
				app._changeNumber = SipClientApplication.CHANGE_NUM_NOCREDIT;
		}
		
		// msg stays empty if _changeNumber holds any value other than the three checked below.
		String msg = "";
		if (app._changeNumber == SipClientApplication.CHANGE_NUM_OK) {
			msg =  "Please note: it is allowed to correct the number only once so type the numbers carefully";
		}
		
		if (app._changeNumber == SipClientApplication.CHANGE_NUM_CHANGED) {
			msg = "You have already corrected your number once - it is not allowed to change it again";
		}
		
		if (app._changeNumber == SipClientApplication.CHANGE_NUM_NOCREDIT) {
			msg = "You must have at least $3 credit in order to correct the number";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Correct number");
		builder.setMessage(msg);
		builder.setCancelable(true);
		// Only CHANGE_NUM_OK offers Proceed. The other states just show their message with OK.
		if (app._changeNumber == SipClientApplication.CHANGE_NUM_OK) {  
			builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						CreditActivity.this.getNewNumber();
				}
			});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}
		else {
			// A null listener just closes the dialog.
			builder.setPositiveButton("OK", null);
		}

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Asks for the corrected number; only the Ok button goes on to contact the server.
	 */
	protected void getNewNumber() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("Correct phone number");
		builder.setMessage("Enter the correct phone number");

		final EditText input = new EditText(this);
		builder.setView(input);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					// Concatenating with "" turns the EditText's Editable into a String.
					String toPhone = "" + input.getText();

					// prepend the selected country prefix to the cleaned number
					String prefix = _db.getString("SelPrefix", "");
					// If no country was ever picked, "SelPrefix" defaults to empty and nothing is
					// prepended.
					String phone = prefix+ PhoneUtil.cleanNumber(toPhone,
							prefix, getApplicationContext());
					correctNumberUpdateServer(phone);
				}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		builder.show();
	}

	/**
	 * Sends the new number for the stored user; a successful reply updates the stored username,
	 * the label and the correction state.
	 */
	protected void correctNumberUpdateServer(final String number) {
		Log.d(TAG, "start correctNumber");
		_lastError = 0;
		
		String phone = _db.getString("SipyUser", "");
		if (phone.contentEquals(""))
			return;
			
		String tip = String.valueOf(SipClientApplication.calcTip(phone));  
		
		_progressDlg = new ProgressDialog(this);
		_progressDlg.setMessage("Processing...");
		_progressDlg.setIndeterminate(true);
		_progressDlg.setCancelable(false);
		_progressDlg.show();

		final ServerApi serverApi = new ServerApi();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("tip", tip));
		params.add(new BasicNameValuePair("newphone", number));
		params.add(new BasicNameValuePair("appb", "rec"));
		params.add(new BasicNameValuePair("version", "4"));
	
		String url = "https://api.billing.example/sipbilling1/change_num.php";
		
		serverApi.fetchSSLArrayAsync(getApplicationContext(), params, true, url, 0,
				new IFutureCallback<List<String>>() {

					@Override
					public void futureCallbackSuccess(int requestId, List<String> resList) {
						if(_progressDlg!=null)
							_progressDlg.dismiss();
						Log.d(TAG, "got credit");
						
						int status = Integer.parseInt(resList.get(0));
						if (status == 0) {
							// Element 1 is the number as saved by the server; it replaces
							// "SipyUser" so later requests go out under the new number.
							final String savedNumber = resList.get(1);
							final SipClientApplication app =
									(SipClientApplication)getApplication();
							// Marking the correction as used makes correctNumber refuse further
							// attempts, since it only re-checks the NOCREDIT and OK states.
							app._changeNumber = SipClientApplication.CHANGE_NUM_CHANGED;
							_db.putString("SipyUser", savedNumber);
							runOnUiThread(new Runnable() {
								public void run() {
									TextView text = (TextView)findViewById(R.id.lblUserName);
									text.setText(savedNumber);

								}
							});
						} else {
							String msg = "Error updating your selection";
							// Status 2 gets its own message; every other non-zero status shows the
							// generic error.
							if (status == 2) {
								msg = "This phone number already exist: please contact support for further instructions";
							}
							final String fmsg = msg;
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), fmsg, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					@Override
					public void futureCallbackError(int requestId, int errorCode, Object error) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (_progressDlg != null)
									_progressDlg.dismiss();
								Toast.makeText(getApplicationContext(),
										"Error updating your selection", Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	/**
	 * Reads the application field rather than the server, so it shows whatever the last successful
	 * reply stored.
	 */
	protected void updatePlayBeepDisplay() {
		SipClientApplication app =
				(SipClientApplication)getApplication();

		ToggleButton tb = (ToggleButton)findViewById(R.id.toggleBeep);
		tb.setChecked(app._playBeep);
	}

	protected void updateHideNumberDisplay() {
		SipClientApplication app =
				(SipClientApplication)getApplication();

		ToggleButton tb = (ToggleButton)findViewById(R.id.toggleHideNumber);
		tb.setChecked(app._blockAni);
	}

	/**
	 * Shows a one-button dialog built from string resource ids.
	 */
	protected void showHelp(int title, int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.wrnOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so the balance is refreshed even when the buy popup was
		// cancelled.
		if (requestCode == PAY_ACTIVITY) {
			// update credit left
			getBalance();
		}
	}
	
	protected void pricesClicked() {
		startActivity(new Intent().setClass(getApplicationContext(),
				PricesActivity.class));
	}
	
	public void buyCredit() {
		// Started for a result so that onActivityResult can refresh the balance afterwards.
		Intent intent = new Intent(getApplicationContext(), BuyPopupActivity.class);
		startActivityForResult(intent, PAY_ACTIVITY);
	}

}
