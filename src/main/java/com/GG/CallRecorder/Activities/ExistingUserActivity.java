/*
 * Logs in an existing account and reports the outcome to whoever launched the screen. The phone
 * number comes from the launching intent's "phone" extra, and the password comes from the edtPwd
 * field. OK sends both through newUserParams to the login endpoint. A status of 0 stores the reply
 * with storeAccount and finishes with RESULT_OK. Any other status shows the incorrect-password
 * dialog, and Back finishes with RESULT_CANCELED. Results are set on the parent activity when
 * there is one.
 */
package com.GG.CallRecorder.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.GG.CallRecorder.R;
import com.telestar.utils.IFutureCallback;
import com.telestar.utils.ServerApi;

import java.util.List;

import org.apache.http.NameValuePair;

public class ExistingUserActivity extends CheapCallsActivity {
	final int ALERT_CODE = 3;
	
	ServerApi _serverApi;
	String _userPhone = "";
	String _userPwd = "";
	int _lastError = 0;
	ProgressDialog _progressDlg = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.existing_user);
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		_serverApi = new ServerApi();
		// Null if the launching intent carried no "phone" extra.
		_userPhone = getIntent().getStringExtra("phone");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void clickHandler(View view) {
		
		switch (view.getId())
			{
			case R.id.btnBack:
				Intent intent = new Intent();
				// When this activity is embedded in a parent, the result goes to the parent so the
				// launcher of the parent receives it.
				if (getParent() == null) {
				    setResult(Activity.RESULT_CANCELED, intent);
				} else {
				    getParent().setResult(Activity.RESULT_CANCELED, intent);
				}
				finish();
			break;
			
			case R.id.btnOK:
				okClicked();
			break;	
			
			default:
				break;
			}
	}
	
	protected void okClicked() {	
		// get selection that are not on preference file
		if (!getSelections())
			return;
		
		List<NameValuePair> params = newUserParams("0", _userPwd, _userPhone);
		
		_progressDlg = new ProgressDialog(this);
		_progressDlg.setMessage("Processing...");
		_progressDlg.setIndeterminate(true);
		_progressDlg.setCancelable(false);
		_progressDlg.show();

		String url = "https://api.billing.example/sipbilling1/new_user2.php";
		
		_serverApi.fetchSSLArrayAsync(getApplicationContext(), params, true, url, 0, new IFutureCallback<List<String>>() {
			
				@Override
				public void futureCallbackSuccess(int requestId, List<String> resList) {
					int status = Integer.parseInt(resList.get(0));
					if (status == 0) {
						// storeAccount runs on the callback thread before the UI runnable is
						// posted, so the account is saved before the activity finishes.
						storeAccount(resList);

						runOnUiThread(new Runnable() {
							public void run() {
								if(_progressDlg!=null)
									_progressDlg.dismiss();
								Toast.makeText(getApplicationContext(), "Logged in successfully", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								if (getParent() == null) {
									setResult(Activity.RESULT_OK, intent);
								} else {
									getParent().setResult(Activity.RESULT_OK, intent);
								}
								finish();
							}
						});
					} else {
						// Records the failing status code.
						_lastError = status;
						
						runOnUiThread(new Runnable() {
							public void run() {
								if (_progressDlg != null)
									_progressDlg.dismiss();
								// Every non-zero status produces the same incorrect-password
								// dialog, whatever its code.
								showServerError();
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
							// A transport failure only shows a toast; the screen stays open so the
							// user can try again.
							Toast.makeText(getApplicationContext(), "Communication error", Toast.LENGTH_SHORT).show();
						}
					});
				}
			});	
	}
	
	protected void showServerError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alertTitleError);
		builder.setMessage(R.string.Incorrect_pwd);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
	
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns false for an empty password and leaves _userPwd unchanged; otherwise stores the text
	 * for okClicked.
	 */
	protected boolean getSelections() {
		EditText edt = (EditText)findViewById(R.id.edtPwd);
		String pwd =  "" + edt.getText();
		if (pwd.equals(""))
			return false;
		
		_userPwd = pwd;
		
		return true;
	}
}
