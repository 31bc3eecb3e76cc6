/*
 * Stand-in for Google Play billing's inventory (com.telestar.play_billing_util): the purchases
 * that the user owns and has not consumed. See IabHelper.
 */
package com.telestar.play_billing_util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
