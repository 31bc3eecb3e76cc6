package com.GG.CallRecorder.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.GG.CallRecorder.R;
import com.telestar.utils.PhoneUtil;

/**
 * The launcher. With no account stored it opens the welcome screen; once an account exists it
 * gets the initial settings. It shows the balance and the connection state, and opens calls,
 * recordings, the account and help.
 */
public class MainActivity extends CheapCallsActivity {
	private static final int WELCOME_ACTIVITY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		requestInitialPermissions();
		if (_db.getString("SipyUser", "").contentEquals("")) {
			startActivityForResult(new Intent().setClass(getApplicationContext(),
					WelcomeActivity.class), WELCOME_ACTIVITY);
		} else {
			((SipClientApplication) getApplication()).getInitialSettings(this);
		}
	}

	/**
	 * Welcome closes itself once registration succeeded; its result code says nothing, so the
	 * stored account decides.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WELCOME_ACTIVITY && !_db.getString("SipyUser", "").contentEquals("")) {
			((SipClientApplication) getApplication()).getInitialSettings(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerBroadcastReceiver(true, true);
		updateBalanceDisplay();
		updateConnectivity(this, R.id.lblConnectivity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterBroadcastReceiver();
	}

	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.btnCall:
			String typed = "" + ((EditText) findViewById(R.id.edtPhone)).getText();
			if (typed.length() == 0)
				return;
			String prefix = _db.getString("SelPrefix", "");
			String number = prefix + PhoneUtil.cleanNumber(typed, prefix, getApplicationContext());
			startCall(number, number);
			break;
		case R.id.btnTestCall:
			startCall(SipClientApplication.TEST_CALL_NUMBER, SipClientApplication.TEST_CALL_NAME);
			break;
		case R.id.btnRecordings:
			startActivity(new Intent().setClass(getApplicationContext(), RecordingsActivity.class));
			break;
		case R.id.btnAccount:
			startActivity(new Intent().setClass(getApplicationContext(), CreditActivity.class));
			break;
		case R.id.btnHelp:
			startActivity(new Intent().setClass(getApplicationContext(), AboutHelpPopupActivity.class));
			break;
		default:
			break;
		}
	}

	protected void startCall(String number, String name) {
		Intent intent = new Intent().setClass(getApplicationContext(), IncallActivity.class);
		intent.putExtra("number", number);
		intent.putExtra("name", name);
		startActivity(intent);
	}
}
