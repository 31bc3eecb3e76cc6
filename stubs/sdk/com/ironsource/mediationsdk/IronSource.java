/*
 * Stand-in for the IronSource offerwall SDK (com.ironsource.mediationsdk). No ads here: the
 * offerwall is never available, and showing it reports that it failed.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

public class IronSource {
	public enum AD_UNIT {
		OFFERWALL
	}

	private static String userId;
	private static OfferwallListener offerwallListener;

	public static void setUserId(String id) {
		userId = id;
	}

	public static void setOfferwallListener(OfferwallListener listener) {
		offerwallListener = listener;
	}

	public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
		if (offerwallListener != null)
			offerwallListener.onOfferwallAvailable(false);
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void showOfferwall() {
		if (offerwallListener != null)
			offerwallListener.onOfferwallShowFailed(new IronSourceError("Offerwall is not available for user " + userId));
	}
}
