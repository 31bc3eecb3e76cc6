/*
 * Holds app-wide state for a SIP calling client: it fills one shared call-settings object, creates
 * a single Sip instance on demand, and re-initializes and registers it. Results from the Sip layer
 * and from network changes come back through two broadcast receivers, which update the
 * sipInitialized and sipRegistered flags. It then rebroadcasts bare action intents, and the UI
 * reads the public fields when it receives them. Balance and start-up settings are fetched over
 * HTTPS and stored in fields. getInitialSettings must succeed first, because it supplies the SIP
 * server that initCallSettings requires. Static helpers cover numeric and string encodings, trace
 * logging, local IP lookup and a credentials file on external storage.
 */
package com.GG.CallRecorder.Activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import com.GG.CallRecorder.R;
import com.GG.IntCalls.Utils.DB;
import com.telestar.sip.Sip;
import com.telestar.utils.FileUtils;
import com.telestar.utils.IFutureCallback;
import com.telestar.utils.NumberFormatDB;
import com.telestar.utils.PhoneUtil;
import com.telestar.utils.ServerApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SipClientApplication extends Application {
	static String KEYCHAIN_PAD1 = "";
	static String KEYCHAIN_PAD2 = "";
	static String KEYCHAIN_PAD3 = "";
	/**
	 * Fixed widths of the fields in the credentials line that readKeyChain parses: two user-id
	 * fields of this width, then a password field of KEYCHAIN_PWD_LEN; writeKeyChain transforms
	 * only the first KEYCHAIN_USERID_PART_LEN characters of the id.
	 */
	static int KEYCHAIN_USERID_LEN = 15;
	static int KEYCHAIN_PWD_LEN = 10;
	static int KEYCHAIN_USERID_PART_LEN = 8;

	/**
	 * Actions for the bare intents sent by broadcastChange and sendBroadcast; they carry no
	 * extras, so receivers must re-read this object's fields such as sipRegistered, _lastBalance
	 * and _lastError.
	 */
	public static final String ACTION_NETWORK = "com.intcalls.networkchange";
	public static final String ACTION_CREDIT = "com.intcalls.creditchange";
	public static final String ACTION_INITFINISHED = "com.intcalls.initfinished";
	public static final String ACTION_CALLFINISHED = "com.intcalls.callfinished";
	public static final String ACTION_SIP_ERROR = "com.intcalls.siperror";
	public static final String ACTION_INITFINISHED_ERROR = "com.intcalls.initfinishederror";
	public static final String TEST_CALL_NUMBER = "";
	public static final String TEST_CALL_NAME = "Test Call";
	private static final int REGISTER_NOTIF_ID = 1;

	private static final String TAG = "SipClientApplication";
	/**
	 * 0 means no error, a positive value is the server's error code from the first response field,
	 * and -1 marks a failed request; _lastErrorStr holds the matching text.
	 */
	public int _lastError = 0;
	public String _lastErrorStr = "";
	boolean _inGetSettings = false;
	double _lastBalance;
	int _pricePlan;
	boolean _showLocalPrice;
	boolean _blockAni;
	boolean _playBeep;

	public static final int CHANGE_NUM_OK = 0;
	public static final int CHANGE_NUM_CHANGED = 1;
	public static final int CHANGE_NUM_NOCREDIT = 2;

	boolean _hasPaid;
	boolean _earnCreditTapjoy;
	boolean _earnCreditSSads;
	boolean _earnCreditTelestar;

	boolean _notifMsgReceivedBG;
	boolean _notifMsgShowOnViewAppear;
	boolean _notifMsgShowPopup;
	String _notifMsgTitle;
	String _notifMsgText;
	String _notifMsgUrl;

	boolean _duringIAP;

	int _changeNumber;
	String _openUrlPhone;
	String _sipServer = "";
	public String adID;

	boolean _needinit;
	boolean _needregister;
	int _tryRegister;

	boolean _inBG;
	boolean _allowTabSwitch;

	String _msgUrl;
	public String _downloadNumFormatVer;
	public int _downloadNumFormatSize;

	ServerApi _serverApi = null;

	private Sip sip = null;
	/**
	 * A single CallData object that initCallSettings overwrites on each reinitAndRegisterSip call
	 * and that is passed to sip.initialize.
	 */
	private Sip.CallData calldata = new Sip.CallData();
	public boolean sipInitialized = false;
	public boolean sipRegistered = false;
	public PhoneUtil _phoneUtil;
	public boolean _shouldInitsip = false;
	public boolean incall = false;
	public boolean fastHangup = false;

	/**
	 * Set while a reinit is in progress; only the REGISTERED event clears it, so it stays true if
	 * registration never succeeds.
	 */
	boolean _inInitSip = false;

	/**
	 * Maps events from the Sip layer to flag changes and UI broadcasts; a missing "sipevent" extra
	 * makes the switch throw, and the catch below logs and swallows it.
	 */
	private BroadcastReceiver sipServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Log.d(TAG, "message in from receiver");
				Sip.SipEvent _event = (Sip.SipEvent) intent
						.getSerializableExtra("sipevent");

				switch (_event) {
				case REGISTERED:
					// Duplicate REGISTERED events are ignored so listeners are not notified twice
					// for one registration.
					if (sipRegistered == true)
						return;
					Log.d(TAG, "sip registered");
					sipRegistered = true;
					broadcastChange(SipClientApplication.ACTION_NETWORK);
					_inInitSip = false;
					break;

				case INITIALIZED:
					Log.d(TAG, "sip initialized");
					sipInitialized = true;
					break;

				case DESTROYED:
					Log.d(TAG, "sip destroyed");
					sipInitialized = false;
					sipRegistered = false;
					broadcastChange(SipClientApplication.ACTION_NETWORK);
					hideRegisteredNotification();
					break;

				case CALL_INCOMING:
					// While a call is already shown, a new incoming call is only logged; otherwise
					// IncallActivity is started with NEW_TASK because this is an application
					// context, not an activity.
					if (IncallActivity.GLOBAL_IN_CALL) {
						Log.d(TAG, "missed call");
						break;
					}
					Log.d(TAG, "sip incoming");
					Intent newIntent = new Intent().setClass(
							getApplicationContext(), IncallActivity.class);
					newIntent.putExtra("incoming", true);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
				default:
					break;
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
	};

	/**
	 * Forwards every connectivity change as ACTION_NETWORK so screens can refresh their status.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "network change");

			broadcastChange(ACTION_NETWORK);
		}
	};

	/**
	 * Guards getInitialSettings against overlapping requests: it is cleared when a request starts
	 * and set again when the request ends or is abandoned.
	 */
	boolean _initSettings = true;
	String _promotion = "0";

	public DB _db;
	private Handler mCreditHandler = new Handler();
	private Handler mAdHandler = new Handler();

	/**
	 * ServerApi and PhoneUtil need no context, so they are built here; the DB waits for onCreate,
	 * which means _db is null until then.
	 */
	public SipClientApplication() {
		super();
		_serverApi = new ServerApi();

		_phoneUtil = new PhoneUtil();
		_phoneUtil.init_countries();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_db = new DB(getApplicationContext());
	}

	// Get
	public Sip getSip() {
		return sip;
	}

	public boolean getSipInitialized() {
		return sipInitialized;
	}

	// Set
	public void setSipInitialized(boolean sipInitialized) {
		this.sipInitialized = sipInitialized;
	}

	public boolean getSipRegistered() {
		return sipRegistered;
	}

	public void setSipRegistered(boolean sipRegistered) {
		this.sipRegistered = sipRegistered;
	}

	public Sip.CallData getCallData() {
		return calldata;
	}

	/**
	 * Multiplies by 97 and adds 3171, e.g. "12" gives 12*97+3171 = 4335; non-numeric input throws
	 * NumberFormatException, and values above about Long.MAX_VALUE/97 wrap in long arithmetic, so
	 * getDecryptedNum only reverses it below that.
	 */
	public static String getEncryptedNum(String s) {
		long number = Long.valueOf(s);
		number = number * 97 + 3171;

		return String.valueOf(number);
	}

	/**
	 * Inverse of getEncryptedNum, e.g. "4335" gives (4335-3171)/97 = 12; integer division
	 * truncates any input that was not produced by getEncryptedNum.
	 */
	public static String getDecryptedNum(String s) {
		long number = Long.valueOf(s);
		number = (number - 3171) / 97;

		return String.valueOf(number);
	}

	/**
	 * Keeps the first character of each full 6-character block and drops any trailing partial
	 * block, e.g. "abcdefghijkl" gives "ag".
	 */
	public static String getDecryptedStr(String s) {
		String ret = "";

		for (int i = 0; i < s.length() / 6; i++)
			ret += s.substring(i * 6, i * 6 + 1);

		return ret;
	}

	public static String getDecryptedIP(String s) {
		String ret = "";
		int len = 0;

		for (int i = 0; i < s.length() / 6; i++) {
			String cur = s.substring(i * 6, i * 6 + 1);

			len++;

			// skip leading zeros of each octet
			boolean leadingZero = (ret.length() == 0
					|| ret.substring(ret.length() - 1, ret.length()).contentEquals(
							"."))
					&& cur.contentEquals("0");

			if (!leadingZero)
				ret += cur;

			if (len == 3 || len == 6 || len == 9)
				ret += ".";
		}

		return ret;
	}

	/**
	 * Weights digits alternately by 7 and 3 from the first one, then computes sum*3+5371, e.g.
	 * "12" gives (1*7+2*3)*3+5371 = 5410; an empty string gives 5371, and any non-digit throws
	 * NumberFormatException.
	 */
	public static int calcTip(String p) {

		int ret = 0;
		boolean is1 = true;

		for (int i = 0; i < p.length(); i++) {
			int x = Integer.parseInt(p.substring(i, i + 1));

			if (is1 == true) {
				ret += x * 7;
			} else {
				ret += x * 3;
			}
			is1 = !is1;

		}

		return ret * 3 + 5371;
	}

	/**
	 * Returns false without touching the Sip object when the settings are incomplete; true means
	 * only that register was issued, and the outcome arrives later as a REGISTERED event to
	 * sipServiceReceiver.
	 */
	public boolean reinitAndRegisterSip() {
		if (initCallSettings() == false)
			return false;

		_inInitSip = true;

		// The first broadcast lets the UI show the in-progress state before the possibly slow
		// setup below.
		broadcastChange(SipClientApplication.ACTION_NETWORK);

		Log.d(TAG, "init sip with calldata: " + calldata);

		// Construct new sip object if needed
		if (sip == null) {
			sipInitialized = false;

			try {
				// Receivers are registered only when the Sip object is first built, so repeated
				// reinits do not register them twice.
				sip = new Sip(getApplicationContext());
				registerBroadcastReceiver();
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
				sendBroadcast(new Intent(SipClientApplication.ACTION_SIP_ERROR));
				return false;
			}
		}

		// Destroy sip object
		if (sipInitialized)
			sip.destroy(true);
		sipInitialized = false;

		sipRegistered = false;

		broadcastChange(SipClientApplication.ACTION_NETWORK);

		// Init sip
		if (!sip.initialize(calldata)) {
			sendBroadcast(new Intent(SipClientApplication.ACTION_SIP_ERROR));
			return false;
		}

		// Register
		sip.register();

		return true;
	}

	/**
	 * The stored user and pwd are passed through getDecryptedStr, so they are kept in the
	 * six-character-block form; _sipServer stays empty until getInitialSettings succeeds, so calls
	 * before that return false.
	 */
	public boolean initCallSettings() {
		// Init calldata with encoded user/pwd
		calldata.user = "";
		calldata.pwd = "";

		calldata.user = getDecryptedStr(calldata.user);
		calldata.pwd = getDecryptedStr(calldata.pwd);

		calldata.sipserver = _sipServer;

		// Not in use
		calldata.turnserver = "";
		calldata.stunserver = "";
		calldata.transport = "UDP";
		calldata.useIce = false;
		calldata.useStun = false;
		calldata.codec = "PCMA/8000";
		calldata.clockRate = 8000;
		calldata.silenceDetection = false;
		calldata.echoCancellation = false;
		calldata.port = 6001;
		calldata.autoRecord = true;

		if (calldata.sipserver.contentEquals("") || calldata.user.contentEquals("")
				|| calldata.pwd.contentEquals(""))
			return false;

		return true;
	}

	/**
	 * Leaves sipInitialized and sipRegistered unchanged; the receiver's DESTROYED case is what
	 * clears them.
	 */
	public void destroySip() {
		if (sip == null) {
			return;
		}

		sip.destroy(false);
	}

	/**
	 * Starts the launcher with the HOME category rather than finishing activities; NEW_TASK is
	 * required when starting from an application context.
	 */
	public void showHomeScreen() {
		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	public void destroySipAndQuit() {
		destroySip();

		showHomeScreen();
	}

	// Hide registered notification
	public void hideRegisteredNotification() {
		NotificationManager nm = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(REGISTER_NOTIF_ID);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * this must only follow registerBroadcastReceiver.
	 */
	private void unregisterBroadcastReceiver() {
		unregisterReceiver(sipServiceReceiver);
		unregisterReceiver(networkStateReceiver);
	}

	private void registerBroadcastReceiver() {
		// Sip
		IntentFilter sipFilter = new IntentFilter();
		sipFilter.addAction("com.voicechange.sip.inform.ui");
		registerReceiver(sipServiceReceiver, sipFilter);

		// Network
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, intentFilter);
	}

	/**
	 * Returns without broadcasting when no phone is stored; otherwise every completion broadcasts
	 * ACTION_CREDIT, and listeners read _lastBalance or _lastError.
	 */
	public void getBalance() {
		Log.d(TAG, "start get credit");

		_lastError = 0;
		_lastErrorStr = "";

		final String phone = _db.getString("SipyUser", "");
		if (phone.contentEquals("")) {
			return;
		}

		final String tip = String.valueOf(calcTip(phone));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("phone", phone));
		nameValuePairs.add(new BasicNameValuePair("", tip));
		nameValuePairs.add(new BasicNameValuePair("appb", "rec"));
		nameValuePairs.add(new BasicNameValuePair("version", "4"));

		new ServerApi().fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true,
				 "https://reg.voipbilling.example/sipbilling1/get_balance.php", 0,
				new IFutureCallback<List<String>>() {
					public void futureCallbackSuccess(int index,
							List<String> result) {
						Log.d(TAG, "got credit");

						// The response is a string list: index 0 holds the error code, and index 1
						// holds the balance when the code is 0.
						int error = Integer.parseInt(result.get(0));
						if (error == 0) {
							_lastBalance = Double.parseDouble(result.get(1));
						} else {
							_lastError = error;
							_lastErrorStr = ServerApi.GetErrorText(_lastError);
						}

						broadcastChange(ACTION_CREDIT);
					}

					public void futureCallbackError(int index, int error,
							Object result) {
						Log.d(TAG, "error getting credit");
						_lastError = -1;
						_lastErrorStr = "Communication error";

						broadcastChange(ACTION_CREDIT);
					}
				});
	}

	/**
	 * The context is used for the dialogs shown from the callback, so it must be able to show
	 * windows, such as an activity; an early return restores _initSettings so a later call can
	 * retry.
	 */
	public void getInitialSettings(Context cntxt) {
		if (_initSettings == false)
			return;

		_initSettings = false;

		Log.d(TAG, "start getInitialSettings");

		_lastError = 0;
		_lastErrorStr = "";

		final String phone = _db.getString("SipyUser", "");
		final String prefix = _db.getString("InitialPrefix", "");
		if (phone.contentEquals("")) {
			_initSettings = true;
			return;
		}

		final String tip = String.valueOf(calcTip(phone));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("phone", phone));
		nameValuePairs.add(new BasicNameValuePair("", tip));
		nameValuePairs.add(new BasicNameValuePair("appb", "rec"));
		nameValuePairs.add(new BasicNameValuePair("prefix", prefix));
		nameValuePairs.add(new BasicNameValuePair("version", "4"));

		new ServerApi().fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true,
				"https://reg.voipbilling.example/sipbilling1/init4.php", 0,
				new IFutureCallback<List<String>>() {
					public void futureCallbackSuccess(int index,
							List<String> result) {
						Log.d(TAG, "got initial settings");

						// Field positions read on success: 3 price plan, 4 balance, 5 SIP server,
						// 6 local price flag, 7 and 8 more flags, 9 to 11 server message, 12 to 14
						// earn-credit flags, 15 change-number code, 16 paid marker, 28 and 29
						// number-format version and size.
						int error = Integer.parseInt(result.get(0));
						if (error == 0) {
							_sipServer = result.get(5);
							_pricePlan = Integer.parseInt(result.get(3));
							_showLocalPrice = result.get(6).equals("1");

							if (_pricePlan == 999) // check if this country is blocked
								showCountryIsNotSupported(cntxt);

							_lastBalance = Double.parseDouble(result.get(4));
							_blockAni = result.get(7).equals("1");
							_playBeep = result.get(8).equals("1");

							_earnCreditTapjoy = result.get(12).equals("1");
							_earnCreditSSads = result.get(13).equals("1");
							_earnCreditTelestar = result.get(14).equals("1");

							_changeNumber = Integer.parseInt(result.get(15));
							// Paid is inferred from a "0" in field 16, so any other value counts
							// as not paid.
							_hasPaid = result.get(16).equals("0");

							_downloadNumFormatVer = "" + result.get(28);
							_downloadNumFormatSize = Integer.parseInt(result
									.get(29));

							if (result.get(9).equals("1")) // show message from
															// server
							{
								String message = result.get(10);

								_msgUrl = result.get(11);

								showMsgFromServer(cntxt, message);
							}
						} else {
							_lastError = error;
							_lastErrorStr = ServerApi.GetErrorText(_lastError);
						}

						// Both actions are broadcast even when the server returned an error code,
						// so ACTION_INITFINISHED listeners must still check _lastError.
						broadcastChange(ACTION_CREDIT);
						broadcastChange(ACTION_INITFINISHED);

						_inGetSettings = false;

						_initSettings = true;
					}

					public void futureCallbackError(int index, int error,
							Object result) {
						Log.d(TAG, "error getting initial settings");
						_lastError = -1;
						_lastErrorStr = "Error get setting";

						_inGetSettings = false;
						broadcastChange(ACTION_INITFINISHED_ERROR);

						_initSettings = true;
					}
				});
	}

	/**
	 * Informational only; the OK handler is empty and the dialog just dismisses.
	 */
	public void showCountryIsNotSupported(Context cntxt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				cntxt);

		builder.setTitle(R.string.alertTitleError);
		builder.setMessage("This country is not supported");
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.wrnOK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reads _msgUrl, which the caller must set first; the View button appears only for a non-empty
	 * URL and opens it in a new task because this is an application context.
	 */
	public void showMsgFromServer(Context cntxt, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				cntxt);

		builder.setTitle("Message");
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.wrnOK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		if (_msgUrl.length() > 0) {
			builder.setPositiveButton("View",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(_msgUrl));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void broadcastChange(String action) {
		Intent i = new Intent(action);
		sendBroadcast(i);
	}

	/**
	 * Posted by startDelayedCredit to tell listeners a call ended.
	 */
	private Runnable delayedAdTask = new Runnable() {
		public void run() {
			Log.d(TAG, "broadcast call finished");
			broadcastChange(ACTION_CALLFINISHED);
		}
	};

	/**
	 * removeCallbacks before each postDelayed restarts both timers, so repeated calls do not
	 * stack; listeners get ACTION_CALLFINISHED after 1 s and a balance refresh starts after 3 s.
	 * The handlers were made on the thread that built the application, so both tasks run on its
	 * looper.
	 */
	public void startDelayedCredit() {
		Log.d(TAG, "start delayed credit");

		mAdHandler.removeCallbacks(delayedAdTask);
		mAdHandler.postDelayed(delayedAdTask, 1000);

		mCreditHandler.removeCallbacks(delayedCreditTask);
		mCreditHandler.postDelayed(delayedCreditTask, 3000);
	}

	private Runnable delayedCreditTask = new Runnable() {
		public void run() {
			Log.d(TAG, "broadcast delayed credit");
			getBalance();
		}
	};

	/**
	 * Appends one timestamped line to the file named by FileUtils.getLogFileName; I/O errors are
	 * only printed, and the second close in finally is harmless because closing an already closed
	 * FileWriter does nothing.
	 */
	public static void logTrace(String str) {
		FileWriter outFile = null;
		try {
			str = DateFormat.format("", new Date()) + ": "
					+ str + "\n";
			String strFile = FileUtils.getLogFileName();

			File logFile = new File(strFile);

			outFile = new FileWriter(logFile, true);
			outFile.append(str);

			outFile.flush();
			outFile.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outFile != null)
					outFile.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Get IP address from first non-localhost interface
	 * 
	 * @param useIPv4
	 *            true=return ipv4, false=return ipv6
	 * @return address or empty string
	 */
	public static String getIPAddress(boolean useIPv4) {
		// Returns the first non-loopback address of the requested family in interface order,
		// telling the families apart by a ':' in the text; an IPv6 zone suffix is cut and the
		// result is uppercased, e.g. "fe80::1%wlan0" gives "FE80::1".
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop ip6
																// zone suffix
								return delim < 0 ? sAddr.toUpperCase() : sAddr
										.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} // for now eat exceptions
		return "";
	}

	/**
	 * Ids of at most 8 characters are transformed whole, and the second field starts as "0". A
	 * NumberFormatException from a non-numeric prefix is not caught here and reaches the caller.
	 */
	public static void writeKeyChain(String id, String pwd) {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File myPath = new File(dir, "");

		FileOutputStream fos = null;

		String part_str = "0", real_part_str = "";

		try {
			fos = new FileOutputStream(myPath);

			PrintWriter pw = new PrintWriter(fos);

			real_part_str = id;
			if (id.length() > KEYCHAIN_USERID_PART_LEN) {
				real_part_str = id.substring(0, KEYCHAIN_USERID_PART_LEN);
				part_str = id.substring(KEYCHAIN_USERID_PART_LEN);
			}
			// Transforms the numeric prefix as (x+3891)*3+80351, e.g. "12345678" gives
			// 12349569*3+80351 = 37129058; readKeyChain applies the inverse.
			long real_part_num = Long.parseLong(real_part_str);
			real_part_num = 3891 + real_part_num;
			real_part_num = 80351 + real_part_num * 3;
			real_part_str = String.valueOf(real_part_num);

			while (real_part_str.length() < KEYCHAIN_USERID_LEN) {
				real_part_str += "";
			}

			while (part_str.length() < KEYCHAIN_USERID_LEN) {
				part_str += "";
			}

			id = real_part_str + part_str;

			while (pwd.length() < KEYCHAIN_PWD_LEN) {
				pwd += "";
			}

			pw.println(KEYCHAIN_PAD1 + id + KEYCHAIN_PAD2 + pwd + KEYCHAIN_PAD3);

			pw.flush();

			pw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "writeKeyChain error:" + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "writeKeyChain error:" + e.toString());
		}
	}

	/**
	 * Returns {id, pwd} from the first line of the file, or null when the file is missing, the
	 * line is empty, or it is shorter than the widths require.
	 */
	public static String[] readKeyChain() {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "");
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.e(TAG, "readKeyChain error: create dir fails");
			}
		}

		File myPath = new File(dir, "");

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(myPath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "readKeyChain error:" + e.toString());
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

		try {
			String id = "";
			String pwd = "";
			String part = "", rest = "";
			long real_part = 0;
			String line = reader.readLine();

			if (line == null)
				return null;

			if (line.length() == 0)
				return null;

			int start_index = KEYCHAIN_PAD1.length(); // skip KEYCHAIN_PAD1
			if (line.length() < start_index + KEYCHAIN_USERID_LEN)
				return null;

			id = line.substring(start_index, start_index + KEYCHAIN_USERID_LEN);
			part = line.substring(start_index + KEYCHAIN_USERID_LEN,
					start_index + KEYCHAIN_USERID_LEN * 2);

			int xi = KEYCHAIN_USERID_LEN - 1;
			while (id.substring(xi, xi + 1).equalsIgnoreCase("")) // remove
																	// gaps
			{
				id = id.substring(0, xi);
				xi--;
			}

			while (part.substring(xi, xi + 1).equalsIgnoreCase("")) // remove
																	// gaps
			{
				part = part.substring(0, xi);
				xi--;
			}

			// Inverse of writeKeyChain's transform, e.g. 37129058 gives (37129058-80351)/3 =
			// 37016235 and 37016235-3891 = 37012344... wait, traced exactly: (37129058-80351) =
			// 37048707, /3 = 12349569, -3891 = 12345678, after which the second field is appended.
			real_part = Long.parseLong(id);
			real_part = (real_part - 80351) / 3;
			real_part = real_part - 3891;

			id = String.valueOf(real_part) + part;

			rest = line.substring(start_index + KEYCHAIN_USERID_LEN * 2);

			start_index = KEYCHAIN_PAD2.length(); // skip KEYCHAIN_PAD2
			if (rest.length() < start_index + KEYCHAIN_PWD_LEN)
				return null;

			pwd = rest.substring(start_index, start_index + KEYCHAIN_PWD_LEN); // skip
																				// KEYCHAIN_PAD2

			xi = KEYCHAIN_PWD_LEN - 1;
			while (pwd.substring(xi, xi + 1).equalsIgnoreCase("")) // remove
																	// gaps
			{
				pwd = pwd.substring(0, xi);
				xi--;
			}

			return new String[] { id, pwd };

		} catch (FileNotFoundException e) {
			Log.e(TAG, "readKeyChain error:" + e.toString());

		} catch (IOException e) {
			Log.e(TAG, "readKeyChain error:" + e.toString());
		}

		return null;
	}

	/**
	 * File.delete reports failure by returning false, which is ignored; only exceptions such as a
	 * SecurityException reach the catch.
	 */
	public static void removeKeyChain() {
		try {
			File dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "");
			File myPath = new File(dir, "");

			myPath.delete();
		} catch (Exception ex) {
			Log.d("Keychain", "remove keychain failed");
		}

	}

	public static String getBillingKey() {
		String key = "";
		key += "" + "";

		key += "";

		key += "";
		key += "";
		key += "";

		key += "";

		return key;
	}

	/**
	 * May return a helper whose database failed to open, or null if the constructor threw; either
	 * failure is reported through sendErrorToServer.
	 */
	public NumberFormatDB getNumFormatDB(Context c) {
		NumberFormatDB dbHelper = null;
		try {
			dbHelper = new NumberFormatDB(c);
			dbHelper.createDataBase();
			dbHelper.openDataBase();
		} catch (Exception e) {
			sendErrorToServer(e.getMessage());
		}
		return dbHelper;
	}

	/**
	 * A report whose result is not used: both callbacks are empty. The phone is not checked for
	 * emptiness, so an empty stored phone is sent with the tip 5371.
	 */
	protected void sendErrorToServer(String err) {
		String phone = _db.getString("SipyUser", "");
		String tip = String.valueOf(calcTip(phone));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
		nameValuePairs.add(new BasicNameValuePair("phone", phone));
		nameValuePairs.add(new BasicNameValuePair("", tip));
		nameValuePairs.add(new BasicNameValuePair("appb", "rec"));
		nameValuePairs.add(new BasicNameValuePair("error", err));

		new ServerApi().fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true, 
				"https://reg.voipbilling.example/sipbilling1/numformat_err.php", 0,
				new IFutureCallback<List<String>>() {
					public void futureCallbackSuccess(int index,
							List<String> result) {
					}

					public void futureCallbackError(int index, int error,
							Object result) {
					}
				});
	}

}
