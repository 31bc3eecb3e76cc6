/*
 * Stand-in for a Tapjoy error (com.tapjoy).
 */
package com.tapjoy;

public class TJError {
	public final String message;

	public TJError(String message) {
		this.message = message;
	}
}
