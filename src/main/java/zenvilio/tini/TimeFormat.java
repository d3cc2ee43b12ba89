/*
 * Turns a millisecond count into elapsed time and leaves out the hours field below one hour.
 */
package zenvilio.tini;

import java.util.Locale;

/** Track times as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormat {
	public static String format(final int milliseconds) {
		// Negative input counts as zero, and leftover milliseconds are dropped: 3725000 ms gives
		// 3725 s, which is hours 1 and minutes 2, so "1:02:05".
		final int seconds = Math.max(milliseconds, 0) / 1000;
		final int hours = seconds / 3600, minutes = seconds / 60 % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
			: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
