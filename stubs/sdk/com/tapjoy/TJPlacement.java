/*
 * Stand-in for a Tapjoy offerwall placement (com.tapjoy). No ads here: a content request fails
 * because the SDK is not connected, and no content is ever ready.
 */
package com.tapjoy;

public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;

	TJPlacement(String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public void requestContent() {
		if (listener != null)
			listener.onRequestFailure(this, new TJError("Tapjoy SDK is not connected: no content for " + name));
	}

	public boolean isContentAvailable() {
		return false;
	}

	public boolean isContentReady() {
		return false;
	}

	public void showContent() {
	}
}
