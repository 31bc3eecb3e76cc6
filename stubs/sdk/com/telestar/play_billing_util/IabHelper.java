/*
 * Stand-in for Google Play billing's helper (com.telestar.play_billing_util). There is no Play
 * store here: it answers unpaid. Setup succeeds, the inventory holds only the purchases in the
 * store's record below, which is empty unless a test's own call to addOwnedPurchase puts one
 * there, consuming removes a purchase from it, and a purchase flow ends without a purchase.
 * Listeners are called on the main looper, as the real helper does.
 */
package com.telestar.play_billing_util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/** The store's record of this user's purchases that are owned and not consumed. */
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/** The billing service's direct calls. */
	public static class BillingService {
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (Purchase p : owned) {
				if (p.token.equals(purchaseToken)) {
					owned.remove(p);
					return BILLING_RESPONSE_RESULT_OK;
				}
			}
			return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		}
	}

	public BillingService mService = new BillingService();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debug = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For a test only: the store records a purchase that the user owns. */
	public static void addOwnedPurchase(Purchase p) {
		owned.add(p);
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
			List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory(owned);
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, consume(purchase));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase p : purchases)
					results.add(consume(p));
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "No purchase made"), null);
			}
		});
	}

	/** A purchase flow here ends at once, so no activity result belongs to one. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() throws IabAsyncInProgressException {
		handler.removeCallbacksAndMessages(null);
	}

	private IabResult consume(Purchase p) {
		if (owned.remove(p))
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + p.getSku());
	}

	private void post(Runnable r) {
		if (debug)
			Log.d(TAG, "posting billing callback");
		handler.post(r);
	}
}
