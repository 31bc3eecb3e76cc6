/*
 * Stand-in for an IronSource error (com.ironsource.mediationsdk.logger).
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
	private final String message;

	public IronSourceError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
