/*
 * Stand-in for the SIP stack and audio device that the app links against (com.telestar.sip). It
 * checks the call data, keeps the state of one call and broadcasts its events as the real stack
 * does, as action com.voicechange.sip.inform.ui with the serializable extra "sipevent". No SIP
 * server runs here and no audio is played or recorded: a registration is sent nowhere, so
 * REGISTERED and CALL_INCOMING never come from it.
 */
package com.telestar.sip;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Sip {
	private static final String TAG = "Sip";
	public static final String ACTION_INFORM_UI = "com.voicechange.sip.inform.ui";
	public static final String EXTRA_EVENT = "sipevent";

	public enum SipEvent {
		INITIALIZED, REGISTERED, DESTROYED, CALL_INCOMING
	}

	public static class CallData {
		public String user;
		public String pwd;
		public String sipserver;
		public String turnserver;
		public String stunserver;
		public String transport;
		public boolean useIce;
		public boolean useStun;
		public String codec;
		public int clockRate;
		public boolean silenceDetection;
		public boolean echoCancellation;
		public int port;
		public boolean autoRecord;

		@Override
		public String toString() {
			return user + "@" + sipserver + ":" + port + " " + transport + " " + codec;
		}
	}

	/** Why the last initialize failed. */
	public String _sipInitError = "";

	private final Context context;
	private boolean initialized = false;
	private String callNumber = null;

	public Sip(Context context) {
		this.context = context;
	}

	/**
	 * False, with _sipInitError saying why, where the data is unusable.
	 */
	public boolean initialize(CallData data) {
		if (data == null || isEmpty(data.sipserver) || isEmpty(data.user) || isEmpty(data.pwd)) {
			_sipInitError = "no SIP server, user or password";
			return false;
		}
		if (data.port <= 0 || data.port > 65535) {
			_sipInitError = "bad port " + data.port;
			return false;
		}
		_sipInitError = "";
		initialized = true;
		inform(SipEvent.INITIALIZED);
		return true;
	}

	public void register() {
		Log.d(TAG, "register: no SIP server here, " + (initialized ? "nothing sent" : "not initialized"));
	}

	/**
	 * Ends any call and stops the stack. With reinit true the app initializes again at once, so
	 * DESTROYED is not announced.
	 */
	public void destroy(boolean reinit) {
		hangup();
		initialized = false;
		if (!reinit)
			inform(SipEvent.DESTROYED);
	}

	/** Starts an outgoing call; false where the stack is not initialized or there is no number. */
	public boolean call(String number) {
		if (!initialized || isEmpty(number) || callNumber != null)
			return false;
		callNumber = number;
		return true;
	}

	/** Answers the ringing call; false where no call is ringing. */
	public boolean answer() {
		return initialized && callNumber != null;
	}

	public void hangup() {
		callNumber = null;
	}

	private void inform(SipEvent event) {
		Intent i = new Intent(ACTION_INFORM_UI);
		i.putExtra(EXTRA_EVENT, event);
		context.sendBroadcast(i);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
