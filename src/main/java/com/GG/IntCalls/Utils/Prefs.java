/*
 * Collects the preference key names and fixed option strings used across the app, and get returns
 * the private SharedPreferences file they are read from and written to. Only the string values are
 * persisted. Renaming a constant keeps stored data, but changing its string makes existing saved
 * values unreachable under the new key. The quick-dial keys come in sets sharing the suffix 1, 2
 * or 3, plus one unsuffixed set. PREF_NAME is not final, and get reads it on every call, so
 * reassigning it points every later call at a different file. GALAXY_PROBLEM is likewise a mutable
 * static, false by default, shared by all code in the process.
 */
package com.GG.IntCalls.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	
	//main prefs
	public static final String KEY_USER = "User";
	public static final String KEY_DOMAIN = "Domain";
	public static final String KEY_PWD = "Pwd";
	public static final String KEY_INTERNAL_ID = "Timeout";
	public static final String KEY_REGISTER_TIMEOUT = "RegisterTimeout";
	public static final String KEY_AUTO_RECORD = "AutoRecord";
	public static final String KEY_AUDIO_MODE = "AudioMode";
	public static final String KEY_ECHO_CANCELLING = "Echo";
	public static final String KEY_SILENCE_DETECTION = "Silence";
	public static final String KEY_BLOCK_ANI = "block_ani";
	public static final String KEY_QUICK_NUMBER = "QuickNumber";
	public static final String KEY_QUICK_NAME = "QuickName";
	public static final String KEY_QUICK_NUMBER_INTERNAL = "QuickNumberInternal";
	public static final String KEY_QUICK_PHONE = "QuickPhone";
	public static final String KEY_QUICK_INTERNAL = "quick_button";
	public static final String KEY_QUICK_PHONE1 = "QuickPhone1";
	public static final String KEY_QUICK_INTERNAL1 = "quick_button1";	
	public static final String KEY_QUICK_NAME1 = "QuickName1";
	public static final String KEY_QUICK_PHONE2 = "QuickPhone2";
	public static final String KEY_QUICK_INTERNAL2 = "quick_button2";	
	public static final String KEY_QUICK_NAME2 = "QuickName2";
	public static final String KEY_QUICK_PHONE3 = "QuickPhone3";
	public static final String KEY_QUICK_INTERNAL3 = "quick_button3";	
	public static final String KEY_QUICK_NAME3 = "QuickName3";
	public static final String KEY_COUNTRY_ISO = "CountryIso";
	public static final String KEY_NUM_FORMAT_RULE_VER = "num_format_rule_ver";
	public static final String KEY_INITIAL_COUNTRY = "InitialCountry";
	public static final String KEY_INITIAL_PREFIX = "InitialPrefix";
	public static final String KEY_SEL_COUNTRY = "SelCountry";
	public static final String KEY_SEL_PREFIX = "SelPrefix";
	public static final String KEY_MIC_LEVEL_STD = "MicLevelStd";
	public static final String KEY_MIC_LEVEL_SPEAKER = "MicLevelSpeaker";
	public static final String KEY_SPEAKER_LEVEL_STD = "SpeakerLevelStd";
	public static final String KEY_SPEAKER_LEVEL_SPEAKER = "SpeakerLevelSpeaker";
	public static final String KEY_CODEC = "Codec";
	public static final String KEY_NAT_MODE = "NatMode";
	public static final String KEY_STUN_SERVER = "StunServer";
	public static final String KEY_TURN_SERVER = "TurnServer";
	public static final String KEY_FAST_HANGUP = "FastHangup";
	public static final String KEY_RECORD_FOLDER = "RecordFolder";
	public static final String KEY_APP_VERSION = "AppVersion";
	public static final String KEY_SIPY_USER = "SipyUser";
	public static final String KEY_SIPY_PWD = "SipyPwd";
	public static final String KEY_SIPY_DOMAIN = "SipyDomain";
	public static final String KEY_OTHER_SIP_PROVIDER = "OtherSipProvider";
	public static final String KEY_LAST_PHONE = "LastPhone";
	
	
	public static final String PREF_KEY_NEW_INSTALL = "NewInstall";
	
	public static final String SIP_PREFIX = "4242";
	/**
	 * These three strings spell the same words as the NATModes constants, so NATModes.valueOf can
	 * turn a stored value back into the enum.
	 */
	public static final String NAT_MODE_NONE = "None";
	public static final String NAT_MODE_ICE = "Ice";
	public static final String NAT_MODE_STUN = "Stun";
	
	public static String PREF_NAME = "CallRecorder2";
	public static final String APPB = "rec";
	
	public enum AudioModes {
		Default, InCall, Normal
	}

	public enum NATModes {
		None, Ice, Stun
	}
	public static boolean GALAXY_PROBLEM = false;

	/**
	 * MODE_PRIVATE keeps the file to this app. Android hands back the same SharedPreferences
	 * object for the same name within one process, so repeated calls share state.
	 */
	public static SharedPreferences get( Context c ) {

		return c.getSharedPreferences(Prefs.PREF_NAME, Context.MODE_PRIVATE);
	}
}
