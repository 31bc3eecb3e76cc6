/*
 * Stand-in for Google Play billing's purchase record (com.telestar.play_billing_util): the store's
 * JSON for one purchase and its signature. See IabHelper.
 */
package com.telestar.play_billing_util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String developerPayload;
	final String token;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		this.developerPayload = o.optString("developerPayload", null);
		// Without purchaseToken this stub uses the order id; Google's sample Purchase reads
		// "token" or "purchaseToken", never the order id.
		this.token = o.optString("purchaseToken", orderId);
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
