/*
 * Hands out increasing request codes from one atomic counter; the first is 1 and the count
 * restarts with each process.
 */
package zenvilio.tini;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that keep each PendingIntent apart from the others. */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
