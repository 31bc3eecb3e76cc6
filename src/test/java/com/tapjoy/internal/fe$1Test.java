/*
 * Checks fe$1, registered on ev.b: it removes itself at the first notification, and unless that is
 * Boolean.TRUE it starts the task's inner job once, but only where the task's request is set.
 */
package com.tapjoy.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class fe$1Test {

	private static fe task(boolean withRequest) {
		fe task = new fe();
		task.e = new fe.Request();
		task.e.a = withRequest ? "request" : null;
		ev.b.addObserver(new fe$1(task));
		return task;
	}

	@Test
	public void startsTheInnerJobOnceUnlessTheNotificationIsTrue() {
		fe task = task(true);
		ev.b.a(Boolean.FALSE);
		assertEquals(0, ev.b.countObservers());
		ev.b.a(null);
		assertEquals(1, task.started);

		fe connected = task(true);
		ev.b.a(Boolean.TRUE);
		assertEquals(0, connected.started);
		assertEquals(0, ev.b.countObservers());

		fe empty = task(false);
		ev.b.a(null);
		assertEquals(0, empty.started);
	}
}
