package com.GG.CallRecorder.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.GG.CallRecorder.R;
import com.telestar.sip.Sip;

/**
 * The call screen. With the "incoming" extra it answers or hangs up the ringing call; otherwise it
 * calls the "number" extra. The call goes through the app's SIP stack, which exists only once
 * SIP has been initialized.
 */
public class IncallActivity extends CheapCallsActivity {
	/** True while the call screen is open. */
	public static boolean GLOBAL_IN_CALL = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall);
		GLOBAL_IN_CALL = true;

		TextView lblNumber = (TextView) findViewById(R.id.lblNumber);
		if (getIntent().getBooleanExtra("incoming", false)) {
			lblNumber.setText("Incoming call");
		} else {
			String number = getIntent().getStringExtra("number");
			String name = getIntent().getStringExtra("name");
			lblNumber.setText(name != null ? name : number);
			findViewById(R.id.btnAnswer).setVisibility(View.GONE);
			Sip sip = getSip();
			if (sip != null)
				sip.call(number);
		}
	}

	@Override
	protected void onDestroy() {
		GLOBAL_IN_CALL = false;
		((SipClientApplication) getApplication()).startDelayedCredit();
		super.onDestroy();
	}

	public void clickHandler(View view) {
		Sip sip = getSip();
		switch (view.getId()) {
		case R.id.btnAnswer:
			if (sip != null)
				sip.answer();
			view.setVisibility(View.GONE);
			break;
		case R.id.btnHangup:
			if (sip != null)
				sip.hangup();
			finish();
			break;
		default:
			break;
		}
	}

	private Sip getSip() {
		return ((SipClientApplication) getApplication()).getSip();
	}
}
