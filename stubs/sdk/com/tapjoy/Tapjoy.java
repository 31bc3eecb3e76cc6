/*
 * Stand-in for the Tapjoy offerwall SDK (com.tapjoy). No ads here: the SDK never connects, so no
 * placement gets content.
 */
package com.tapjoy;

import android.app.Activity;

public class Tapjoy {
	public static void setActivity(Activity a) {
	}

	public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
		return new TJPlacement(name, listener);
	}

	public static boolean isConnected() {
		return false;
	}
}
