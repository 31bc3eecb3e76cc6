/*
 * Registers a phone number with the account server. OK cleans the typed number against the stored
 * SelPrefix, shows a modal progress dialog and posts the form. The first reply line is a status
 * that decides the outcome: status 0 stores the account, and status 3 hands the number to
 * ExistingUserActivity. Both paths end in registered(), which copies the selected country into the
 * Initial keys and finishes with RESULT_OK.
 */
package com.GG.CallRecorder.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.GG.CallRecorder.R;
import com.telestar.utils.IFutureCallback;
import com.telestar.utils.PhoneUtil;
import com.telestar.utils.ServerApi;

import java.util.List;

/**
 * Registration: the country, chosen in CountriesActivity, and the phone number go to
 * new_user2.php. On success the account is stored and the screen finishes with RESULT_OK; a
 * number that already has an account goes on to ExistingUserActivity.
 */
public class RegisterActivity extends CheapCallsActivity {
	private static final int EXISTING_USER_ACTIVITY = 1;
	/**
	 * The server's status for a number that already has an account; GetErrorText has no text for
	 * 3, so it never reaches showError.
	 */
	private static final int STATUS_EXISTS = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so it also runs on the return from CountriesActivity, which
		// btnCountry starts without waiting for a result.
		updateCountry(true);
	}

	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.btnCountry:
			startActivity(new Intent().setClass(getApplicationContext(), CountriesActivity.class));
			break;
		case R.id.btnOK:
			okClicked();
			break;
		case R.id.btnBack:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	protected void okClicked() {
		String prefix = _db.getString("SelPrefix", "");
		String typed = "" + ((EditText) findViewById(R.id.edtPhone)).getText();
		String number = PhoneUtil.cleanNumber(typed, prefix, getApplicationContext());
		// Checked after cleaning, so input made only of punctuation, or a lone "0", is refused
		// too: "0" cleans to an empty string.
		if (prefix.length() == 0 || number.length() == 0) {
			Toast.makeText(getApplicationContext(), "Please choose your country and type your phone number",
					Toast.LENGTH_SHORT).show();
			return;
		}
		final String phone = prefix + number;

		_progressDlg = new ProgressDialog(this);
		_progressDlg.setMessage("Processing...");
		_progressDlg.setIndeterminate(true);
		// Not cancelable: the dialog only goes away in one of the two callbacks.
		_progressDlg.setCancelable(false);
		_progressDlg.show();

		// Sent as a POST body; where serverapi.base is set, only the path of this URL is kept.
		_serverApi.fetchSSLArrayAsync(getApplicationContext(), newUserParams("1", "", phone), true,
				"https://api.billing.example/sipbilling1/new_user2.php", 0,
				new IFutureCallback<List<String>>() {
					public void futureCallbackSuccess(int requestId, List<String> resList) {
						_progressDlg.dismiss();
						// The first line must be a number; on success all the lines go on to
						// storeAccount.
						int status = Integer.parseInt(resList.get(0));
						if (status == 0) {
							storeAccount(resList);
							registered();
						} else if (status == STATUS_EXISTS) {
							Intent intent = new Intent().setClass(getApplicationContext(), ExistingUserActivity.class);
							intent.putExtra("phone", phone);
							startActivityForResult(intent, EXISTING_USER_ACTIVITY);
						} else {
							showError(ServerApi.GetErrorText(status));
						}
					}

					public void futureCallbackError(int requestId, int errorCode, Object error) {
						_progressDlg.dismiss();
						Toast.makeText(getApplicationContext(), "Communication error", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EXISTING_USER_ACTIVITY && resultCode == RESULT_OK) {
			registered();
		}
	}

	/**
	 * Keeps the country that the account was made with, which getInitialSettings sends, and
	 * reports success.
	 */
	private void registered() {
		_db.putString("InitialCountry", _db.getString("SelCountry", ""));
		_db.putString("InitialPrefix", _db.getString("SelPrefix", ""));
		setResult(RESULT_OK);
		finish();
	}
}
