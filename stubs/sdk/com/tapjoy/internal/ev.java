/*
 * Stand-in for the Tapjoy SDK's internal connection state (com.tapjoy.internal.ev): b announces
 * to its observers the result of a connect, Boolean.TRUE where it succeeded.
 */
package com.tapjoy.internal;

import java.util.Observable;

public class ev extends Observable {
	public static final ev b = new ev();

	public void a(Object result) {
		setChanged();
		notifyObservers(result);
	}
}
