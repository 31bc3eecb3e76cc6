/*
 * Stand-in for the Tapjoy SDK's internal task (com.tapjoy.internal.fe), with just what fe$1 uses:
 * its request e (whose a must be set), and its inner job b, held in c_2, which e() starts.
 */
package com.tapjoy.internal;

public class fe {
	public static class Request {
		public Object a;
	}

	public Request e;
	public b c_2;
	/** How many times the inner job has started. */
	public int started = 0;

	public class b {
		b(byte unused) {
		}

		public void e() {
			started++;
		}
	}
}
