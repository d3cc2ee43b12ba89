/*
 * Picks and reads phrases from the listening_labels string array.
 */
package zenvilio.tini;

import android.content.Context;

import java.util.Random;

/** The phrases a share names when nothing is playing ("Listening to …"). */
public final class Labels {
	private static final Random random = new Random();

	public static int pickIndex(final Context context) {
		// Gives 0 to length-1; an empty array makes nextInt throw.
		return random.nextInt(context.getResources().getStringArray(R.array.listening_labels).length);
	}

	public static String get(final Context context, final int index) {
		final String[] labels = context.getResources().getStringArray(R.array.listening_labels);
		// An index outside the array, such as 5 for three labels, falls back to the first label.
		return labels[index >= 0 && index < labels.length ? index : 0];
	}
}
